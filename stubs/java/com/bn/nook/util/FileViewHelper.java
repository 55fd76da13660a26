/*
 * Stand-in for the platform's file viewer helper: tells the documents the reader opens.
 */
package com.bn.nook.util;

import java.util.Locale;

public class FileViewHelper {
    /** True for epub and pdf files. */
    public static boolean isDocFile(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase(Locale.US);
        return p.endsWith(".epub") || p.endsWith(".pdf");
    }
}
