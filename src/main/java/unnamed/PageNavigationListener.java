package unnamed;

import android.view.View;

import com.tortano.keyboard.app.InstructionsActivity;

/* Listener for Next and Previous button clicks */
public final class PageNavigationListener implements View.OnClickListener {

    public final int direction;

    public final InstructionsActivity instance;
    public final int page;

    public PageNavigationListener(InstructionsActivity instance, int page, int direction) {
        this.direction = direction;
        this.instance = instance;
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // Direction 0 means Previous; any other value means Next.
        int mode = direction;

        int targetPage = page;
        InstructionsActivity activity = instance;
        switch (mode) {
            case 0: // Previous button
                activity.showPage(targetPage - 1);
                break;
            default: // Next button
                // Page 5 is the last page, so Next there closes the activity instead of showing
                // page 6.
                if (targetPage == 5) {
                    activity.finish();
                } else {
                    activity.showPage(targetPage + 1);
                }
                break;
        }
    }
}
