package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.qr.QrScanActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runnable whose work is chosen by kind. 1: loader thread of the Chinese dictionary (owner), then
 * the LoadCallback (arg). 2: toast of the text arg on the context owner. 9: camera error screen of a QrScanActivity (owner) for its scanner
 * view (arg). 10: decode of a picked picture (arg, a Uri) for a QrScanActivity (owner). 6 and 7: a
 * finished or failed invitation for the keyboard (owner); 8: a language row of the keyboard's menu.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public DispatchTask(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                ChineseDictionary dictionary = (ChineseDictionary) owner;
                SQLiteDatabase database;
                Map syllableStats;
                try {
                    database = dictionary.getDatabase();
                    syllableStats = ChineseDictionary.loadSyllableStats(database);
                } catch (IOException e) {
                    // No database: the built-in words and learned entries still give candidates.
                    return;
                }
                synchronized (dictionary.stateLock) {
                    if (dictionary.closed) {
                        database.close();
                        return;
                    }
                    dictionary.t9Database = database;
                    dictionary.prefixCache = syllableStats;
                }
                dictionary.objectCache.evictAll();
                ((LoadCallback) arg).run();
                return;
            }
            case 2:
                // The outcome of a learned-word export (arg) for the application context (owner).
                Toast.makeText((Context) owner, (String) arg, Toast.LENGTH_LONG).show();
                return;
            case 6:
                // A finished invitation (arg, a TextCode) for the keyboard (owner), on its main thread.
                ((com.tortano.keyboard.ime.TortaNoImeService) owner).onInvitationFinished((TextCode) arg, null);
                return;
            case 7:
                // The failure of an invitation (arg) for the keyboard (owner).
                ((com.tortano.keyboard.ime.TortaNoImeService) owner).onInvitationFinished(null, (RuntimeException) arg);
                return;
            case 8: {
                // A language row of the keyboard's menu: leaves Chinese and types in the language arg.
                com.tortano.keyboard.ime.TortaNoImeService service = (com.tortano.keyboard.ime.TortaNoImeService) owner;
                service.clearCandidateView();
                service.finishCurrentWord(true);
                service.commitChineseComposition(false);
                TransliterationSettings settings = service.settings;
                // Composing state is cleared only when the layout actually changes.
                boolean changed = settings.transliterateEnabled || settings.secondaryLocale != arg;
                settings.upperCaseOutput = false;
                settings.transliterateEnabled = false;
                settings.secondaryLocale = (KeyboardLanguage) arg;
                settings.reversedOutput = false;
                settings.compactOutput = false;
                settings.trimOutput = false;
                if (changed) {
                    service.clearComposingState();
                }
                service.resetComposition();
                service.refreshKeyboardState();
                service.updateComposition();
                service.refreshStatusText();
                return;
            }
            case 9: {
                // Camera error, posted to the UI thread: a view that was replaced meanwhile is ignored.
                QrScanActivity activity = (QrScanActivity) owner;
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.scannerView == arg) {
                    activity.showErrorLayout(activity.getString(R.string.qr_camera_unavailable));
                }
                return;
            }
            case 10: {
                // Decodes a picked picture on the decode executor and hands the outcome to the UI thread.
                QrScanActivity activity = (QrScanActivity) owner;
                boolean failed = false;
                String text = null;
                try {
                    Bitmap bitmap = readBitmap(activity, (Uri) arg);
                    if (bitmap == null) {
                        failed = true;
                    } else {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        bitmap.recycle();
                        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
                        try {
                            text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
                        } catch (ReaderException noCode) {
                            text = null;
                        }
                    }
                } catch (IOException | SecurityException | OutOfMemoryError unreadable) {
                    failed = true;
                }
                // shutdownNow from onDestroy interrupts the decode: nothing is posted then.
                if (Thread.currentThread().isInterrupted()) return;
                activity.runOnUiThread(new QrDecodeTask(activity, failed, text));
                return;
            }
        }
    }

    /**
     * Reads a picked picture (kind 10), halving it until its longer side is at most 2048 pixels.
     * Null when the data is no picture.
     */
    private static Bitmap readBitmap(QrScanActivity activity, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }
}
