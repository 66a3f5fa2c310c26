package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.BarcodeView;

/**
 * Schedules a DispatchRunnable on the barcode view 250 ms after the display rotation value
 * actually changes.
 */
public final class OrientationChangeListener extends OrientationEventListener {
    public final DecoderFactory2 state;

    public OrientationChangeListener(DecoderFactory2 state, Context context) {
        // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
        super(context, 3);
        this.state = state;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        WindowManager windowManager = (WindowManager) state.windowManager;
        MessageCodec codec = (MessageCodec) state.codec;
        // Nothing happens until both are set.
        if (windowManager == null || codec == null) {
            return;
        }
        int rotationNow = windowManager.getDefaultDisplay().getRotation();
        // Orientation callbacks fire for small angle changes. Storing the rotation before posting
        // means each new rotation posts only once.
        if (rotationNow == state.lastRotation) {
            return;
        }
        state.lastRotation = rotationNow;
        // let the view react to the new rotation after a short delay
        ((BarcodeView) codec.target).c.postDelayed(new DispatchRunnable(1, codec), 250L);
    }
}
