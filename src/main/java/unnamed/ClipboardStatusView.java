/*
 * Builds a vertical status panel: a left-to-right header row with a clipboard icon, a small round
 * dot and two text labels, and a larger caption below it. The compact flag shrinks the icon and
 * all three text sizes. The views and the dot's drawable are public fields, so their content and
 * colour can be set after construction. The constructor itself only sets layout, sizes and
 * direction.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.ime.TortaNoImeService;

public final class ClipboardStatusView extends LinearLayout {
    public final ImageView iconView;
    /**
     * Only the oval shape is set here, and no colour. The drawable is shared with the dot view as
     * its background.
     */
    public final GradientDrawable dotDrawable = new GradientDrawable();
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView captionText;

    // Creates the header layout that groups clipboard state, status, and message.
    public ClipboardStatusView(TortaNoImeService context, boolean compact) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP);
        setPadding(dp(10), dp(7), dp(10), dp(7));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The header is forced left-to-right, so the icon stays at the start even in right-to-left
        // locales.
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // The same value is used for width and height, giving a square icon of 14 or 16 dp.
        int iconSize = dp(compact ? 14 : 16);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_clipboard_unlocked);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(iconView, new LayoutParams(iconSize, iconSize));

        View dot = new View(context);
        dotDrawable.setShape(GradientDrawable.OVAL);
        dot.setBackground(dotDrawable);
        LayoutParams dotParams = new LayoutParams(dp(8), dp(8));
        dotParams.setMargins(dp(6), 0, dp(5), 0);
        header.addView(dot, dotParams);

        primaryText = new TextView(context);
        primaryText.setTextSize(compact ? 10f : 12f);
        primaryText.setPadding(0, 0, dp(6), 0);
        // Zero width with weights 1 and 2 splits the row's leftover width after the icon and dot:
        // one third goes to primaryText and two thirds to secondaryText.
        header.addView(primaryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        secondaryText = new TextView(context);
        secondaryText.setTextSize(compact ? 10f : 12f);
        secondaryText.setGravity(Gravity.RIGHT);
        header.addView(secondaryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        captionText = new TextView(context);
        captionText.setTextSize(compact ? 16f : 20f);
        // The caption must be at least 1.6 times the larger header text, measured in pixels. With
        // compact sizes, 10 × 1.6 = 16, equal to the 16 set above, so nothing changes. Non-compact
        // gives 19.2 against 20. The check can only raise the size, never lower it.
        float captionMinimum = Math.max(primaryText.getTextSize(), secondaryText.getTextSize()) * 1.6f;
        if (captionText.getTextSize() < captionMinimum) {
            captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionMinimum);
        }
        captionText.setGravity(Gravity.TOP | Gravity.START);
        // The first strong character decides direction, so right-to-left text in the caption
        // aligns correctly although the header is fixed left-to-right.
        captionText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        captionText.setPadding(0, dp(4), 0, 0);
        // The caption takes neither clicks nor focus itself.
        captionText.setClickable(false);
        captionText.setFocusable(false);
        addView(captionText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // Converts authored density-independent pixels into pixels for this display.
    public final int dp(int value) {
        // Rounds to the nearest pixel. For example, 10 dp at density 2.625 is 26.25, which gives
        // 26.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
