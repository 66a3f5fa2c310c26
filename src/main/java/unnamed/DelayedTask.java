/*
 * A Runnable that reposts itself to keep a periodic job going, with kind choosing both the job and
 * the type target must have.
 */
package unnamed;

import com.tortano.keyboard.lens.LensOverlayService;

public final class DelayedTask implements Runnable {

  public final Object target;
  public final int kind;

  public DelayedTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      // Kind 0 toggles a CaretTextView's caret every 500 ms; once the view stops composing, is
      // detached or is hidden, the chain ends and needs a new post to resume.
      case 0:
        CaretTextView textView = (CaretTextView) this.target;
        if (textView.composing && textView.isAttachedToWindow()) {
          if (textView.isShown()) {
            textView.caretVisible = !textView.caretVisible;
            textView.invalidate();
            textView.postDelayed(this, 500);
            return;
          }
          return;
        }
        return;
      // Any other kind refreshes a LensOverlayService every 1000 ms and stops once overlayLayout
      // is null; refresh still runs on that last pass.
      default:
        LensOverlayService lensOverlayService = (LensOverlayService) this.target;
        lensOverlayService.refresh();
        if (lensOverlayService.overlayLayout != null) {
          lensOverlayService.mainHandler.postDelayed(this, 1000);
          return;
        }
        return;
    }
  }
}
