/*
 * Builds and parses encrypted text messages framed by marker strings. encodeMessage compresses the
 * text, optionally prefixes a binding, encrypts it with AES-GCM under a group key and renders the
 * envelope as emoji text; decodeEncrypted reverses these steps after finding the group by an
 * 8-byte compact hash. decodeWithPairing runs decoding under a shared lock and passes the binding
 * to PairingProtocol.checkResponse. The same class also serves as a callback and helper whose
 * behavior depends on kind and on the object stored in target. Both directions authenticate the
 * 13-byte header prefix, so a changed header byte, compact id or expiry makes GCM decryption fail.
 */
package unnamed;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.qr.QrScanActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Encodes and decodes V3 private messages; instances also act as small callbacks selected by kind.
public final class MessageCodec implements BarcodeCallback, ResultCallback {

    public static final String MESSAGE_MARKER = "\uD83D\uDD12";
    public static final String PAYLOAD_MARKER = "\uD83D\uDD10";
    /**
     * Counted in UTF-8 bytes of the original text, before compression, and checked only when
     * encoding.
     */
    public static final int MAX_PLAINTEXT_BYTES = 4000;
    /**
     * Caps inflated output on decode so a small compressed payload cannot grow without bound.
     */
    public static final int MAX_DECOMPRESSED_BYTES = 1024 * 1024;
    /**
     * Enforced only on decode; encodeMessage writes the binding length as an unsigned 16-bit
     * prefix without this cap.
     */
    public static final int MAX_BINDING_BYTES = 512;

    /**
     * Stored in the high nibble of the header byte, so version 3 gives 0x30 before flags are ORed
     * in.
     */
    private static final int ENVELOPE_VERSION = 3;
    // Bit 2 marks a P2P binding that is prefixed to the plaintext.
    private static final int FLAG_ENVELOPE_BINDING = 4;
    private static final int FLAG_COMPRESSED = 1;
    /**
     * Set by encodeMessage when any code point is in the Han script; decodeEncrypted does not read
     * it.
     */
    private static final int FLAG_HAS_HAN = 2;
    private static final int COMPACT_ID_LENGTH = 8;
    private static final int EXPIRY_LENGTH = 4;
    private static final int NONCE_LENGTH = 12;
    /**
     * 1 + 8 + 4 + 12 = 25 bytes precede the ciphertext; the first 13 of them also form the GCM
     * additional data.
     */
    private static final int HEADER_LENGTH = 1 + COMPACT_ID_LENGTH + EXPIRY_LENGTH + NONCE_LENGTH;
    /**
     * The all-ones unsigned 32-bit value is reserved to mean "never expires"; encodeMessage writes
     * it as int -1.
     */
    private static final long NO_EXPIRY_SECONDS = 0xFFFF_FFFFL;
    private static final long NO_EXPIRY_MILLIS = Long.MAX_VALUE;

    /**
     * Selects behavior: the single-argument constructor uses it to pick the target type, and
     * barcodeResult treats 7 differently from every other kind.
     */
    public final int kind;
    /**
     * Its meaning depends on kind, and each method casts it to the one type it needs.
     */
    public final Object target;

    public MessageCodec(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Other methods cast target to one type: kind 4 needs a SecureRandom for encodeMessage,
     * kind 6 needs the field for correctErrors, and other kinds need the map for lookup. A
     * mismatch fails with ClassCastException.
     */
    public MessageCodec(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                target = new SecureRandom();
                return;
            case 6:
                target = GaloisField.QR_CODE_FIELD_256;
                return;
            default:
                target = new LinkedHashMap<>();
                return;
        }
    }

