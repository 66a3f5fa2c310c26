/*
 * Reads a pairing invitation from a QR code, either live through the camera or decoded from a
 * picked image, and passes the text to handleInvite. onCreate chooses the path: resume a pending
 * image decode, wait for an open picker, open the picker when the intent asks for it, or start the
 * camera once permission is granted. pickerStarted and pendingImageUri are saved in
 * onSaveInstanceState and read back in onCreate, so a recreated activity neither relaunches the
 * picker nor loses a chosen image. Image decodes run on a single background thread. scannerView is
 * non-null only while the camera layout is on screen.
 */
package com.tortano.keyboard.qr;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.tortano.keyboard.demo.R;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppState;
import unnamed.DispatchTask;
import unnamed.ErrorOnceCallback;
import unnamed.GroupStore;
import unnamed.IdentityRecord;
import unnamed.IllegalInputException;
import unnamed.InvalidArgumentException;
import unnamed.LocaleStrings;
import unnamed.MessageCodec;
import unnamed.PairingController;
import unnamed.QrScanClickListener;
import unnamed.ValidationException;

public final class QrScanActivity extends Activity {
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult ignore callbacks that
     * belong to other requests.
     */
    private static final int REQUEST_CAMERA = 301;
    private static final int REQUEST_PICK_IMAGE = 302;
    /**
     * One thread, so image decodes run one at a time and off the main thread; onDestroy shuts it
     * down with shutdownNow.
     */
    public final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    public GroupStore inviteCodec;
    /**
     * Set by startCameraScan and cleared by showMessageLayout; onResume, onPause and onDestroy
     * touch the camera only while it is non-null.
     */
    public DecoratedBarcodeView scannerView;
    /**
     * handleInvite sets this to false after a rejected invitation.
     */
    public boolean scanActive;
    public String lastScannedText;
    /**
     * True from launching a picker until onActivityResult runs; it is persisted so a recreated
     * activity shows the waiting screen instead of opening a second picker.
     */
    public boolean pickerStarted;
    /**
     * Image being decoded; it is persisted so the decode restarts after recreation.
     */
    public Uri pendingImageUri;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inviteCodec = new GroupStore(this);
        // Tapping outside the window finishes the activity.
        setFinishOnTouchOutside(true);
        pickerStarted = savedInstanceState != null && savedInstanceState.getBoolean("picker_started");
        String pending = savedInstanceState == null ? null : savedInstanceState.getString("pending_image");
        // An image was chosen before recreation, so the decode restarts on the executor instead of
        // asking again.
        if (pending != null) {
            pendingImageUri = Uri.parse(pending);
            LinearLayout progress = showMessageLayout(getString(R.string.qr_reading_picture));
            addCancelButton(progress);
            setContentView(progress);
            decodeExecutor.execute(new DispatchTask(this, pendingImageUri, 10));
            return;
        }
        // A picker is still open from before recreation; its result will still arrive in
        // onActivityResult, so only the waiting screen is shown.
        if (pickerStarted) {
            LinearLayout progress = showMessageLayout(getString(R.string.qr_pick_picture));
            addCancelButton(progress);
            setContentView(progress);
            return;
        }
        // This intent action skips the camera and goes straight to the image picker.
        if ("com.tortano.keyboard.QR_PICK_IMAGE".equals(getIntent().getAction())) {
            startImagePicker();
            return;
        }
        // Without any camera, the error layout still offers the pick-picture button.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showErrorLayout(getString(R.string.qr_camera_unavailable));
            return;
        }
        // When permission is missing, startCameraScan is deferred until onRequestPermissionsResult
        // reports a grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
        else startCameraScan();
    }

    @Override public final void onResume() {
        super.onResume();
        if (scannerView == null) return;
        // Permission can be revoked while the activity is in the background, so it is checked
        // again before the camera resumes.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scannerView.resume();
        else showErrorLayout(getString(R.string.qr_camera_unavailable));
    }

    @Override public final void onPause() {
        // The camera is paused before super.onPause.
        if (scannerView != null) scannerView.pause();
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults array, as on a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCameraScan();
        else showErrorLayout(getString(R.string.qr_camera_unavailable));
    }

    @Override public final void onDestroy() {
        if (scannerView != null) scannerView.pause();
        // shutdownNow also interrupts a decode that is still running.
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the camera card, with title, help text, a 285dp scanner area and a cancel button,
     * then sets it as the content view before decoding starts.
     */
    public final void startCameraScan() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(18));
        content.setBackground(background);
        TextView title = new TextView(this);
        title.setText(R.string.qr_scan_title);
        title.setTextSize(19);
        title.setTextColor(Color.rgb(20, 82, 75));
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(38)));
        TextView help = new TextView(this);
        help.setText(R.string.qr_scan_help);
        help.setTextSize(13);
        help.setTextColor(Color.DKGRAY);
        help.setGravity(Gravity.CENTER);
        content.addView(help, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scannerView = new DecoratedBarcodeView(this);
        BarcodeView preview = scannerView.getBarcodeView();
        preview.addStateListener(new ErrorOnceCallback(scannerView, new DispatchTask(this, scannerView, 9)));
        // Only QR_CODE is passed to the decoder factory, so other barcode formats are not decoded.
        scannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(285));
        cameraParams.setMargins(0, dpToPx(8), 0, dpToPx(8));
        content.addView(scannerView, cameraParams);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setAllCaps(false);
        cancel.setOnClickListener(new QrScanClickListener(this, 0));
        content.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));
        setContentView(content);
        // Decode codes continuously, then start the camera preview.
        MessageCodec resultCallback = new MessageCodec(8, this);
        scannerView.decodeContinuous(resultCallback);
        scannerView.resume();
    }

    /**
     * Message screen plus a pick-picture button, so the user can fall back to an image when the
     * camera is unavailable or denied.
     */
    public final void showErrorLayout(String message) {
        LinearLayout content = showMessageLayout(message);
        Button pick = new Button(this);
        pick.setText(R.string.qr_pick_picture);
        pick.setAllCaps(false);
        pick.setOnClickListener(new QrScanClickListener(this, 2));
        content.addView(pick, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addCancelButton(content);
        setContentView(content);
    }

    /**
     * Returns the layout without showing it; callers add buttons and then call setContentView. It
     * also pauses the camera and drops scannerView, so the lifecycle methods stop driving a camera
     * that is no longer shown.
     */
    public final LinearLayout showMessageLayout(String message) {
        if (scannerView != null) {
            scannerView.pause();
            scannerView = null;
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
        content.setBackgroundColor(Color.WHITE);
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(16);
        text.setTextColor(Color.DKGRAY);
        content.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return content;
    }

    public final void addCancelButton(LinearLayout content) {
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setAllCaps(false);
        cancel.setOnClickListener(new QrScanClickListener(this, 1));
        content.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The pickerStarted guard stops a second launch. On Android 13 and later the system photo
     * picker is tried first, and ACTION_OPEN_DOCUMENT is the fallback.
     */
    public final void startImagePicker() {
        if (pickerStarted) return;
        pickerStarted = true;
        LinearLayout content = showMessageLayout(getString(R.string.qr_pick_picture)); addCancelButton(content);
        setContentView(content);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) try {
            startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), REQUEST_PICK_IMAGE);
            return;
        } catch (android.content.ActivityNotFoundException | SecurityException ignored) {}
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQUEST_PICK_IMAGE);
        } catch (android.content.ActivityNotFoundException | SecurityException ignored) {
            // The flag is reset so the pick button on the error layout can try again.
            pickerStarted = false;
            showErrorLayout(getString(R.string.qr_picker_unavailable));
        }
    }

    /**
     * Any pick result clears pickerStarted; a cancel or a result with no URI closes the task, and
     * a valid URI starts the background decode.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) return;
        pickerStarted = false;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) { finishAndRemoveTask(); return; }
        pendingImageUri = data.getData();
        LinearLayout progress = showMessageLayout(getString(R.string.qr_reading_picture)); addCancelButton(progress);
        setContentView(progress);
        decodeExecutor.execute(new DispatchTask(this, pendingImageUri, 10));
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("picker_started", pickerStarted);
        // The key is written only while a decode is pending, so a restored Bundle without it skips
        // the resume branch in onCreate.
        if (pendingImageUri != null) outState.putString("pending_image", pendingImageUri.toString());
    }

    /**
     * On success, the pairing mode is saved as 2 when isPrivate holds for the invitation's uuid
     * and as 1 otherwise, the text goes to the clipboard, a toast points to the keyboard, and the
     * task closes. InvalidArgumentException resets the session and finishes. Any other
     * IllegalArgumentException keeps the text, shows a message and closes only when pausedCamera
     * is true.
     */
    public final void handleInvite(String text, boolean pausedCamera) {
        try {
            IdentityRecord invite = inviteCodec.acceptInvitation(text);
            PairingController.savePairingMode(this, inviteCodec.isPrivate(invite.uuid) ? 2 : 1);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData payload = ClipData.newPlainText("Murmur pairing", text);
            // EXTRA_IS_SENSITIVE marks the clip as sensitive, so the system clipboard preview
            // hides its contents.
            android.os.PersistableBundle bundle = new android.os.PersistableBundle(); bundle.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            payload.getDescription().setExtras(bundle);
            clipboard.setPrimaryClip(payload);
            Toast.makeText(this, invite.name + " · " + invite.displayId + ": open the keyboard to continue", Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
        } catch (InvalidArgumentException error) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            AppState.resetSession(this);
            finish();
        } catch (IllegalArgumentException error) {
            lastScannedText = text;
            // Two exception types map to localized string keys; any other type shows its own
            // message.
            String key = error instanceof IllegalInputException ? "invitation_locked" : error instanceof ValidationException ? "pairing_deleted" : null;
            // The language falls back to "en" when no app_language setting is stored.
            String language = getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE).getString("app_language", "en");
            Toast.makeText(this, key == null ? error.getMessage() : LocaleStrings.get(language, key), Toast.LENGTH_LONG).show();
            scanActive = false;
            if (pausedCamera) finishAndRemoveTask();
        }
    }

    /**
     * Rounds dp times screen density; for example, 16dp at density 2.625 gives 42px.
     */
    public final int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
