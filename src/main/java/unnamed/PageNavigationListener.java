/*
 * Moves an InstructionsActivity one page back or forward from the page this listener was built
 * for; direction 0 means back, and any other value means forward.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.app.InstructionsActivity;

/* Listener for Next and Previous button clicks */
public final class PageNavigationListener implements View.OnClickListener {

    public final int direction;

    public final InstructionsActivity activity;
    public final int page;

    public PageNavigationListener(InstructionsActivity activity, int page, int direction) {
        this.direction = direction;
        this.activity = activity;
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        switch (direction) {
            case 0: // Previous button
                activity.showPage(page - 1);
                break;
            default: // Next button
                // Page 5 is treated as the last page, so Next there closes the activity instead of
                // showing page 6.
                if (page == 5) {
                    activity.finish();
                } else {
                    activity.showPage(page + 1);
                }
                break;
        }
    }
}
