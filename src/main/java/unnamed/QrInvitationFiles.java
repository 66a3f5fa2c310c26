/*
 * Saves QR invitation bitmaps as PNGs in a "shared" folder under the app cache and returns the Uri
 * from FileUriHelper with authority package plus ".files". Each file name holds the invitation
 * UUID, an expiry time and a random UUID. isFreshExport reads that expiry back out, and
 * deleteStaleExports uses it to clear old files before every export.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tortano.keyboard.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class QrInvitationFiles {
    /**
     * Group 1 is the invitation UUID, group 2 the expiry in milliseconds, and group 3 a random
     * suffix that keeps names unique.
     */
    public static final Pattern qrFilePattern = Pattern.compile("murmur-qr-([0-9a-f-]{36})-([0-9]{1,19})-([0-9a-f-]{36})\\.png");

    /**
     * Throws if "shared" resolves somewhere other than the canonical cache folder, for example
     * through a symbolic link.
     */
    public static File getQrCacheDir(Context context) throws IOException {
        File cacheDir = new File(context.getCacheDir().getCanonicalFile(), "shared");
        if (cacheDir.equals(cacheDir.getCanonicalFile())) {
            return cacheDir;
        }
        throw new IOException("Invalid QR cache path");
    }

    /**
     * Fresh means the expiry is in the future and at most 24 hours (86,400,000 ms) away. With
     * now=1000 and expiry=2000 it is true. A number too large for a long is caught and gives
     * false.
     */
    public static boolean isFreshExport(String fileName, long now) {
        Matcher matcher = qrFilePattern.matcher(fileName);
        if (!matcher.matches()) {
            return false;
        }
        try {
            long expiration = Long.parseLong(matcher.group(2));
            long remaining = expiration - now;
            if (expiration > now) {
                if (remaining <= 86400000) {
                    return true;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * Works on a best-effort basis, swallowing IO and security errors. The fixed-name file and
     * tortano-qr files are always removed, while murmur-qr files go when stale or when they
     * belong to currentInvitation.
     */
    public static void deleteStaleExports(Context context, UUID currentInvitation) {
        try {
            File cacheDir = getQrCacheDir(context);
            File[] files = cacheDir.listFiles();
            if (files != null) {
                long now = System.currentTimeMillis();
                for (File file : files) {
                    // The canonical-parent check skips entries whose real location lies outside
                    // the cache folder.
                    if (file.isFile() && file.getCanonicalFile().getParentFile().equals(cacheDir)) {
                        Matcher matcher = qrFilePattern.matcher(file.getName());
                        boolean matches = matcher.matches();
                        if (file.getName().equals("murmurkeyboard-group-invitation.png") || file.getName().matches("murmurinput-qr-[A-Z0-9]+-[0-9]+\\.png") || (matches && (!isFreshExport(file.getName(), now) || (currentInvitation != null && currentInvitation.toString().equals(matcher.group(1)))))) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (IOException | SecurityException ignored) {
        }
    }

    /**
     * Caps the expiry at 24 hours from now, so an invitation lasting two days is saved with
     * now+86,400,000.
     */
    public static Uri exportInvitation(MainActivity mainActivity, Bitmap bitmap, UUID uuid, long expiresAt) throws IOException {
        synchronized (QrInvitationFiles.class) {
            long now = System.currentTimeMillis();
            long min = Math.min(expiresAt, 86400000 + now);
            if (min <= now) {
                throw new IOException("QR invitation has expired");
            }
            synchronized (QrInvitationFiles.class) {
                // Passing null deletes only stale or older-pattern files, never one for being the
                // current invitation.
                deleteStaleExports(mainActivity, null);
            }
            File file = getQrCacheDir(mainActivity);
            if (!file.isDirectory() && !file.mkdirs()) {
                throw new IOException("Cannot create QR cache");
            }
            File outFile = new File(file, "murmur-qr-" + uuid + "-" + min + "-" + UUID.randomUUID() + ".png");
            // createNewFile fails when the name already exists and does not overwrite it.
            if (!outFile.createNewFile()) {
                throw new IOException("QR export already exists");
            }
            try {
                FileOutputStream fOut = new FileOutputStream(outFile);
                try {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                        throw new IOException("Cannot save QR image");
                    }
                } catch (Throwable th) {
                    try {
                        fOut.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                fOut.close();
                return FileUriHelper.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", outFile);
            } catch (Throwable th) {
                outFile.delete();
                throw th;
            }
        }
    }
}
