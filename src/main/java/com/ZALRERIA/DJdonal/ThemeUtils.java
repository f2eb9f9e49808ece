/*
 * Static helpers that resolve theme attributes and styles into resource ids and ARGB colours, and
 * derive control and indicator colours by replacing a colour's alpha byte.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours the audio controls take from the screen's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource an attribute of the context's theme points at, or 0.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A colour attribute that points at a resource is loaded from it; a literal colour is read
     * from data; an attribute the theme lacks gives 0, which is fully transparent.
     */
    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The foreground (primary text) colour of a theme such as the toolbar's.
     */
    static int resolveThemeColor(Context context, int themeId) {
        TypedArray values = context.obtainStyledAttributes(themeId, new int[]{android.R.attr.textColorPrimary});
        // Falls back to white when the style sets no primary text colour.
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * Controls are drawn in the colour at alpha 0xDF.
     */
    static int toControlColor(int color) {
        // For example, 0xFF336699 becomes 0xDF336699.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }

    /**
     * Inactive indicators take the control colour at two fifths of the theme colour's alpha.
     */
    static int toIndicatorColor(int themeColor, int controlColor) {
        // The arithmetic is integer, so theme alpha 255 gives 102 (0x66), and control colour
        // 0xDF336699 becomes 0x66336699.
        return (controlColor & 0x00FFFFFF) | ((Color.alpha(themeColor) * 2 / 5) << 24);
    }
}
