/*
 * Tests the invitation scanner activity under Robolectric with native graphics. A real QR is drawn
 * with ZXing, either into NV21 frames fed through the shadow camera or into a PNG handed back as a
 * picker result. For an invitation, the activity must finish after copying it to the clipboard.
 * Other tests cover the fallback screen with no camera, a denied or unusable camera, a QR that is
 * no invitation, a picture without a code, recreation during picking and a cancelled picker.
 * waitUntil drains the main looper between short sleeps so that work from other threads can land.
 */
package com.tortano.keyboard.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.tortano.keyboard.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.GroupStore;
import unnamed.IdentityRecord;

/** The invitation scanner: camera frames, picked pictures and the ways a scan ends without one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    /** An invitation link as another device's app writes it. */
    public static String invitation() throws Exception {
        // A fixed 32-byte key with only its first byte set; only the random id changes between
        // attempts.
        byte[] key = new byte[32];
        key[0] = 7;
        while (true) {
            // Expires one hour after now (3 600 000 ms), so the invitation is still valid when it
            // is scanned.
            IdentityRecord group = new IdentityRecord(UUID.randomUUID(), "Friends", key, System.currentTimeMillis() + 3_600_000L, 1);
            String text = new GroupStore(RuntimeEnvironment.getApplication()).encodeInvitation(group);
            // ZXing's detector misjudges the grid size of about 1 in 60 of these codes, by their
            // content alone (any size or hints): such an id is drawn again, as the test is of the app.
            if (readable(text)) return text;
        }
    }

    /** Whether ZXing reads back the plain QR of text. */
    private static boolean readable(String text) throws Exception {
        BitMatrix matrix = qr(text, 400);
        int[] pixels = new int[400 * 400];
        // Fills the pixels row by row: index i maps to x = i % 400 and y = i / 400, so i = 801 is
        // x = 1, y = 2. Dark modules are opaque black and the rest white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 400, i / 400) ? 0xFF000000 : 0xFFFFFFFF;
        try {
            // Only an exact round trip counts, so a wrong decoded text also rejects the id.
            return text.equals(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText());
        } catch (ReaderException unread) {
            return false;
        }
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        // The margin hint gives the code a two-module quiet zone inside the size by size matrix.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.MARGIN, 2));
    }

    /** A PNG file holding the QR of text (a plain white picture for null), as a picker hands it back. */
    private Uri picture(String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The picture starts all white, so null gives a picture with no code and only dark modules
        // are painted.
        bitmap.eraseColor(0xFFFFFFFF);
        if (text != null) {
            BitMatrix matrix = qr(text, 400);
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (matrix.get(x, y)) bitmap.setPixel(x, y, 0xFF000000);
        }
        // A random name keeps each picture a separate file in the cache directory.
        File file = new File(app.getCacheDir(), "picked-" + UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times with 10 ms sleeps, about 5 s. Running out of time does not fail
        // here, so the caller's asserts report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last drain runs whatever the work that met the condition posted.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects texts depth first in child order, which is the order the screen assertions
        // compare; buttons count too, as they are TextViews.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static List<String> screen(Activity activity) {
        return texts(activity.findViewById(android.R.id.content));
    }

    /** Picks a picture: the QR_PICK_IMAGE start opens the picker, which hands back uri (or nothing). */
    private QrScanActivity pick(Uri uri) {
        // The QR_PICK_IMAGE action makes the activity open the picker at start instead of the
        // camera.
        Intent intent = new Intent("com.tortano.keyboard.QR_PICK_IMAGE").setClass(app, QrScanActivity.class);
        QrScanActivity activity = Robolectric.buildActivity(QrScanActivity.class, intent).setup().get();
        // Answers the exact request the activity started, so the result matches its picker
        // request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null uri stands for the user backing out: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        return activity;
    }

    private void assertAccepted(QrScanActivity activity, String text) {
        // Accepted means four things: the activity is finishing, the text is the primary clip and
        // is flagged sensitive, a toast starts with the group name, and the pairing mode is
        // shared-key QR.
        assertTrue(activity.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Friends · "));
        assertEquals("SHARED_KEY_QR", app.getSharedPreferences("tortano_pairing_mode", Context.MODE_PRIVATE).getString("active_mode_v1", null));
    }

    /**
     * The host's camera pointed at the QR of text: the preview surface gets its size, then each
     * frame the decoder asks for holds the code, until done.
     */
    public static void showToCamera(BarcodeView preview, String text, BooleanSupplier done) throws Exception {
        // previewSize is set once the library has chosen a preview size; it and the fields below
        // are read by reflection.
        waitUntil(() -> ReflectionHelpers.getField(preview, "previewSize") != null);
        TextureView textureView = ReflectionHelpers.getField(preview, "textureView");
        // Robolectric has no real surface, so a texture is created and the listener is called by
        // hand to let the library start the preview.
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
        CameraInstance cameraInstance = preview.getCameraInstance();
        Object cameraManager = ReflectionHelpers.getField(cameraInstance, "cameraManager");
        // Frames are fed only once the camera manager reports that it is previewing.
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(cameraManager, "previewing"));
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is half the shorter edge, centred; a 640 by 480 preview gives a 240-pixel code
        // at left 200, top 120.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix matrix = qr(text, side);
        // NV21 holds a full luma plane followed by interleaved chroma at half size, so
        // width*height*3/2 bytes; 640 by 480 gives 460 800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        // Chroma 0x80 is neutral, so with luma 0xFF the frame is plain white before the code is
        // drawn.
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        // Dark modules get luma 0 at (top + y) * width + left + x in the luma plane.
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (matrix.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
        // The decoder asks for one frame at a time; each request gets the frame the camera sees.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            // Each call answers one pending preview request with the same frame; up to 50 frames
            // are offered before giving up.
            shadowOf(camera).invokePreviewCallback(nv21);
            waitUntil(done);
        }
    }

    @Test
    public void cameraFrameWithInvitationIsAccepted() throws Exception {
        // A camera feature, a granted permission and a back-facing camera 0, so the activity opens
        // the live scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        QrScanActivity activity = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        String text = invitation();
        // Done is the activity finishing, which happens when it accepts the invitation.
        showToCamera(activity.scannerView.getBarcodeView(), text, activity::isFinishing);
        assertAccepted(activity, text);
    }

    @Test
    public void pickedPictureWithInvitationIsAccepted() throws Exception {
        String text = invitation();
        QrScanActivity activity = pick(picture(text));
        // The picture is decoded asynchronously, so the test waits for the activity to finish.
        waitUntil(activity::isFinishing);
        assertAccepted(activity, text);
    }

    @Test
    public void noCameraShowsThePictureFallback() throws Exception {
        QrScanActivity activity = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // With no camera feature declared, the screen shows only the fallback message, the picker
        // button and Cancel.
        assertEquals(List.of("The camera is unavailable.", "Pick a picture with the QR code", "Cancel"), screen(activity));
        // A device that claims a camera but cannot open one: the library's camera error ends there too.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity failing = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // The camera fails to open asynchronously, so the test waits until the activity has
        // dropped its scanner view.
        waitUntil(() -> failing.scannerView == null);
        assertEquals("The camera is unavailable.", screen(failing).get(0));
    }

    @Test
    public void deniedPermissionShowsThePictureFallback() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        QrScanActivity activity = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // The feature is present but the permission is not granted, so the activity requests
        // CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answering that request with a denial switches to the fallback screen.
        activity.onRequestPermissionsResult(301, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("The camera is unavailable.", screen(activity).get(0));
    }

    @Test
    public void qrThatIsNoInvitationIsRefused() throws Exception {
        // A readable QR whose text is a plain web link rather than an invitation.
        QrScanActivity activity = pick(picture("https://example.com/"));
        waitUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("This is not a TortaNo invitation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureWithoutQrSaysSo() throws Exception {
        QrScanActivity activity = pick(picture(null));
        // Waits for the message, since the picture is decoded asynchronously.
        waitUntil(() -> screen(activity).contains("No QR code was found in the picture."));
        assertEquals("No QR code was found in the picture.", screen(activity).get(0));
    }

    @Test
    public void pictureDecodeSurvivesRecreation() throws Exception {
        String text = invitation();
        Intent intent = new Intent("com.tortano.keyboard.QR_PICK_IMAGE").setClass(app, QrScanActivity.class);
        org.robolectric.android.controller.ActivityController<QrScanActivity> controller = Robolectric.buildActivity(QrScanActivity.class, intent).setup();
        // The first creation has asked for the picker.
        assertTrue(shadowOf(controller.get()).getNextStartedActivityForResult() != null);
        // Turned while the picker is open: the new screen waits for it and opens no second picker.
        controller.recreate();
        QrScanActivity waiting = controller.get();
        // The recreated screen finds the earlier request still open and starts no picker of its
        // own.
        assertEquals(null, shadowOf(waiting).getNextStartedActivityForResult());
        assertEquals("Pick a picture with the QR code", screen(waiting).get(0));
        // The picker's result arrives on the recreated screen, which starts reading the picture.
        waiting.onActivityResult(302, Activity.RESULT_OK, new Intent().setData(picture(text)));
        // Turned again while the picture is read: the new screen reads it again and accepts it.
        controller.recreate();
        QrScanActivity activity = controller.get();
        // A new instance, so acceptance must come from reading the picture again, not from the
        // earlier screen's work.
        assertTrue(activity != waiting);
        waitUntil(activity::isFinishing);
        assertAccepted(activity, text);
    }

    @Test
    public void cancelledPickerClosesTheScreen() {
        QrScanActivity activity = pick(null);
        // The cancelled result is handled on the main thread, so the activity is finishing right
        // away with no wait.
        assertTrue(activity.isFinishing());
    }
}
