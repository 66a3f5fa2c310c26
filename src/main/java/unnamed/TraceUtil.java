/*
 * Reports whether Android platform tracing is currently enabled, through Trace.isEnabled.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceUtil {
    public static boolean isTracing() {
        return Trace.isEnabled();
    }
}
