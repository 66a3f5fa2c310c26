/*
 * Builds a popup grid of alternate keys on long press. Each key gets an ImeClickListener with the
 * same shift state, and the grid is shown anchored to the pressed key.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tortano.keyboard.ime.TortaNoImeService;

/** Long-press on a key shows the given labels in a popup grid, six per row. */
public final class PopupKeyLongClickListener implements View.OnLongClickListener {
	public final TortaNoImeService service;
	public final String[] labels;
	public final boolean isShifted;

	public PopupKeyLongClickListener(TortaNoImeService service, String[] labels, boolean isShifted) {
		this.service = service;
		this.labels = labels;
		this.isShifted = isShifted;
	}

	@Override
	public boolean onLongClick(View v) {
		service.dismissKeyPreview();
		LinearLayout column = service.createSectionLayout("");
		// Labels are taken in chunks of six, so 8 labels make one row of six and one row of two.
		for (int rowStart = 0; rowStart < labels.length; rowStart += 6) {
			ViewGroup row = service.createRowLayout();
			for (int i = rowStart; i < Math.min(rowStart + 6, labels.length); i++) {
				String label = labels[i];
				View key = service.makeKeyButton(label);
				key.setContentDescription(label);
				key.setOnClickListener(new ImeClickListener(service, isShifted, label));
				// Zero width with weight 1 splits each row's width equally among its keys, at 48
				// dp height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, service.dimens.dpToPx(48),
						1.0f);
				row.addView(key, params);
			}
			column.addView(row);
		}
		// one 48-unit column per key in the widest row, plus padding
		int popupWidth = Math.min(6, labels.length) * 48 + 16;
		// For example, 8 labels give min(6, 8) * 48 + 16 = 304 dp, while 3 labels give 160 dp.
		service.showPopup(column, v, service.dimens.dpToPx(popupWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
		// Returning true marks the long press as consumed.
		return true;
	}
}
