package unnamed;

import androidx.core.content.FileProvider;

/**
 * androidx FileProvider, plus the path helper SafeFileResolver uses for its root check.
 */
public class FileUriHelper extends FileProvider {
    /** Drops one trailing '/', so "/data/files/" and "/data/files" compare equal. */
    public static String normalizePath(String path) {
        if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }
}
