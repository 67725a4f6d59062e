/*
 * Returns the sans-serif-light family in normal style, created anew by name on each call.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class StyleUtils {

    /**
     * The temperature's typeface.
     */
    public static Typeface getFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
