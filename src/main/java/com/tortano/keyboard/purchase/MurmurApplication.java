/*
 * On process start, runs QrInvitationFiles.deleteStaleExports while holding that class's monitor,
 * then registers an ActivityLifecycleTracker to receive lifecycle callbacks for the app's
 * activities.
 */
package com.tortano.keyboard.purchase;

import android.app.Application;

import unnamed.ActivityLifecycleTracker;
import unnamed.QrInvitationFiles;

public final class MurmurApplication extends Application {
    @Override public final void onCreate() {
        super.onCreate();
        synchronized (QrInvitationFiles.class) {
            QrInvitationFiles.deleteStaleExports(this, null);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }
}
