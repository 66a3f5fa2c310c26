/*
 * Keeps what is needed to load a named asset into a target file and hand results to a listener
 * through an executor. The constructor picks a byte array for the running Android API level.
 * openAsset opens an asset as a stream through its file descriptor. postResult wraps a code and
 * payload in a LensResponseTask and runs it on the executor.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class DatabaseLoader {
    public boolean closed = false;
    public final Executor executor;
    public final ResultCallback listener;
    public final String assetName;
    public final File targetFile;
    public final byte[] sdkKey;
    public AssetChunk [] profileData;
    public byte [] cachedKey;

    public DatabaseLoader(AssetManager assets, Executor executor, ResultCallback listener, String assetName, File targetFile) {
        super();
        this.executor = executor;
        this.listener = listener;
        this.assetName = assetName;
        this.targetFile = targetFile;
        byte [] versionBytes = null;
        // API 31 and above share one array, and 28 to 30 share another. 27 and 26 each have their
        // own. Below 26 no case matches, so sdkKey is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            versionBytes = LocaleStrings.SDK_31_BYTES;
        } else {
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.P:
                case Build.VERSION_CODES.Q:
                case Build.VERSION_CODES.R:
                    versionBytes = LocaleStrings.SDK_28_BYTES;
                    break;
                case Build.VERSION_CODES.O_MR1:
                    versionBytes = LocaleStrings.SDK_27_BYTES;
                    break;
                case Build.VERSION_CODES.O:
                    versionBytes = LocaleStrings.SDK_26_BYTES;
                    break;
            }
        }

        this.sdkKey = versionBytes;
    }

    /**
     * Opening through a file descriptor needs the asset stored uncompressed. A missing or
     * compressed asset throws FileNotFoundException, which becomes a null return, while other
     * IOExceptions propagate.
     */
    public final FileInputStream openAsset(AssetManager assets, String path) throws IOException {
        try {
            return assets.openFd(path).createInputStream();
        } catch (FileNotFoundException ex) {
            String message = ex.getMessage();
            if (message != null && message.contains("compressed")) {
                // nop
            }
            return null;
        }
    }

    /**
     * The task runs wherever the executor runs it, not necessarily on the calling thread, and
     * receives 0 as its last argument.
     */
    public final void postResult(int code, Serializable data) {
        this.executor.execute(new LensResponseTask(this, code, data, 0));
    }
}
