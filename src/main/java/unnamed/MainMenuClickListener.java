/*
 * Click handler for the main activity's menu and setup buttons, where the index given at
 * construction picks one action. The actions build sub-pages in a card layout and show them with a
 * back action. They also open other screens or system settings, store pairing-mode and preference
 * values, and create, scan or save pairing QR codes. Several actions read and write state kept on
 * the activity, such as the current QR id, the export URI, the pending save id and the lens return
 * flag.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.keyboard.app.DictionarySettingsActivity;
import com.tortano.keyboard.app.InstructionsActivity;
import com.tortano.keyboard.app.LegalActivity;
import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.demo.R;
import com.tortano.keyboard.lens.LensAccessibilityService;
import com.tortano.keyboard.qr.QrScanActivity;

import java.io.IOException;
import java.util.UUID;

public final class MainMenuClickListener implements View.OnClickListener {

    /**
     * Selects the action in onClick. Values 0 to 28 have their own branches, and any other value
     * saves the current QR image.
     */
    public final int index;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // Some indices share an action: 1 and 5 open the language picker, 2 and 24 reset the
        // session, and 16 and 25 open the legal page.
        switch (this.index) {
            case 0 -> {
                LinearLayout layout = activity.createCardLayout();
                // Each section entry is read as a title at index 0 and a body at index 1.
                for (String[] help : HelpCatalog.forLanguage(activity.language).getSections(8, "purpose")) {
                    String title = help[0];
                    TextView header = activity.createLabel(19, activity.theme.primaryTextColor, title);
                    header.setTypeface(null, Typeface.BOLD);
                    TextStyler.markHeading(header);
                    // The child count is read before this header is added, so the first header
                    // gets no top margin and later ones get 24. The card starts flush and the
                    // sections are spaced apart.
                    layout.addView(header, activity.layoutParamsWithTopMargin(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.getChildCount() == 0 ? 0 : 24));
                    layout.addView(activity.createParagraph(help[1]), activity.layoutParamsWithTopMargin(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8));
                }

                String title = LocaleStrings.get(activity.language, "purpose_title");
                // The purpose, appearance, about and feedback pages all pass MainActivityAction
                // kind 4 as their back action.
                activity.showSubPage(layout, new MainActivityAction(activity, 4), title);
            }
            case 1 -> {
                activity.showLanguagePicker();
            }
            case 2 -> {
                AppState.resetSession(activity);
            }
            case 3 -> {
                // commit() writes the consent version synchronously and reports whether it was
                // saved. The flow goes on only after a successful write; otherwise only the help
                // toast is shown.
                if (activity.getSharedPreferences("tortano_lens_consent", Context.MODE_PRIVATE).edit()
                        .putInt("disclosure_version", 1).commit()) {
                    // If the accessibility service is already connected, setup opens at once.
                    // Otherwise awaitingLensReturn is set before the app leaves for the system
                    // accessibility settings.
                    if (LensAccessibilityService.isConnected()) {
                        activity.showLensSetup();
                    } else {
                        activity.awaitingLensReturn = true;
                        activity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                        activity.showToast(activity.localize("accessibility_help"));
                    }

                } else {
                    activity.showToast(activity.localize("accessibility_help"));
                }
            }
            case 4 -> {
                // The return flag is cleared and the reviewed preference is written before the
                // screen changes. A denied camera closes the activity instead of going home.
                activity.awaitingLensReturn = false;
                activity.preferences.edit().putBoolean("lens_setup_reviewed_v2", true).apply();
                if (activity.cameraDenied) {
                    activity.finish();
                } else {
                    activity.showHomeScreen();
                }
            }
            case 5 -> {
                activity.showLanguagePicker();
            }
            case 6 -> {
                activity.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
            }
            case 7 -> {
                ((InputMethodManager) activity.getSystemService("input_method")).showInputMethodPicker();
            }
            case 8 -> {
                activity.showLensSetup();
            }
            case 9 -> {
                // Unlike case 4, this path marks setup as reviewed without clearing
                // awaitingLensReturn or checking cameraDenied.
                activity.preferences.edit().putBoolean("lens_setup_reviewed_v2", true).apply();
                activity.showHomeScreen();
            }
            case 10 -> {
                // Cases 10, 14, 16 and 25 all pass the current language as an extra and use the
                // slow fade transition.
                Intent intent = new Intent(activity, InstructionsActivity.class);
                intent.putExtra("instruction_language", activity.language);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
            }
            case 11 -> {
                // The pairing mode is stored before the screen is shown. Case 21 stores mode 2 and
                // goes home instead.
                PairingController.savePairingMode(activity, 1);
                activity.showPairingScreen(false);
            }
            case 12 -> {
                activity.showPairingScreen(true);
            }
            case 13 -> {
                // The stored theme is compared against the three fixed keys. The matching button
                // gets a check mark and the others get four spaces. Each button's
                // OptionClickListener receives the keys, its own index and all labels. The first
                // button has a top margin of 4 and the rest 10.
                String storedTheme = LocaleStrings.storedTheme(activity);
                String[] themes = {"system", "light", "dark"};
                String[] labels = {activity.getThemeLabel("system"), activity.getThemeLabel("light"), activity.getThemeLabel("dark")};
                LinearLayout layout = activity.createCardLayout();

                for (int i = 0; i < 3; i++) {
                    String prefix = themes[i].equals(storedTheme)
                            ? "✓  " : "    ";
                    layout.addView(activity.makeButton(prefix + labels[i], false,
                                    new OptionClickListener(activity, themes, i, labels)),
                            activity.layoutParamsWithTopMargin(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(58), i == 0 ? 4 : 10));
                }

                String title = LocaleStrings.get(activity.language, "appearance");
                activity.showSubPage(layout, new MainActivityAction(activity, 4), title);
            }
            case 14 -> {
                Intent intent = new Intent(activity, DictionarySettingsActivity.class);
                intent.putExtra("dictionary_language", activity.language);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
            }
            case 15 -> {
                // The share text joins the summary, the notice and a fixed web address on separate
                // lines, and the system chooser lets the user pick the target app.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", LocaleStrings.get(activity.language, "brand"));
                String text = LocaleStrings.get(activity.language, "summary") + "\n" + LocaleStrings.get(activity.language, "notice")
                        + "\nhttps://hushkeys.example";
                intent.putExtra("android.intent.extra.TEXT", text);
                activity.startActivity(Intent.createChooser(intent, LocaleStrings.get(activity.language, "share_chooser")));
            }
            case 16 -> {
                Intent intent = new Intent(activity, LegalActivity.class);
                intent.putExtra("legal_language", activity.language);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
            }
            case 17 -> {
                // version stays empty unless package info supplies a value, and an empty value
                // also hides the version line below.
                String version = "";

                try {
                    version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Without package info the version line is left out.
                }

                LinearLayout layout = activity.createCardLayout();
                LinearLayout header = new LinearLayout(activity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(R.drawable.ic_menu_info);
                icon.setColorFilter(Color.WHITE);
                icon.setPadding(activity.dpToPx(13), activity.dpToPx(13), activity.dpToPx(13), activity.dpToPx(13));
                icon.setBackground(activity.createRoundedBackground(activity.theme.accentColor, 18));
                header.addView(icon, new LinearLayout.LayoutParams(activity.dpToPx(52), activity.dpToPx(52)));
                LinearLayout titles = new LinearLayout(activity);
                titles.setOrientation(LinearLayout.VERTICAL);
                titles.setPadding(activity.dpToPx(14), 0, 0, 0);
                String brand = LocaleStrings.get(activity.language, "brand");
                TextView brandView = activity.createLabel(22, activity.theme.primaryTextColor, brand);
                brandView.setTypeface(null, Typeface.BOLD);
                titles.addView(brandView);
                if (!version.isEmpty()) {
                    String versionText = "v".concat(version);
                    TextView versionView = activity.createLabel(14, activity.theme.secondaryTextColor, versionText);
                    versionView.setPadding(0, activity.dpToPx(3), 0, 0);
                    titles.addView(versionView);
                }

                // Width 0 with weight 1 lets the title column take all the width left beside the
                // 52 dp icon.
                header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                layout.addView(header);
                String body = LocaleStrings.get(activity.language, "about_body");
                TextView bodyView = activity.createLabel(16, activity.theme.secondaryTextColor, body);
                bodyView.setLineSpacing(0.0F, 1.15F);
                layout.addView(bodyView, activity.layoutParamsWithTopMargin(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
                String title = LocaleStrings.get(activity.language, "about");
                activity.showSubPage(layout, new MainActivityAction(activity, 4), title);
            }
            case 18 -> {
                activity.lifecycleGuard.getClass();

                // The store app is tried first, through a market URI bound to its package. If it
                // is absent or refuses, the same page opens as a web URI in any viewer. A toast
                // appears only when both attempts fail.
                try {
                    activity.startActivity(
                            new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hushkeys.app"))
                                    .setPackage("com.android.vending")
                    );
                    activity.lifecycleGuard.getClass();
                } catch (ActivityNotFoundException | SecurityException e) {
                    try {
                        activity.startActivity(
                                new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.hushkeys.app"))
                        );
                        activity.lifecycleGuard.getClass();
                    } catch (ActivityNotFoundException | SecurityException e1) {
                        Toast.makeText(activity, LocaleStrings.get(activity.language, "store_open_failed"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            case 19 -> {
                activity.showFeedbackForm(new MainActivityAction(activity, 4));
            }
            case 20 -> {
                activity.showHomeScreen();
            }
            case 21 -> {
                // Mode 2 is saved and the user returns home with a confirmation toast, without the
                // pairing screen opening.
                PairingController.savePairingMode(activity, 2);
                activity.showHomeScreen();
                activity.showToast(LocaleStrings.get(activity.language, "private_pairing_selected"));
            }
            case 22 -> {
                // Both fields are cleared so the create screen opens with no current QR; case 27
                // instead sets currentQrId to a new invitation.
                activity.exportUri = null;
                activity.currentQrId = null;
                activity.showCreateQrScreen();
            }
            case 23 -> {
                activity.startCameraScan();
            }
            case 24 -> {
                AppState.resetSession(activity);
            }
            case 25 -> {
                Intent intent = new Intent(activity, LegalActivity.class);
                intent.putExtra("legal_language", activity.language);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slow_fade_in, R.anim.slow_fade_out);
            }
            case 26 -> {
                Intent intent = new Intent(activity, QrScanActivity.class)
                        .setAction("com.tortano.keyboard.QR_PICK_IMAGE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            case 27 -> {
                // The lifetime comes from expiryMillis at qrLifetimeIndex, so qrLifetimeIndex must be
                // a valid index; expiry is now plus that duration.
                long duration = PairingController.expiryMillis[activity.qrLifetimeIndex];
                try {
                    // The mode is saved before the invitation is created, so it stays saved even
                    // if creation throws.
                    PairingController.savePairingMode(activity, 1);
                    // The expiry is the current time plus the chosen lifetime; for example, a
                    // 600000 ms lifetime created at time T expires at T + 600000. Only the
                    // invitation's uuid is kept on the activity.
                    activity.currentQrId = activity.qrRepository.createInvitation("Shared-key QR", System.currentTimeMillis() + duration).uuid;
                    activity.exportUri = null;
                    activity.showCreateQrScreen();
                    activity.showToast(activity.localize("qr_created"));
                } catch (InvalidArgumentException e) {
                    // An InvalidArgumentException shows its own message and also resets the
                    // session. An IllegalArgumentException is mapped to a localized message and
                    // leaves the session as it is.
                    activity.showToast(e.getMessage());
                    AppState.resetSession(activity);
                } catch (IllegalArgumentException e) {
                    activity.showToast(activity.errorMessageFor(e));
                }
            }
            case 28 -> {
                activity.showQrScanner();
            }
            default -> {
                // Saving needs both a current QR id and a stored pairing record for it; if either
                // is absent, the failure toast is shown.
                UUID qrId = activity.currentQrId;
                IdentityRecord record;
                if (qrId == null) {
                    record = null;
                } else {
                    GroupStore store = activity.qrRepository;
                    record = store.readPairing(qrId.toString());
                }

                if (record == null) {
                    activity.showToast(activity.localize("qr_save_failed"));
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Older systems save through the document picker; the result arrives with request code 105.
                    activity.pendingSaveId = record.uuid;
                    // The record's id is stored just above, before the picker starts. If no
                    // activity handles the document request, the id is cleared again and the
                    // failure toast is shown.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType("image/png")
                            .putExtra("android.intent.extra.TITLE", MainActivity.qrFileName(record));
                    try {
                        activity.startActivityForResult(intent, 105);
                    } catch (ActivityNotFoundException e) {
                        activity.pendingSaveId = null;
                        activity.showToast(activity.localize("qr_save_failed"));
                    }
                } else {
                    // uri is declared outside the try so the catch can delete an item that was
                    // inserted but not finished.
                    Uri uri = null;
                    try {
                        ContentValues values = new ContentValues();
                        values.put("_display_name", MainActivity.qrFileName(record));
                        values.put("mime_type", "image/png");
                        values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Hush Keys");
                        // The item is inserted as pending in a subfolder of Pictures. This keeps
                        // it hidden from other apps until is_pending is set back to 0 after the
                        // PNG is written.
                        values.put("is_pending", Integer.valueOf(1));
                        uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) {
                            throw new IOException("Cannot create photo-library item");
                        }
                        activity.writeQrPng(record, uri);
                        values.clear();
                        values.put("is_pending", Integer.valueOf(0));
                        // Publishing must update exactly one row, and any other count is handled
                        // as a failure that deletes the item.
                        if (activity.getContentResolver().update(uri, values, null, null) != 1) {
                            throw new IOException("Cannot publish photo-library item");
                        }
                        activity.showToast(activity.localize("qr_saved"));
                    } catch (QrWriteException | IOException | SecurityException e) {
                        if (uri != null) {
                            try {
                                activity.getContentResolver().delete(uri, null, null);
                            } catch (RuntimeException e1) {
                                // The half-written item is left if it cannot be removed.
                            }
                        }
                        activity.showToast(activity.localize("qr_save_failed"));
                    }
                }
            }
        }
    }
}
