/*
 * Pairs a decoded item with its source data; its string form is the item's text, so toString
 * throws when word is null.
 */
package unnamed;

import com.journeyapps.barcodescanner.SourceData;

public final class SuggestionHolder {
    public DecodedItem word;
    public SourceData metadata;

    @Override // java.lang.Object
    public final String toString() {
        return this.word.text;
    }
}
