/*
 * Runs when a popup is dismissed. If lensWasShown is set and a lens overlay exists, it posts a
 * FlagDispatchRunnable to the overlay's main handler. It then drops the service's popup references
 * and hides the key preview.
 */
package unnamed;

import android.widget.PopupWindow;

import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensOverlayService;

public final class LensDismissListener implements android.widget.PopupWindow.OnDismissListener {

  public final TortaNoImeService service;
  public final boolean lensWasShown;
  public final PopupWindow popup;

  public LensDismissListener(TortaNoImeService imeService, boolean lensWasShown, PopupWindow popup) {
    this.service = imeService;
    this.lensWasShown = lensWasShown;
    this.popup = popup;
  }

  @Override
  public final void onDismiss() {
    TortaNoImeService imeService = this.service;
    boolean lensWasShown = this.lensWasShown;
    PopupWindow popupWindow = this.popup;
    if (lensWasShown) {
      // The overlay may not exist, so the static instance is checked for null.
      LensOverlayService lensOverlayService = LensOverlayService.instance;
      if (lensOverlayService != null) {
        lensOverlayService.mainHandler.post(new FlagDispatchRunnable(lensOverlayService, false, 3));
      }
    }
    // Clears menuPopup and anchorView only while they still refer to this popup, so a newer popup
    // shown meanwhile keeps its references.
    if (imeService.menuPopup == popupWindow) {
      imeService.menuPopup = null;
      imeService.anchorView = null;
    }
    // The key preview is dismissed in every case.
    imeService.dismissKeyPreview();
  }
}
