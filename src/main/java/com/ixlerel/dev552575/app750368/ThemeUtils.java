package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads layout and theme values for the screens.
 */
public class ThemeUtils {

    /**
     * True where the screen is wide enough for lists of several columns (res/values-sw600dp).
     */
    public static boolean isMultiColumn(Context context) {
        return context.getResources().getBoolean(R.bool.multi_column);
    }

    /**
     * The width in pixels that a multi-column list divides among its columns.
     */
    public static int getTargetLayoutWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_layout_width);
    }

    /**
     * The resource id a theme attribute points at (a style, say), or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * The color a theme attribute holds.
     */
    public static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * A theme's primary and secondary text colors, read by getForegroundColor and getAccentColor.
     */
    public static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getForegroundColor(TypedArray themeAttributes) {
        return themeAttributes.getColor(0, 0);
    }

    /**
     * The theme's secondary text color, which the screens give their inactive indicators;
     * fallbackColor when the theme has none.
     */
    public static int getAccentColor(TypedArray themeAttributes, int fallbackColor) {
        return themeAttributes.getColor(1, fallbackColor);
    }
}
