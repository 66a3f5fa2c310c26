/*
 * Wraps ZXing's PDF417 or Aztec reader behind the Reader interface, picking one at construction
 * from kind. Every decode and reset call goes straight to that delegate, so the wrapper keeps no
 * state of its own.
 */
package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.pdf417.PDF417Reader;

import java.util.Map;

/**
 * One stacked or bullseye reader chosen by kind: 0 PDF417, any other Aztec.
 */
public final class ScanningReader implements Reader {
    public final int kind;
    public final Reader reader;

    public ScanningReader(int kind) {
        this.kind = kind;
        // Kind 0 selects PDF417; 1, 2 or any other value falls to Aztec.
        reader = kind == 0 ? new PDF417Reader() : new AztecReader();
    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return reader.decode(image);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        return reader.decode(image, hints);
    }

    @Override
    public void reset() {
        reader.reset();
    }
}
