/*
 * Checks under Robolectric how MaterialThemeOverlay.wrap builds a themed context from a widget
 * style. When the style names an overlay, the given context is wrapped in a ContextThemeWrapper
 * carrying that overlay. A context that is already such a wrapper is not wrapped again. When there
 * is no overlay, the same context comes back. The last test checks that an android:theme attribute
 * in the layout's attributes is still applied on top of the overlay.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // a style whose materialThemeOverlay is ThemeOverlay.MaterialComponents.BottomAppBar.Primary
    private static final int STYLE = R.style.Widget_MaterialComponents_BottomAppBar_Colored;
    private static final int OVERLAY = R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary;

    @Test
    public void overlayWrapsContextOnce() {
        Context wrapped = MaterialThemeOverlay.wrap(app, null, 0, STYLE);
        assertEquals(OVERLAY, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertSame(app, ((ContextThemeWrapper) wrapped).getBaseContext());
        // Wrapping the result again with the same style returns it unchanged, so the overlay is
        // not stacked twice.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, null, 0, STYLE));
        // another theme wrapper is wrapped in the overlay
        Context other = new ContextThemeWrapper(app, R.style.Theme_MaterialComponents);
        assertNotSame(other, MaterialThemeOverlay.wrap(other, null, 0, STYLE));
    }

    @Test
    public void noOverlayGivesSameContext() {
        // Both a style of 0 and a style that sets no materialThemeOverlay give back the app
        // context itself.
        assertSame(app, MaterialThemeOverlay.wrap(app, null, 0, 0));
        assertSame(app, MaterialThemeOverlay.wrap(app, null, 0, R.style.Widget_MaterialComponents_BottomAppBar));
    }

    @Test
    public void androidThemeOfLayoutGoesOverOverlay() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.theme, "@style/AppTheme.ActionBar").build();
        TypedValue value = new TypedValue();
        // Without attributes the overlay alone does not turn windowActionBar on; the check is
        // false when the attribute does not resolve or its data is 0.
        assertFalse(MaterialThemeOverlay.wrap(app, null, 0, STYLE).getTheme().resolveAttribute(R.attr.windowActionBar, value, true)
                && value.data != 0);
        Context wrapped = MaterialThemeOverlay.wrap(app, attrs, 0, STYLE);
        assertEquals(OVERLAY, ((ContextThemeWrapper) wrapped).getThemeResId());
        // With the layout's android:theme, windowActionBar resolves non-zero while the wrapper's
        // theme resource is still the overlay, so the layout theme is applied in addition to the
        // overlay.
        assertTrue(wrapped.getTheme().resolveAttribute(R.attr.windowActionBar, value, true) && value.data != 0);
    }
}
