/*
 * Each createWrapper call flips toggled and alternates between a HybridBinarizer over the source
 * as given and one over an InvertedLuminanceSource of it, starting with the plain source.
 */
package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;

public final class AlternatingWrapper extends CandidateCollector {
    /**
     * False at construction; true means the next call wraps the inverted source.
     */
    public boolean toggled;

    public AlternatingWrapper(Reader reader) {
        super(reader);
    }

    @Override
    public final BinaryBitmap createWrapper(LuminanceSource source) {
        if (this.toggled) {
            this.toggled = false;
            InvertedLuminanceSource invertedSource = new InvertedLuminanceSource(source);
            return new BinaryBitmap(new HybridBinarizer(invertedSource));
        } else {
            this.toggled = true;
            return new BinaryBitmap(new HybridBinarizer(source));
        }
    }
}
