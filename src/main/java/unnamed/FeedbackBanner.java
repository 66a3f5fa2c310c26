/*
 * Builds a frame holding one centered, single-line TextView that stays hidden until a message is
 * shown, and binds a fade-out task to the frame. The text colour and background come from the
 * current skin when the banner is built, and applySkin can set them again later.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Short message shown over the suggestion strip: a rounded text line that fades in and is faded
 * out again by hideTask.
 */
public final class FeedbackBanner extends FrameLayout {
    public final TortaNoImeService service;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TextView textView;
    public final ViewFadeOutTask hideTask;

    public FeedbackBanner(TortaNoImeService service, int height, int contentHeight, boolean landscape) {
        super(service);
        this.service = service;
        this.textView = new TextView(service);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        // The text is 13 sp in landscape and 15 sp otherwise.
        textView.setTextSize(landscape ? 13f : 15f);
        int pad = service.dimens.dpToPx(12);
        textView.setPadding(pad, 0, pad, 0);
        textView.setVisibility(View.GONE);
        addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, contentHeight,
                Gravity.CENTER));
        this.hideTask = new ViewFadeOutTask(this, 0);
        // Throws ClassCastException if the service's theme is not a KeyboardSkin.
        applySkin((KeyboardSkin) service.dimens.theme);
    }

    public void applySkin(KeyboardSkin skin) {
        textView.setTextColor(skin.textColor);
        textView.setBackground(service.dimens.roundedDrawable(skin.panelColor, 18));
    }
}
