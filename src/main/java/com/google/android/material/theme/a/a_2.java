package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.o.d_2;

import c.a.b.b.b_2;

public class a_2 {
  private static final int[] a = {
    android.R.attr.theme, b_2.G
  };
  private static final int[] b = {b_2.w};

  private static int a(Context context, AttributeSet set) {
    TypedArray typedArray = context.obtainStyledAttributes(set, a);
    int androidThemeId = typedArray.getResourceId(0, 0);
    int appThemeId = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    // android:theme wins over the app theme attribute; 0 from both means no theme was set in the
    // layout.
    return androidThemeId == 0 ? appThemeId : androidThemeId;
  }

  private static int b(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
    int themeId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return themeId;
  }

  /**
   * Wraps the context in a d_2 only when the style gives a non-zero theme and the context is not
   * already a d_2 with that theme, so nesting never stacks the same overlay twice.
   */
  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int themeId = b(context, attrs, defStyleAttr, defStyleRes);
    // Only a d_2 can report its theme through c(); any other context counts as having no overlay.
    boolean hasOverlay = (context instanceof d_2) && ((d_2) context).c() == themeId;
    if (themeId != 0 && !hasOverlay) {
      Context wrapped = new d_2(context, themeId);

      int androidThemeId = a(context, attrs);
      if (androidThemeId != 0) {
        // Applied last with force set, so an android:theme from the layout overrides the overlay's
        // values.
        wrapped.getTheme().applyStyle(androidThemeId, true);
      }
      return wrapped;
    }
    return context;
  }
}
