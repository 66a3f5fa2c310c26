/*
 * Runs a foreground service that floats a draggable, resizable, translucent window over other apps
 * and fills it with decoded text for the matching text regions found beneath it on screen. Each
 * refresh on the main thread captures the window's screen rectangle, keyboard language, text size
 * and previous result, then passes them with a new request id to a single worker thread. buildText
 * reads the regions through LensAccessibilityService, decodes each one against the groups in
 * keyStore, and returns styled text together with a cache key. Window position and size are stored
 * in pixels in the "tortano_lens_layout" preferences.
 */
package com.tortano.keyboard.lens;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.ime.TortaNoImeService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import unnamed.AppState;
import unnamed.ClickRunnableListener;
import unnamed.DecodedMessage;
import unnamed.DelayedTask;
import unnamed.GroupStore;
import unnamed.IntKeyExtractor;
import unnamed.LensDragResizeListener;
import unnamed.LensResponse;
import unnamed.LocaleStrings;
import unnamed.MapFunction;
import unnamed.MessageCodec;
import unnamed.RefreshTask;
import unnamed.ScaleHandler;
import unnamed.TextRegion;

public final class LensOverlayService extends Service {
    /**
     * Static and volatile so that other components and threads can check whether the lens is live.
     * It is set only after the overlay has been added in onCreate.
     */
    public static volatile boolean running;
    /**
     * Cleared in onDestroy only while it still points at this object, so that a newer instance is
     * not wiped.
     */
    public static volatile LensOverlayService instance;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final MessageCodec decryptor = new MessageCodec(4);

    public WindowManager windowManager;
    public FrameLayout overlayLayout;
    public WindowManager.LayoutParams layoutParams;
    public TextView textView;
    public ScaleGestureDetector scaleDetector;
    public GroupStore keyStore;

    /**
     * Bumped by every refresh and also by restartRefresh and onDestroy. After any bump, an id
     * handed out earlier no longer equals the current counter.
     */
    public int requestCounter;
    /**
     * While true, refresh returns before starting new work. restartRefresh clears it.
     */
    public boolean refreshPending;
    /**
     * When true, refresh skips the scan, but the expiry clear at the top of refresh still runs.
     */
    public boolean suspended;
    public int selectedIndex;
    public String lastKey;
    public long lastResultTime;
    public boolean lastSticky;
    public UUID lastUuid;
    /**
     * Wall-clock millisecond at which the shown text is wiped. Long.MAX_VALUE means no clear is
     * scheduled.
     */
    public long nextClearTime = Long.MAX_VALUE;

