package unnamed;

import android.os.Bundle;

import com.tortano.keyboard.app.InstructionsActivity;

/**
 * kind selects the body: 4 restores the setup guide's saved scroll position.
 */
public final class LoadTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public LoadTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 4:
            ((InstructionsActivity) this.target).scrollView.scrollTo(0, ((Bundle) this.arg).getInt("guide_scroll", 0));
            break;
        }
    }
}
