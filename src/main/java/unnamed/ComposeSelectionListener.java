package unnamed;

/** Receives caret and selection changes made by touch in the compose view. */
public interface ComposeSelectionListener {
    void setComposeSelection(int start, int end);
}
