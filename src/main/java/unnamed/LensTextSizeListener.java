/*
 * Seek-bar listener for the lens overlay text size. While the user drags, it updates the label and
 * the accessibility description and previews the size on the running overlay. On release it saves
 * the size under "text_size_sp" in the "tortano_lens_layout" preferences, applies it again and
 * shows feedback. Sizes sent or saved are clamped to 12 to 24, so progress 30 becomes 24 and
 * progress 5 becomes 12.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortano.keyboard.ime.TortaNoImeService;
import com.tortano.keyboard.lens.LensOverlayService;

public final class LensTextSizeListener implements SeekBar.OnSeekBarChangeListener {
   public final TortaNoImeService service;
   public final TextView label;

   public LensTextSizeListener(TortaNoImeService service, TextView label) {
      this.service = service;
      this.label = label;
   }

   @Override
   public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      // Changes made from code are ignored, so setting the progress programmatically does not
      // trigger a preview.
      if (!fromUser) {
         return;
      }

      label.setText(LocaleStrings.get(service.settings, "lens_words_size", new Object[]{progress}));
      // The description text receives the current value and the 12 and 24 bounds as format
      // arguments.
      bar.setContentDescription(LocaleStrings.get(service.settings, "lens_slider", new Object[]{progress, 12, 24}));

      // Preview live while dragging
      int clamped = Math.max(12, Math.min(24, progress));
      LensOverlayService svc = LensOverlayService.instance;
      if (svc != null) {
         // instance is null when the overlay service is not running, and then the preview is
         // skipped. Otherwise the update is posted to the service's main handler instead of
         // running on this thread.
         svc.mainHandler.post(new TextSizeUpdater(svc, clamped));
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar bar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar bar) {
      int progress = bar.getProgress();
      // Save to prefs so it persists
      SharedPreferences prefs = service.getSharedPreferences("tortano_lens_layout", Context.MODE_PRIVATE);
      int clamped = Math.max(12, Math.min(24, progress));
      // apply() writes the preference asynchronously, so the value is stored without blocking the
      // touch thread.
      prefs.edit().putInt("text_size_sp", clamped).apply();

      // Apply now
      clamped = Math.max(12, Math.min(24, clamped));
      LensOverlayService svc = LensOverlayService.instance;
      if (svc != null) {
         svc.mainHandler.post(new TextSizeUpdater(svc, clamped));
      }
      service.showFeedback(LocaleStrings.get(service.settings, "lens_words_size", new Object[]{progress}));
   }
}
