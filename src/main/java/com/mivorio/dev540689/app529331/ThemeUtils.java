package com.mivorio.dev540689.app529331;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public class ThemeUtils {
    /** The screens' own default control colour (white at 87 %). */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;
    /** Alpha of a dimmed colour (54 %). */
    private static final int SECONDARY_ALPHA = 0x8A;

    /** The style resource id the theme attribute points at, 0 if the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The theme's secondary text colour, or the primary colour dimmed. */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int dimmed = (primaryColor & 0x00FFFFFF) | (SECONDARY_ALPHA << 24);
        return getColor(context, android.R.attr.textColorSecondary, dimmed);
    }

    /** The colour value of a theme attribute, transparent if the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, Color.TRANSPARENT);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
