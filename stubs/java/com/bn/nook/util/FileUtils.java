/*
 * Stand-in for the platform's file helpers.
 */
package com.bn.nook.util;

import java.io.File;

public class FileUtils {
    /** False for a null path. */
    public static boolean doesFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** The last segment of the path. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
