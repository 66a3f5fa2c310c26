package com.tortano.keyboard.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.keyboard.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import unnamed.AppState;
import unnamed.BackInvokeDispatcher;
import unnamed.ClickHandler;
import unnamed.ClickRunnableListener;
import unnamed.LegalActivityTask;
import unnamed.LegalClickListener;
import unnamed.LicenseNotices;
import unnamed.LocaleStrings;
import unnamed.OnBackInvokedCompat;
import unnamed.StringPair;
import unnamed.ThemeColors;

/**
 * Legal and privacy page, the list of bundled licence notices, and the delete-data screen
 * (LegalClickListener kind 4). screenIndex: a notice index while a notice is shown, -1 for the
 * notice list, -2 for the legal page and the delete screen.
 */
public final class LegalActivity extends Activity {
    public static int defaultScreen = -2;
    public String language;
    public ThemeColors theme;
    /** True while the delete screen is shown; back then returns to the legal page. */
    public boolean deleteScreenShown;
    public int screenIndex = defaultScreen;

    @Override public final void onCreate(Bundle saved) {
        ThemeColors.applyTheme(this);
        super.onCreate(saved);
        AppState.configureWindow(getWindow());
        theme = ThemeColors.applyWindowColors(this);
        language = LocaleStrings.resolveLanguage(getIntent().getStringExtra("legal_language"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) OnBackInvokedCompat.register(getOnBackInvokedDispatcher(), new BackInvokeDispatcher(this, 2));
        showLegalPage();
    }

    @Override public final void finish() {
        super.finish();
        overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
    }

    @Override public final void onBackPressed() {
        new BackInvokeDispatcher(this, 2).onBackInvoked();
    }

    public final void showLegalPage() {
        screenIndex = -2;
        deleteScreenShown = false;
        LinearLayout page = createPage(LocaleStrings.get(language, "legal_title"), new LegalClickListener(this, 1));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView body = createTextView(16, theme.secondaryTextColor, LocaleStrings.get(language, "legal_body"));
        body.setLineSpacing(0f, 1.15f);
        content.addView(body);
        String[] labels = {"notices", "contact", "open_app_settings", "delete_title"};
        int[] kinds = {5, 2, 3, 4};
        for (int i = 0; i < labels.length; i++) {
            Button button = createButton(LocaleStrings.get(language, labels[i]));
            button.setTag("legal_" + labels[i]);
            button.setOnClickListener(new LegalClickListener(this, kinds[i]));
            content.addView(button, createLayoutParams(dp(50), i == 0 ? 20 : 10));
        }
        addScrolling(page, content);
        showScreen(page);
    }

    public final void showNoticeList() {
        screenIndex = -1;
        LinearLayout page = createPage(LocaleStrings.get(language, "notices"), new ClickRunnableListener(1, new LegalActivityTask(this, 1)));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < LicenseNotices.NOTICES.size(); i++) {
            StringPair notice = (StringPair) LicenseNotices.NOTICES.get(i);
            Button button = createButton(notice.first);
            button.setTag("notice_" + i);
            button.setOnClickListener(new ClickHandler(this, i, 2));
            content.addView(button, createLayoutParams(dp(50), i == 0 ? 4 : 8));
        }
        addScrolling(page, content);
        showScreen(page);
    }

    /** Shows one notice's asset text (UTF-8); an unreadable asset leaves the list and shows a toast. */
    public final void showNotice(int index) {
        StringPair notice = (StringPair) LicenseNotices.NOTICES.get(index);
        String text;
        try (InputStream input = getAssets().open(notice.second); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            text = output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Toast.makeText(this, LocaleStrings.get(language, "license_error"), Toast.LENGTH_LONG).show();
            return;
        }
        screenIndex = index;
        LinearLayout page = createPage(notice.first, new ClickRunnableListener(1, new LegalActivityTask(this, 0)));
        TextView body = createTextView(12, theme.primaryTextColor, text);
        body.setTextIsSelectable(true);
        body.setTag("notice_text");
        addScrolling(page, body);
        showScreen(page);
    }

    private LinearLayout createPage(String title, View.OnClickListener back) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(14), dp(20), 0);
        page.setBackgroundColor(theme.backgroundColor);
        Button backButton = createButton("\u2039  " + LocaleStrings.get(language, "back"));
        backButton.setTag("back");
        backButton.setOnClickListener(back);
        page.addView(backButton, createLayoutParams(dp(50), 0));
        TextView titleView = createTextView(24, theme.primaryTextColor, title);
        titleView.setTypeface(null, Typeface.BOLD);
        page.addView(titleView, createLayoutParams(-2, 18));
        return page;
    }

    private void addScrolling(LinearLayout page, View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setPadding(0, dp(12), 0, dp(30));
        scroll.setClipToPadding(false);
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    public final void showScreen(View page) {
        page.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        AppState.applyInsets(page);
        page.setAlpha(0f);
        setContentView(page);
        page.animate().alpha(1f).setDuration(360).start();
    }

    public final Button createButton(String value) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(theme.primaryTextColor);
        button.setBackgroundColor(theme.dark ? theme.surfaceColor : theme.borderColor);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(12), 0, dp(12), 0);
        return button;
    }

    public final TextView createTextView(int size, int color, String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    /** Width MATCH_PARENT; height -2 or pixels already converted by dp(); topDp in dp. */
    public final LinearLayout.LayoutParams createLayoutParams(int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = dp(topDp);
        return params;
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
