/*
 * Runs one of two background jobs picked by the constructor: exporting a language's learned words
 * to a chosen document, or posting a feedback form over HTTP. The blocking I/O happens on whatever
 * thread calls run. The result then goes back to the UI thread, through the main looper for the
 * export and through runOnUiThread for feedback. The shared fields hold different objects in each
 * mode, and run casts them according to mode, so each field must match the constructor that set
 * it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.tortano.keyboard.app.DictionarySettingsActivity;
import com.tortano.keyboard.app.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class BackgroundTask implements Runnable {

    /**
     * Only the constructors set this, 0 for export and 1 for feedback; run treats any nonzero
     * value as feedback.
     */
    public final int mode;
    // Mode 0: failure message (String); mode 1: the MainActivity.
    public final Object owner;
    // Mode 0: success message; mode 1: first feedback field.
    public final String message;
    // Mode 0: dictionary language; mode 1: second feedback field.
    public final String argument;
    // Mode 0: Context; mode 1: Button.
    public final Object target;
    // Mode 0: destination Uri; mode 1: Runnable run after sending.
    public final Object extra;

    /**
     * Mode 0
     */
    public BackgroundTask(String message, Context target, Uri extra, String argument, String owner) {
        this.mode = 0;
        this.message = message;
        this.target = target;
        this.extra = extra;
        this.argument = argument;
        this.owner = owner;
    }

    /**
     * Mode 1
     */
    public BackgroundTask(MainActivity owner, String message, String argument, Button target, Runnable extra) {
        this.mode = 1;
        this.owner = owner;
        this.message = message;
        this.argument = argument;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (mode) {

            case 0: // Export to external location
                // The order is swapped here: owner carries the failure text and message carries
                // the success text.
                exportToExternalLocation((Context) target, (Uri) extra, argument, message, (String) owner);
                break;
            default: // Send feedback
                sendFeedback((MainActivity) owner, message, argument, (Button) target, (Runnable) extra);
                break;
        }
    }

    /**
     * Writes the learned words for language to uri, using either the Chinese learner or the
     * per-language database, and posts a success or failure notice afterwards.
     */
    static private void exportToExternalLocation(Context context, Uri uri, String language,
            String successMessage, String failureMessage) {
        String notice = successMessage;
        try {
            final ContentResolver resolver = context.getContentResolver();
            // Mode wt opens the destination for writing and truncates it, so a longer earlier
            // export leaves no trailing bytes; the stream is closed before the notice is posted.
            try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException("Cannot open export destination");
                }
                // Chinese languages go through DictionaryLearner with a script tag: zh-Hant
                // exports hant, and any other code accepted here exports hans.
                if (DictionarySettingsActivity.isChineseLanguage(language)) {
                    new DictionaryLearner(context).exportEntries(
                            out, "zh-Hant".equals(language) ? "hant" : "hans");
                } else {
                    // Other languages read from their own DictionaryDatabase, which
                    // try-with-resources closes even if writing throws.
                    try (DictionaryDatabase database = new DictionaryDatabase(context, language)) {
                        database.writeLearnedWords(out);
                    }
                }
            }
        } catch (final IOException | RuntimeException ignored) {
            // Any I/O or runtime failure, including the null stream above, swaps in the failure
            // text.
            notice = failureMessage;
        }
        // Posting through the main looper puts the notice on the UI thread, whatever thread ran
        // the export.
        new Handler(Looper.getMainLooper()).post(
                new DispatchTask(context, notice, 2));
    }

    /**
     * Posts the feedback form, then reports the outcome on the UI thread.
     */
    static private void sendFeedback(
            MainActivity activity,
            String message,
            String contact,
            Button button,
            Runnable onDone) {
        boolean success = false;
        HttpURLConnection connection = null;
        String version = "unknown";
        try {
            try {
                // If the package is not found, version stays unknown and the form is still sent.
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Keep the fallback version name.
            }
            String form = LocaleStrings.buildFeedbackBody(message, contact, version);

            // The setting feedback_url can point the form at another server (stubs/FeedbackFormServer).
            connection = (HttpURLConnection)
                    new URL(activity.preferences.getString("feedback_url", "https://formspree.io/f/FORM_ID")).openConnection();
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply falls outside the 200–299 success range
            // below and counts as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the Content-Length up front from the UTF-8 byte count and
            // streams the body without buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }

            int code = connection.getResponseCode();
            success = (code >= HttpURLConnection.HTTP_OK
                    && code < HttpURLConnection.HTTP_MULT_CHOICE);
        } catch (IOException ignored) {
            // No network, blocked, DNS failure, etc.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        activity.runOnUiThread(new FeedbackSendRunnable(activity, button, success, onDone));
    }
}
