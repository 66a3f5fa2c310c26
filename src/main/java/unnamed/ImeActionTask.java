/*
 * Runs one input-method action on the service, chosen by kind. Kinds 0 and 2 check the clipboard.
 * Kind 1 refreshes the composition. Kind 3 re-applies insets and relays out the input view. Kinds
 * 4 and 5 restart the session, with false and true. Any other kind commits pending text and
 * switches the service's settings to sorted, transliterated output.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class ImeActionTask implements Runnable {
    public final int kind;
    public final TortaNoImeService service;

    public ImeActionTask(TortaNoImeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.checkClipboard();
                break;
            case 1:
                // Skips the update once the service is destroyed or before its input view exists.
                if (!this.service.destroyed && this.service.inputViewRoot != null) {
                    this.service.updateComposition();
                }
                break;
            case 2:
                this.service.checkClipboard();
                break;
            case 3:
                View view = this.service.inputViewRoot;
                // inputViewRoot may not exist yet. Insets are requested before relayout so the new
                // insets are applied.
                if (view != null) {
                    view.requestApplyInsets();
                    this.service.inputViewRoot.requestLayout();
                }
                break;
            case 4:
                this.service.restartSession(false);
                break;
            case 5:
                this.service.restartSession(true);
                break;
            default:
                // Candidates are cleared and pending text is committed before the settings change,
                // so that text is finished under the old settings.
                this.service.clearCandidateView();
                this.service.finishCurrentWord(true);
                this.service.commitChineseComposition(false);
                TransliterationSettings settings = this.service.settings;
                // True unless transliteration, sorted output and transliterated output were all
                // already on; composing state is cleared only when the mode really switches.
                boolean modeChanged = !(settings.transliterateEnabled && settings.sortedOutput && settings.transliterateOutput);
                settings.upperCaseOutput = false;
                settings.transliterateEnabled = true;
                settings.transliterateOutput = true;
                settings.sortedOutput = true;
                settings.reversedOutput = false;
                settings.compactOutput = false;
                settings.trimOutput = false;
                if (modeChanged) {
                    this.service.clearComposingState();
                }
                // The refreshes run after every flag is set, so the keyboard, the composition and
                // the status text all reflect the new settings.
                this.service.resetComposition();
                this.service.refreshKeyboardState();
                this.service.updateComposition();
                this.service.refreshStatusText();
                break;
        }
    }
}
