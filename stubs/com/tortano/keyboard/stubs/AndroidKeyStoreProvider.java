/*
 * STAND-IN for the Android Keystore (a device service Robolectric does not have). A small JCA
 * provider registered under the name "AndroidKeyStore" by the start and the tests (install()).
 * Its KeyGenerator "AES" reads the alias and size from a KeyGenParameterSpec and makes a real random
 * AES key; its KeyStore keeps those keys in memory for the process. Cipher work with them is the
 * JDK's real AES-GCM. Keys are not hardware-backed and do not survive the process, unless the start
 * saves them with a user's app data (KeyStore.store to a stream, KeyStore.load from it).
 */
package com.tortano.keyboard.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live in this static in-memory map shared by every generator and store in the class
     * loader, so they vanish with the process. The real Keystore keeps keys in a system service
     * across restarts and never gives out their raw bytes.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider once per class loader (Robolectric sandboxes have their own). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            if (spec.isStrongBoxBacked()) {
                throw new java.security.ProviderException("StrongBox is not available");
            }
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the current time on every call rather than when the entry was made, unlike the
         * real Keystore.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not kept");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * The real Android Keystore refuses to write itself to a stream; here every alias is
         * written with its raw key bytes as a count, then the UTF alias, length and bytes.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) throws java.io.IOException {
            java.io.DataOutputStream out = new java.io.DataOutputStream(stream);
            out.writeInt(KEYS.size());
            for (Map.Entry<String, SecretKey> entry : KEYS.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().getEncoded().length);
                out.write(entry.getValue().getEncoded());
            }
            out.flush();
        }

        /** load(null) opens the device's store as it is; a stream puts saved keys back. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            if (stream == null) return;
            // A stream is read back in the engineStore layout and added to the keys already
            // present; the real Keystore accepts only a null stream.
            java.io.DataInputStream in = new java.io.DataInputStream(stream);
            for (int i = in.readInt(); i > 0; i--) {
                String alias = in.readUTF();
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                KEYS.put(alias, new SecretKeySpec(key, "AES"));
            }
        }
    }
}
