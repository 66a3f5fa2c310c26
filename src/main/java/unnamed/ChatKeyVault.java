/*
 * Protects 256-bit per-conversation chat keys and opaque state blobs with AES-GCM, using one AES
 * key kept in the Android Keystore under a fixed alias. Each encryption binds the ciphertext to
 * its conversation UUID through associated data, so a blob decrypts only with the same UUID. Chat
 * keys and state use different AAD prefixes, so one kind cannot be decrypted as the other. Encrypt
 * methods return the cipher-chosen IV with the ciphertext in a PairingRepository, and callers pass
 * both back to the matching decrypt. loadWrapKey creates the keystore key on first use and prefers
 * StrongBox where the device offers it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ChatKeyVault {

    private static final String KEYSTORE_ALIAS = "com.tortano.keyboard.chat_key_wrap.v1";
    /**
     * AAD prefix for chat keys; buildAad appends the UUID's 16 bytes to it.
     */
    public static final byte[] CHAT_KEY_SALT = "TortaNo-ChatKey-v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Serializes loadWrapKey, so two threads cannot both find the alias empty and generate
     * separate keys.
     */
    public static final Object KEYSTORE_LOCK = new Object();
    public final Context appContext;

    public ChatKeyVault(Context context) { appContext = context.getApplicationContext(); }

    public final PairingRepository encryptChatKey(UUID conversationId, byte[] chatKey) throws GeneralSecurityException {
        // Only 32-byte keys are accepted; the 48-byte ciphertext, key plus 16-byte tag, is what
        // decryptChatKey later accepts.
        if (chatKey.length != 32) throw new GeneralSecurityException("Chat key must be 256 bits");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, because the key requires randomized encryption; the cipher picks the
        // IV, which is read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, loadWrapKey(), new SecureRandom());
        cipher.updateAAD(buildAad(conversationId));
        byte[] ciphertext = cipher.doFinal(chatKey);
        return new PairingRepository(cipher.getIV(), ciphertext);
    }

    public final byte[] decryptChatKey(UUID conversationId, byte[] iv, byte[] protectedKey) throws GeneralSecurityException {
        // Rejects an IV that is not 12 bytes or a blob shorter than the 16-byte GCM tag before the
        // cipher is used; tag failures from a wrong UUID or tampering surface from doFinal.
        if (iv == null || iv.length != 12 || protectedKey == null || protectedKey.length < 16) {
            throw new GeneralSecurityException("Damaged protected chat key");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, loadWrapKey(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(buildAad(conversationId));
        byte[] chatKey = cipher.doFinal(protectedKey);
        if (chatKey.length != 32) throw new GeneralSecurityException("Invalid protected chat key");
        return chatKey;
    }

    public final PairingRepository encryptState(UUID conversationId, byte[] plainState) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadWrapKey());
        // State AAD is the text prefix plus the UUID's string form, unlike the binary layout from
        // buildAad.
        cipher.updateAAD(("TortaNo-P2P-state-v1:" + conversationId).getBytes(StandardCharsets.UTF_8));
        return new PairingRepository(cipher.getIV(), cipher.doFinal(plainState));
    }

    public final byte[] decryptState(UUID conversationId, byte[] iv, byte[] protectedState) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, loadWrapKey(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(("TortaNo-P2P-state-v1:" + conversationId).getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(protectedState);
    }

    /**
     * The buffer is 18 bytes of salt plus two 8-byte longs, 34 bytes in total, with the most
     * significant half first.
     */
    public static byte[] buildAad(UUID conversationId) {
        return ByteBuffer.allocate(CHAT_KEY_SALT.length + 16)
                .put(CHAT_KEY_SALT).putLong(conversationId.getMostSignificantBits()).putLong(conversationId.getLeastSignificantBits())
                .array();
    }

    public final SecretKey loadWrapKey() throws GeneralSecurityException {
        synchronized (KEYSTORE_LOCK) {
            KeyStore keyStore;
            try { keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); }
            catch (IOException exception) { throw new GeneralSecurityException("Unable to load Android Keystore", exception); }
            Key existing = keyStore.getKey(KEYSTORE_ALIAS, null);
            // An existing secret key under the alias is reused, so data encrypted earlier stays
            // readable.
            if (existing instanceof SecretKey) return (SecretKey) existing;
            // A non-secret entry under the alias is an error and is not overwritten.
            if (existing != null) throw new GeneralSecurityException("Unexpected Android Keystore entry");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    && appContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                try { return createWrapKey(true); }
                catch (ProviderException ignored) {
                    // A failed StrongBox generation may leave a partial entry; removing it lets
                    // the software-backed attempt reuse the alias.
                    deleteIncompleteAlias(keyStore);
                }
            }
            return createWrapKey(false);
        }
    }

    public static SecretKey createWrapKey(boolean requireStrongBox)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                && requireStrongBox) {
            BuilderCompat.applyStrongBox(builder);
        }
        generator.init(builder.build());
        return generator.generateKey();
    }

    private static void deleteIncompleteAlias(KeyStore keyStore) {
        try {
            // A failure to delete is ignored, and the caller goes on to createWrapKey(false).
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) keyStore.deleteEntry(KEYSTORE_ALIAS);
        } catch (GeneralSecurityException ignored) {}
    }
}