    // Decodes a V3 message and applies its P2P binding to the matching pairing record.
    public static DecodedMessage decodeWithPairing(String text, GroupStore vault)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Holding the shared lock keeps the load, check and save of the pairing record together
        // relative to other code that takes the same lock.
        synchronized (PairingRepository.pairingApplyLock) {
            // One-slot array that decodeEncrypted fills with the pairing record it loaded, so it
            // can be reused here without a second load.
            EcdhPairing[] holder = {null};
            DecodedMessage decoded =
                    decodeEncrypted(text, new DecodeContext(vault, holder));
            // A group with a pairing must carry a binding, and a group without one must not; each
            // mismatch is rejected.
            if (vault.pairingRepo.hasPairing(decoded.uuid)) {
                if (decoded.binding == null) {
                    throw new IllegalArgumentException("P2P binding is missing");
                }
                // The record from decoding is reused only when it belongs to the decoded group;
                // otherwise it is loaded again.
                EcdhPairing record = holder[0];
                if (record == null || !decoded.uuid.equals(record.id)) {
                    record = vault.pairingRepo.loadEcdh(decoded.uuid);
                }
                // Snapshot of the two fields checkResponse may change, so the record is written
                // back only when one of them differs afterward.
                long previousUpdatedAt = record.firstMessageAt;
                boolean previousUsed = record.completed;
                PairingProtocol.checkResponse(
                        record,
                        decoded.binding,
                        System.currentTimeMillis());
                if (previousUpdatedAt != record.firstMessageAt
                        || previousUsed != record.completed) {
                    vault.pairingRepo.saveEcdh(record);
                }
            } else if (decoded.binding != null) {
                throw new IllegalArgumentException("Unknown P2P binding");
            }
            return decoded;
        }
    }

    // Decodes a V3 message from text; the context carries the group store and a slot for the pairing record.
    public static DecodedMessage decodeEncrypted(String text, DecodeContext context)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (text == null) {
            Preconditions.throwIllegalArgument("No encrypted message found");
            return null;
        }
        // findMarker accepts a start marker only when the payload marker directly follows it.
        int cipherIndex = findMarker(0, text);
        if (cipherIndex < 0) {
            Preconditions.throwIllegalArgument("Quietkeys V3 marker not found");
            return null;
        }
        int payloadIndex = cipherIndex + MESSAGE_MARKER.length();
        int endIndex = text.indexOf(MESSAGE_MARKER, payloadIndex);
        if (endIndex < 0) {
            Preconditions.throwIllegalArgument("Encrypted message is incomplete");
            return null;
        }
        // The payload is everything between the start marker and the next closing marker, trimmed.
        String payloadText = text.substring(payloadIndex, endIndex).trim();
        int[] codes = payloadText == null
                ? new int[0]
                : payloadText.codePoints().filter(new CodePointFilter(0)).toArray();
        // Needs the payload marker plus at least one more code point; decoding starts after the
        // marker at index 1.
        if (codes.length < 2 || codes[0] != PAYLOAD_MARKER.codePointAt(0)) {
            Preconditions.throwIllegalArgument("Quietkeys V3 emoji marker not found");
            return null;
        }
        byte[] payload = EmojiCodec.decode(codes, 1);
        // A valid envelope holds the 25-byte header plus at least the 16-byte GCM tag, so at least
        // 41 bytes.
        if (payload.length < HEADER_LENGTH + 16) {
            Preconditions.throwIllegalArgument("Encrypted message is too short");
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int headerByte = buffer.get(); int envelopeFlags = headerByte & 0xFF;
        // Accepts only a high nibble of 3 with bit 3 clear; for example 0x35 (version 3,
        // compressed, with binding) passes, while 0x38 or 0x45 is rejected.
        if ((headerByte & 0xF0) != (ENVELOPE_VERSION << 4) || (headerByte & 0x08) != 0) {
            Preconditions.throwIllegalArgument("Unsupported message version");
            return null;
        }
        long compactId = buffer.getLong();
        int expirySeconds = buffer.getInt();
        byte[] iv = new byte[NONCE_LENGTH];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        if (encrypted.length < 16) {
            Preconditions.throwIllegalArgument("Encrypted message is damaged");
            return null;
        }

        // Fields of DecodeContext are typed Object, so they are cast here to the store and to the
        // pairing slot.
        GroupStore vault = (GroupStore) context.codec;
        EcdhPairing[] holder = (EcdhPairing[]) context.pairingHolder;
        ArrayList<UuidLabel> infos = vault.listSummaries();
        PairingRepository pairingRepository = vault.pairingRepo;
        UUID matched = null;
        for (UuidLabel summary : infos) {
            // Finds the group whose compact hash equals the header id. The same uuid appearing
            // twice is tolerated, but two different uuids with one hash cannot be told apart and
            // are rejected.
            if (GroupStore.compactHash(summary.uuid) != compactId) {
                continue;
            }
            if (matched != null && !matched.equals(summary.uuid)) {
                Preconditions.throwIllegalState("Duplicate compact group identifier");
                return null;
            }
            matched = summary.uuid;
        }
        IdentityRecord identity = matched == null ? null : vault.readPairing(matched.toString());
        // For a paired group, the stored ECDH record must exist, hold 32-byte secret and hash
        // values, and its shared secret must equal the group key; MessageDigest.isEqual does the
        // comparison.
        if (identity != null && pairingRepository.hasPairing(identity.uuid)) {
            holder[0] = pairingRepository.loadEcdh(identity.uuid);
            if (holder[0] == null) {
                Preconditions.throwIllegalArgument("Waiting for pairing confirmation");
                return null;
            }
            if (holder[0].sharedSecret.length != 32
                    || holder[0].keyHash.length != 32) {
                Preconditions.throwIllegalArgument("Waiting for pairing confirmation");
                return null;
            }
            if (!MessageDigest.isEqual(
                    holder[0].sharedSecret, identity.data)) {
                Preconditions.throwIllegalArgument("Stored pairing key does not match its private handshake");
                return null;
            }
        }
        // Checked after the pairing block because that block only runs for a non-null identity.
        if (identity == null) {
            Preconditions.throwIllegalArgument("Join the correct group first");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(identity.data, "AES"),
            new GCMParameterSpec(128, iv));
        // Rebuilds the same 13 header bytes that encodeMessage authenticated; any change to them
        // makes doFinal fail.
        cipher.updateAAD(ByteBuffer.allocate(1 + COMPACT_ID_LENGTH + EXPIRY_LENGTH)
                .put((byte) envelopeFlags).putLong(compactId)
                .putInt(expirySeconds).array());
        byte[] plainBytes = cipher.doFinal(encrypted);
        byte[] binding = null;
        // The binding sits inside the plaintext as a 2-byte unsigned length followed by that many
        // bytes, and is stripped before decompression because encodeMessage adds it after
        // compressing.
        if ((envelopeFlags & FLAG_ENVELOPE_BINDING) != 0) {
            if (plainBytes.length < Short.BYTES) {
                Preconditions.throwIllegalArgument("Damaged binding");
                return null;
            }
            ByteBuffer bindingBuffer = ByteBuffer.wrap(plainBytes);
            int bindingLength = Short.toUnsignedInt(bindingBuffer.getShort());
            if (bindingLength > MAX_BINDING_BYTES || bindingLength > bindingBuffer.remaining()) {
                Preconditions.throwIllegalArgument("Damaged binding");
                return null;
            }
            binding = new byte[bindingLength];
            bindingBuffer.get(binding);
            plainBytes = Arrays.copyOfRange(
                    plainBytes,
                    Short.BYTES + bindingLength,
                    plainBytes.length);
        }
        // Reads the expiry as unsigned and converts seconds to milliseconds; for example 1,700
        // seconds becomes 1,700,000 ms.
        long rawExpirySeconds = Integer.toUnsignedLong(expirySeconds);
        long expiresAt = rawExpirySeconds == NO_EXPIRY_SECONDS
                ? NO_EXPIRY_MILLIS : rawExpirySeconds * 1000L;
        // An expired message still decrypts and returns its binding, but the text is zeroed and
        // replaced by an empty string with the expired flag set.
        if (expiresAt != NO_EXPIRY_MILLIS
                && System.currentTimeMillis() > expiresAt) {
            Arrays.fill(plainBytes, (byte) 0);
            return new DecodedMessage("", identity.uuid, expiresAt, true, binding);
        }
        if ((envelopeFlags & FLAG_COMPRESSED) != 0) {
            Inflater inflater = new Inflater();
            inflater.setInput(plainBytes);
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(4096, plainBytes.length * 2));
            byte[] chunk = new byte[1024];
            try {
                // A call that produces no output while the inflater needs input or a dictionary
                // means the stream ended early; throwing here stops the loop from spinning
                // forever.
                while (!inflater.finished()) {
                    int inflated = inflater.inflate(chunk);
                    if (inflated > 0) {
                        output.write(chunk, 0, inflated);
                        // Checked after each chunk of up to 1024 bytes, so output can pass the cap
                        // by less than one chunk before the error.
                        if (output.size() > MAX_DECOMPRESSED_BYTES) {
                            throw new IllegalArgumentException("Decompressed message is too long");
                        }
                    } else if (inflater.needsInput() || inflater.needsDictionary()) {
                        throw new IllegalArgumentException("Compressed message is damaged");
                    }
                }
                plainBytes = output.toByteArray();
            } catch (DataFormatException e) {
                throw new IllegalArgumentException("Compressed message is damaged", e);
            } finally {
                // Releases the native inflater state on every path, including errors.
                inflater.end();
            }
        }
        String plain = new String(plainBytes, StandardCharsets.UTF_8);
        return new DecodedMessage(plain, identity.uuid, expiresAt, false, binding);
    }

    // Splits raw text into individual V3 message blocks.
    public static ArrayList<String> splitMessages(String text) {
        ArrayList<String> blocks = new ArrayList<>();
        if (text.isEmpty()) {
            return blocks;
        }
        int cursor = 0;
        // Each block spans from a start marker through its closing marker; the cursor then moves
        // past the closing marker, so blocks never overlap. Text after an unclosed start marker is
        // dropped.
        while (cursor < text.length()) {
            int start = findMarker(cursor, text);
            if (start < 0) {
                break;
            }
            int payloadIndex = start + MESSAGE_MARKER.length();
            int end = text.indexOf(MESSAGE_MARKER, payloadIndex);
            if (end < 0) {
                break;
            }
            int blockEnd = end + MESSAGE_MARKER.length();
            blocks.add(text.substring(start, blockEnd));
            cursor = blockEnd;
        }
        return blocks;
    }

    // Finds the next V3 message start marker.
    public static int findMarker(int cursor, String text) {
        // A negative cursor is clamped to 0.
        int searchFrom = Math.max(0, cursor);
        int start = text.indexOf(MESSAGE_MARKER, searchFrom);
        while (start >= 0) {
            int payloadIndex = start + MESSAGE_MARKER.length();
            // A marker not followed by the payload marker is skipped, and the search resumes just
            // after that marker; for example in "[M]x[M][P]..." the second marker is returned.
            if (payloadIndex >= 0 && payloadIndex < text.length()
                    && text.codePointAt(payloadIndex) == PAYLOAD_MARKER.codePointAt(0)) {
                return start;
            }
            start = text.indexOf(MESSAGE_MARKER, start + MESSAGE_MARKER.length());
        }
        return -1;
    }

    private final void onSessionSnapshot(List list) {}

    private final void onActivitySnapshot(List list) {}

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    public void onResult(int resultCode, Object data) {
        ((ProfileInstallReceiver) target).setResultCode(resultCode);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Kind 7 hands every decoded text straight to MainActivity; all other kinds go through the
        // QrScanActivity gate below.
        switch (kind) {
            case 7:
                ((MainActivity) target).acceptScannedInvitation(result.getText());
                return;
            default:
                {
                    QrScanActivity activity = (QrScanActivity) target;
                    // scanActive is set before handleInvite, so later frames are ignored. Text equal
                    // to lastScannedText is never handled.
                    if (!activity.scanActive) {
                        String text = result.getText();
                        if (text != null && !text.equals(activity.lastScannedText)) {
                            activity.scanActive = true;
                            activity.handleInvite(text, false);
                        }
                    }
                    return;
                }
        }
    }

    public void clearEntries() {
        ((LinkedHashMap) target).clear();
    }

    // Reed-Solomon correction over the field held in target; fixes received in place and returns the error count.
    public int correctErrors(int[] received, int twoS) throws ReedSolomonException {
        // Only valid when kind is 6 or when target was given a GaloisField.
        GaloisField field = (GaloisField) target;
        if (received.length == 0) {
            throw new IllegalArgumentException();
        }
        int length = received.length;
        int[] coefficients;
        // Leading zero coefficients are stripped so evaluation starts at the highest nonzero term;
        // an all-zero input becomes the single coefficient 0.
        if (length > 1 && received[0] == 0) {
            int firstNonZero;
            for (firstNonZero = 1; firstNonZero < length && received[firstNonZero] == 0; firstNonZero++) {}
            if (firstNonZero == length) {
                coefficients = new int[]{0};
            } else {
                int count = length - firstNonZero;
                coefficients = new int[count];
                System.arraycopy(received, firstNonZero, coefficients, 0, count);
            }
        } else {
            coefficients = received;
        }
        int[] syndromes = new int[twoS];
        boolean noError = true;
        for (int index = 0; index < twoS; index++) {
            // Evaluates the received polynomial at field element exp(generatorBase + index). Point
            // 0 yields the constant term, point 1 yields the XOR of all coefficients, since
            // addition is XOR, and any other point uses Horner's rule.
            int point = field.expTable[field.generatorBase + index];
            int value;
            if (point == 0) {
                value = coefficients[coefficients.length - 1];
            } else if (point == 1) {
                value = 0;
                for (int coefficient : coefficients) {
                    value ^= coefficient;
                }
            } else {
                value = coefficients[0];
                for (int k = 1; k < coefficients.length; k++) {
                    value = field.multiply(point, value) ^ coefficients[k];
                }
            }
            // Syndromes are stored in reverse so index 0 holds the highest-degree term of the
            // syndrome polynomial.
            syndromes[twoS - 1 - index] = value;
            if (value != 0) {
                noError = false;
            }
        }
        // All syndromes zero means received is a valid codeword and is left unchanged.
        if (noError) {
            return 0;
        }
        // Extended Euclidean algorithm yielding the error locator and evaluator.
        GfPoly dividend = new GfPoly(field, syndromes);
        // The Euclidean algorithm runs on x^twoS and the syndrome polynomial, with the
        // higher-degree one as the dividend.
        GfPoly divisor = field.buildPolynomial(twoS, 1);
        GfPoly zero = field.zero;
        if (divisor.getDegree() >= dividend.getDegree()) {
            GfPoly swap = divisor;
            divisor = dividend;
            dividend = swap;
        }
        GfPoly t = field.one;
        GfPoly tLast = zero;
        // Stops once the remainder's degree drops below twoS/2; for example with twoS = 10 it
        // continues while the degree is 5 or more.
        while (divisor.getDegree() * 2 >= twoS) {
            if (divisor.isZero()) {
                throw new ReedSolomonException("r_{i-1} was zero");
            }
            int leadingInverse = field.inverse(divisor.getCoefficient(divisor.getDegree()));
            GfPoly quotient = zero;
            while (dividend.getDegree() >= divisor.getDegree() && !dividend.isZero()) {
                int degreeDiff = dividend.getDegree() - divisor.getDegree();
                int scale = field.multiply(dividend.getCoefficient(dividend.getDegree()), leadingInverse);
                quotient = quotient.add(field.buildPolynomial(degreeDiff, scale));
                dividend = dividend.add(divisor.multiplyByMonomial(degreeDiff, scale));
            }
            // t follows the Bezout coefficient: new t = quotient * t + previous t, where addition
            // in this field is subtraction.
            GfPoly next = quotient.multiply(t).add(tLast);
            if (dividend.getDegree() >= divisor.getDegree()) {
                throw new IllegalStateException("Division algorithm failed to reduce polynomial? r: " + dividend
                        + ", rLast: " + divisor);
            }
            GfPoly remainder = dividend;
            dividend = divisor;
            divisor = remainder;
            tLast = t;
            t = next;
        }
        // Dividing by sigma's constant term scales the locator so sigma(0) = 1; omega, the final
        // remainder now held in divisor, is scaled by the same factor.
        int sigmaTildeAtZero = t.getCoefficient(0);
        if (sigmaTildeAtZero == 0) {
            throw new ReedSolomonException("sigmaTilde(0) was zero");
        }
        int inverse = field.inverse(sigmaTildeAtZero);
        GfPoly sigma = t.multiplyScalar(inverse);
        GfPoly omega = divisor.multiplyScalar(inverse);
        int numErrors = sigma.getDegree();
        int[] locations;
        // With one error, sigma = 1 + X*x, so the location X is just the x coefficient and no
        // search is needed.
        if (numErrors == 1) {
            locations = new int[]{sigma.getCoefficient(1)};
        } else {
            locations = new int[numErrors];
            int found = 0;
            // Tries every nonzero field element as a root; each root is the inverse of an error
            // location.
            for (int candidate = 1; candidate < field.size && found < numErrors; candidate++) {
                if (sigma.evaluateAt(candidate) == 0) {
                    locations[found] = field.inverse(candidate);
                    found++;
                }
            }
            if (found != numErrors) {
                throw new ReedSolomonException("Error locator degree does not match number of roots");
            }
        }
        int errorCount = locations.length;
        int[] magnitudes = new int[errorCount];
        for (int i = 0; i < errorCount; i++) {
            int xiInverse = field.inverse(locations[i]);
            int denominator = 1;
            for (int j = 0; j < errorCount; j++) {
                if (i != j) {
                    int term = field.multiply(locations[j], xiInverse);
                    // The ternary flips the lowest bit, computing 1 + term in a field where
                    // addition is XOR.
                    denominator = field.multiply(denominator, (term & 1) == 0 ? term | 1 : term & ~1);
                }
            }
            // Forney formula: magnitude = omega(X^-1) / product of (1 + Xj * X^-1); when
            // generatorBase is nonzero it is multiplied by X^-1 once more.
            int magnitude = magnitudes[i] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator));
            if (field.generatorBase != 0) {
                magnitudes[i] = field.multiply(magnitude, xiInverse);
            }
        }
        for (int i = 0; i < locations.length; i++) {
            int last = received.length - 1;
            int location = locations[i];
            if (location == 0) {
                throw new IllegalArgumentException();
            }
            // The log of a location counts positions from the end; for example length 10 and
            // location exp(3) give position 9 - 3 = 6.
            int position = last - field.logTable[location];
            if (position < 0) {
                throw new ReedSolomonException("Bad error location");
            }
            // Corrects the coefficient in the caller's array in place by XOR with the magnitude.
            received[position] ^= magnitudes[i];
        }
        return locations.length;
    }

    // Encrypts text for a group and wraps it in markers followed by the expiry and a label.
    public String encodeMessage(String text, IdentityRecord group, long expiresAt, String label, byte[] binding) {
        try {
            // Rejects null or whitespace-only text before any encoding work.
            if (text == null || text.trim().isEmpty()) {
                Preconditions.throwIllegalArgument("Type a message first");
                return null;
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_PLAINTEXT_BYTES) {
                Preconditions.throwIllegalArgument("Private message exceeds the 4,000-byte limit");
                return null;
            }
            // Level 9 is Deflater's highest compression level.
            Deflater deflater = new Deflater(9);
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length);
            byte[] chunk = new byte[1024];
            byte[] compressed;
            try {
                while (!deflater.finished()) {
                    int written = deflater.deflate(chunk);
                    if (written <= 0) {
                        break;
                    }
                    output.write(chunk, 0, written);
                }
                compressed = output.toByteArray();
            } finally {
                deflater.end();
            }
            // Keeps the compressed form only when it is strictly smaller, and records that choice
            // in the compressed flag.
            boolean useCompressed = compressed.length < bytes.length;
            if (useCompressed) {
                bytes = compressed;
            }
            if (binding != null) {
                // The binding is prefixed after compression, so it is never compressed; its length
                // is cast to a short and read back as unsigned on decode.
                bytes = ByteBuffer.allocate(binding.length + 2 + bytes.length).putShort((short) binding.length)
                        .put(binding).put(bytes).array();
            }
            boolean hasHan = false;
            int index = 0;
            while (index < text.length()) {
                int codePoint = text.codePointAt(index);
                if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                    hasHan = true;
                    break;
                }
                index += Character.charCount(codePoint);
            }
            // Header byte: version in the high nibble plus flags; for example compressed text with
            // a binding and no Han gives 0x30 | 4 | 1 = 0x35.
            int envelopeFlags = (binding != null ? FLAG_ENVELOPE_BINDING : 0) | (ENVELOPE_VERSION << 4)
                    | (useCompressed ? FLAG_COMPRESSED : 0) | (hasHan ? FLAG_HAS_HAN : 0);
            // Only this 8-byte hash of the group uuid goes in the envelope; decodeEncrypted
            // matches it against every known group.
            long compactId = GroupStore.compactHash(group.uuid);
            int expirySeconds;
            if (expiresAt == NO_EXPIRY_MILLIS) {
                expirySeconds = -1;
            } else {
                if (expiresAt <= 0L) {
                    Preconditions.throwIllegalArgument("Invalid message expiration");
                    return null;
                }
                // Milliseconds are rounded up to whole seconds, so 1,500 ms becomes 2 s; values
                // reaching the reserved all-ones value are rejected.
                long seconds = (999L + expiresAt) / 1000L;
                if (seconds >= NO_EXPIRY_SECONDS) {
                    Preconditions.throwIllegalArgument("Message expiration is outside the supported range");
                    return null;
                }
                expirySeconds = (int) seconds;
            }
            byte[] iv = new byte[NONCE_LENGTH];
            ((SecureRandom) target).nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.ENCRYPT_MODE,
                new SecretKeySpec(group.data, "AES"),
                new GCMParameterSpec(128, iv));
            byte header = (byte) envelopeFlags;
            // Authenticates the same 13 header bytes that decodeEncrypted rebuilds before
            // decrypting.
            cipher.updateAAD(ByteBuffer.allocate(1 + COMPACT_ID_LENGTH + EXPIRY_LENGTH)
                    .put(header).putLong(compactId).putInt(expirySeconds).array());
            byte[] encrypted = cipher.doFinal(bytes);
            // Layout: header, compact id, expiry, nonce, then ciphertext with its 16-byte tag, in
            // the order decodeEncrypted reads them.
            ByteBuffer envelope = ByteBuffer.allocate(encrypted.length + HEADER_LENGTH);
            envelope.put(header);
            envelope.putLong(compactId);
            envelope.putInt(expirySeconds);
            envelope.put(iv);
            envelope.put(encrypted);
            String payload = PAYLOAD_MARKER.concat(EmojiCodec.encode(envelope.array()));
            // A blank label falls back to the group's displayId.
            String suffix = label.trim().isEmpty() ? group.displayId : label.trim();
            StringBuilder builder = new StringBuilder(MESSAGE_MARKER).append(payload)
                    .append(MESSAGE_MARKER + " \u00b7 \u23f3");
            String remaining;
            if (expiresAt == NO_EXPIRY_MILLIS) {
                remaining = "\u221e";
            } else {
                // Remaining time is rounded up and at least 1 ms. Under 60 minutes it is shown in
                // minutes (90,000 ms gives "2m"), under 48 hours in hours (7,200,000 ms is 120
                // minutes, giving "2h"), otherwise in days.
                long left = Math.max(1L, expiresAt - System.currentTimeMillis());
                long minutes = (59999L + left) / 60000L;
                if (minutes < 60L) {
                    remaining = minutes + "m";
                } else {
                    long hours = (3599999L + left) / 3600000L;
                    remaining = hours < 48L ? hours + "h" : (left + 86399999L) / 86400000L + "d";
                }
            }
            return builder.append(remaining).append(" \u00b7 ").append(group.colorEmoji).append(suffix).toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String lookup(String key) {
        // Returns the value for the longest remaining key, or "" when there is no such entry.
        String match = longestMatchingKey(key);
        return (String) ((LinkedHashMap) target).getOrDefault(match, "");
    }

    // Drops entries rejected by the filter, then returns the longest remaining key.
    public String longestMatchingKey(String key) {
        String normalized = PinyinUtils.normalizeInput(key);
        LinkedHashMap entries = (LinkedHashMap) target;
        Collection collection = entries.entrySet();
        int longest = 0;
        // removeIf works on the live entry set, so rejected entries are removed from target for
        // good and later lookups only see what remains until clearEntries.
        collection.removeIf(new EntryKeyFilter(0, normalized));
        String best = "";
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            // Strictly greater means that among equal-length keys the first in insertion order
            // wins; an empty map yields "".
            if (((String) entry.getKey()).length() > longest) {
                longest = ((String) entry.getKey()).length();
                best = (String) entry.getKey();
            }
        }
        return best;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets any Throwable, checked or not, be thrown from a method that
        // declares none; it never returns.
        throw (T) thrown;
    }
}
