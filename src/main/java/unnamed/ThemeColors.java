/*
 * Light or dark colour palette for the app's screens, plus helpers that read the stored theme
 * setting and apply it. applyTheme picks the activity style. applyWindowColors paints the system
 * bars and window background, sets bar icon contrast through an insets controller chosen by API
 * level, and returns the palette so callers can colour their own views.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;

import com.tortano.keyboard.demo.R;

public final class ThemeColors {
   public static final int LIGHT_BORDER_COLOR = Color.rgb(222, 225, 230);
   public final boolean dark;
   public final int backgroundColor;
   public final int surfaceColor;
   public final int borderColor;
   public final int primaryTextColor;
   public final int secondaryTextColor;
   public final int accentColor;
   public final int buttonBackground;

   public ThemeColors(final boolean dark) {
      this.dark = dark;
      this.backgroundColor = dark ? Color.rgb(27, 29, 32) : Color.rgb(247, 251, 250);
      int surface;
      if (dark) {
         surface = Color.rgb(43, 46, 50);
      } else {
         surface = Color.WHITE;
      }

      this.surfaceColor = surface;
      // In dark mode the border takes the surface colour, so borders do not stand out from
      // surfaces; light mode uses the fixed light grey.
      this.borderColor = !dark ? LIGHT_BORDER_COLOR : surface;
      this.primaryTextColor = dark ? Color.rgb(242, 244, 247) : Color.rgb(35, 43, 54);
      this.secondaryTextColor = dark ? Color.rgb(180, 186, 194) : Color.rgb(74, 86, 84);
      this.accentColor = dark ? Color.rgb(84, 205, 191) : Color.rgb(18, 82, 75);
      if (dark) {
         this.buttonBackground = Color.rgb(65, 69, 75);
         return;
      }

      this.buttonBackground = Color.rgb(225, 232, 235);
   }

   public static final void applyTheme(Activity activity) {
      // The stored value is resolved first, and anything that does not resolve to "dark" selects
      // the light style.
      activity.setTheme("dark".equals(LocaleStrings.resolveTheme(activity, LocaleStrings.storedTheme(activity))) ? R.style.AppThemeDark : R.style.AppTheme);
   }

   public static final ThemeColors applyWindowColors(Activity activity) {
      boolean dark = "dark".equals(LocaleStrings.resolveTheme(activity, LocaleStrings.storedTheme(activity)));
      final ThemeColors colors = new ThemeColors(dark);
      Window window = activity.getWindow();
      int background = colors.backgroundColor;
      window.setStatusBarColor(background);
      activity.getWindow().setNavigationBarColor(background);
      activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
      Window insetsWindow = activity.getWindow();
      activity.getWindow().getDecorView();
      AppState controller;
      // Android 11 (R) and later get WindowInsetsHelper and older versions get
      // LegacyInsetsController; both are used through the AppState type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         controller = new WindowInsetsHelper(insetsWindow);
      } else {
         controller = new LegacyInsetsController(insetsWindow);
      }

      // Light bars draw dark icons, which are chosen only on the light background so the icons
      // stay visible.
      boolean light = !dark;
      controller.setLightStatusBars(light);
      controller.setLightNavigationBars(light);
      // Only Android 10 (Q) and later have system bar contrast enforcement, so these calls are
      // limited to those versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         WindowStyleUtils.disableStatusBarContrast(activity.getWindow());
         WindowStyleUtils.disableNavigationBarContrastEnforced(activity.getWindow());
      }

      return colors;
   }
}
