/*
 * Click handler whose behaviour is picked by mode, with four untyped slots holding the objects
 * that mode needs. Mode 0 validates a feedback form in MainActivity and starts a BackgroundTask
 * thread to send it. Every other mode treats the context as TortaNoImeService and commits a chosen
 * Chinese conversion, recording it for learning when enabled, before refreshing the composition.
 */
package unnamed;

import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortano.keyboard.app.MainActivity;
import com.tortano.keyboard.ime.TortaNoImeService;

public final class MultiModeClickListener implements View.OnClickListener {
   public final int mode;
   public final ContextWrapper context;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public MultiModeClickListener(ContextWrapper context, Object first, Object second, Object third, Object fourth, int mode) {
      this.mode = mode;
      this.context = context;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public final void onClick(View view) {
      ContextWrapper context = this.context;
      switch(this.mode) {
         case 0: {
             MainActivity activity = (MainActivity) context;
             EditText feedbackText = (EditText) this.first;
             EditText emailText = (EditText) this.second;
             Button sendButton = (Button) this.third;
             Runnable onDone = (Runnable) this.fourth;
             String feedback = feedbackText.getText().toString().trim();

             // Feedback is required after trimming; email is optional, but a non-empty value must
             // match the platform email pattern.
             if (TextUtils.isEmpty(feedback)) {
                 feedbackText.setError(LocaleStrings.get(activity.language, "feedback_required"));
             } else {
                 String email = emailText.getText().toString().trim();
                 if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                     emailText.setError(LocaleStrings.get(activity.language, "email_invalid"));
                 } else {
                     // The button is disabled before the thread starts, so further taps cannot
                     // start a second send while this one runs; the button is passed to the task
                     // together with onDone.
                     sendButton.setEnabled(false);
                     new Thread(new BackgroundTask(activity, feedback, email, sendButton, onDone)).start();
                 }
             }

             return;
         }
         default: {
            TortaNoImeService svc = (TortaNoImeService) context;
             String combined = (String) this.first;
             String converted = (String) this.second;
             ChineseDictionary dict = (ChineseDictionary) this.third;
             String spellingKey = (String) this.fourth;

            StringBuilder chineseBuffer = svc.chineseBuffer;
             // Set before the learning and word checks; it is cleared again below only when
             // converted is a dictionary word.
             svc.committedText = combined + converted;

             if (svc.isEnglishLearningEnabled()) {
                String script = svc.chineseScriptCode();
                 // Keeps only the digits 2 to 9 from spellingKey, so "94'66" gives the key
                 // "spelling:9466".
                 String sugKey = "spelling:" + spellingKey.replaceAll("[^2-9]", "");
                 String normalized = PinyinUtils.normalize(converted);
                 dict.learner.recordUsage(script, sugKey, normalized);
             }

             if (dict.isWord(svc.chineseScriptCode(), converted)) {
                 // A known word resets the buffer to combined plus converted plus an apostrophe
                 // separator and commits that string.
                 chineseBuffer.setLength(0);
                 StringBuilder builder = chineseBuffer.append(combined).append(converted).append('\'');
                 svc.suggestionState.commit(builder.toString());
                 svc.committedText = "";
             }

             // Runs in both cases, so the shown composition matches committedText.
             svc.updateComposition();
             return;
         }
      }
   }
}
