/*
 * Routes a click to one of three actions chosen by kind, casting context and target to the types
 * that action needs. Kind 0 disables the target button and asks ActivityManager to wipe the app's
 * user data; if the manager is missing, the call returns false or it throws a RuntimeException,
 * the button is re-enabled and a localized failure toast is shown. Kind 2 opens a notice by index,
 * and every other kind dismisses the service's menu popup and then runs the target Runnable.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tortano.keyboard.app.LegalActivity;
import com.tortano.keyboard.ime.TortaNoImeService;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper context; public final Object target;

    public ClickHandler(ContextWrapper context, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                LegalActivity activity = (LegalActivity) context;
                Button button  = (Button) target;
                // Disabled before the request so repeated taps cannot start a second wipe while
                // one is pending.
                button.setEnabled(false);
                ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
                if (activityManager != null) {
                    try {
                        // On success the method returns without re-enabling, so the button stays
                        // disabled.
                        if (activityManager.clearApplicationUserData()) return;
                    }
                    catch (RuntimeException ignored) {
                    }
                }
                button.setEnabled(true);
                Toast.makeText(activity, LocaleStrings.get(activity.language, "delete_failed"), Toast.LENGTH_LONG).show();
                return;
            case 2:
                // Opens the notice at the target index of LicenseNotices.NOTICES.
                ((LegalActivity) context).showNotice((Integer) target);
                return;

            default:
                TortaNoImeService service = (TortaNoImeService) context;
                Runnable runnable = (Runnable) target;
                service.dismissMenuPopup();
                runnable.run();
                return;
        }
    }
}
