/*
 * When a key is pressed, records proximity values for English suggestions, plays the click sound,
 * gives haptic feedback and can show an enlarged preview above the key. Release or cancel
 * dismisses the preview. onTouch always returns false, so the event still reaches the view's own
 * handling.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;

public final class PopupTouchListener implements View.OnTouchListener {

  public final TortaNoImeService service;
  public final AutoSizeButton candidateView;
  public final boolean showPreview;

  public PopupTouchListener(TortaNoImeService service, AutoSizeButton candidateView, boolean showPreview) {
    this.service = service;
    this.candidateView = candidateView;
    this.showPreview = showPreview;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean consumed = false;
    // Keyed by view identity; each key's Attributes holds a values map that is rebuilt on each
    // press.
    IdentityHashMap data = this.service.accentMap;
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (this.service.shouldUseEnglishSuggestions() && data.containsKey(candidateView)) {
        Attributes geometry = (Attributes)data.get(candidateView);
        // A fresh map drops the previous touch's values before new ones are added.
        geometry.values = new HashMap<>();
        int[] location = new int[2];
        candidateView.getLocationOnScreen(location);
        // The touch point and the key center are both taken in screen coordinates, so proximity
        // compares them in one space.
        double touchX = location[0] + event.getX();
        double touchY = location[1] + event.getY();
        double centerX = location[0] + candidateView.getWidth() / 2.0D;
        double centerY = location[1] + candidateView.getHeight() / 2.0D;
        double offset = BarcodeResultListener.proximity(touchX, touchY, centerX, centerY, candidateView.getWidth(), candidateView.getHeight());
        // Only a result of 0.1 or more adds values; a smaller one leaves the new map empty.
        if (offset >= 0.1D) {
          this.service.accumulateProximity(this.service.bodyLayout, touchX, touchY, offset, geometry.values);
        }
      }

      if (this.service.keySoundEnabled && this.service.audioManager != null) {
        this.service.audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.55F);
      }

      if (this.service.hapticEnabled) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      }

      if (this.showPreview) {
        // Any earlier preview is dismissed first, so keyPreviewPopup holds at most one.
        this.service.dismissKeyPreview();
        TextView preview = new TextView(this.service);
        preview.setText(this.candidateView.getText());
        if (this.candidateView.getForeground() instanceof DocumentIcon) {
          // The icon is redrawn in the highlight color, 18 dp when compact and 22 dp otherwise.
          preview.setForeground(new DocumentIcon(((KeyboardSkin) this.service.dimens.theme).highlightColor, this.service.dimens.dpToPx(this.service.dimens.compact ? 18 : 22)));
        }

        preview.setTextSize(28.0F);
        preview.setTextColor(((KeyboardSkin) this.service.dimens.theme).textColor);
        preview.setGravity(Gravity.CENTER);
        GradientDrawable background = this.service.dimens.roundedDrawable(((KeyboardSkin) this.service.dimens.theme).surfaceColor, 12);
        background.setStroke(this.service.dimens.dpToPx(1), Color.rgb(207, 209, 219));
        preview.setBackground(background);
        // At least 52 dp wide, so a narrow key still gets a wide preview.
        int popupWidth = Math.max(candidateView.getWidth(), this.service.dimens.dpToPx(52));
        int popupHeight = this.service.dimens.scaledSize(64);
        this.service.keyPreviewPopup = new PopupWindow(preview, popupWidth, popupHeight, false);
        this.service.keyPreviewPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.service.keyPreviewPopup.setClippingEnabled(false);
        // The x offset centers the popup over the key: a 40 px key and a 130 px popup give -45.
        // The y offset moves it from below the key to above it, 5 dp clear of the key's top.
        this.service.keyPreviewPopup.showAsDropDown(candidateView, (this.candidateView.getWidth() - popupWidth) / 2, -this.candidateView.getHeight() - popupHeight - this.service.dimens.dpToPx(5));
        return consumed;
      }
    } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      // Only a cancel empties values; a normal release leaves it as it is.
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && data.containsKey(candidateView)) {
        ((Attributes)data.get(candidateView)).values = Collections.EMPTY_MAP;
      }

      this.service.dismissKeyPreview();
    }

    return consumed;
  }
}
