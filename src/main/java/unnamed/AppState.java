package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Static helpers shared by the screens and the keyboard, and the base of the system-bar
 * appearance controllers (WindowInsetsHelper from API 30, LegacyInsetsController before it).
 */
public abstract class AppState {

    /** Pairing whose message the Lens showed last, and when (elapsedRealtime); the keyboard selects it. */
    public static volatile java.util.UUID pendingUuid;
    public static volatile long pendingUuidTime;

    public AppState() {
    }

    /** Light (dark-icon) status bar on or off. */
    public abstract void setLightStatusBars(boolean light);

    /** Light (dark-icon) navigation bar on or off. */
    public abstract void setLightNavigationBars(boolean light);

    /**
     * The deadline for finishing a pairing: createdAt of a serialized version-2 invitation
     * (version, type 1, UUID, expiry, createdAt) plus 2 hours, or 0 when the bytes are of another
     * version or type, too short to hold it, or the sum overflows.
     */
    public static long parseTimestamp(byte[] bytes) {
        if (bytes == null || bytes.length < 34 || bytes[0] != 2 || bytes[1] != 1) {
            return 0L;
        }
        long value = 0L;
        for (int i = 26; i < 34; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value > Long.MAX_VALUE - 7_200_000L ? 0L : value + 7_200_000L;
    }

    /**
     * Starts the app afresh on its start screen (the launcher activity, MainActivity): the
     * activities above it and the running one are closed.
     */
    public static void resetSession(Context context) {
        context.startActivity(launchIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Opens the companion app from the keyboard. */
    public static void openSetup(Context service) {
        service.startActivity(launchIntent(service).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public static Intent launchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Whether the user accepted the Lens disclosure (written by the home menu's Lens consent as
     * tortano_lens_consent/disclosure_version = 1).
     */
    public static boolean isLensEnabled(Context context) {
        return context.getSharedPreferences("tortano_lens_consent", Context.MODE_PRIVATE).getInt("disclosure_version", 0) >= 1;
    }

    /** Pads the view by the system bars, cutouts and gesture areas on top of its own padding. */
    public static void applyInsets(View view) {
        view.setOnApplyWindowInsetsListener(new PaddingInsetsListener(view.getPaddingLeft(),
                view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
        view.requestApplyInsets();
    }

    /** Lays the window out edge to edge, behind the system bars. */
    public static void configureWindow(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DecorWindowHelper.setFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
