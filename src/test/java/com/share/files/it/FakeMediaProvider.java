/*
 * Serves MediaStore-style queries from two static in-memory tables, filled through add before the
 * provider is registered; query picks the table by the URI path and returns, for each stored row,
 * the projected columns in projection order.
 */
package com.share.files.it;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's media store: rows a test adds, answered for video or audio queries. */
public class FakeMediaProvider extends ContentProvider {

    /**
     * Static, so rows outlive a test; tests clear both lists before adding.
     */
    static final List<Map<String, Object>> videos = new ArrayList<>();
    static final List<Map<String, Object>> audio = new ArrayList<>();

    /**
     * Arguments alternate column name then value, e.g. (DATA, path, _ID, 1L) makes a two-column
     * row; an odd count throws.
     */
    static void add(List<Map<String, Object>> table, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        table.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Any URI whose path lacks "video" is answered from the audio table.
        for (Map<String, Object> row : uri.getPath().contains("video") ? videos : audio) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns a row lacks come back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
