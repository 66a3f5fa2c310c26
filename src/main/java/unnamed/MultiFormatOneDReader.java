/*
 * Wraps a group of ZXing one-dimensional barcode readers as a single OneDReader that tries them on
 * each row in a fixed order. The constructor reads the POSSIBLE_FORMATS hint to pick the
 * sub-readers. In the general mode, a nested UPC/EAN instance comes first when included, followed
 * by the other symbologies; the UPC/EAN mode holds only UpcVariantReader instances. decodeRow
 * returns the first successful result, and the UPC/EAN mode may relabel it as UPC-A; reset
 * forwards to every sub-reader.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.rss.RSS14Reader;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MultiFormatOneDReader extends OneDReader {
    public static final OneDReader[] EMPTY_READERS =
            new OneDReader[0];
    public static final UpcVariantReader[] EMPTY_UPCEAN_READERS =
            new UpcVariantReader[0];
    // 0 combines all 1D readers; 1 combines the UPC/EAN readers.
    public final int mode;
    /**
     * Sub-readers in the order decodeRow tries them.
     */
    public final OneDReader[] readers;

    /**
     * In mode 1 the array is built from EMPTY_UPCEAN_READERS, so its runtime type is
     * UpcVariantReader[]. decodeRow and reset rely on that when they cast it back.
     */
    public MultiFormatOneDReader(Map hints, int mode) {
        this.mode = mode;
        BarcodeFormat upcE = BarcodeFormat.UPC_E;
        BarcodeFormat ean8 = BarcodeFormat.EAN_8;
        BarcodeFormat upcA = BarcodeFormat.UPC_A;
        BarcodeFormat ean13 = BarcodeFormat.EAN_13;
        // Any mode other than 1 builds the general list.
        switch (mode) {
            case 1:
                Collection possibleFormats = hints == null
                        ? null
                        : (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
                List readers = new ArrayList();
                if (possibleFormats != null) {
                    if (possibleFormats.contains(ean13)) {
                        readers.add(new UpcVariantReader(0));
                    } else if (possibleFormats.contains(upcA)) {
                        readers.add(new UpcVariantReader(3));
                    }
                    if (possibleFormats.contains(ean8)) {
                        readers.add(new UpcVariantReader(2));
                    }
                    if (possibleFormats.contains(upcE)) {
                        readers.add(new UpcVariantReader(1));
                    }
                }
                // Falls back to variants 0, 2 and 1 when there is no format hint or the hint names
                // none of the four UPC/EAN formats, for example a hint of only CODE_128.
                if (readers.isEmpty()) {
                    readers.add(new UpcVariantReader(0));
                    readers.add(new UpcVariantReader(2));
                    readers.add(new UpcVariantReader(1));
                }
                this.readers = (UpcVariantReader[]) readers.toArray(EMPTY_UPCEAN_READERS);
                break;
            default:
                Collection barcodeFormats = hints == null
                        ? null
                        : (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
                // The check-digit option turns on when the hint key is present, whatever its
                // value; the fallback list below passes false.
                boolean assumeCode39CheckDigit = hints != null
                        && hints.get(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT) != null;
                List oneDReaders = new ArrayList();
                if (barcodeFormats != null) {
                    if (barcodeFormats.contains(ean13)
                            || barcodeFormats.contains(upcA)
                            || barcodeFormats.contains(ean8)
                            || barcodeFormats.contains(upcE)) {
                        // The nested mode-1 reader receives the same hints, so it narrows its own
                        // UPC/EAN variants the same way.
                        oneDReaders.add(new MultiFormatOneDReader(hints, 1));
                    }
                    if (barcodeFormats.contains(BarcodeFormat.CODE_39)) {
                        oneDReaders.add(new Code39Reader(assumeCode39CheckDigit));
                    }
                    if (barcodeFormats.contains(BarcodeFormat.CODE_93)) {
                        oneDReaders.add(new Code93Reader());
                    }
                    if (barcodeFormats.contains(BarcodeFormat.CODE_128)) {
                        oneDReaders.add(new Code128Reader());
                    }
                    if (barcodeFormats.contains(BarcodeFormat.ITF)) {
                        oneDReaders.add(new ITFReader());
                    }
                    if (barcodeFormats.contains(BarcodeFormat.CODABAR)) {
                        oneDReaders.add(new CodaBarReader());
                    }
                    if (barcodeFormats.contains(BarcodeFormat.RSS_14)) {
                        oneDReaders.add(new RSS14Reader());
                    }
                    if (barcodeFormats.contains(BarcodeFormat.RSS_EXPANDED)) {
                        oneDReaders.add(new RSSExpandedReader());
                    }
                }
                // Used when no hint is given or the hint names no format handled here, such as
                // only QR_CODE. The UPC/EAN group is then tried first.
                if (oneDReaders.isEmpty()) {
                    oneDReaders.add(new MultiFormatOneDReader(hints, 1));
                    oneDReaders.add(new Code39Reader(false));
                    oneDReaders.add(new CodaBarReader());
                    oneDReaders.add(new Code93Reader());
                    oneDReaders.add(new Code128Reader());
                    oneDReaders.add(new ITFReader());
                    oneDReaders.add(new RSS14Reader());
                    oneDReaders.add(new RSSExpandedReader());
                }
                this.readers = (OneDReader[]) oneDReaders.toArray(EMPTY_READERS);
        }
    }

    @Override
    public Result decodeRow(int rowNumber, BitArray row, Map hints) throws NotFoundException {
        switch (mode) {
            case 0:
                // Order decides the winner: the first sub-reader that returns is used. Any
                // ReaderException, including checksum and format failures, moves on to the next
                // reader, so the final NotFoundException does not say which failure occurred.
                for (OneDReader reader : readers) {
                    try {
                        return reader.decodeRow(rowNumber, row, hints);
                    } catch (ReaderException ignored) {
                        // try the next reader
                    }
                }
                throw NotFoundException.getNotFoundInstance();
            default:
                UpcVariantReader[] upcEanReaders = (UpcVariantReader[]) readers;
                // Each sub-reader locates the start guard in the row itself.
                for (UpcVariantReader reader : upcEanReaders) {
                    try {
                        Result result = reader.decodeRow(rowNumber, row, hints);
                        boolean ean13 = result.getBarcodeFormat() == BarcodeFormat.EAN_13
                                && result.getText().charAt(0) == '0';
                        // These are the hints passed to decodeRow, which may differ from the ones
                        // given at construction; with no format hint, UPC-A counts as allowed.
                        Collection possibleFormats = hints == null
                                ? null
                                : (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
                        BarcodeFormat upcA = BarcodeFormat.UPC_A;
                        boolean upcAAllowed = possibleFormats == null || possibleFormats.contains(upcA);
                        // an EAN-13 code with a leading zero is reported as UPC-A
                        if (ean13 && upcAAllowed) {
                            // Example: an EAN-13 result with text 0123456789012 becomes a UPC-A
                            // result with text 123456789012, keeping the raw bytes, points and
                            // metadata.
                            String text = result.getText();
                            Result resultUPCA = new Result(text.substring(1), result.getRawBytes(),
                                    result.getResultPoints(), upcA);
                            resultUPCA.putAllMetadata(result.getResultMetadata());
                            return resultUPCA;
                        }
                        return result;
                    } catch (ReaderException ignored) {
                        // try the next reader
                    }
                }
                throw NotFoundException.getNotFoundInstance();
        }
    }

    @Override
    public void reset() {
        // Forwards reset to every sub-reader. In mode 0 this includes the nested mode-1 reader,
        // which in turn forwards to its variants.
        int i;
        switch (mode) {
            case 0:
                OneDReader[] oneDReaders = readers;
                int count = oneDReaders.length;
                for (i = 0; i < count; i++) {
                    oneDReaders[i].reset();
                }
                break;
            default:
                UpcVariantReader[] upcEanReaders = (UpcVariantReader[]) readers;
                int upcEanCount = upcEanReaders.length;
                for (i = 0; i < upcEanCount; i++) {
                    UpcVariantReader upcEanReader = upcEanReaders[i];
                    upcEanReader.reset();
                }
        }
    }
}
