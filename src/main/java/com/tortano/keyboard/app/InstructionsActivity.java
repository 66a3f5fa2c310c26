/*
 * Builds, entirely in code, a five-page help screen for the app's keyboard. Page 1 tracks setup
 * (enable, select, optional lens) and pages 2 to 5 show annotated guide images and text cards.
 * Each call to showPage rebuilds the whole view tree and clears the setup-status fields, and only
 * page 1 fills them again, so refreshSetupStatus has an effect only there. onCreate must load the
 * theme, language and string catalog before the first showPage. The page number and scroll offset
 * are saved for recreation, and setup status is re-checked on resume and when the window regains
 * focus.
 */
package com.tortano.keyboard.app;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensAccessibilityService;

import java.util.Iterator;

import unnamed.LoadTask;
import unnamed.ThemeColors;
import unnamed.LocaleStrings;
import unnamed.TextStyler;
import unnamed.HelpCatalog;
import unnamed.OnBackInvokedCompat;
import unnamed.AppState;
import unnamed.InstructionsClickListener;
import unnamed.PageNavigationListener;
import unnamed.InstructionsGuideView;
import unnamed.RegionSpec;
import unnamed.MarkerSpec;
import unnamed.BackInvokeDispatcher;

public final class InstructionsActivity extends Activity {
    /**
     * Fixed red fill for the small step-number circles in guide cards; unlike the other accents
     * here, it does not follow the theme.
     */
    public static final int ACCENT_COLOR = Color.rgb(218, 48, 48);

    /**
     * Resolved language code, passed to every LocaleStrings lookup and compared with "ar" to pick
     * the layout direction.
     */
    public String language;
    public HelpCatalog strings;
    public ThemeColors theme;
    public ScrollView scrollView;
    /**
     * The three status views and lensButton are all assigned together on page 1 and cleared on
     * every page change, so refreshSetupStatus checking enableStatus alone covers all four.
     */
    public TextView enableStatus;
    public TextView selectStatus;
    public TextView lensStatus;
    public Button lensButton;
    /**
     * One-based page number, kept within 1..5 by showPage and saved under guide_page.
     */
    public int currentPage = 1;

    @Override
    public final void finish() {
        super.finish();
        // Called after super.finish so that leaving the activity uses the slow fade animations.
        this.overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
    }

