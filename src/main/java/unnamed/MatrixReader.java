/*
 * Wraps one ZXing two-dimensional reader, picked once by kind in the constructor, behind the ZXing
 * Reader interface. Each decode and reset call goes straight to that reader, so callers can hold a
 * Data Matrix, MaxiCode or QR reader through one type.
 */
package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.maxicode.MaxiCodeReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

/**
 * One two-dimensional matrix reader chosen by kind: 0 Data Matrix, 1 MaxiCode, 2 QR code.
 */
public final class MatrixReader implements Reader {
    public final int kind;
    public final Reader reader;

    public MatrixReader(int kind) {
        this.kind = kind;
        // Any kind other than 0 or 1 falls to the default, so kind 2 and also kind 7 or -1 give a
        // QR reader; kind keeps the value passed in.
        switch (kind) {
            case 0: reader = new DataMatrixReader(); break;
            case 1: reader = new MaxiCodeReader(); break;
            default: reader = new QRCodeReader(); break;
        }
    }

    /**
     * Throws what the wrapped reader throws, for example NotFoundException when no symbol is
     * found.
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return reader.decode(image);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        return reader.decode(image, hints);
    }

    /**
     * Passes the reset to the single reader built in the constructor.
     */
    @Override
    public void reset() {
        reader.reset();
    }
}
