package com.telsafen.nehakakkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme values for the screens' player controls, which take the colours of the toolbar
 * theme (the toolbar_theme attribute).
 */
public final class ThemeUtils {

    /** The resource a theme attribute points at, such as a style; 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the themed context. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of the themed context, or fallback when it sets none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute holds, such as colorPrimary. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
