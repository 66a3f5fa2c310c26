/*
 * Runs once a feedback submission has finished. On success it shows a sent message and runs the
 * completion callback; on failure it re-enables the button so the user can retry, and shows a
 * failure message.
 */
package unnamed;

import android.widget.Button;

import com.tortano.keyboard.app.MainActivity;

// Reports the outcome of a feedback submission once it has finished.
public final class FeedbackSendRunnable implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final boolean sent;
    public final Runnable onDone;

    public FeedbackSendRunnable(MainActivity activity, Button button, boolean sent, Runnable onDone) {
        this.activity = activity;
        this.button = button;
        this.sent = sent;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // Nothing happens once the activity is finishing or destroyed or the button has left its
        // window, so a late result never touches a screen that is gone.
        if (!activity.isFinishing() && !activity.isDestroyed() && this.button.isAttachedToWindow()) {
            if (this.sent) {
                activity.showToast(LocaleStrings.get(activity.language, "feedback_sent"));
                this.onDone.run();
            } else {
                this.button.setEnabled(true);
                activity.showToast(LocaleStrings.get(activity.language, "feedback_send_failed"));
            }
        }
    }
}
