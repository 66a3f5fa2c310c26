/*
 * Serves two separate roles, chosen by the constructor. Built from the input method service, it
 * styles keyboard views. It stores colour roles in a KeyTag on each view so that applyStyle can
 * recolour a whole view tree from the current skin, and it sizes keys and text in dp scaled to the
 * screen. Built from a pairing controller, the same fields hold a message codec, a duration index
 * and an encryption-off flag, and encrypt seals text with the selected pairing under a shared
 * lock. Methods cast fields to the types of one role, so each works only on instances built for
 * that role.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortano.keyboard.ime.TortaNoImeService;

import java.security.MessageDigest;
import java.util.UUID;

public final class KeyboardStyler {

    /**
     * Message lifetimes of 15 minutes, 1 day, 7 days and 30 days, with Long.MAX_VALUE meaning no
     * expiry; each index matches the label at the same index in durationLabels.
     */
    public static final long[] durationsMillis = new long[]{15 * 60 * 1000L, 24 * 60 * 60 * 1000L, 7 * 24 * 60 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L, Long.MAX_VALUE};
    public static final String[] durationLabels = new String[]{"15m", "1d", "7d", "30d", "\u221E"};

    /**
     * In the keyboard role, true shrinks insets, padding and text sizes; in the encryption role,
     * true means encryption is off and encrypt refuses.
     */
    public boolean compact;
    /**
     * The input method service in the keyboard role, or a MessageCodec in the encryption role.
     */
    public final Object context;
    public final Object owner;

    /**
     * Key size percentage in the keyboard role; in the encryption role, an index into
     * durationsMillis, which the pairing constructor starts at 2 (7 days).
     */
    public int scalePercent;
    /**
     * The KeyboardSkin that every colour lookup reads; only the service constructor sets it.
     */
    public Object theme;
    /** Encryption role: the keyboard preferences the on/off switch and expiry are saved in. */
    public Object prefs;

    public KeyboardStyler(TortaNoImeService service, int scalePercent, KeyboardContext keyboardContext) {
        this.context = service;
        this.scalePercent = scalePercent;
        this.owner = keyboardContext;
        this.theme = LocaleStrings.loadSkin(service, LocaleStrings.storedTheme(service));
    }

    public KeyboardStyler(PairingController pairingController) {
        this.context = new MessageCodec(4);
        this.scalePercent = 2;
        this.owner = pairingController;
    }

    /**
     * Passes only a pairing whose shared secret and key hash are 32 bytes each and whose
     * confirmation is non-empty, and whose shared secret equals the record's data under
     * MessageDigest.isEqual. A null or incomplete pairing and a mismatch each go to
     * Preconditions.throwIllegalArgument, each with its own message.
     */
    public static void verifyPairingKey(EcdhPairing ecdhPairing, IdentityRecord identityRecord) {
        if (ecdhPairing != null && ecdhPairing.sharedSecret.length == 32 && ecdhPairing.keyHash.length == 32 && ecdhPairing.confirmation.length != 0) {
            if (MessageDigest.isEqual(ecdhPairing.sharedSecret, identityRecord.data)) {
                return;
            }
            Preconditions.throwIllegalArgument("Stored pairing key does not match its private handshake");
            return;
        }
        Preconditions.throwIllegalArgument("Waiting for pairing confirmation");
    }

    /**
     * Recolours the view and all of its descendants from the current theme. Shift and document
     * icon foregrounds take the accent colour, and backgrounds and text take the colours of the
     * roles in each KeyTag. A view without a KeyTag keeps its colours, but its children are still
     * visited.
     */
    public void applyStyle(View view) {
        if (view != null) {
            if (view.getForeground() instanceof ShiftIconDrawable) {
                ShiftIconDrawable foreground = (ShiftIconDrawable) view.getForeground();
                foreground.paint.setColor(((KeyboardSkin) this.theme).accentColor);
                foreground.invalidateSelf();
            }
            if (view.getForeground() instanceof DocumentIcon) {
                DocumentIcon foreground = (DocumentIcon) view.getForeground();
                foreground.paint.setColor(((KeyboardSkin) this.theme).accentColor);
                foreground.invalidateSelf();
            }
            Object tag = view.getTag();
            if (tag instanceof KeyTag) {
                KeyTag keyTag = (KeyTag) tag;
                int cornerRadius = keyTag.cornerRadius;
                // Background role 0 means the background is not themed and is left untouched.
                if (keyTag.backgroundRole != 0) {
                    int color = colorForRole(keyTag.backgroundRole);
                    // Style 20 is a flat colour, 22 a rounded shape inset 1 dp with radius 11, 21
                    // a rounded shape inset 1 or 2 dp, and any other style, such as 23, a rounded
                    // shape with no inset. These match what styleContainer, styleKeyView,
                    // createKey or applyHighlight, and applyBackground draw.
                    if (keyTag.style == 20) {
                        view.setBackgroundColor(color);
                    } else if (keyTag.style == 22) {
                        view.setBackground(createInsetBackground(color));
                    } else if (keyTag.style == 21) {
                        int inset = dpToPx(this.compact ? 1 : 2);
                        view.setBackground(new InsetDrawable(roundedDrawable(color, cornerRadius), inset, inset, inset, inset));
                    } else {
                        view.setBackground(roundedDrawable(color, cornerRadius));
                    }
                }
                if (view instanceof TextView) {
                    if (keyTag.textRole != 0) {
                        TextView textView = (TextView) view;
                        // Text role 12 takes the accent colour, 13 the muted text colour, and any
                        // other non-zero role, such as 11, the normal text colour.
                        textView.setTextColor(keyTag.textRole != 12 ? keyTag.textRole != 13 ? ((KeyboardSkin) this.theme).textColor : ((KeyboardSkin) this.theme).mutedTextColor : ((KeyboardSkin) this.theme).accentColor);
                    }
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyStyle(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Maps background roles 1 to 6 to skin colours; any other role gives 0, a fully transparent
     * colour.
     */
    public int colorForRole(int role) {
        if (role == 1) {
            return ((KeyboardSkin) this.theme).backgroundColor;
        }
        if (role == 2) {
            return ((KeyboardSkin) this.theme).keyColor;
        }
        if (role == 3) {
            return ((KeyboardSkin) this.theme).altKeyColor;
        }
        if (role == 4) {
            return ((KeyboardSkin) this.theme).activeKeyColor;
        }
        if (role == 5) {
            return ((KeyboardSkin) this.theme).specialKeyColor;
        }
        if (role == 6) {
            return ((KeyboardSkin) this.theme).panelColor;
        }
        return 0;
    }

    /**
     * Multiplies by the display density and rounds; for example, 2 dp at density 2.75 is 5.5,
     * which rounds to 6 px. Works only in the keyboard role.
     */
    public int dpToPx(int dp) {
        return Math.round(((float) dp) * ((TortaNoImeService) this.context).getResources().getDisplayMetrics().density);
    }

    /**
     * The expiry is the current time plus the chosen lifetime, except for the no-expiry entry,
     * which stays Long.MAX_VALUE so that the sum cannot overflow. For example, index 0 at time T
     * gives T + 900000.
     */
    public String encrypt(String text, long currentTime) {
        long expiration = durationsMillis[this.scalePercent];
        if (!this.compact) {
            if (expiration != Long.MAX_VALUE) {
                expiration = currentTime + expiration;
            } else {
                expiration = Long.MAX_VALUE;
            }
            String encrypted;
            // Holds the same lock that updateKeyUsage holds while it changes and saves a pairing.
            synchronized (PairingRepository.LOCK) {
                encrypted = encryptWithKey(text, currentTime, expiration);
            }
            return encrypted;
        }
        Preconditions.throwIllegalArgument("Encryption is turned off");
        return null;
    }

    /**
     * Takes the selected pairing record for the current mode. If the repository also holds an ECDH
     * pairing for its UUID, that pairing is verified and a pairing message for the current time is
     * built. The codec then encodes the text with the record, the expiry, the short label and that
     * message. Without a selected record, it throws with a hint that fits the mode.
     */
    public String encryptWithKey(String text, long currentTime, long expiration) {
        PairingController pairingController = (PairingController) this.owner;
        GroupStore groupStore = pairingController.store;
        IdentityRecord selectedPairing = groupStore.getSelectedPairing(pairingController.isEcdhMode());
        if (selectedPairing != null) {
            // Stays null for a record with no stored ECDH pairing, and the codec then receives
            // null.
            byte[] pairingMessage = null;
            UUID uuid = selectedPairing.uuid;
            PairingRepository repository = groupStore.pairingRepo;
            if (repository.hasPairing(uuid)) {
                EcdhPairing pairing = repository.loadEcdh(uuid);
                verifyPairingKey(pairing, selectedPairing);
                pairingMessage = PairingProtocol.buildMessage(pairing, currentTime);
            }
            return ((MessageCodec) this.context).encodeMessage(text, selectedPairing, expiration, groupStore.shortLabel(uuid), pairingMessage);
        }
        throw new IllegalArgumentException(pairingController.isEcdhMode() ? "Create or accept a Private Pairing first" : "Create or scan a Shared Key QR first");
    }

    /**
     * Clears typingGlyphMaximumPx, which styleSmallButton sets, so a button moved to auto-sizing
     * does not keep that value.
     */
    public void styleButton(Button button) {
        if (button instanceof AutoSizeButton) {
            ((AutoSizeButton) button).typingGlyphMaximumPx = 0.0f;
        }
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        // Compact keys auto-size from 10 to 12 sp and others from 12 to 17 sp, in 1 sp steps.
        button.setAutoSizeTextTypeUniformWithConfiguration(this.compact ? 10 : 12, !this.compact ? 17 : 12, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Under the repository lock, loads the ECDH pairing for the UUID, updates it for use at time j
     * and saves it back; a UUID with no ECDH pairing is left alone.
     */
    public void updateKeyUsage(UUID uuid, long j) {
        PairingRepository barcodeResultListener = ((PairingController) this.owner).store.pairingRepo;
        synchronized (PairingRepository.LOCK) {
            if (barcodeResultListener.hasPairing(uuid)) {
                EcdhPairing v = barcodeResultListener.loadEcdh(uuid);
                // Expiry is checked before anything changes. responseAt is set only on first use,
                // where 0 means unused.
                PairingProtocol.checkExpiry(v, j);
                if (v.responseAt == 0) {
                    v.responseAt = j;
                }
                // Only the side that did not start the pairing is marked completed here.
                if (!v.initiator) {
                    v.completed = true;
                }
                barcodeResultListener.saveEcdh(v);
            }
        }
    }

    public int scaledSize(int size) {
        // The size in dp is size scaled by scalePercent, times 0.64 when compact, and at least 1.
        // For size 40 at 110 this gives 44 dp, or 28 dp when compact.
        return dpToPx(Math.max(1, Math.round((((float) (size * this.scalePercent)) / 100.0f) * (this.compact ? 0.64f : 1.0f))));
    }

    /**
     * Reverse of colorForRole. Roles are checked in order 1 to 6, so a colour shared by several
     * roles maps to the lowest one. A colour not in the skin gives 0, which leaves that background
     * unthemed.
     */
    public int roleOf(int color) {
        if (color == ((KeyboardSkin) this.theme).backgroundColor) {
            return 1;
        }
        if (color == ((KeyboardSkin) this.theme).keyColor) {
            return 2;
        }
        if (color == ((KeyboardSkin) this.theme).altKeyColor) {
            return 3;
        }
        if (color == ((KeyboardSkin) this.theme).activeKeyColor) {
            return 4;
        }
        if (color == ((KeyboardSkin) this.theme).specialKeyColor) {
            return 5;
        }
        if (color == ((KeyboardSkin) this.theme).panelColor) {
            return 6;
        }
        return 0;
    }

    /**
     * The radius is given in dp and converted to px.
     */
    public GradientDrawable roundedDrawable(int color, int radiusDp) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius((float) dpToPx(radiusDp));
        return gradientDrawable;
    }

    public void styleTextView(TextView textView, int textSize) {
        if (textView instanceof AutoSizeButton) {
            ((AutoSizeButton) textView).typingGlyphMaximumPx = 0.0f;
        }
        // Auto-sizing is turned off so the fixed size below applies.
        textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        // Allows up to two centred lines, ending in an ellipsis when the text is longer.
        textView.setSingleLine(false);
        textView.setMaxLines(2);
        textView.setHorizontallyScrolling(false);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize((float) textSize);
        int horizontalPadding = dpToPx(2);
        int verticalPadding = dpToPx(4);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void styleSmallButton(Button button) {
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setTextSize((float) (this.compact ? 18 : 23));
        int padding = dpToPx(!this.compact ? 2 : 1);
        button.setPadding(padding, 0, padding, 0);
        int textSize = this.compact ? 18 : 23;
        // Requires an AutoSizeButton; any other Button fails here with ClassCastException after
        // the earlier settings have already been applied.
        AutoSizeButton autoSizeButton = (AutoSizeButton) button;
        autoSizeButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        // The size is converted from sp once, then set in px so it is not scaled again.
        autoSizeButton.typingGlyphMaximumPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) textSize, autoSizeButton.getResources().getDisplayMetrics());
        autoSizeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSizeButton.typingGlyphMaximumPx);
    }

    public void styleContainer(ViewGroup viewGroup) {
        viewGroup.setBackgroundColor(((KeyboardSkin) this.theme).backgroundColor);
        // The tag holds role 1 and flat style 20, so applyStyle repaints the container with
        // setBackgroundColor.
        viewGroup.setTag(new KeyTag(1, 0, 20, 0));
    }

    public void applyHighlight(View view, boolean highlighted, int cornerRadius) {
        int role;
        int textRole;
        if (highlighted) {
            // Colour role 4 (active key) when highlighted and 3 (alternate key) otherwise.
            role = 4;
        } else {
            role = 3;
        }
        int inset = dpToPx(this.compact ? 1 : 2);
        view.setBackground(new InsetDrawable(roundedDrawable(colorForRole(role), cornerRadius), inset, inset, inset, inset));
        // The existing text role is kept so that applyStyle still recolours the text. Style 21
        // makes applyStyle rebuild this same inset rounded shape.
        if (view.getTag() instanceof KeyTag) {
            textRole = ((KeyTag) view.getTag()).textRole;
        } else {
            textRole = 0;
        }
        view.setTag(new KeyTag(role, textRole, 21, cornerRadius));
    }

    /**
     * Sets the normal text colour and text role 11, and keeps the background role, style and
     * radius of any existing tag. Without a tag it uses role 0, style 20 and radius 0, which
     * leaves the background unthemed.
     */
    public void applyTextRole(TextView textView) {
        int backgroundRole;
        int style;
        textView.setTextColor(((KeyboardSkin) this.theme).textColor);
        if (textView.getTag() instanceof KeyTag) {
            backgroundRole = ((KeyTag) textView.getTag()).backgroundRole;
        } else {
            backgroundRole = 0;
        }
        if (textView.getTag() instanceof KeyTag) {
            style = ((KeyTag) textView.getTag()).style;
        } else {
            style = 20;
        }
        int cornerRadius = 0;
        if (textView.getTag() instanceof KeyTag) {
            cornerRadius = ((KeyTag) textView.getTag()).cornerRadius;
        }
        textView.setTag(new KeyTag(backgroundRole, 11, style, cornerRadius));
    }

    public void applyBackground(View view, int role, int cornerRadius) {
        int textRole;
        view.setBackground(roundedDrawable(colorForRole(role), cornerRadius));
        if (view.getTag() instanceof KeyTag) {
            textRole = ((KeyTag) view.getTag()).textRole;
        } else {
            textRole = 0;
        }
        // Style 23 makes applyStyle redraw a plain rounded shape with no inset.
        view.setTag(new KeyTag(role, textRole, 23, cornerRadius));
    }

    /**
     * Derives roles from the given colours so that a later theme change can recolour the key. The
     * background role comes from roleOf. The text role is 12 for the accent colour, which is
     * checked first, or 11 for the text colour. If neither colour belongs to the skin, no tag is
     * set and the key keeps fixed colours. Radius 11 in the tag matches createInsetBackground.
     */
    public void styleKeyView(AutoSizeButton autoSizeButton, int minTextSize, int maxTextSize, int color, int textColor) {
        int textRole;
        autoSizeButton.setSingleLine(true);
        autoSizeButton.setMaxLines(1);
        autoSizeButton.setHorizontallyScrolling(false);
        autoSizeButton.setGravity(Gravity.CENTER);
        autoSizeButton.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        autoSizeButton.setTextColor(textColor);
        autoSizeButton.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
        autoSizeButton.setBackground(createInsetBackground(color));
        int backgroundRole = roleOf(color);
        if (textColor == ((KeyboardSkin) this.theme).accentColor) {
            textRole = 12;
        } else if (textColor == ((KeyboardSkin) this.theme).textColor) {
            textRole = 11;
        } else {
            textRole = 0;
        }
        if (backgroundRole != 0 || textRole != 0) {
            autoSizeButton.setTag(new KeyTag(backgroundRole, textRole, 22, 11));
        }
    }

    /**
     * Clears minimum sizes, padding, elevation, the state animator and the click sound, so only
     * the layout decides the key's size. The tag stores the given roles with style 21 and radius
     * 12 to match the background drawn here. Touches go to a PopupTouchListener built from the
     * keyboard's service and showPreview.
     */
    public AutoSizeButton createKey(String label, int textSize, int textColor, int color, boolean showPreview, int backgroundRole, int textRole) {
        AutoSizeButton autoSizeButton = new AutoSizeButton((TortaNoImeService) this.context);
        autoSizeButton.setText(label);
        autoSizeButton.setTextSize((float) textSize);
        autoSizeButton.setTextColor(textColor);
        autoSizeButton.setAllCaps(false);
        autoSizeButton.setGravity(Gravity.CENTER);
        autoSizeButton.setIncludeFontPadding(false);
        autoSizeButton.setPadding(0, 0, 0, 0);
        autoSizeButton.setMinWidth(0);
        autoSizeButton.setMinimumWidth(0);
        autoSizeButton.setMinHeight(0);
        autoSizeButton.setMinimumHeight(0);
        int inset = dpToPx(this.compact ? 1 : 2);
        autoSizeButton.setBackground(new InsetDrawable(roundedDrawable(color, 12), inset, inset, inset, inset));
        autoSizeButton.setTag(new KeyTag(backgroundRole, textRole, 21, 12));
        autoSizeButton.setElevation(0.0f);
        autoSizeButton.setStateListAnimator(null);
        autoSizeButton.setSoundEffectsEnabled(false);
        TortaNoImeService keyboard = ((KeyboardContext) this.owner).service;
        autoSizeButton.setOnTouchListener(new PopupTouchListener(keyboard, autoSizeButton, showPreview));
        return autoSizeButton;
    }

    /**
     * Resolves roles to colours exactly as applyStyle does, so the key looks the same after a
     * restyle.
     */
    public AutoSizeButton createRoleKey(String label, int textSize, int textRole, int backgroundRole, boolean showPreview) {
        int textColor;
        int color = colorForRole(backgroundRole);
        if (textRole == 12) {
            textColor = ((KeyboardSkin) this.theme).accentColor;
        } else {
            textColor = textRole == 13 ? ((KeyboardSkin) this.theme).mutedTextColor : ((KeyboardSkin) this.theme).textColor;
        }
        return createKey(label, textSize, textColor, color, showPreview, backgroundRole, textRole);
    }

    /**
     * A 1 dp inset with radius 11, the shape that applyStyle redraws for style 22.
     */
    public InsetDrawable createInsetBackground(int color) {
        int inset = dpToPx(1);
        return new InsetDrawable(roundedDrawable(color, 11), inset, inset, inset, inset);
    }

    /**
     * One eighth of the screen width less 8 dp, clamped to between 28 and 46 dp. For example, at
     * 1080 px and density 2.75, (1080 − 22) / 8 is 132, which is above 46 dp (127 px), so the
     * result is 127.
     */
    public int computeKeyWidth() {
        int availableWidth = ((TortaNoImeService) this.context).getResources().getDisplayMetrics().widthPixels - dpToPx(8);
        return Math.max(dpToPx(28), Math.min(dpToPx(46), availableWidth / 8));
    }
}
