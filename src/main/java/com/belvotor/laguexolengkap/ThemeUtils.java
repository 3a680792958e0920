/*
 * Static helpers that read colour and style attributes from a Theme: each colour lookup goes
 * through getColor, which reads one attribute through a TypedArray and falls back to a default,
 * while getTheme builds a separate Theme from a style resource to read from.
 */
package com.belvotor.laguexolengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns 0, a fully transparent colour, when the attribute is absent from the context's
     * theme.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The style an attribute of the current theme points at, or 0 when it points at none.
     */
    public static int getToolbarThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows attribute references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    public static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the array is released even when getColor throws.
            a.recycle();
        }
    }
}
