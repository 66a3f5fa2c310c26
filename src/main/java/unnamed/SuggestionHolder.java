package unnamed;

public final class SuggestionHolder {
    public DecodedItem word;
    public ItemMetadata metadata;

    @Override // java.lang.Object
    public final String toString() {
        // The word must be set before this is called.
        return this.word.text;
    }
}
