/*
 * Handles a click in one of three ways chosen by mode. Mode 0 sets the app language in
 * MainActivity. Mode 1 selects or pages candidates in TortaNoImeService. Any other mode, which the
 * second constructor sets to 2, opens a popup asking whether to delete a UuidLabel entry. The
 * context must be a MainActivity for mode 0 and a TortaNoImeService otherwise, or the casts throw
 * ClassCastException.
 */
package unnamed;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.ime.TortaNoImeService;

public final class MultiClickListener implements View.OnClickListener {

  /**
   * A Runnable for mode 0, a String[] of candidates for mode 1, and a UuidLabel otherwise.
   */
  public final Object payload;
  public final ContextWrapper context;
  /**
   * For mode 0, an index into the language arrays. For mode 1, a candidate index, or -1 for the
   * previous page and any other negative value for the next page.
   */
  public final int position;
  public final int mode;

  public MultiClickListener(ContextWrapper context, int position, Object payload, int mode) {
      this.mode = mode;
      this.context = context;
      this.position = position;
      this.payload = payload;
  }

  public MultiClickListener(TortaNoImeService context, UuidLabel payload, int position) {
    this.mode = 2;
    this.context = context;
    this.payload = payload;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    switch (mode) {
      case 0:
        MainActivity main = ((MainActivity)this.context);
        Runnable refreshTask = ((Runnable)(this.payload));
        // The language is set and saved before refreshTask runs, so it has already changed when
        // the refresh happens.
        main.language = MainActivity.languageCodes[this.position];
        ((MainActivity)this.context)
            .preferences
            .edit()
            .putString("app_language", ((MainActivity)this.context).language)
            .apply();
        refreshTask.run();
        ((MainActivity)this.context).showToast(((MainActivity)this.context).localize("language_set") + " " + MainActivity.languageNames[this.position]);
        break;

      case 1:
        String[] candidates = ((String[])(this.payload));
        if (this.position >= 0) {
          ((TortaNoImeService)this.context).selectCandidate(this.position);
        } else {
          // Page through the candidates in steps of 50.
          if (this.position == -1) {
            ((TortaNoImeService)this.context).inputState.code -= 50;
          } else {
            ((TortaNoImeService)this.context).inputState.code += 50;
          }

          TextCode pager = ((TortaNoImeService)this.context).inputState;
          int count = candidates.length;

          // Gives the start of the last 50-wide page. With 120 candidates, (119 / 50) * 50 = 100,
          // so an offset of 150 is clamped to 100. With none, -1 / 50 truncates to 0 and the
          // offset stays 0.
          int lastPageStart = Math.max(0, (count - 1) / 50 * 50);
          pager.code = Math.max(0, Math.min(lastPageStart, pager.code));
          ((TortaNoImeService)this.context).updateComposition();
        }
        break;

      default:
        UuidLabel info = ((UuidLabel)(this.payload));
        // Nothing is shown while bottomRow is null.
        if (((TortaNoImeService)this.context).bottomRow != null) {
          LinearLayout panel = ((TortaNoImeService)this.context).createColumn();
          panel.setPadding(((TortaNoImeService)this.context).dimens.dpToPx(10), ((TortaNoImeService)this.context).dimens.dpToPx(8), ((TortaNoImeService)this.context).dimens.dpToPx(10), ((TortaNoImeService)this.context).dimens.dpToPx(8));
          GradientDrawable bg = ((TortaNoImeService)this.context).dimens.roundedDrawable(((KeyboardSkin) ((TortaNoImeService)this.context).dimens.theme).surfaceColor, 12);
          bg.setStroke(((TortaNoImeService)this.context).dimens.dpToPx(1), ((KeyboardSkin) ((TortaNoImeService)this.context).dimens.theme).borderColor);
          panel.setBackground(bg);
          TextView label = new TextView(((TortaNoImeService)this.context));
          label.setText(((TortaNoImeService)this.context).localize("delete_question") + " " + info.fullName + "?\n" + ((TortaNoImeService)this.context).localize("delete_warning"));
          label.setTextSize(13.0F);
          label.setTextColor(((KeyboardSkin) ((TortaNoImeService)this.context).dimens.theme).textColor);
          label.setGravity(Gravity.CENTER);
          label.setPadding(((TortaNoImeService)this.context).dimens.dpToPx(4), 0, ((TortaNoImeService)this.context).dimens.dpToPx(4), ((TortaNoImeService)this.context).dimens.dpToPx(4));
          // A fixed 58 dp height holds the question line and the warning line below it.
          panel.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((TortaNoImeService)this.context).dimens.dpToPx(58)));
          ViewGroup buttons = ((TortaNoImeService)this.context).createRowLayout();
          AutoSizeButton cancel = ((TortaNoImeService)this.context).createButton(((TortaNoImeService)this.context).localize("cancel"));
          ((TortaNoImeService)this.context).applySingleLineAutoSize(cancel, 10, 13);
          cancel.setOnClickListener(new IntActionListener(((TortaNoImeService)this.context), this.position, 4));
          buttons.addView(cancel, ((TortaNoImeService)this.context).weightedParams(34, 1.0F));
          AutoSizeButton delete = ((TortaNoImeService)this.context).createButton(((TortaNoImeService)this.context).localize("delete"));
          delete.setTextColor(Color.rgb(194, 35, 45));
          ((TortaNoImeService)this.context).applySingleLineAutoSize(delete, 10, 13);
          delete.setOnClickListener(new PairingClickListener(((TortaNoImeService)this.context), info, 1));
          buttons.addView(delete, ((TortaNoImeService)this.context).weightedParams(34, 1.0F));
          panel.addView(buttons);
          // The popup spans the screen width less 8 dp, with content height, and is anchored at
          // activeButton.
          int popupWidth = ((TortaNoImeService)this.context).getResources().getDisplayMetrics().widthPixels - ((TortaNoImeService)this.context).dimens.dpToPx(8);
          ((TortaNoImeService)this.context).showPopup(panel, ((TortaNoImeService)this.context).activeButton, popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        break;
    }

  }
}
