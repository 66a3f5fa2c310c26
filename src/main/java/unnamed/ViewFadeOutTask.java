/*
 * Hides a banner's text view in two stages, with the second stage attached as the end action of
 * the first stage's animation.
 */
package unnamed;

import android.view.View;

/**
 * Kind 0 fades the banner out over 650 ms and then runs kind 1, which sets GONE.
 */
public final class ViewFadeOutTask implements Runnable {
    public final int kind;
    public final FeedbackBanner owner;

    public ViewFadeOutTask(FeedbackBanner owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                View view = this.owner.textView;
                // Cancelling first means a new fade starts from the current alpha; the end action
                // of a cancelled animation does not run, since ViewPropertyAnimator runs it only
                // when the animation ends normally.
                view.animate().cancel();
                view.animate().alpha(0.0f).setDuration(650L).withEndAction(new ViewFadeOutTask(this.owner, 1)).start();
                break;
            default:
                // Alpha is left at 0 here; only the visibility changes.
                this.owner.textView.setVisibility(View.GONE);
                break;
        }
    }
}
