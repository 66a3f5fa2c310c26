package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Maps URI paths of the form /<root name>/<relative path> to files under a configured root
 * directory. The roots map is keyed by the decoded root name.
 */
public final class SafeFileResolver {
    public final String authority;
    public final HashMap roots = new HashMap();

    public SafeFileResolver(String str) {
        this.authority = str;
    }

    public final File resolveFile(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // 47 is '/'. The root name runs up to the second slash; a path with no second slash makes
        // substring throw.
        int iIndexOf = encodedPath.indexOf(47, 1);
        String strSubstring = encodedPath.substring(1, iIndexOf);
        String strSubstring2 = encodedPath.substring(iIndexOf + 1);
        // Decoding happens after the split, so an encoded slash inside the root name never splits
        // it.
        String strDecode = Uri.decode(strSubstring);
        String strDecode2 = Uri.decode(strSubstring2);
        File file = (File) this.roots.get(strDecode);
        if (file != null) {
            File file2 = new File(file, strDecode2);
            try {
                // Canonicalizing resolves ".." and symlinks before the containment check. For
                // example, root /data/files with "a/../../x" becomes /data/x and is rejected.
                File canonicalFile = file2.getCanonicalFile();
                String path = canonicalFile.getPath();
                String path2 = file.getPath();
                String strE = FileUriHelper.normalizePath(path);
                String strE2 = FileUriHelper.normalizePath(path2);
                // The appended "/" stops a sibling such as /data/files2 from passing as being
                // inside /data/files.
                if (strE.equals(strE2) || strE.startsWith(strE2.concat("/"))) {
                    return canonicalFile;
                }
                throw new SecurityException("Resolved path jumped beyond configured root");
            } catch (IOException e) {
                Preconditions.throwWithValue("Failed to resolve canonical path for ", file2);
                return null;
            }
        }
        Preconditions.throwWithValue("Unable to find configured root for ", uri);
        return null;
    }
}
