/*
 * Checks the QR invitation flow of MainActivity under Robolectric with native graphics, so bitmaps
 * hold real pixels that ZXing can decode back into the invitation link. One test creates an
 * invitation with a chosen lifetime, then reads the same link from the on-screen image, from the
 * PNG shared through the content provider and from the PNG written to the media store. A second
 * follows the in-app scanner from a refused camera to a granted one that joins a group, and a
 * third writes files straight into the provider's cache folder to check which names it agrees to
 * open.
 */
package com.tortano.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tortano.keyboard.qr.QrScanActivityTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import unnamed.IdentityRecord;
import unnamed.LocaleStrings;

/**
 * An invitation QR created in the app, shown, shared through QrShareProvider and saved as a PNG,
 * and the app's own scanner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrInvitationTest extends HomeTestBase {
    static final String AUTHORITY = "com.tortano.keyboard.demo.files";

    /**
     * Copies the bitmap's ARGB pixels row by row into one array of width times height entries and
     * hands them to ZXing as luminance. Decoding throws if no code is found.
     */
    static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // As a pure code: ZXing's detector misjudges the grid size of about 1 in 150 such links.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void createShowShareAndSave() throws Exception {
        MainActivity activity = home();
        click(activity, "menu_12");
        click(activity, "menu_11");
        click(activity, "menu_22");
        click(activity, "qr_lifetime_2");
        // before is taken just ahead of the create click, so the expiry check below can bracket
        // the moment of creation.
        long before = System.currentTimeMillis();
        click(activity, "menu_27");
        assertEquals(LocaleStrings.get("en", "qr_created"), ShadowToast.getTextOfLatestToast());
        IdentityRecord group = activity.qrRepository.readPairing(activity.currentQrId.toString());
        // The stored timestamp is an expiry: with qr_lifetime_2 it lies 3,600,000 ms (one hour)
        // after creation. So for a click at T it must fall between before plus one hour and the
        // current time plus one hour.
        assertTrue(group.timestamp >= before + 3_600_000L && group.timestamp <= System.currentTimeMillis() + 3_600_000L);
        String invitation = activity.qrRepository.buildInvitation(group);

        // Shown: the QR on screen holds the invitation link.
        ImageView image = (ImageView) tagged(activity, "qr_image");
        assertEquals(invitation, read(((BitmapDrawable) image.getDrawable()).getBitmap()));

        // Shared: a PNG behind the app's provider, which the receiving app may only read.
        withText(activity, LocaleStrings.get("en", "qr_share")).performClick();
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, shared.getAuthority());
        // The file name holds the group's uuid and expiry timestamp and ends in a further part not
        // checked here. The path is also the assertion message.
        assertTrue(shared.getPath(), shared.getPath().startsWith("/shared_invites/murmur-qr-" + group.uuid + "-" + group.timestamp + "-"));
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(shared)) {
            assertEquals(invitation, read(BitmapFactory.decodeStream(in)));
        }
        // Asking for read-write access fails, so the provider only serves reads.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(shared, "rw"));

        // Saved: a PNG in the photo library's Pictures/Hush Keys, published once written.
        ShadowContentResolver media = Shadows.shadowOf(resolver);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The host's photo library: the activity's first insert is item 1.
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
        click(activity, "menu_29");
        assertEquals(LocaleStrings.get("en", "qr_saved"), ShadowToast.getTextOfLatestToast());
        // The first insert carries the folder and file name. The first update sets IS_PENDING to
        // 0, which is what publishes the item.
        ContentValues item = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Hush Keys", item.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MainActivity.qrFileName(group), item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Integer.valueOf(0), media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(invitation, read(BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()))));
    }

    @Test
    public void inAppScannerFallsBackOrJoins() throws Exception {
        // The device reports a camera feature and one camera before home() builds the activity.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = home();
        String[] toScanner = {"menu_12", "menu_11", "menu_28", "menu_23"};
        for (String tag : toScanner) click(activity, tag);
        // The user denies the camera: the picture fallback.
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to the activity's result callback. Afterwards the
        // screen shows the camera_unavailable text and offers menu_26, the picture path.
        activity.onRequestPermissionsResult(106, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(withText(activity, LocaleStrings.get("en", "camera_unavailable")) != null && tagged(activity, "menu_26") != null);
        // Allowed later: the live scanner reads a group invitation from the camera and joins it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Back leaves the fallback screen, and the same four clicks reopen the scanner, now with
        // the permission granted.
        activity.onBackPressed();
        for (String tag : toScanner) click(activity, tag);
        // The helper shows the invitation to the live barcode view and keeps going until the given
        // condition holds, that is until the activity has set barcodeView to null.
        QrScanActivityTest.showToCamera(activity.barcodeView.getBarcodeView(), QrScanActivityTest.invitation(), () -> activity.barcodeView == null);
        // The toast text doubles as the failure message. After joining, the mode preference reads
        // SHARED_KEY_QR and the screen shows the summary text again.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" · Friends"));
        assertEquals("SHARED_KEY_QR", context.getSharedPreferences("tortano_pairing_mode", 0).getString("active_mode_v1", null));
        assertTrue(withText(activity, LocaleStrings.get("en", "summary")) != null);
    }

    @Test
    public void providerRefusesStaleAndForeignExports() throws Exception {
        // Files go straight into cacheDir/shared, which the provider serves under the
        // /shared_invites/ path.
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // Left from an invitation that expired a minute ago; one claiming a lifetime past 24 h;
        // a file that is no export; and a fresh export, which opens.
        String stale = "murmur-qr-" + UUID.randomUUID() + "-" + (now - 60_000L) + "-" + UUID.randomUUID() + ".png";
        // 90,000,000 ms is 25 hours, past the 24-hour limit of 86,400,000 ms. The fresh name
        // expires 600,000 ms (ten minutes) from now.
        String tooLong = "murmur-qr-" + UUID.randomUUID() + "-" + (now + 90_000_000L) + "-" + UUID.randomUUID() + ".png";
        String fresh = "murmur-qr-" + UUID.randomUUID() + "-" + (now + 600_000L) + "-" + UUID.randomUUID() + ".png";
        for (String name : new String[] {stale, tooLong, fresh, "notes.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(1);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        // Each refused name must throw FileNotFoundException, with the name as the message so a
        // failure shows which one opened.
        for (String name : new String[] {stale, tooLong, "notes.png"}) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/shared_invites/" + name);
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(uri));
        }
        try (InputStream in = resolver.openInputStream(Uri.parse("content://" + AUTHORITY + "/shared_invites/" + fresh))) {
            // Each file holds the single byte 1, so the first read returns 1.
            assertEquals(1, in.read());
        }
    }
}
