/*
 * Looks up the system NotificationManager once, at construction, from a capture activity's context
 * and keeps it in a public final field.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.HashSet;

public final class NotificationHelper {

    static {
        new HashSet<>();
    }

    public final NotificationManager notificationManager;

    public NotificationHelper(CaptureActivity context) {
        // Get a handle to the NotificationManager for posting notifications
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
