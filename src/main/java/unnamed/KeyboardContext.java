package unnamed;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * The keyboard service as owner of its key styler and as listener of the compose view: a touch
 * selection in the view becomes the selection of the private draft.
 */
public final class KeyboardContext implements ComposeSelectionListener {
    public final TortaNoImeService service;

    public KeyboardContext(TortaNoImeService service) {
        this.service = service;
    }

    @Override
    public void setComposeSelection(int start, int end) {
        int length = service.inputBuffer.length();
        service.bufferWriter.selectCharacters(Math.min(start, length), Math.min(end, length));
        service.updateComposition();
    }
}
