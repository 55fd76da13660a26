/*
 * Stand-in for the platform's style helpers. The caller's "theme_type" extra (an int) names one of
 * the colour themes; it doubles as the colour type handed on to other screens.
 */
package com.bn.nook.util;

import android.content.Intent;

import com.bn.nook.shop.R;

public class StyleUtilities {
    private static final String EXTRA_THEME_TYPE = "theme_type";

    private static final int[] THEMES = {
        R.style.RedTheme, R.style.BlueTheme, R.style.DarkBlueTheme, R.style.GreyTheme,
        R.style.GreenTheme
    };

    /** The style for the intent's theme type, or defaultTheme when it names none. */
    public static int getThemeResource(Intent intent, int defaultTheme) {
        int type = getColorType(intent, -1);
        return (type >= 0 && type < THEMES.length) ? THEMES[type] : defaultTheme;
    }

    public static int getColorType(Intent intent, int defaultType) {
        return intent == null ? defaultType : intent.getIntExtra(EXTRA_THEME_TYPE, defaultType);
    }
}
