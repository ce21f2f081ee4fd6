/*
 * Supplies theme resources for light and dark modes: each style getter picks one of a fixed pair
 * of style ids from the darkTheme flag, and each palette getter returns one of two color arrays of
 * equal length. The drawable helpers load a resource and apply a tint through DrawableCompat,
 * which works across API levels.
 */
package es.dradato.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import es.dradato.R;

public class ThemeHelper {

  /**
   * From Lollipop the theme-aware getDrawable overload is used so theme attributes inside the
   * drawable resolve; earlier versions use the plain overload. The tint is applied to the same
   * drawable that is returned.
   */
  public static Drawable getTintedDrawable(Context context, int id, int color) {
    final Drawable mDrawable;
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      mDrawable = context.getResources().getDrawable(id, context.getTheme());
    } else {
      mDrawable = context.getResources().getDrawable(id);
    }
    androidx.core.graphics.drawable.DrawableCompat.setTint(mDrawable, color);
    return mDrawable;
  }


  public static void setDrawableTint(Drawable drawable, int color) {
    androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
  }

  /**
   * Each style getter maps false to the light style and true to the dark one, so callers pass the
   * same flag to all of them for a consistent look.
   */
  public static int getMainThemeStyle(boolean darkTheme) {
    // Light theme
    if (!darkTheme) return R.style.Theme_Main_Light;
    // Dark Theme
    return R.style.Theme_Main_Dark;
  }

  public static int getProfileThemeStyle(boolean darkTheme) {
    // Light theme
    if (!darkTheme) return R.style.ProfileTheme;
    // Dark Theme
    return R.style.ProfileThemeDark;
  }

  public static int getBottomSheetStyle(boolean darkTheme) {
    // Light theme
    if (!darkTheme) return R.style.BottomSheetNormal;
    // Dark Theme
    return R.style.BottomSheetDark;
  }

  public static int getDialogFullStyle(boolean darkTheme) {
    // Light theme
    if (!darkTheme) return R.style.DialogFull;
    // Dark Theme
    return R.style.DialogFullDark;
  }

  public static int getDialogNormalStyle(boolean darkTheme) {
    // Light theme
    if (!darkTheme) return R.style.DialogNormal;
    // Dark Theme
    return R.style.DialogNormalDark;
  }

  /**
   * The light and dark arrays each hold 18 packed color ints, so an index picked in one theme
   * points at a matching slot in the other; a new array is built on every call, so callers may
   * change it freely.
   */
  public static int[] getPaletteOne(boolean darkTheme){
    if (!darkTheme) {
      return new int[] {-769226, -1499549, -6543440, -10011977, -12627531, -14575885,
          -16537100, -16728876, -16738680, -11751600, -7617718, -3285959,
              -16121, -26624, -43230, -8825528, -9079435, -10453621};
    }
      return new int[] {-1074534, -749647, -3238952, -5005861, -6313766, -7288071,
          -8268550, -8331542, -8336444, -5908825, -3808859, -1642852,
              -8062, -13184, -21615, -4412764, -1118482, -5194043};
  }

  /**
   * Both the light and the dark array hold 19 colors and are built anew on each call, keeping
   * indexes valid across a theme switch.
   */
  public static int[] getPaletteTwo(boolean darkTheme){
    if (!darkTheme) {
      return new int[] {-37120, -5635841, -1754827, -8604862, -9823334,
          -14059009, -15374912, -16750244, -12345273, -16743537, -8630785,
              -3862174, -16537100, -14142061, -8227049, -37632, -28928, -4776932,
              -2817799
      };
    }
      return new int[] {-10929, -1982745, -1074534, -3342448, -4560696,
          -8211969, -10720320, -8336444, -5908825, -8331542, -5011201,
          -49023, -8268550, -6313766, -1642852, -21696, -8062,
          -1092784, -1408772};
  }

  /**
   * Both arrays hold 16 entries and share the same first and last values, so those slots look
   * alike in either theme.
   */
  public static int[] getPaletteThree(boolean darkTheme){
    if (!darkTheme) {
      return new int[] {16777215, 1118481, 1713022, 3046706, 16007990,
          7951688, 10233776, 16485376, 16771584, 13491257, 32896, 58879,
          2718207, 16728193, 6381921, 14737632
      };
    }
      return new int[] {16777215, 2236962, 4149685, 8505220, 15037299,
          10586239, 12216520, 16758605, 16777101, 14477173, 8440772,
          11725810, 6600182, 16744619, 10395294, 14737632
      };

  }
}
