// Stands in for the ROM-update app: its provider com.oplus.romupdate.provider.db/update_list
// (rows of filtername, version, xml; register it in a test) and its announcement of new data
// (the ROM_UPDATE_CONFIG_SUCCESS broadcast and the RomUpdateObserver listeners).
package com.oplus.romupdate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RomUpdateProvider extends ContentProvider {
    /** filtername → {version, xml} */
    public static final Map<String, Object[]> rows = new ConcurrentHashMap<>();

    /** Stores a row and announces it as the ROM-update app does. */
    public static void publish(Context context, String filterName, int version, String xml) {
        rows.put(filterName, new Object[] {version, xml});
        ArrayList<String> list = new ArrayList<>();
        list.add(filterName);
        context.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", list));
        RomUpdateObserver.getInstance().notifyUpdate(context, filterName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Selection is filtername="name"; projection columns are version and xml. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        String[] columns = projection != null ? projection : new String[] {"version", "xml"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String name = selection == null ? "" : selection.replaceAll("^filtername=\"(.*)\"$", "$1");
        Object[] row = rows.get(name);
        if (row != null) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = "version".equals(columns[i]) ? row[0] : "xml".equals(columns[i]) ? row[1] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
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
