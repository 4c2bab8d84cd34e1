// Stand-in for the uni-app host's file provider (private SDK, not served): content://<authority>/root/<file path>.
package io.dcloud.common.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;

public class DCloud_FileProvider extends ContentProvider {
    private static final String ROOT = "/root";

    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(ROOT + Uri.encode(file.getAbsolutePath(), "/")).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath().substring(ROOT.length()));
        String[] columns = projection != null ? projection : new String[]{"_data"};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if ("_data".equals(columns[i])) row[i] = file.getPath();
            else if ("_display_name".equals(columns[i])) row[i] = file.getName();
            else if ("_size".equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return new File(uri.getPath().substring(ROOT.length())).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
