package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
  /**
   * The order is fixed: index 0 is android:theme and index 1 the app theme attribute, and
   * obtainAndroidThemeOverlayId reads them by these positions.
   */
  private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {
    android.R.attr.theme, R.attr.theme
  };
  private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

  private static int obtainAndroidThemeOverlayId(Context context, AttributeSet set) {
    TypedArray typedArray = context.obtainStyledAttributes(set, ANDROID_THEME_OVERLAY_ATTRS);
    int androidThemeId = typedArray.getResourceId(0, 0);
    int appThemeId = typedArray.getResourceId(1, 0);
    // The array goes back to the pool here, so both ids are read before it.
    typedArray.recycle();
    // android:theme wins over the app theme attribute; 0 from both means no theme was set in the
    // layout.
    return androidThemeId == 0 ? appThemeId : androidThemeId;
  }

  /**
   * Looks for materialThemeOverlay in the layout attributes first, then in defStyleAttr, then in
   * defStyleRes. Returns 0 when none of them sets it.
   */
  private static int obtainMaterialThemeOverlayId(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    int themeId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return themeId;
  }

  /**
   * Wraps the context in a ContextThemeWrapper only when the style gives a non-zero theme and the
   * context is not already a ContextThemeWrapper with that theme, so nesting never stacks the same
   * overlay twice.
   */
  public static Context wrap(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int themeId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
    // Only a ContextThemeWrapper can report its theme through getThemeResId(); any other context
    // counts as having no overlay.
    boolean hasOverlay = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == themeId;
    if (themeId != 0 && !hasOverlay) {
      Context wrapped = new ContextThemeWrapper(context, themeId);

      // Read through the context that was passed in, so only the layout's own attributes count
      // here and no default style does.
      int androidThemeId = obtainAndroidThemeOverlayId(context, attrs);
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
