/*
 * Resolves theme attributes and reads colours from themed contexts. A caller turns an attribute
 * into a theme resource id, wraps a context in that theme with getThemedContext, then reads
 * colours from the wrapped context. Both colour reads go through readColor, which falls back to
 * DEFAULT_COLOR when the theme sets no value.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme: the screens resolve their toolbar theme and tint the playback
 * controls with its text colour.
 */
public final class ThemeUtils
{
    // The screens' default control colour, 87% white.
    private static final int DEFAULT_COLOR = 0xdfffffff;

    private ThemeUtils() {
    }

    // The resource id an attribute of the context's theme points at, or 0 when it is not set.
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The context with the given theme (or theme overlay) applied.
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The primary text colour of the themed context; 87% white when the theme has none.
    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    // The colour at the alpha of the themed context's secondary text colour.
    public static int getTintedColor(Context themed, int color) {
        int secondary = readColor(themed, android.R.attr.textColorSecondary, DEFAULT_COLOR);
        // Keeps the colour's RGB and takes only the alpha byte: with color 0xff336699 and a
        // secondary colour of 0x8a000000 the result is 0x8a336699.
        return (color & 0x00ffffff) | (secondary & 0xff000000);
    }

    private static int readColor(Context themed, int attr, int defaultColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = array.getColorStateList(0);
            // Only the state list's default colour is used, so pressed or disabled variants are
            // ignored; an unset attribute gives null and so the fallback.
            return colors != null ? colors.getDefaultColor() : defaultColor;
        } finally {
            array.recycle();
        }
    }
}
