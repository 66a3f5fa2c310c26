/*
 * Two static helpers: one sets StrongBox backing on a keystore key spec builder, the other enables
 * fallback line spacing on a StaticLayout builder.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.text.StaticLayout;

public abstract class BuilderCompat {
    public static void applyStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    public static void applyLineSpacingFallbacks(StaticLayout.Builder builder) {
        builder.setUseLineSpacingFromFallbacks(true);
    }
}
