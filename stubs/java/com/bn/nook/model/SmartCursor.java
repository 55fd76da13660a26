/*
 * Stand-in for the platform's cursor over a provider query: it answers column names as the
 * query's projection gives them, without their table prefix ("mappings._id" answers to "_id"),
 * and acts as an empty cursor when the query gave none.
 */
package com.bn.nook.model;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

public class SmartCursor extends CursorWrapper {
    private final String[] mColumnNames;

    public SmartCursor(Cursor wrapped, String[] projection) {
        super(wrapped != null ? wrapped : new MatrixCursor(stripTables(projection)));
        mColumnNames = stripTables(projection);
    }

    private static String[] stripTables(String[] projection) {
        String[] names = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            names[i] = projection[i].substring(projection[i].lastIndexOf('.') + 1);
        }
        return names;
    }

    @Override
    public int getColumnIndex(String columnName) {
        String name = columnName.substring(columnName.lastIndexOf('.') + 1);
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mColumnNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mColumnNames[columnIndex];
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames.clone();
    }
}
