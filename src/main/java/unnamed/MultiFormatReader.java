/*
 * Barcode reader that tries a list of format-specific readers in turn and returns the first
 * result. setHints builds that list from the POSSIBLE_FORMATS and TRY_HARDER hints, and decode
 * rebuilds it on every call before decodeInternal walks it. If the ALSO_INVERTED hint is present,
 * a second pass runs after inverting the image's black matrix. When all readers fail, or the
 * thread is interrupted, the result is a NotFoundException.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MultiFormatReader implements Reader {
   /**
    * Used only as the type argument to toArray, so the list converts to a Reader array.
    */
   public static final Reader[] EMPTY_READERS = new Reader[0];
   public Map hints;
   public Reader[] readers;

   @Override
   public final Result decode(BinaryBitmap image) throws NotFoundException {
      // Passing null hints rebuilds the full default reader list with no hints passed to the
      // readers.
      return this.decode(image, null);
   }

   @Override
   public final Result decode(BinaryBitmap image, Map hints) throws NotFoundException {
      // Order matters: the reader list must be rebuilt from these hints before decodeInternal
      // reads this.readers.
      this.setHints(hints);
      return this.decodeInternal(image);
   }

   public final Result decodeInternal(BinaryBitmap image) throws NotFoundException {
      // readers is null only if setHints was never called, and then the method goes straight to
      // the final throw.
      if (this.readers != null) {

         for (Reader reader : this.readers) {
            // Checked before each reader, so an interrupted scan stops between readers with the
            // same exception as a plain miss.
            if (Thread.currentThread().isInterrupted()) {
               throw NotFoundException.getNotFoundInstance();
            }

            try {
               // A ReaderException from one reader only moves on to the next.
               return reader.decode(image, this.hints);
            } catch (ReaderException ignored) {
            }
         }

         Map hints = this.hints;
         // Only the presence of the key matters; its value is not read.
         if (hints != null && hints.containsKey(DecodeHintType.ALSO_INVERTED)) {
            BitMatrix matrix = image.getBlackMatrix();

            // flip inverts the matrix in place. The second pass decodes the same image and relies
            // on it handing the readers this flipped matrix, and the matrix stays inverted
            // afterwards.
            matrix.flip();

            for (Reader reader : this.readers) {
               if (Thread.currentThread().isInterrupted()) {
                  throw NotFoundException.getNotFoundInstance();
               }

               try {
                  return reader.decode(image, this.hints);
               } catch (ReaderException ignored) {
               }
            }
         }
      }

      throw NotFoundException.getNotFoundInstance();
   }

   public final void setHints(Map hints) {
      this.hints = hints;
      // Only the presence of TRY_HARDER counts. It moves the 1D reader from first to last place.
      boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
      Collection formats;
      if (hints == null) {
         formats = null;
      } else {
         formats = (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
      }

      List readers = new ArrayList();
      if (formats != null) {
         boolean addOneDReader = formats.contains(BarcodeFormat.UPC_A)
            || formats.contains(BarcodeFormat.UPC_E)
            || formats.contains(BarcodeFormat.EAN_13)
            || formats.contains(BarcodeFormat.EAN_8)
            || formats.contains(BarcodeFormat.CODABAR)
            || formats.contains(BarcodeFormat.CODE_39)
            || formats.contains(BarcodeFormat.CODE_93)
            || formats.contains(BarcodeFormat.CODE_128)
            || formats.contains(BarcodeFormat.ITF)
            || formats.contains(BarcodeFormat.RSS_14)
            || formats.contains(BarcodeFormat.RSS_EXPANDED);
         if (addOneDReader && !tryHarder) {
            readers.add(new MultiFormatOneDReader(hints, 0));
         }

         if (formats.contains(BarcodeFormat.QR_CODE)) {
            readers.add(new MatrixReader(2));
         }

         if (formats.contains(BarcodeFormat.DATA_MATRIX)) {
            readers.add(new MatrixReader(0));
         }

         if (formats.contains(BarcodeFormat.AZTEC)) {
            readers.add(new ScanningReader(1));
         }

         if (formats.contains(BarcodeFormat.PDF_417)) {
            readers.add(new ScanningReader(0));
         }

         if (formats.contains(BarcodeFormat.MAXICODE)) {
            readers.add(new MatrixReader(1));
         }

         if (addOneDReader && tryHarder) {
            readers.add(new MultiFormatOneDReader(hints, 0));
         }
      }

      // The list is still empty when there are no hints, no POSSIBLE_FORMATS entry, or formats
      // naming none of the types tested above. In that case every reader is added in the same
      // order as above.
      if (readers.isEmpty()) {
         if (!tryHarder) {
            readers.add(new MultiFormatOneDReader(hints, 0));
         }

         readers.add(new MatrixReader(2));
         readers.add(new MatrixReader(0));
         readers.add(new ScanningReader(1));
         readers.add(new ScanningReader(0));
         readers.add(new MatrixReader(1));
         if (tryHarder) {
            readers.add(new MultiFormatOneDReader(hints, 0));
         }
      }

      this.readers = (Reader[]) readers.toArray(EMPTY_READERS);
   }

   @Override
   public final void reset() {
      // Resets each reader in the current list; it does nothing before setHints has built one.
      Reader[] readers = this.readers;
      if (readers != null) {
         for (Reader reader : readers) {
            reader.reset();
         }
      }
   }
}
