/*
 * Checks that the Lens overlay's position, size and text size are saved in tortano_lens_layout and
 * restored on reopening. The test drags the overlay and its third child, sets the text size
 * through the keyboard settings slider, and closes through the second child. It then compares the
 * stored values with the starting layout plus the drag offsets, and reopens the Lens to see them
 * applied.
 */
package com.tortano.keyboard.lens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.tortano.keyboard.ime.KeyboardHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Close, drag, resize and text size of the Lens, kept in tortano_lens_layout. */
@RunWith(RobolectricTestRunner.class)
public class LensControlsTest {

    /**
     * Runs both before and after each test, so LensHost state cannot leak from one test into the
     * next.
     */
    @org.junit.Before
    @org.junit.After
    public void reset() {
        LensHost.reset();
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // One move jumps straight from the start point to the end point, so the view receives the
        // whole offset in a single event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void moveResizeTextSizeAndCloseAreKept() {
        LensHost.consent();
        LensHost host = LensHost.start("nothing encrypted here");
        LensOverlayService lens = host.startLens();
        int x = lens.layoutParams.x, y = lens.layoutParams.y;
        int width = lens.layoutParams.width, height = lens.layoutParams.height;

        // Dragging the overlay 30 px down moves it: y grows by 30 and x stays the same.
        drag(lens.overlayLayout, 100, 100, 100, 130);
        // Dragging the third child by −60 horizontally and +40 vertically resizes the overlay:
        // width shrinks by 60 and height grows by 40.
        drag(lens.overlayLayout.getChildAt(2), 300, 300, 240, 340);

        // The Lens text size slider of the keyboard's settings panel, dragged to 21.
        KeyboardHost keyboard = KeyboardHost.start();
        keyboard.press(keyboard.action(5));
        SeekBar slider = (SeekBar) KeyboardHost.views(keyboard.ime.menuPopup.getContentView(), v -> v instanceof SeekBar).get(0);
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(slider).getOnSeekBarChangeListener();
        slider.setProgress(21);
        // The listener is called by hand as a user drag would call it, with fromUser true and then
        // stop tracking, so the value 21 goes through the normal change path.
        listener.onProgressChanged(slider, 21, true);
        listener.onStopTrackingTouch(slider);
        ShadowLooper.idleMainLooper();
        // getTextSize returns pixels, and dividing by scaledDensity converts back to sp, which
        // must be 21 within 0.01.
        assertEquals(21f, lens.textView.getTextSize() / lens.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // Clicking the second child closes the Lens: the service stops itself, and once the
        // controller is destroyed, running is false.
        lens.overlayLayout.getChildAt(1).performClick();
        assertTrue(Shadows.shadowOf(lens).isStoppedBySelf());
        host.controller.destroy();
        assertFalse(LensOverlayService.running);

        SharedPreferences layout = lens.getSharedPreferences("tortano_lens_layout", 0);
        assertEquals(x, layout.getInt("x", -1));
        // The stored values must equal the starting layout plus the drags, e.g. height + 40 and
        // width − 60.
        assertEquals(y + 30, layout.getInt("y", -1));
        assertEquals(width - 60, layout.getInt("width", -1));
        assertEquals(height + 40, layout.getInt("height", -1));
        assertEquals(21, layout.getInt("text_size_sp", -1));

        // Opened again, the Lens comes back where and as it was left.
        LensHost.start("").startLens();
        // After the new start, the static instance is the reopened service, which must restore y,
        // height and text size from the stored values.
        LensOverlayService again = LensOverlayService.instance;
        assertEquals(y + 30, again.layoutParams.y);
        assertEquals(height + 40, again.layoutParams.height);
        assertEquals(21f, again.textView.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }
}
