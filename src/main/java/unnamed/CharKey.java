/*
 * Token that pairs one character with the start value BaseToken receives.
 */
package unnamed;

public final class CharKey extends BaseToken {
    public final char character;

    public CharKey(int start, char value) {
        super(start);
        this.character = value;
    }
}
