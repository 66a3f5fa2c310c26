package unnamed;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public final class QrEncoder {

    /**
     * Field types depend on the constructor. content is an IdentityRecord or a BitMatrix, and
     * message is a String. Each method casts to the type it needs,
     * so it works only on instances built the matching way.
     */
    public final Object content;
    public Object message;
    public boolean markConfirmation;
    public Object step;

    public QrEncoder(IdentityRecord record, String message, boolean markConfirmation, String step) {
        this.content = record;
        this.message = message;
        this.markConfirmation = markConfirmation;
        this.step = step;
    }

    public static Version chooseVersion(int version) {
        version = PairingUtils.toZeroBased(version);
        switch (version) {
            case 0:
                return Version.getVersionForNumber(9);
            case 1:
                return Version.getVersionForNumber(26);
            default:
                return Version.getVersionForNumber(40);
        }
    }

    public int appendMaskBit(int j, int i, int bitFrame) {
        BitMatrix matrix = (BitMatrix) content;
        // With a BitMatrix, markConfirmation swaps the coordinate order of every read.
        if (markConfirmation ? matrix.get(i, j) : matrix.get(j, i)) {
            bitFrame <<= 1;
            bitFrame++;
        } else {
            bitFrame <<= 1;
        }
        return bitFrame;
    }

    public QrEncoder(BitMatrix bitMatrix) {
        int dimension = bitMatrix.getHeight();

        // Valid sizes are 21 or more and 1 mod 4, such as 21, 25 and 29.
        if (dimension < 21 || (dimension & 0x03) != 1)
            throw sneakyThrow(PreallocatedException.getInstance());

        content = bitMatrix;
    }

    // Rethrows a possibly checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
