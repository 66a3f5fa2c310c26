/*
 * Adapts one of ZXing's UPC/EAN row readers to OneDReader: the constructor picks EAN-13, UPC-E,
 * EAN-8 or UPC-A from kind. decodeRow and reset forward to that delegate, so OneDReader's
 * inherited decode scans rows and hands each one to the chosen format.
 */
package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEANReader;
import com.google.zxing.oned.UPCEReader;

import java.util.Map;

/**
 * One UPC/EAN row reader chosen by kind: 0 EAN-13, 1 UPC-E, 2 EAN-8, any other UPC-A.
 */
public final class UpcVariantReader extends OneDReader {
    public final int kind;
    public final UPCEANReader reader;

    public UpcVariantReader(int kind) {
        this.kind = kind;
        // Only 0, 1 and 2 are matched; a negative or larger kind, such as 7, gets UPC-A.
        switch (kind) {
            case 0: reader = new EAN13Reader(); break;
            case 1: reader = new UPCEReader(); break;
            case 2: reader = new EAN8Reader(); break;
            default: reader = new UPCAReader(); break;
        }
    }

    @Override
    public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        return reader.decodeRow(rowNumber, row, hints);
    }

    @Override
    public void reset() {
        reader.reset();
    }
}
