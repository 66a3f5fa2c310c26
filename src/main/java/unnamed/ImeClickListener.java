/*
 * Click handler that closes the service's menu popup and then hands the stored text to the
 * service, through onKeyTyped when fromSuggestion is set and through handleTypedText otherwise.
 */
package unnamed;

import android.view.View;

import com.tortano.keyboard.ime.TortaNoImeService;

public final class ImeClickListener implements View.OnClickListener {
   public final TortaNoImeService service;
   public final boolean fromSuggestion;
   public final String text;

   public ImeClickListener(TortaNoImeService service, boolean fromSuggestion, String text) {
      this.service = service;
      this.fromSuggestion = fromSuggestion;
      this.text = text;
   }

   @Override
   public final void onClick(View view) {
      service.dismissMenuPopup();
      if (fromSuggestion) {
         service.onKeyTyped(text);
      } else {
         service.handleTypedText(text);
      }

   }
}
