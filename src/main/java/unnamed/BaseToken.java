/*
 * Abstract base that holds an integer kind, fixed at construction, for its subclasses.
 */
package unnamed;

public abstract class BaseToken {
    public final int kind;

    public BaseToken(int kind) {
        this.kind = kind;
    }
}
