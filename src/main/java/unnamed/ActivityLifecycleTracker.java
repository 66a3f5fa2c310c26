/*
 * Tracks which activity is in front for the whole process through the activity lifecycle
 * callbacks; only resume and pause change the shared static field, and the other callbacks do
 * nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by MurmurApplication for the whole process. Keeps the activity currently in front
 * (null while none is).
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile, so a thread other than the main one reads the latest activity set by these
     * callbacks.
     */
    public static volatile Activity resumed;

    @Override public final void onActivityCreated(Activity activity, Bundle saved) {}
    @Override public final void onActivityStarted(Activity activity) {}
    @Override public final void onActivityResumed(Activity activity) { resumed = activity; }
    /**
     * Compared by identity: a pause from an activity that is no longer the stored one leaves the
     * stored activity in place.
     */
    @Override public final void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }
    @Override public final void onActivityStopped(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public final void onActivityDestroyed(Activity activity) {}
}
