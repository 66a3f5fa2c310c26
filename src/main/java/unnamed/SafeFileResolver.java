/*
 * Maps a content Uri with a path of the form /rootName/relative to a File under one of the named
 * roots. Both path parts are URI-decoded and the relative part is resolved against the root. The
 * result is canonicalized and returned only if it is the root itself or lies below it. The roots
 * map starts empty.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class SafeFileResolver {
    public final String authority;
    public final HashMap roots = new HashMap();

    public SafeFileResolver(String authority) {
        this.authority = authority;
    }

    public final File resolveFile(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // The root name runs up to the second slash; a path with no second slash makes substring
        // throw.
        int rootEnd = encodedPath.indexOf('/', 1);
        // For example, "/cache/a%20b.txt" gives rootEnd 6, the root name "cache" and the relative
        // path "a b.txt".
        String encodedRootName = encodedPath.substring(1, rootEnd);
        String encodedRelativePath = encodedPath.substring(rootEnd + 1);
        String rootName = Uri.decode(encodedRootName);
        String relativePath = Uri.decode(encodedRelativePath);
        File root = (File) this.roots.get(rootName);
        if (root != null) {
            File file = new File(root, relativePath);
            try {
                // Canonicalizing resolves ".." segments and symbolic links, so a path such as
                // "../x" lands outside the root and fails the check below.
                File canonicalFile = file.getCanonicalFile();
                String path = canonicalFile.getPath();
                String rootPath = root.getPath();
                String normalizedPath = FileUriHelper.normalizePath(path);
                String normalizedRootPath = FileUriHelper.normalizePath(rootPath);
                // Appending "/" stops a sibling such as "/data/rootX" from matching the root
                // "/data/root".
                if (normalizedPath.equals(normalizedRootPath) || normalizedPath.startsWith(normalizedRootPath.concat("/"))) {
                    return canonicalFile;
                }
                throw new SecurityException("Resolved path jumped beyond configured root");
            } catch (IOException e) {
                Preconditions.throwWithValue("Failed to resolve canonical path for ", file);
                return null;
            }
        }
        Preconditions.throwWithValue("Unable to find configured root for ", uri);
        return null;
    }
}
