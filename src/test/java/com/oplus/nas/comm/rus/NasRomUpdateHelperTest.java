package com.oplus.nas.comm.rus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NasRomUpdateHelperTest {
    /** The ROM-update provider: one row with the version and xml it is given. */
    public static class UpdateListProvider extends ContentProvider {
        static int version;
        static String xml;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {version, xml});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private NasRomUpdateHelper helper;

    private class Info extends NasRomUpdateHelper.UpdateInfo {
        String parsed;

        Info(NasRomUpdateHelper outer) {
            outer.super();
        }

        @Override public void parseContentFromXML(String xml) { parsed = xml; }
        @Override public void clear() { parsed = null; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(UpdateListProvider.class, "com.oplus.romupdate.provider.db");
        helper = new NasRomUpdateHelper(RuntimeEnvironment.getApplication(), "test_filter", "test_config.xml");
        helper.primaryInfo = new Info(helper);
        helper.secondaryInfo = new Info(helper);
    }

    @Test
    public void newerProviderDataIsStoredParsedAndMadeActive() throws Exception {
        String xml = "<config><version>7</version></config>";
        UpdateListProvider.version = 7;
        UpdateListProvider.xml = xml;
        helper.primaryInfo.mVersion = 5;

        helper.refreshFromProvider();

        assertEquals(xml, new String(Files.readAllBytes(new File(helper.localFilePath).toPath())));
        assertEquals(xml, ((Info) helper.selectInfo(true)).parsed);
        assertEquals(7, helper.selectInfo(true).getVersion());
        assertNull(((Info) helper.selectInfo(false)).parsed);
    }

    @Test
    public void olderProviderDataIsDropped() {
        UpdateListProvider.version = 3;
        UpdateListProvider.xml = "<config><version>3</version></config>";
        helper.primaryInfo.mVersion = 5;

        helper.refreshFromProvider();

        assertEquals(5, helper.selectInfo(true).getVersion());
        assertNull(((Info) helper.secondaryInfo).parsed);
        assertEquals(false, new File(helper.localFilePath).exists());
    }
}