    /**
     * Builds one guide card. drawableId is the drawable, and stepCount is the step count, read from
     * keys guide.<key>.1 through guide.<key>.<stepCount>. Marker and region numbers refer to those
     * step numbers, and their coordinates are passed as values between 0 and 1.
     */
    public final void addGuideSection(LinearLayout parent, String key, int drawableId, MarkerSpec[] markers, RegionSpec[] regions, int stepCount) {
        ViewGroup card = this.createCard();
        String title = this.strings.getText("guide." + key + ".title");
        TextView titleView = this.makeTextView(21, this.theme.primaryTextColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        TextStyler.markHeading(titleView);
        card.addView(titleView);
        // The image's description is the title, then ". ", then the guide.image text; a title
        // "Settings" gives "Settings. " followed by that text.
        InstructionsGuideView guideView = new InstructionsGuideView(this, drawableId, new StringBuilder(title).append(". ").append(this.strings.getText("guide.image")).toString(), markers, regions);
        card.addView(guideView, this.topMarginParams(12));
        for (int step = 1; step <= stepCount; step++) {
            // The overview section is split into groups with their own headings.
            if ("overview".equals(key)) {
                // Group headings go before steps 1, 7 and 10, so the ten overview steps fall into
                // groups 1–6, 7–9 and 10; every other step gets no heading.
                String headingKey = step == 1 ? "guide.toolbar" : (step == 7 ? "guide.typing" : (step == 10 ? "guide.insert" : null));
                if (headingKey != null) {
                    String heading = this.strings.getText(headingKey);
                    card.addView(this.makeTextView(12, this.theme.accentColor, heading), this.topMarginParams(14));
                }
            }
            // Each step text holds "title|body".
            String[] parts = this.strings.getText("guide." + key + "." + step).split("\\|", 2);
            String number = String.valueOf(step);
            String stepTitle = parts[0];
            String stepBody = parts[1];
            LinearLayout stepRow = new LinearLayout(this);
            // Top gravity aligns the number badge with the step's first line.
            stepRow.setGravity(Gravity.TOP);
            stepRow.setPadding(0, this.dp(9), 0, this.dp(9));
            TextView badge = this.makeTextView(12, Color.WHITE, number);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(this.circleDrawable());
            stepRow.addView(badge, new LinearLayout.LayoutParams(this.dp(26), this.dp(26)));
            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            TextView stepTitleView = this.makeTextView(16, this.theme.primaryTextColor, stepTitle);
            stepTitleView.setTypeface(null, Typeface.BOLD);
            textColumn.addView(stepTitleView);
            TextView stepBodyView = this.makeTextView(14, this.theme.secondaryTextColor, stepBody);
            stepBodyView.setLineSpacing(this.dp(3), 1.0f);
            textColumn.addView(stepBodyView, this.topMarginParams(3));
            // Zero width with weight 1 lets the text column take whatever row width the 26 dp
            // badge leaves; -2 is wrap-content height. The start margin flips sides in a
            // right-to-left layout.
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            layoutParams.setMarginStart(this.dp(10));
            stepRow.addView(textColumn, layoutParams);
            card.addView(stepRow);
        }
        parent.addView(card, this.sectionParams());
    }

    /**
     * Full-width, wrap-content params with a 16 dp gap below, used to stack every card on a page.
     */
    public final LinearLayout.LayoutParams sectionParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, 0, 0, this.dp(16));
        return layoutParams;
    }

    /**
     * Clearing the minimum sizes and the state-list animator lets the button fit its text and
     * drops the default press animation. Several callers replace the background afterwards.
     */
    public final Button makeButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTextColor(this.theme.primaryTextColor);
        // In the dark theme the button has no fill; otherwise it is filled with the border color.
        button.setBackgroundColor(this.theme.dark ? Color.TRANSPARENT : this.theme.borderColor);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(this.dp(4), 0, this.dp(4), 0);
        button.setStateListAnimator(null);
        return button;
    }

    public final int dp(int value) {
        // Converts dp to pixels using the display density and rounds; for example, 16 dp at
        // density 2.75 gives 44 px.
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }

    public final LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(this.dp(16), this.dp(16), this.dp(16), this.dp(18));
        // Themed surface fill with 18 dp corners; the bottom padding is 2 dp larger than the other
        // sides.
        card.setBackground(this.roundedDrawable(this.theme.surfaceColor, 18));
        return card;
    }

    public final GradientDrawable circleDrawable() {
        GradientDrawable circle = new GradientDrawable();
        // An oval in the square 26 dp view draws a circle with a white 2 dp ring.
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ACCENT_COLOR);
        circle.setStroke(this.dp(2), Color.WHITE);
        return circle;
    }

    public final void addTextSection(LinearLayout parent, String key) {
        ViewGroup card = this.createCard();
        // Reads "<key>.title" and "<key>.body"; for key "qr.2" these are qr.2.title and qr.2.body.
        String title = this.strings.getText(key.concat(".title"));
        TextView titleView = this.makeTextView(20, this.theme.primaryTextColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        TextStyler.markHeading(titleView);
        card.addView(titleView);
        String body = this.strings.getText(key.concat(".body"));
        card.addView(this.makeTextView(16, this.theme.secondaryTextColor, body), this.topMarginParams(8));
        parent.addView(card, this.sectionParams());
    }

    /**
     * Runs only while page 1 is built and strings are loaded. It is called from showPage, onResume
     * and on focus gain, so statuses update after the user returns from system settings. lensDone
     * is used only inside the branch.
     */
    public final void refreshSetupStatus() {
        boolean lensDone = true;
        if (this.currentPage == 1 && this.enableStatus != null && this.strings != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService("input_method");
            // Whether this keyboard is enabled in the system input method list.
            boolean enabled = false;
            if (inputMethodManager != null) {
                // Stops at the first enabled input method whose package matches this app.
                Iterator<InputMethodInfo> iterator = inputMethodManager.getEnabledInputMethodList().iterator();
                while (iterator.hasNext()) {
                    InputMethodInfo info = iterator.next();
                    if (this.getPackageName().equals(info.getPackageName())) {
                        enabled = true;
                        break;
                    }
                }
            }
            // The secure setting holds the default input method as a flattened component name.
            // When the string cannot be parsed, unflattenFromString gives null.
            String current = Settings.Secure.getString(this.getContentResolver(), "default_input_method");
            ComponentName name;
            if (current == null) {
                name = null;
            } else {
                name = ComponentName.unflattenFromString(current);
            }
            // Counts as selected only if the default input method is this package's
            // TortaNoImeService. The enabled check above accepts any input method from this
            // package. A missing or unparsable setting means not selected.
            boolean selected = name != null && this.getPackageName().equals(name.getPackageName())
                    && TortaNoImeService.class.getName().equals(name.getClassName());
            // The lens counts as done only if all three hold: the app's lens flag is on, the
            // accessibility service is connected, and overlay permission is granted. Any one
            // missing leaves it pending.
            if (!AppState.isLensEnabled(this) || !LensAccessibilityService.isConnected() || !Settings.canDrawOverlays(this)) {
                lensDone = false;
            }
            this.enableStatus.setText(this.strings.getText(enabled ? "setup.done" : "setup.pending"));
            this.selectStatus.setText(this.strings.getText(selected ? "setup.done" : "setup.pending"));
            // The lens status always starts with the optional text; when done, it adds " · " and
            // the done text.
            this.lensStatus.setText(this.strings.getText("setup.optional").concat(lensDone ? " \u00b7 ".concat(this.strings.getText("setup.done")) : ""));
            // Once the lens is set up, the same button is relabelled with the LocaleStrings
            // "open_lens" text instead of the setup action.
            this.lensButton.setText(lensDone ? LocaleStrings.get(this.language, "open_lens") : this.strings.getText("setup.lens.action"));
        }
    }

    public final GradientDrawable roundedDrawable(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(this.dp(radiusDp));
        return drawable;
    }

    /**
     * Builds one setup card and returns its status view, which starts empty until
     * refreshSetupStatus fills it. The tags come from the step name; step "select" yields
     * guide_setup_select, guide_status_select and guide_action_select.
     */
    public final TextView addSetupStep(LinearLayout parent, int stepNumber, String step, View.OnClickListener onClickListener) {
        LinearLayout card = this.createCard();
        card.setTag("guide_setup_".concat(step));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.TOP);
        String number = String.valueOf(stepNumber);
        // In the dark theme the badge digit takes the background color, so it contrasts with the
        // accent fill.
        TextView badge = this.makeTextView(18, this.theme.dark ? this.theme.backgroundColor : Color.WHITE, number);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(this.roundedDrawable(this.theme.accentColor, 12));
        // The number badge is hidden from accessibility; the title heading that follows carries
        // the meaning.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(badge, new LinearLayout.LayoutParams(this.dp(38), this.dp(38)));
        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        String title = this.strings.getText("setup." + step + ".title");
        TextView titleView = this.makeTextView(20, this.theme.primaryTextColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        TextStyler.markHeading(titleView);
        titleColumn.addView(titleView);
        TextView status = this.makeTextView(13, this.theme.secondaryTextColor, "");
        status.setTag("guide_status_".concat(step));
        titleColumn.addView(status, this.topMarginParams(4));
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMarginStart(this.dp(12));
        header.addView(titleColumn, layoutParams);
        card.addView(header);
        String body = this.strings.getText("setup." + step + ".body");
        card.addView(this.makeTextView(16, this.theme.secondaryTextColor, body), this.topMarginParams(12));
        // Only the lens step adds a second paragraph, taken from LocaleStrings rather than the
        // help catalog.
        if ("lens".equals(step)) {
            String lensBody = LocaleStrings.get(this.language, "lens_body");
            card.addView(this.makeTextView(14, this.theme.secondaryTextColor, lensBody), this.topMarginParams(10));
        }
        Button button = this.makeButton(this.strings.getText("setup." + step + ".action"));
        button.setTag("guide_action_".concat(step));
        // Replaces makeButton's flat color with a rounded 12 dp shape.
        button.setBackground(this.roundedDrawable(this.theme.dark ? this.theme.backgroundColor : this.theme.borderColor, 12));
        button.setPadding(this.dp(16), this.dp(12), this.dp(16), this.dp(12));
        button.setMinHeight(this.dp(52));
        button.setOnClickListener(onClickListener);
        card.addView(button, this.topMarginParams(16));
        if ("lens".equals(step)) {
            // Kept so refreshSetupStatus can relabel it; it stays null on other pages.
            this.lensButton = button;
        }
        parent.addView(card, this.sectionParams());
        return status;
    }

    public final void showPage(int page) {
        // Clamps the request into 1..5, so 0 becomes 1 and 7 becomes 5. section is one less and
        // indexes the guide keys; page 2 reads guide.title.1 and guide.intro.1.
        int current = Math.max(1, Math.min(5, page));
        this.currentPage = current;
        int section = current - 1;
        // Cleared before building so that on pages 2 to 5 refreshSetupStatus finds null and does
        // nothing; page 1 assigns them again below.
        this.lensStatus = null;
        this.selectStatus = null;
        this.enableStatus = null;
        this.lensButton = null;
        LinearLayout root = new LinearLayout(this);
        root.setTag("instruction_page_" + current);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only Arabic switches the whole page to right-to-left; every other language uses
        // left-to-right.
        root.setLayoutDirection("ar".equals(this.language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(this.theme.backgroundColor);
        Button backButton = this.makeButton(LocaleStrings.get(this.language, "back"));
        backButton.setContentDescription(this.strings.getText("guide.back"));
        backButton.setOnClickListener(new InstructionsClickListener(this, 0));
        root.addView(backButton, new LinearLayout.LayoutParams(-1, this.dp(48)));
        ScrollView scroll = new ScrollView(this);
        // Stored for onSaveInstanceState and for the post in onCreate.
        this.scrollView = scroll;
        scroll.setTag("instruction_scroll");
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(this.dp(16), this.dp(14), this.dp(16), this.dp(24));
        ViewGroup header = this.createCard();
        // The same page label also serves as the spoken description of the position counter at the
        // bottom.
        String pageLabel = this.strings.getText("guide.page", current);
        header.addView(this.makeTextView(13, this.theme.accentColor, pageLabel));
        // Page 1 reads setup.* keys, and the other pages read guide.title.<section> and
        // guide.intro.<section>.
        String title = this.strings.getText(current == 1 ? "setup.title" : "guide.title." + section);
        TextView titleView = this.makeTextView(24, this.theme.primaryTextColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        TextStyler.markHeading(titleView);
        header.addView(titleView, this.topMarginParams(5));
        String intro = this.strings.getText(current == 1 ? "setup.intro" : "guide.intro." + section);
        header.addView(this.makeTextView(16, this.theme.secondaryTextColor, intro), this.topMarginParams(8));
        // Only guide pages, which contain images, add the guide.image note to the header.
        if (current > 1) {
            String imageNote = this.strings.getText("guide.image");
            header.addView(this.makeTextView(14, this.theme.secondaryTextColor, imageNote), this.topMarginParams(8));
        }
        content.addView(header, this.sectionParams());
        if (current == 1) {
            // Setup page: enable the keyboard, select it, optionally set up the lens.
            this.enableStatus = this.addSetupStep(content, 1, "enable", new InstructionsClickListener(this, 1));
            this.selectStatus = this.addSetupStep(content, 2, "select", new InstructionsClickListener(this, 2));
            this.lensStatus = this.addSetupStep(content, 3, "lens", new InstructionsClickListener(this, 3));
            ViewGroup tryCard = this.createCard();
            String tryTitle = this.strings.getText("setup.try.title");
            TextView tryTitleView = this.makeTextView(20, this.theme.primaryTextColor, tryTitle);
            tryTitleView.setTypeface(null, Typeface.BOLD);
            TextStyler.markHeading(tryTitleView);
            tryCard.addView(tryTitleView);
            String tryBody = this.strings.getText("setup.try.body");
            tryCard.addView(this.makeTextView(16, this.theme.secondaryTextColor, tryBody), this.topMarginParams(8));
            String settingsNote = this.strings.getText("setup.settings.note");
            tryCard.addView(this.makeTextView(14, this.theme.secondaryTextColor, settingsNote), this.topMarginParams(12));
            content.addView(tryCard, this.sectionParams());
            this.refreshSetupStatus();
        } else if (section == 1) {
            // Markers 1–6 and 10 plus regions 7–9 together cover all ten overview steps. Each x
            // and y is a fraction of the image size.
            this.addGuideSection(content, "overview", R.drawable.guide_keyboard_overview,
                    new MarkerSpec[]{new MarkerSpec(1, 0.035f, 0.055f), new MarkerSpec(2, 0.135f, 0.055f),
                    new MarkerSpec(3, 0.565f, 0.055f), new MarkerSpec(4, 0.68f, 0.055f),
                    new MarkerSpec(5, 0.795f, 0.055f), new MarkerSpec(6, 0.905f, 0.055f),
                    new MarkerSpec(10, 0.9f, 0.865f)},
                    new RegionSpec[]{new RegionSpec(7, 0.01f, 0.135f, 0.99f, 0.25f), new RegionSpec(8, 0.01f, 0.255f, 0.99f, 0.365f),
                    new RegionSpec(9, 0.01f, 0.375f, 0.99f, 0.955f)}, 10);
            this.addGuideSection(content, "settings", R.drawable.guide_keyboard_settings,
                    new MarkerSpec[]{new MarkerSpec(1, 0.04f, 0.305f), new MarkerSpec(2, 0.04f, 0.475f), new MarkerSpec(3, 0.04f, 0.695f),
                    new MarkerSpec(4, 0.04f, 0.915f)}, new RegionSpec[0], 4);
            this.addGuideSection(content, "scanner", R.drawable.guide_keyboard_qr_scan,
                    new MarkerSpec[]{new MarkerSpec(1, 0.055f, 0.27f), new MarkerSpec(2, 0.055f, 0.38f)}, new RegionSpec[0], 2);
            this.addGuideSection(content, "expiry", R.drawable.guide_keyboard_expiry,
                    new MarkerSpec[]{new MarkerSpec(1, 0.905f, 0.055f), new MarkerSpec(2, 0.275f, 0.27f),
                    new MarkerSpec(3, 0.275f, 0.37f), new MarkerSpec(4, 0.275f, 0.47f),
                    new MarkerSpec(5, 0.275f, 0.57f), new MarkerSpec(6, 0.275f, 0.67f)}, new RegionSpec[0], 6);
            this.addTextSection(content, "guide.expiry.note");
            this.addGuideSection(content, "lens", R.drawable.guide_keyboard_lens,
                    new MarkerSpec[]{new MarkerSpec(1, 0.8f, 0.105f), new MarkerSpec(2, 0.27f, 0.855f)}, new RegionSpec[0], 2);
        } else if (section == 2) {
            this.addGuideSection(content, "create", R.drawable.guide_qr_choose,
                    new MarkerSpec[]{new MarkerSpec(1, 0.105f, 0.795f), new MarkerSpec(2, 0.105f, 0.925f)}, new RegionSpec[0], 2);
            // Regions 1 and 2 and marker 3 cover the three share steps.
            this.addGuideSection(content, "share", R.drawable.guide_qr_share, new MarkerSpec[]{new MarkerSpec(3, 0.105f, 0.925f)},
                    new RegionSpec[]{new RegionSpec(1, 0.255f, 0.19f, 0.755f, 0.805f), new RegionSpec(2, 0.035f, 0.8f, 0.97f, 0.875f)}, 3);
            // Regions 1 and 3 and markers 2 and 4 cover the four copy steps.
            this.addGuideSection(content, "copy", R.drawable.guide_qr_copy_save,
                    new MarkerSpec[]{new MarkerSpec(2, 0.055f, 0.505f), new MarkerSpec(4, 0.515f, 0.26f)},
                    new RegionSpec[]{new RegionSpec(1, 0.005f, 0.005f, 0.995f, 0.295f), new RegionSpec(3, 0.005f, 0.54f, 0.995f, 0.78f)}, 4);
            for (int i = 1; i <= 4; i++) {
                this.addTextSection(content, "qr." + i);
            }
        } else if (section == 3) {
            // Page 4 places text cards on both sides of its single guide card: ecdh.1 first, then
            // guide.continue and ecdh.2 to ecdh.4.
            this.addTextSection(content, "ecdh.1");
            this.addGuideSection(content, "status", R.drawable.guide_ecdh_status,
                    new MarkerSpec[]{new MarkerSpec(2, 0.86f, 0.35f), new MarkerSpec(3, 0.04f, 0.6f),
                    new MarkerSpec(4, 0.04f, 0.685f), new MarkerSpec(5, 0.04f, 0.724f),
                    new MarkerSpec(6, 0.04f, 0.761f), new MarkerSpec(7, 0.04f, 0.801f)},
                    new RegionSpec[]{new RegionSpec(1, 0.22f, 0.005f, 0.96f, 0.4f)}, 7);
            this.addTextSection(content, "guide.continue");
            for (int i = 2; i <= 4; i++) {
                this.addTextSection(content, "ecdh." + i);
            }
        } else {
            // Because of the clamp, this branch is page 5 (section 4).
            this.addGuideSection(content, "readlens", R.drawable.guide_read_ecdh,
                    new MarkerSpec[]{new MarkerSpec(1, 0.81f, 0.477f), new MarkerSpec(3, 0.88f, 0.033f), new MarkerSpec(5, 0.9f, 0.257f)},
                    new RegionSpec[]{new RegionSpec(2, 0.01f, 0.01f, 0.98f, 0.285f), new RegionSpec(4, 0.025f, 0.63f, 0.5f, 0.66f)}, 5);
            this.addGuideSection(content, "readcopy", R.drawable.guide_read_qr, new MarkerSpec[]{new MarkerSpec(4, 0.045f, 0.429f)},
                    new RegionSpec[]{new RegionSpec(1, 0.22f, 0.01f, 0.985f, 0.22f), new RegionSpec(2, 0.01f, 0.58f, 0.985f, 0.67f),
                    new RegionSpec(3, 0.025f, 0.6f, 0.49f, 0.628f)}, 4);
            this.addTextSection(content, "guide.before");
        }
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll view fill the space between the back button
        // and the navigation bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // Bottom navigation bar: previous, position, next/finish.
        LinearLayout navigation = new LinearLayout(this);
        // Centers the buttons and position vertically.
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setPadding(this.dp(12), this.dp(8), this.dp(12), this.dp(8));
        navigation.setBackgroundColor(this.theme.surfaceColor);
        Button previousButton = this.makeButton(this.strings.getText("guide.previous"));
        previousButton.setTag("guide_previous");
        // On page 1 the previous button is disabled and dimmed to 35% opacity.
        previousButton.setEnabled(current > 1);
        previousButton.setAlpha(current > 1 ? 1.0f : 0.35f);
        previousButton.setOnClickListener(new PageNavigationListener(this, current, 0));
        previousButton.setMinHeight(this.dp(56));
        navigation.addView(previousButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // Shows text such as "3 / 5". The view is forced left-to-right so the fraction reads the
        // same inside an Arabic right-to-left page.
        String position = current + " / 5";
        TextView positionView = this.makeTextView(16, this.theme.primaryTextColor, position);
        positionView.setTag("guide_position");
        positionView.setGravity(Gravity.CENTER);
        positionView.setTextDirection(View.TEXT_DIRECTION_LTR);
        positionView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        positionView.setContentDescription(this.strings.getText("guide.page", current));
        navigation.addView(positionView, new LinearLayout.LayoutParams(this.dp(64), -2));
        // On the last page the forward button is labelled finish.
        Button nextButton = this.makeButton(this.strings.getText(current == 5 ? "guide.finish" : "guide.next"));
        nextButton.setTag("guide_next");
        nextButton.setBackground(this.roundedDrawable(this.theme.accentColor, 12));
        nextButton.setTextColor(this.theme.dark ? this.theme.backgroundColor : Color.WHITE);
        nextButton.setMinHeight(this.dp(56));
        nextButton.setOnClickListener(new PageNavigationListener(this, current, 1));
        navigation.addView(nextButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        root.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
        AppState.applyInsets(root);
        // Each rebuilt page starts transparent and fades in over 300 ms after it replaces the
        // content view.
        root.setAlpha(0.0f);
        this.setContentView(root);
        root.animate().alpha(1.0f).setDuration(300L).start();
    }

    /**
     * The size is in scaled pixels, the default unit of setTextSize.
     */
    public final TextView makeTextView(int textSize, int textColor, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Full width, wrap-content height, with a top margin only, to space a view from the one above
     * it.
     */
    public final LinearLayout.LayoutParams topMarginParams(int topDp) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, this.dp(topDp), 0, 0);
        return layoutParams;
    }

    @Override
    public final void onBackPressed() {
        // Back moves one page down while the page number is above 1; on page 1 it closes the
        // activity through finish and its fade.
        if (this.currentPage > 1) {
            this.showPage(this.currentPage - 1);
            return;
        }
        this.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Runs before super.onCreate, ahead of any view creation.
        ThemeColors.applyTheme(this);
        super.onCreate(bundle);
        AppState.configureWindow(this.getWindow());
        this.theme = ThemeColors.applyWindowColors(this);
        // The language comes from the intent's instruction_language extra, and the help catalog is
        // chosen for that resolved language.
        this.strings = HelpCatalog.forLanguage(this.language = LocaleStrings.resolveLanguage(this.getIntent().getStringExtra("instruction_language")));
        // The back-invoked dispatcher exists only from API 33, so the registration is gated on
        // that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCompat.register(this.getOnBackInvokedDispatcher(), new BackInvokeDispatcher(this, 1));
        }
        // On recreation, the saved guide_page reopens the same page; a fresh start opens page 1.
        this.showPage(bundle != null ? bundle.getInt("guide_page", 1) : 1);
        if (bundle != null) {
            // Restore the scroll position once the layout has been laid out.
            this.scrollView.post(new LoadTask(this, bundle, 4));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning from the system screens opened by the setup buttons re-checks each status.
        this.refreshSetupStatus();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // onCreate reads these keys back; guide_scroll is written only once a scroll view exists.
        bundle.putInt("guide_page", this.currentPage);
        if (this.scrollView != null) {
            bundle.putInt("guide_scroll", this.scrollView.getScrollY());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus can come back without a resume, such as when a dialog over the activity
            // closes, so the status is re-checked then too.
            this.refreshSetupStatus();
        }
    }
}
