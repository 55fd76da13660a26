/*
 * Stand-in for the platform's text formatting helpers.
 */
package com.bn.nook.util;

import android.text.Html;
import android.text.TextUtils;

public class FormatUtils {
    /** The display text of server HTML (tags dropped, entities decoded, breaks kept); "" for null or empty. */
    public static String prepareHtmlText(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        return Html.fromHtml(html).toString().trim();
    }
}
