/*
 * Stand-in for the device's media provider, for side-loaded documents (authority com.bn.nook.media).
 * content://com.bn.nook.media/internal/docs/media/<file name> is the document <file name> in the
 * "documents" folder of the app's files directory; its row is read from the file itself.
 */
package com.bn.nook.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bn.nook.util.FileViewHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SideLoadedDocsProvider extends ContentProvider {
    private static final String[] COLUMNS = {
        "_data", "_display_name", "title", "authors", "product_type", "launcher_type",
        "thumb_image", "cover_image", "date_last_accessed", "_size"
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row for an existing document, else none. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = fileOf(uri);
        if (file != null && file.isFile()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = valueOf(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private File fileOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4 || !"media".equals(segments.get(2))) {
            return null;
        }
        return new File(new File(getContext().getFilesDir(), "documents"), segments.get(3));
    }

    private static Object valueOf(File file, String column) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if ("_data".equals(column)) {
            return file.getPath();
        } else if ("_display_name".equals(column)) {
            return name;
        } else if ("title".equals(column)) {
            return dot > 0 ? name.substring(0, dot) : name;
        } else if ("product_type".equals(column)) {
            // an e-book for the documents the reader opens, else none
            return FileViewHelper.isDocFile(file.getPath()) ? 1 : 0;
        } else if ("launcher_type".equals(column)) {
            return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : null;
        } else if ("date_last_accessed".equals(column)) {
            return file.lastModified() / 1000;
        } else if ("_size".equals(column)) {
            return file.length();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
