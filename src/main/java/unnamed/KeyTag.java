package unnamed;

/**
 * View tag recording how a key was styled, so KeyboardStyler.applyStyle can rebuild it in the
 * current skin: colour role of the background, text role, shape style and corner radius in dp.
 */
public final class KeyTag {
    public final int backgroundRole;
    public final int textRole;
    public final int style;
    public final int cornerRadius;

    public KeyTag(int backgroundRole, int textRole, int style, int cornerRadius) {
        this.backgroundRole = backgroundRole;
        this.textRole = textRole;
        this.style = style;
        this.cornerRadius = cornerRadius;
    }
}
