/*
 * Dispatches taps on keyboard views to operations on the input method service, using the integer
 * code fixed at construction to pick one branch of a switch. The branches read and change the
 * service's shared state directly: its transliteration settings, input buffers, layout mode flags,
 * encryption settings and popups. Some branches build popups whose buttons are new listeners with
 * codes 13, 14 and 15, so those codes must keep their meaning. Code 26 handles Enter and encrypts
 * typed or clipboard text while encryption is on. Any code without its own case toggles encryption
 * and saves the choice.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensAccessibilityService;
import com.tortano.keyboard.lens.LensOverlayService;

import java.security.GeneralSecurityException;
import java.util.Locale;

public final class ActionClickListener implements View.OnClickListener {
    public final TortaNoImeService service;
    /**
     * Selects the branch in onClick: 0 to 27 have their own cases, and every other value, negative
     * ones included, reaches the default branch.
     */
    public final int action;

    public ActionClickListener(TortaNoImeService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        TortaNoImeService s = service;
        switch (action) {
            case 0: {
                // All four conditions are read once here, so the branch taken below reflects a
                // single snapshot even if a service connects or stops meanwhile.
                boolean lensRunning = LensOverlayService.running, lensEnabled = AppState.isLensEnabled(s), canDrawOverlays = Settings.canDrawOverlays(s), accessibilityConnected = LensAccessibilityService.isConnected();
                TransliterationSettings st = s.settings;
                // Checks run in this order: a running overlay is always stopped first. Overlay
                // permission plus an enabled lens without accessibility shows the setup popup. All
                // three present starts the overlay in the foreground. Any other combination opens
                // the app's lens setup screen in a separate task.
                if (lensRunning) {
                    s.stopService(new Intent(s, com.tortano.keyboard.lens.LensOverlayService.class));
                    s.lensButton.setText("🔎+"); s.lensButton.setContentDescription("Show the decryption Lens"); s.showFeedback(LocaleStrings.get(st, "lens_off"));
                } else if (canDrawOverlays && lensEnabled && !accessibilityConnected) {
                    // Popup language: with transliteration on it is "zh", or "zht" when
                    // transliterateOutput is set; otherwise it is the secondary locale code
                    // lowercased with Locale.ROOT, so "DE" becomes "de" whatever the device
                    // locale.
                    String lang = st.transliterateEnabled ? st.transliterateOutput ? "zht" : "zh" : st.secondaryLocale.code.toLowerCase(Locale.ROOT);
                    // Overlay permission is granted but the accessibility service is off: offer a shortcut to its settings.
                    LinearLayout section = s.createSectionLayout(LocaleStrings.get(st, "lens_setup"));
                    TextView msg = new TextView(s);
                    msg.setText(LocaleStrings.get(lang, "accessibility_hint"));
                    msg.setTextSize(13); msg.setPadding(s.dimens.dpToPx(6),s.dimens.dpToPx(8),s.dimens.dpToPx(6),s.dimens.dpToPx(12)); s.dimens.applyTextRole(msg);
                    section.addView(msg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Codes missing from this switch fall back to the English label; the button's
                    // listener uses code 15, which closes the popup before opening system
                    // accessibility settings.
                    section.addView(s.createToggleButton(switch (lang) {
                        case "zh" -> "打开无障碍设置";
                        case "zht" -> "開啟無障礙設定";
                        case "es" -> "Abrir Accesibilidad";
                        case "ar" -> "إعدادات تسهيلات الاستخدام";
                        case "fr" -> "Réglages d’accessibilité";
                        case "de" -> "Bedienungshilfen öffnen";
                        case "ru" -> "Специальные возможности";
                        case "pt" -> "Abrir Acessibilidade";
                        case "it" -> "Apri Accessibilità";
                        case "ko" -> "접근성 설정 열기";
                        case "tr" -> "Erişilebilirlik ayarları";
                        default -> "Open Accessibility Settings";
                    }, false, new ActionClickListener(s, 15)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s.dimens.scaledSize(44)));
                    // Width is 310dp capped to the screen width minus 16dp: a 360dp-wide screen
                    // gets 310dp, a 300dp-wide one gets 284dp.
                    s.showPopup(section, s.lensButton, Math.min(s.dimens.dpToPx(310), s.getResources().getDisplayMetrics().widthPixels - s.dimens.dpToPx(16)), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else if (canDrawOverlays && accessibilityConnected && lensEnabled) { s.startForegroundService(new Intent(s, LensOverlayService.class)); s.lensButton.setText("🔎−"); s.lensButton.setContentDescription("Close the decryption Lens"); s.showFeedback(LocaleStrings.get(st, "lens_on")); }
                else { Intent intent = com.tortano.keyboard.app.MainActivity.createInternalIntent(s, "com.tortano.keyboard.OPEN_LENS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT); s.showFeedback(LocaleStrings.get(st, "lens_setup")); s.startActivity(intent); }
                break;
            }
            case 1: {
                AutoSizeButton b = s.activeButton;
                // A second tap while the menu popup is showing and anchored to the active button
                // closes it; otherwise the pairing panel opens at page 0.
                if (s.menuPopup!=null && s.menuPopup.isShowing() && s.anchorView == b) { s.clearCandidateView(); s.showFeedback(s.localize("menu_closed")); } else { s.showPairingPanel(0); s.showFeedback(s.localize("choose_active")); }
                break;
            }
            case 2: {
                // Only one invitation may be created at a time.
                if (s.getCurrentInputConnection() == null) {
                    s.showFeedback("Invitation unavailable");
                } else {
                    String text = s.currentInputText();
                    boolean empty = text.trim().isEmpty();
                    if (s.pairingProcessing) {
                        s.showFeedback("Invitation is already being created");
                    } else {
                        // The flag and the disabled button are set on this thread before the task
                        // is queued, so a tap arriving before the background work starts still
                        // sees pairingProcessing set.
                        s.pairingProcessing = true;
                        s.invitationButton.setEnabled(false);
                        s.showFeedback(s.activeKeyHolder.isEcdhMode() ? "Creating ECDH invitation…" : "Creating QR invitation…");
                        // The task receives whether the field text is blank, where whitespace-only
                        // text counts as blank.
                        s.backgroundExecutor.execute(new FlagDispatchRunnable(s, empty, 4));
                    }
                }
                break;
            }
            case 3: { TransliterationSettings st = s.settings;
                // With transliteration off the session restarts with the current
                // transliterateOutput; otherwise pending composition is committed before enabled
                // flips, then keyboard, composition and status are refreshed in that order.
                if (!st.transliterateEnabled) s.restartSession(st.transliterateOutput); else { s.commitChineseComposition(false); st.enabled=!st.enabled; s.refreshKeyboardState(); s.updateComposition(); s.refreshStatusText(); }
                break;
            }
            case 4: { TransliterationSettings st = s.settings;
                // When sortedOutput is set and transliteration is on, the tap does nothing.
                if (!st.transliterateEnabled) s.restartSession(true); else if (!st.sortedOutput) { s.clearCandidateView(); s.commitChineseComposition(false); st.transliterateOutput=!st.transliterateOutput; s.clearComposingState(); s.refreshKeyboardState(); s.updateComposition(); s.refreshStatusText(); }
                break;
            }
            case 5: s.showSettingsPanel(); break;
            case 6: { TransliterationSettings st = s.settings;
                // Without a scan button there is no anchor for the popup, so the tap is ignored
                // with no feedback.
                if (s.scanButton != null) {
                    s.showFeedback(LocaleStrings.get(st, "choose_qr")); LinearLayout section = s.createSectionLayout(LocaleStrings.get(st, "scan_qr"));        
                    // The two choices reuse this listener with codes 13 (pick an image) and 14
                    // (camera).
                    section.addView(s.createToggleButton(LocaleStrings.get(st, "pick_qr"), false, new ActionClickListener(s, 13)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s.dimens.scaledSize(42)));
                    section.addView(s.createToggleButton(LocaleStrings.get(st, "camera_qr"), false, new ActionClickListener(s, 14)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s.dimens.scaledSize(42)));
                    s.showPopup(section, s.scanButton, Math.min(s.dimens.dpToPx(310), s.getResources().getDisplayMetrics().widthPixels-s.dimens.dpToPx(16)), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
            }
            case 7: s.clearCandidateView(); s.moreSymbolsMode =!s.moreSymbolsMode; s.rebuildKeyboard(); break;
            case 8: s.onKeyTyped("%"); break;
            case 9: s.handleSpace(); break;
            // Layout codes set three flags together: 10 gives reversed output without the number
            // pad, 21 and 23 give the number pad without reversal, 27 gives both; each clears
            // moreSymbolsMode before rebuilding.
            case 10: s.clearCandidateView(); s.settings.reversedOutput=true; s.numberPadMode=false; s.moreSymbolsMode=false; s.rebuildKeyboard(); break;
            case 11: s.handleSpace(); break;
            // The service is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to start one;
            // CLEAR_TOP reuses an existing settings screen in that task.
            case 12: s.clearCandidateView(); s.showFeedback(LocaleStrings.get(s.settings, "opening_app_settings")); { Intent intent=new Intent(s,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); s.startActivity(intent);} break;
            case 13: s.clearCandidateView(); s.launchQrScan("com.tortano.keyboard.QR_PICK_IMAGE"); break;
            case 14: s.clearCandidateView(); s.launchQrScan("com.tortano.keyboard.QR_CAMERA"); break;
            case 15:
                // The popup is dismissed first so it does not stay over the keyboard while the
                // system settings screen opens.
                s.dismissMenuPopup(); s.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break;
            // Unlike code 17, this clears the candidate view before opening setup.
            case 16: s.clearCandidateView(); AppState.openSetup(s); break;
            case 17: AppState.openSetup(s); break;
            case 18: s.toggleLanguage(v); break;
            case 19: s.toggleLanguage(v); break;
            case 20: s.clearCandidateView(); s.autoCapPending=true; { TransliterationSettings st = s.settings;
                // Cycles output style: trim on gives (trim off, compact off); otherwise compact
                // flips, so (off, off) becomes (off, on) and back. This branch never turns
                // trimOutput on.
                if (st.trimOutput) { st.trimOutput=false; st.compactOutput=false; } else st.compactOutput=!st.compactOutput; }
                s.refreshKeyLabels(); break;
            case 21: s.clearCandidateView(); s.settings.reversedOutput=false; s.numberPadMode=true; s.moreSymbolsMode=false; s.rebuildKeyboard(); break;
            case 22: s.handleSpace(); break;
            case 23: s.clearCandidateView(); s.settings.reversedOutput=false; s.numberPadMode=true; s.moreSymbolsMode=false; s.rebuildKeyboard(); break;
            case 24: s.onKeyTyped("0"); break;
            case 25: s.handleBackspace(false); break;
            case 26: {
                // raw is the live input buffer, so its length below reflects what
                // finishCurrentWord and the composition commit left in it.
                StringBuilder raw = s.inputBuffer;
                s.clearCandidateView();
                s.finishCurrentWord(true); s.commitChineseComposition(true);
                // compact is the flag saved as encryption_off_v2; when it is set, Enter skips
                // encryption and input is reset only if the editor accepted the action.
                if (s.encryptionSettings.compact) {
                    if (s.performEnterAction()) {
                        s.resetInput();
                    } else {
                        s.showFeedback("The app did not accept Enter");
                    }
                    break;
                }
                // Encryption runs when there is typed text or clipboard text on offer; clipboard
                // text takes priority as the plaintext.
                boolean copy = s.canOfferClipboard();
                if (s.hasTypedText() || copy) {
                    // hasTypedText can be true while the buffer is empty, so this rejects that
                    // case when no clipboard text is offered.
                    if (raw.length() == 0 && !copy) {
                        Toast.makeText(s, "Type or copy a private message first", Toast.LENGTH_SHORT).show();
                    } else try { InputConnection ic=s.getCurrentInputConnection(); if(ic!=null){String plaintext=copy?s.clipboardText:raw.toString(); if(!TortaNoImeService.commitTextCompat(ic,s.encryptionSettings.encrypt(plaintext,System.currentTimeMillis()))) { Toast.makeText(s,"The chat app did not accept the encrypted text",Toast.LENGTH_LONG).show(); break; }
                        KeyboardStyler encryption = s.encryptionSettings;
                        long now = System.currentTimeMillis();
                        // encryption.owner must be a PairingController or the cast throws; the
                        // selected pairing for the current mode gets its last-use time updated,
                        // and with none selected this is skipped.
                        PairingController session = (PairingController) encryption.owner;
                        IdentityRecord entry = session.store.getSelectedPairing(session.isEcdhMode());
                        if (entry != null) encryption.updateKeyUsage(entry.uuid, now);
                        s.resetInput(); Toast.makeText(s,"Encrypted text inserted — tap ↵ for Enter/Send",Toast.LENGTH_SHORT).show(); } } catch (IllegalArgumentException e) { Toast.makeText(s, s.pairingErrorMessage(e), Toast.LENGTH_LONG).show(); } break;
                } else if (BarcodeResultListener.isSendable(s.currentInputText())) {
                    // Reached when there is nothing to encrypt but the field text counts as
                    // sendable; with no input connection the tap does nothing.
                    InputConnection ic = s.getCurrentInputConnection();
                    if (ic != null) {
                        // Prefer the editor's own action, then Send, then a raw Enter key.
                        EditorInfo ei = s.getCurrentInputEditorInfo();
                        // With no EditorInfo the action is IME_ACTION_UNSPECIFIED, so the
                        // editor-action attempt is skipped.
                        int editorAction = ei == null ? EditorInfo.IME_ACTION_UNSPECIFIED : ei.imeOptions & EditorInfo.IME_MASK_ACTION;
                        boolean sent = false;
                        // NONE and UNSPECIFIED carry no action to perform, so only a real editor
                        // action is tried here.
                        if (editorAction != EditorInfo.IME_ACTION_NONE && editorAction != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            sent = ic.performEditorAction(editorAction);
                        }
                        // Send is retried only if the editor's own action was not Send; for
                        // example an editor declaring GO gets GO, then SEND, then the Enter key
                        // events.
                        if (!sent && editorAction != EditorInfo.IME_ACTION_SEND) sent = ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
                        if (!sent) {
                            // A down and an up event are sent as a pair so the editor sees a
                            // complete Enter key press.
                            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                        }
                    }
                    break;
                } else if (!s.performEnterAction()) {
                    // Plain Enter for fields with nothing to encrypt or send; feedback appears
                    // only when the editor refuses it.
                    s.showFeedback("The app did not accept Enter");
                }
                break;
            }
            case 27: s.clearCandidateView(); s.settings.reversedOutput=true; s.numberPadMode=true; s.moreSymbolsMode=false; s.rebuildKeyboard(); break;

            default: {
                StringBuilder correctionBuffer = s.correctionBuffer;
                BarcodeResultListener alphabetState = s.alphabetState;
                StringBuilder secondaryWord = s.secondaryWord;
                StringBuilder inputBuffer = s.inputBuffer;
                // Pending key repeats and pending strings are cancelled before the mode switch so
                // they cannot land in the new mode.
                s.cancelKeyPress();
                s.clearPendingStrings();
                // While encryption is on, typed plaintext is committed to the editor before
                // switching; if there is no connection or the commit fails, the branch exits and
                // the mode stays unchanged, so the text is not lost.
                if (!s.encryptionSettings.compact && inputBuffer.length() > 0) {
                    InputConnection ic = s.getCurrentInputConnection();
                    if (ic != null && ic.commitText(inputBuffer.toString(), 1)) {
                        inputBuffer.setLength(0);
                        secondaryWord.setLength(0);
                        alphabetState.reset();
                        correctionBuffer.setLength(0);
                    } else {
                        break;
                    }
                } else if (s.encryptionSettings.compact) {
                    inputBuffer.setLength(0);
                    secondaryWord.setLength(0);
                    alphabetState.reset();
                    correctionBuffer.setLength(0);
                }
                TextSelection selection = s.bufferWriter;
                // Both selection ends are reset to -1 so no earlier selection carries into the new
                // mode.
                selection.selectionEnd = -1;
                selection.selectionStart = -1;
                s.isComposing = false;
                // The flag flips only after the buffers are handled; it is saved with scalePercent
                // under expiry_choice_v2, and apply writes asynchronously. With no preferences
                // object the new mode holds only in memory.
                s.encryptionSettings.compact = !s.encryptionSettings.compact;
                SharedPreferences prefs = (SharedPreferences) s.encryptionSettings.prefs;
                if (prefs != null) {
                    prefs.edit().putInt("expiry_choice_v2", s.encryptionSettings.scalePercent).putBoolean("encryption_off_v2", s.encryptionSettings.compact).apply();
                }
                s.updateEncryptionLabel();
                s.refreshKeyboardState();
                break;
            }
        }
    }
}
