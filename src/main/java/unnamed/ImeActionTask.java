package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

/**
 * Work posted for the IME, chosen by kind. Kinds 0 and 2 both check the clipboard; 4 and 5 restart
 * the session with false and true.
 */
public final class ImeActionTask implements Runnable {
    public final int kind;
    public final TortaNoImeService service;

    public ImeActionTask(TortaNoImeService tortaNoImeService, int i) {
        this.kind = i;
        this.service = tortaNoImeService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.checkClipboard();
                break;
            case 1:
                TortaNoImeService imeService = this.service;
                // Skipped while updates are suspended or before the input view exists.
                if (!imeService.destroyed && imeService.candidateRow2 != null) {
                    imeService.updateComposition();
                }
                break;
            case 2:
                this.service.checkClipboard();
                break;
            case 3:
                TortaNoImeService tortaNoImeService = this.service;
                View view = tortaNoImeService.candidateRow2;
                // candidateRow2 may not exist yet. Insets are requested before relayout so the new
                // insets are applied.
                if (view != null) {
                    view.requestApplyInsets();
                    tortaNoImeService.candidateRow2.requestLayout();
                }
                break;
            case 4:
                this.service.restartSession(false);
                break;
            case 5:
                this.service.restartSession(true);
                break;
            default:
                TortaNoImeService tortaNoImeService2 = this.service;
                // Pending text is committed before the settings change, so it is not reinterpreted
                // under the new output settings.
                tortaNoImeService2.clearCandidateView();
                tortaNoImeService2.finishCurrentWord(true);
                tortaNoImeService2.commitChineseComposition(false);
                TransliterationSettings transliterationSettings = tortaNoImeService2.settings;
                // Read before the flags are overwritten. Composing state is cleared only when one
                // of the three flags was off, that is, when the mode actually changes.
                boolean zApplyBasicTransliterationDefaults = !(transliterationSettings.transliterateEnabled && transliterationSettings.sortedOutput && transliterationSettings.transliterateOutput);
                transliterationSettings.upperCaseOutput = false;
                transliterationSettings.transliterateEnabled = true;
                transliterationSettings.transliterateOutput = true;
                transliterationSettings.sortedOutput = true;
                transliterationSettings.reversedOutput = false;
                transliterationSettings.compactOutput = false;
                transliterationSettings.trimOutput = false;
                if (zApplyBasicTransliterationDefaults) {
                    tortaNoImeService2.clearComposingState();
                }
                // Reset first, then refresh keyboard, composition and status, in that order.
                tortaNoImeService2.resetComposition();
                tortaNoImeService2.refreshKeyboardState();
                tortaNoImeService2.updateComposition();
                tortaNoImeService2.refreshStatusText();
                break;
        }
    }
}
