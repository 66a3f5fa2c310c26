/*
 * Single click handler for LegalActivity that chooses its action by kind. Kind 0 shows the legal
 * page, 1 finishes the activity, and 2 starts an internal contact intent. Kind 3 opens the system
 * app-details settings for this package, 4 builds and shows the delete screen, and any other kind
 * shows the notice list. Kind 4 reuses this class with kind 0 for its back button and hands the
 * delete button to ClickHandler.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortano.keyboard.app.LegalActivity;
import com.tortano.keyboard.app.MainActivity;

public final class LegalClickListener implements View.OnClickListener {
   public final int kind;
   public final LegalActivity activity;

   public LegalClickListener(LegalActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      switch (this.kind) {
         case 0: {
            this.activity.showLegalPage();
            return;
         }
         case 1: {
            this.activity.finish();
            return;
         }
         case 2: {
            LegalActivity activity = this.activity;
            Intent intent = MainActivity.createInternalIntent(activity, "com.tortano.keyboard.CONTACT_DEVELOPER");
            activity.startActivity(intent);
            return;
         }
         case 3: {
            LegalActivity activity = this.activity;
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            StringBuilder uri = new StringBuilder("package:");
            uri.append(activity.getPackageName());
            // The URI is "package:" followed by this app's own package name, which tells the
            // settings screen which app's details to open.
            intent.setData(Uri.parse(uri.toString()));
            activity.startActivity(intent);
            return;
         }
         case 4: {
            LegalActivity activity = this.activity;
            activity.deleteScreenShown = true;
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding values are in dp and are converted to pixels by activity.dp. The bottom
            // padding is larger than the top.
            layout.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(36));
            layout.setBackgroundColor(activity.theme.backgroundColor);
            Button backButton = activity.createButton("\u2039  " + LocaleStrings.get(activity.language, "back"));
            // The back button uses kind 0 of this listener, so pressing it returns to the legal
            // page.
            backButton.setOnClickListener(new LegalClickListener(activity, 0));
            layout.addView(backButton, activity.createLayoutParams(activity.dp(50), 0));
            String title = LocaleStrings.get(activity.language, "delete_title");
            TextView titleView = activity.createTextView(26, activity.theme.accentColor, title);
            titleView.setTypeface(null, Typeface.BOLD);
            layout.addView(titleView, activity.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 20));
            TextView messageView = activity.createTextView(16, activity.theme.secondaryTextColor, LocaleStrings.get(activity.language, "delete_message"));
            messageView.setLineSpacing(0.0F, 1.18F);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(messageView);
            // Height 0 with weight 1 lets the scroll view take whatever height the back button,
            // title and delete button leave. This keeps the delete button at the bottom while a
            // long message scrolls.
            layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            Button deleteButton = activity.createButton(LocaleStrings.get(activity.language, "delete"));
            deleteButton.setTextColor(Color.rgb(190, 32, 43));
            // The click handler receives both the activity and this button.
            deleteButton.setOnClickListener(new ClickHandler(activity, deleteButton, 0));
            layout.addView(deleteButton, activity.createLayoutParams(activity.dp(56), 22));
            activity.showScreen(layout);
            return;
         }
         default: {
            // Any kind other than 0 to 4 lands here.
            this.activity.showNoticeList();
         }
      }
   }
}
