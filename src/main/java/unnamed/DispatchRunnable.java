/*
 * Runnable that asks a view to redo its window insets. Kind 2 casts the target to LinearLayout and
 * every other kind casts it to ViewGroup; both then call requestApplyInsets.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class DispatchRunnable implements Runnable {
   public final int kind;
   public final Object target;

   public DispatchRunnable(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 2:
            ((LinearLayout)this.target).requestApplyInsets();
            break;
         default:
            ((ViewGroup)this.target).requestApplyInsets();
      }
   }
}
