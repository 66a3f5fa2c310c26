/*
 * Returns the external media directories for the given context's app.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public abstract class MediaDirectories {
    public static File[] externalMediaDirs(Context context) {
        return context.getExternalMediaDirs();
    }
}
