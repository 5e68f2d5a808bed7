/*
 * Tests how NasRomUpdateHelper chooses its configuration text. It reads the bundled asset unless
 * the local copy carries a newer version, and it takes rows published through RomUpdateProvider
 * once they reach it through RomUpdateObserver. setUp empties the observer's listeners and the
 * provider's rows, so nothing registered in one test carries into the next. helper() builds a
 * fresh helper whose two UpdateInfo slots store the raw XML instead of parsing it, so the
 * assertions can compare text directly.
 */
package com.oplus.nas.comm.rus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.oplus.romupdate.RomUpdateObserver;
import com.oplus.romupdate.RomUpdateProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RomUpdateBaseTest {
    static final String FILTER = "network_data_dpiconfig";

    /**
     * Keeps the XML exactly as it was handed over; clear() sets it back to null, which lets a test
     * see that a slot was never filled.
     */
    private class Info extends NasRomUpdateHelper.UpdateInfo {
        String parsed;

        Info(NasRomUpdateHelper outer) {
            // UpdateInfo is an inner class of NasRomUpdateHelper, so the qualified super call has
            // to name the enclosing helper.
            outer.super();
        }

        @Override public void parseContentFromXML(String xml) { parsed = xml; }
        @Override public void clear() { parsed = null; }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RomUpdateObserver.getInstance().listeners.clear();
        RomUpdateProvider.rows.clear();
    }

    private NasRomUpdateHelper helper() {
        NasRomUpdateHelper helper = new NasRomUpdateHelper(context, FILTER, FILTER + ".xml");
        helper.primaryInfo = new Info(helper);
        helper.secondaryInfo = new Info(helper);
        return helper;
    }

    private static String parsed(NasRomUpdateHelper helper) {
        // The tests treat selectInfo(true) as the active slot and read both the text and the
        // version from it.
        return ((Info) helper.selectInfo(true)).parsed;
    }

    @Test
    public void assetIsReadUnlessTheLocalCopyIsNewer() throws Exception {
        NasRomUpdateHelper helper = helper();
        File local = new File(helper.localFilePath);
        helper.loadLocalOrAsset();
        assertTrue(parsed(helper).contains("OPLUS_DPI_APPS"));
        assertEquals(1, helper.selectInfo(true).getVersion());
        // Loading from the asset alone does not create the local file.
        assertFalse(local.exists());

        // Version 0 is older than the asset's version 1, so the asset is used and its text
        // replaces the local file.
        Files.write(local.toPath(), "<c><version>0</version></c>".getBytes());
        helper = helper();
        helper.loadLocalOrAsset();
        assertTrue(parsed(helper).contains("OPLUS_DPI_APPS"));
        assertTrue(new String(Files.readAllBytes(local.toPath())).contains("OPLUS_DPI_APPS"));

        // Version 5 is newer than the asset's 1, so the local text is used. The expected value
        // ends with a newline that the file does not contain, so the read adds it.
        Files.write(local.toPath(), "<c><version>5</version></c>".getBytes());
        helper = helper();
        helper.loadLocalOrAsset();
        assertEquals("<c><version>5</version></c>\n", parsed(helper));
    }

    @Test
    public void publishedRowReachesTheHelperThroughTheObserver() throws Exception {
        // Registers the provider under this authority so that publish() below can reach it.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        NasRomUpdateHelper helper = helper();
        helper.loadLocalOrAsset();
        String xml = "<c><version>3</version></c>";

        RomUpdateProvider.publish(context, FILTER, 3, xml);

        assertEquals(xml, parsed(helper));
        assertEquals(3, helper.selectInfo(true).getVersion());
        // The published data fills only the active slot; the other slot stays cleared. The local
        // file now holds the published text.
        assertNull(((Info) helper.selectInfo(false)).parsed);
        assertEquals(xml, new String(Files.readAllBytes(new File(helper.localFilePath).toPath())));

        // data not newer than the active version is dropped
        RomUpdateProvider.publish(context, FILTER, 2, "<c><version>2</version></c>");

        assertEquals(xml, parsed(helper));
        assertEquals(3, helper.selectInfo(true).getVersion());
    }
}
