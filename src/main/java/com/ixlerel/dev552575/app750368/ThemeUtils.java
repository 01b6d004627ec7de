package com.ixlerel.dev552575.app750368;

import android.content.Context;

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
}
