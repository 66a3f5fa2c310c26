/*
 * Turns proximity readings into true/false flags and posts them to the handler. Readings between
 * the two thresholds post nothing.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;

public final class ProximitySensorListener implements SensorEventListener {
    public Handler handler;
    public CameraManager cameraManager;

    public ProximitySensorListener() {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // handler must be assigned before the first event arrives.
        Handler h = handler;
        float v = event.values[0];
        // A reading of 45 or less posts true, and 450 or more posts false. A reading of 200 posts
        // nothing, so the last flag stands.
        if (v <= 45.0f) {
            h.post(new FlagDispatchRunnable(this, true, 0));
        } else if (v >= 450.0f) {
            h.post(new FlagDispatchRunnable(this, false, 0));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
