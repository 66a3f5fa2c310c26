package unnamed;

/**
 * A candidate of a composition that may cover only its start: the text to insert, the pinyin it
 * spells and the part of the composition left to compose after it.
 */
public final class Suggestion {
    public final String text;
    public final String pinyin;
    public final String remainder;

    public Suggestion(String text, String pinyin, String remainder) {
        this.text = text;
        this.pinyin = pinyin;
        this.remainder = remainder;
    }
}