    public final DelayedTask refreshTask = new DelayedTask(1, this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        keyStore = new GroupStore(this);
        NotificationChannel channel = new NotificationChannel(
                "tortano_lens", "Reading Lens", NotificationManager.IMPORTANCE_LOW);
        // startForeground runs before either early exit, so the notification is posted even when
        // the service stops at once. The stopSelf calls then lead to onDestroy, which removes it
        // again.
        channel.setDescription("Keeps the user-requested Murmur Input decryption Lens available");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, "tortano_lens")
                .setSmallIcon(R.drawable.ic_stat_lens)
                .setContentTitle("Murmur Input Reading Lens")
                .setContentText("Automatic local decryption Lens is active")
                .setOngoing(true)
                .build();
        startForeground(41, notification);
        if (!AppState.isLensEnabled(this)) {
            stopSelf();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Display-over-apps permission is required", Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        createOverlay();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lens setting is checked again on every start request, so turning it off and starting
        // the service shuts it down.
        if (!AppState.isLensEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Rebuilds the window when none exists and the overlay permission is now granted.
        // createOverlay also guards against adding it twice.
        if (overlayLayout == null && Settings.canDrawOverlays(this)) {
            createOverlay();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (instance == this) {
            instance = null;
        }
        // Bumping the counter makes any request id already handed to the worker stale.
        requestCounter++;
        worker.shutdownNow();
        // A null token removes every pending callback on this handler, including any posted
        // refreshTask.
        mainHandler.removeCallbacksAndMessages(null);
        // Layout is saved before the view is removed, while layoutParams still holds the last drag
        // and resize values.
        saveLayout();
        if (windowManager != null && overlayLayout != null) {
            windowManager.removeView(overlayLayout);
            // Nulling the view lets createOverlay build a fresh window if it is called again.
            overlayLayout = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public final void createOverlay() {
        // Prevents a second root view from being added to the window manager.
        if (overlayLayout != null) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        FrameLayout root = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(51, 0, 0, 0));
        background.setCornerRadius(dp(8));
        background.setStroke(dp(2), Color.argb(120, 0, 0, 0));
        root.setBackground(background);
        // Hides the window and all its children from accessibility services, so the decoded text
        // it shows is not exposed through the accessibility tree.
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        textView = new TextView(this);
        textView.setText("");
        textView.setTextSize(textSizeFor(this));
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setGravity(Gravity.START | Gravity.TOP);
        // The 48 dp end padding keeps text clear of the 48 dp close button pinned to the top-end
        // corner.
        textView.setPadding(dp(12), dp(8), dp(48), dp(10));
        textView.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
        textView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(textView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("\u00d7");
        close.setTextSize(26);
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, 0, 0, 0);
        // Background, tint, foreground and state animator are all removed so that only the
        // shadowed glyph shows over the translucent panel.
        close.setBackgroundTintList(null);
        close.setBackground(null);
        close.setForeground(null);
        close.setStateListAnimator(null);
        close.setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        close.setContentDescription("Close Murmur Input Lens");
        close.setOnClickListener(new ClickRunnableListener(3, this));
        root.addView(close, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));

        Button resize = new Button(this);
        resize.setText("\u2198");
        resize.setTextSize(24);
        resize.setTextColor(Color.WHITE);
        resize.setGravity(Gravity.CENTER);
        resize.setPadding(0, 0, 0, 0);
        resize.setBackgroundTintList(null);
        resize.setBackground(null);
        resize.setForeground(null);
        resize.setStateListAnimator(null);
        resize.setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        resize.setContentDescription("Drag to resize Murmur Input Lens");
        resize.setOnTouchListener(new LensDragResizeListener(this, 1));
        root.addView(resize, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM | Gravity.END));

        SharedPreferences prefs = getSharedPreferences("tortano_lens_layout", MODE_PRIVATE);
        // Width and height default to 360×120 dp. FLAG_NOT_FOCUSABLE keeps keyboard focus in the
        // app underneath, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges
        // until clampPosition pulls it back.
        layoutParams = new WindowManager.LayoutParams(
                prefs.getInt("width", dp(360)),
                prefs.getInt("height", dp(120)),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // TOP|START gravity makes x and y offsets from the top-left corner, which is the frame
        // clampPosition assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = prefs.getInt("x", dp(8));
        layoutParams.y = prefs.getInt("y", dp(110));
        // Clamping here catches saved coordinates that no longer fit, for example after switching
        // to a smaller screen or orientation.
        clampPosition();

        scaleDetector = new ScaleGestureDetector(this, new ScaleHandler(this));
        root.setOnTouchListener(new LensDragResizeListener(this, 0));

        overlayLayout = root;
        windowManager.addView(root, layoutParams);
        // Starts the periodic refresh cycle once the view is attached.
        mainHandler.post(refreshTask);
    }

    public static int textSizeFor(Service owner) {
        // Clamps the stored size to 12–24 sp. A saved 30 gives 24, a saved 8 gives 12, and a
        // missing value gives 17.
        return Math.max(12, Math.min(24,
                owner.getSharedPreferences("tortano_lens_layout", MODE_PRIVATE)
                        .getInt("text_size_sp", 17)));
    }

    public final int dp(int value) {
        // Converts dp to pixels using the display density, rounded to the nearest pixel. At
        // density 2.75, dp(48) = 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void saveLayout() {
        if (layoutParams == null) {
            return;
        }
        // apply() writes asynchronously, so this is cheap to call on every layout change and in
        // onDestroy.
        getSharedPreferences("tortano_lens_layout", MODE_PRIVATE)
                .edit()
                .putInt("x", layoutParams.x)
                .putInt("y", layoutParams.y)
                .putInt("width", layoutParams.width)
                .putInt("height", layoutParams.height)
                .apply();
    }

    /**
     * Requires windowManager and layoutParams to be set. When the window is wider or taller than
     * the screen, the max offset becomes 0 and the window is pinned to the top-left edge.
     */
    public final void clampPosition() {
        Point screen = new Point();
        windowManager.getDefaultDisplay().getSize(screen);
        // Example: a 1080 px wide screen and a 360 px window give maxX 720, so x = 900 becomes 720
        // and x = -40 becomes 0.
        int maxX = Math.max(0, screen.x - layoutParams.width);
        int maxY = Math.max(0, screen.y - layoutParams.height);
        layoutParams.x = Math.max(0, Math.min(layoutParams.x, maxX));
        layoutParams.y = Math.max(0, Math.min(layoutParams.y, maxY));
    }

    public final void restartRefresh() {
        // Persists the new geometry, then discards all cached state so the next scan uses the new
        // bounds instead of reusing the old result.
        saveLayout();
        requestCounter++;
        // Clearing the pending flag lets the immediate refresh below run even if an earlier
        // request is still in flight; that request's id has just been made stale.
        refreshPending = false;
        lastKey = null;
        lastUuid = null;
        selectedIndex = 0;
        refresh();
        // Removing callbacks before reposting leaves exactly one scheduled refreshTask, one second
        // from now.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 1000);
    }

    public final void refresh() {
        // This clear runs before the suspended and pending checks, so expired text disappears even
        // while scanning is paused. Resetting lastKey and lastUuid stops the next buildText from
        // matching the cache and reusing the wiped text.
        if (textView != null && System.currentTimeMillis() >= nextClearTime) {
            textView.setText("");
            lastKey = null;
            lastUuid = null;
            nextClearTime = Long.MAX_VALUE;
            AppState.pendingUuid = null;
            AppState.pendingUuidTime = SystemClock.elapsedRealtime();
        }
        if (overlayLayout == null || textView == null || refreshPending || suspended) {
            return;
        }

        // Bounds are taken on the main thread, where view geometry may be read. The worker only
        // receives the resulting Rect.
        int[] screenLocation = new int[2];
        overlayLayout.getLocationOnScreen(screenLocation);
        Rect overlayBounds = new Rect(
                screenLocation[0],
                screenLocation[1],
                screenLocation[0] + overlayLayout.getWidth(),
                screenLocation[1] + overlayLayout.getHeight());
        String language = getSharedPreferences("murmurkeyboard_settings", MODE_PRIVATE)
                .getString("active_keyboard_language", "en");
        // Copies of the last result are captured here so the worker never reads these fields
        // directly.
        String key = lastKey;
        long resultTime = lastResultTime;
        boolean sticky = lastSticky;
        UUID selected = lastUuid;
        int textSize = textSizeFor(this);
        int requestId = ++requestCounter;
        refreshPending = true;
        worker.execute(new RefreshTask(this, overlayBounds, language, textSize, key,
                resultTime, sticky, selected, requestId));
    }

    public final LensResponse buildText(
            Rect bounds, String language, int textSize, String previousKey,
            long previousTime, boolean previousSticky, UUID previousUuid) {
        // With no accessibility instance, no active root window, or the lens disabled, lines stays
        // empty and the empty response below is returned.
        AccessibilityService accessibility = LensAccessibilityService.instance;
        List<String> lines = new ArrayList<>();
        boolean hasError = false;
        if (accessibility != null && AppState.isLensEnabled(accessibility)) {
            AccessibilityNodeInfo root = accessibility.getRootInActiveWindow();
            if (root != null) {
                try {
                    ArrayList<TextRegion> regions = new ArrayList<>();
                    LensAccessibilityService.collectMatches(root, bounds, regions);
                    // Sorting by two integer keys from each region orders the lines. HashSet.add
                    // returning false then drops later regions whose text repeats an earlier one,
                    // keeping first-seen order.
                    regions.sort(Comparator.comparingInt(new IntKeyExtractor(2)).thenComparingInt(new IntKeyExtractor(3)));
                    Set<String> seenText = new HashSet<>();
                    for (TextRegion region : regions) {
                        if (seenText.add(region.text)) {
                            lines.add(region.text);
                        }
                    }
                } finally {
                    // The root node is recycled in finally so it is released even if
                    // collectMatches throws.
                    root.recycle();
                }
            }
        }
        if (lines.isEmpty()) {
            return new LensResponse(true, false, null, null, false, null);
        }

        // Cache key: language, known groups and the visible ciphertexts
        String key = language + "\0" + keyStore.listSummaries().stream()
                .map(new MapFunction(8))
                .sorted()
                .collect(Collectors.joining(","))
                + "\0" + String.join("\0", lines);
        long now = SystemClock.elapsedRealtime();
        // An unchanged key reuses the previous result. A result carrying errors is reused for only
        // 12 seconds: an error result built 5 s ago is reused, while one built 13 s ago is
        // rebuilt. The sticky flag is the hasError value passed in the full response below.
        if (key.equals(previousKey) && (!previousSticky || now - previousTime < 12_000)) {
            return new LensResponse(false, true, key, null, previousSticky, previousUuid);
        }

        SpannableStringBuilder text = new SpannableStringBuilder();
        SpannableStringBuilder errors = new SpannableStringBuilder();
        Set<UUID> decodedGroups = new HashSet<>();
        long clearAt = Long.MAX_VALUE;
        for (String raw : lines) {
            try {
                DecodedMessage message = decryptor.decodeWithPairing(raw, keyStore);
                if (message.expired) {
                    // Thrown with the exact text errorMessage matches, so expired messages fall
                    // into the shared catch and get the localized expiry message.
                    throw new IllegalArgumentException("This message expired");
                }
                // clearAt ends as the earliest expiry among all decoded lines. It stays
                // Long.MAX_VALUE when every line fails.
                clearAt = Math.min(clearAt, message.expiresAt);
                decodedGroups.add(message.uuid);
                appendEntry(text, message, textSize);
            } catch (GeneralSecurityException | IllegalArgumentException ex) {
                hasError = true;
                String error = errorMessage(language, ex.getMessage());
                // Errors are gathered in their own builder and appended after all decoded entries,
                // each in red and separated by a blank line.
                if (errors.length() > 0) {
                    errors.append("\n\n");
                }
                int start = errors.length();
                errors.append(error);
                errors.setSpan(new ForegroundColorSpan(Color.rgb(255, 72, 72)),
                        start, errors.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (text.length() > 0 && errors.length() > 0) {
            text.append("\n\n");
        }
        text.append(errors);
        // A group is selected only when nothing failed and every decoded line shares one group.
        // Two lines from group A select A; one line from A and one from B select nothing.
        UUID selectedUuid = !hasError && decodedGroups.size() == 1
                ? decodedGroups.iterator().next() : null;
        LensResponse response = new LensResponse(false, false, key, text, hasError, selectedUuid);
        response.expiresAt = clearAt;
        return response;
    }

    public static String errorMessage(String language, String detail) {
        // Matching is on the exact detail text. Any other detail, including null, falls through to
        // the invalid-or-damaged message.
        if ("This message expired".equals(detail)) {
            return LocaleStrings.get(language, "message_expired");
        }
        if ("Join the correct group first".equals(detail)) {
            // A null language is treated as "en", and any unlisted code, such as "ja", gets the
            // English default.
            switch (language == null ? "en" : language) {
                case "zh": return "无法解密：请选择正确的匹配码解密！";
                case "zht": return "無法解密：請選擇正確的配對碼解密！";
                case "ru": return "Не удалось расшифровать: выберите правильный код сопряжения!";
                case "fr": return "Déchiffrement impossible : sélectionnez le bon code d’appairage !";
                case "de": return "Entschlüsselung nicht möglich: Wähle den richtigen Kopplungscode!";
                case "es": return "No se puede descifrar: ¡selecciona el código de emparejamiento correcto!";
                case "it": return "Impossibile decifrare: seleziona il codice di abbinamento corretto!";
                case "pt": return "Não foi possível descriptografar: selecione o código de pareamento correto!";
                case "tr": return "Şifre çözülemedi: doğru eşleştirme kodunu seçin!";
                case "ar": return "تعذّر فك التشفير: اختر رمز الاقتران الصحيح لفك التشفير!";
                default: return "Cannot decrypt: Select the correct pairing code to decrypt!";
            }
        }
        switch (language == null ? "en" : language) {
            case "zh": return "无法解密：加密消息无效或已损坏！";
            case "zht": return "無法解密：加密訊息無效或已損壞！";
            case "ru": return "Не удалось расшифровать: зашифрованное сообщение повреждено или недействительно!";
            case "fr": return "Déchiffrement impossible : le message chiffré est invalide ou endommagé !";
            case "de": return "Entschlüsselung nicht möglich: Die verschlüsselte Nachricht ist ungültig oder beschädigt!";
            case "es": return "No se puede descifrar: ¡el mensaje cifrado no es válido o está dañado!";
            case "it": return "Impossibile decifrare: il messaggio cifrato non è valido o è danneggiato!";
            case "pt": return "Não foi possível descriptografar: a mensagem criptografada é inválida ou está danificada!";
            case "tr": return "Şifre çözülemedi: şifreli mesaj geçersiz veya hasarlı!";
            case "ar": return "تعذّر فك التشفير: الرسالة المشفّرة غير صالحة أو تالفة!";
            default: return "Cannot decrypt: The encrypted message is invalid or damaged!";
        }
    }

    public final void appendEntry(SpannableStringBuilder text, DecodedMessage message, int textSize) {
        // Entries are separated by a blank line; the first entry gets no leading separator.
        if (text.length() > 0) {
            text.append("\n\n");
        }
        int start = text.length();
        UUID group = message.uuid;
        // The header shows the group's color emoji, chosen by colorIndex, followed by its short
        // label, status and the remaining time until the message expires.
        text.append("🔓 ").append(GroupStore.colorEmojis[GroupStore.colorIndex(group)]
                        + keyStore.shortLabel(group) + keyStore.getUiStatus(group))
                .append(" · ⏳").append(TortaNoImeService.formatRemainingTime(message.expiresAt));
        int end = text.length();
        // Shrinks the header relative to the body text. At 17 sp the factor is 13/17 ≈ 0.76, and
        // at 12 sp it is 8/12 ≈ 0.67. The floor of 0.62 applies only below about 10.5 sp.
        text.setSpan(new RelativeSizeSpan(Math.max(0.62f, (textSize - 4f) / Math.max(1f, textSize))),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.rgb(220, 225, 235)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The decoded text goes on its own line after the header and carries no spans, so it keeps
        // the TextView's size and white color.
        text.append("\n").append(message.text);
    }

}
