/*
 * Keeps one configuration XML in step across three sources: a copy in the app's files directory, a
 * bundled asset, and a content provider row keyed by filter name. Two UpdateInfo slots hold parsed
 * content; primaryActive decides which is active, and selectInfo returns the active or the
 * inactive slot. isOlderVersion both rejects content whose version is below the active one and
 * records accepted versions. loadLocalOrAsset seeds the active slot, while refreshFromProvider,
 * run from the registered listener, parses new content into the inactive slot and then swaps the
 * two.
 */
package com.oplus.nas.comm.rus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;

import com.oplus.romupdate.RomUpdateObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NasRomUpdateHelper {
    /**
     * Read once at class load from a system property, default false; it only gates extra debug
     * logging.
     */
    public static final boolean assertPanic;

    public Context context;
    public UpdateInfo primaryInfo;
    public UpdateInfo secondaryInfo;
    public String filterName;
    /**
     * True means primaryInfo is active. Either info field may be null; selectInfo returns whatever
     * the chosen field holds.
     */
    public boolean primaryActive = true;
    public String assetName = "";
    public String localFilePath = "";
    public static final Uri updateListUri =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");

    static {
        assertPanic = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    }


    /**
     * Example: with str2 "a.xml", assetName becomes "rus/a.xml" and localFilePath becomes the
     * files directory plus "/a.xml". The listener is registered under filter name str and calls
     * refreshFromProvider on each notification.
     */
    public NasRomUpdateHelper(Context context, String str, String str2) {
        this.context = context;
        this.filterName = str;
        this.assetName = "rus" + File.separator + str2;
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir());
        sb.append(File.separator);
        sb.append(str2);
        this.localFilePath = sb.toString();
        RomUpdateObserver.getInstance().register(str, new NasRomUpdateHelper$1(this));
    }

    public final String readWhiteListFromProvider() {
        String[] strArr = {"version", "xml"};
        Cursor cursor = null;
        String str = null;
        try {
            Context context2 = this.context;
            if (context2 == null) {
                return null;
            }
            // Only the first row is read. Null is returned when there is no context, no matching
            // row, or the query throws; the cursor is closed in every case.
            cursor = context2.getContentResolver().query(updateListUri, strArr, "filtername=\"" + this.filterName + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("version");
                int columnIndex2 = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                int i = cursor.getInt(columnIndex);
                str = cursor.getString(columnIndex2);
                Log.d("NasRomUpdateHelper", "White List updated, version = " + i);
            }
        } catch (Exception exc) {
            Log.w("NasRomUpdateHelper", "We can not get white list data from provider, because of " + exc);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return str;
    }

    public final void refreshFromProvider() {
        try {
            String readWhiteListFromProvider = readWhiteListFromProvider();
            if (readWhiteListFromProvider == null) {
                if (assertPanic) {
                    Log.d("NasRomUpdateHelper", " getUpdateFromProvider data is null " + this.filterName);
                    return;
                }
                return;
            }
            // Besides rejecting lower versions, this call stores the new version in the active
            // slot, which the version copy after the swap relies on.
            if (isOlderVersion(readWhiteListFromProvider)) {
                return;
            }
            // The local copy is rewritten before the inactive slot is checked, so it changes even
            // when there is no slot to parse into.
            writeFile(readWhiteListFromProvider, this.localFilePath);
            if (selectInfo(false) == null) {
                return;
            }
            selectInfo(false).parseContentFromXML(readWhiteListFromProvider);
            // the freshly parsed info becomes the active one
            this.primaryActive = !this.primaryActive;
            // After the swap, the inactive slot is the previously active one, whose mVersion
            // isOlderVersion already raised to the new content's version. Copying it gives the new
            // active slot that version before the old slot is cleared.
            selectInfo(true).mVersion = selectInfo(false).mVersion;
            selectInfo(false).clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Parsed copy of one configuration; mVersion is -1 until a version is recorded. The content
     * methods here do nothing and return false.
     */
    public class UpdateInfo {
        public long mVersion = -1;


        public void dump() {
        }

        public long getVersion() {
            return this.mVersion;
        }

        /**
         * Compares the text of the first version element with mVersion. It returns true only when
         * a version is already stored and is greater; otherwise it stores the new value. Examples:
         * stored -1, new 5 gives false and stores 5; stored 7, new 5 gives true and keeps 7;
         * stored 5, new 5 or 7 gives false and stores the new value. A missing element or parse
         * error returns false and stores nothing.
         */
        public boolean updateToLowerVersion(String xml) {
            String str = null;
            try {
                XmlPullParser newPullParser = Xml.newPullParser();
                newPullParser.setInput(new StringReader(xml));
                for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
                    String name = newPullParser.getName();
                    if (eventType == XmlPullParser.START_TAG && name.equals("version")) {
                        // Moves to the event after the start tag; an element with no text leaves
                        // str null. Non-numeric text makes parseLong throw NumberFormatException,
                        // which is not caught here.
                        newPullParser.next();
                        str = newPullParser.getText();
                        break;
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            if (str == null) {
                return false;
            }
            long j = this.mVersion;
            if (j == -1) {
                this.mVersion = Long.parseLong(str);
                return false;
            }
            boolean z = j > Long.parseLong(str);
            if (!z) {
                this.mVersion = Long.parseLong(str);
            }
            return z;
        }

        public void parseContentFromXML(String xml) {
        }

        public boolean clone(UpdateInfo updateInfo) {
            return false;
        }

        public boolean insert(int index, String value) {
            return false;
        }

        public void clear() {
        }
    }


    public final UpdateInfo selectInfo(boolean z) {
        if (z) {
            return this.primaryActive ? this.primaryInfo : this.secondaryInfo;
        }
        return this.primaryActive ? this.secondaryInfo : this.primaryInfo;
    }

    /**
     * Reads the local copy if it exists, else the asset, and passes the result to isOlderVersion,
     * which records its version in the active slot. When a local copy exists, the asset is read
     * too. If the asset's version is not below the recorded one, the asset overwrites the local
     * copy and is parsed instead; otherwise the first content is parsed. Example: local 3, asset 4
     * means the asset wins; local 4, asset 3 means the local copy is parsed. Any exception, such
     * as a missing asset, is logged and nothing is parsed.
     */
    public final void loadLocalOrAsset() {
        if (this.localFilePath == null || this.assetName == null) {
            return;
        }
        String readStream;
        try {
            File file = new File(this.localFilePath);
            InputStream open;
            if (!file.exists()) {
                Log.d("NasRomUpdateHelper", this.localFilePath + " not exist!");
                open = this.context.getAssets().open(this.assetName);
            } else {
                open = new FileInputStream(this.localFilePath);
            }
            readStream = readStream(open);
            isOlderVersion(readStream);
            if (file.exists()) {
                String readStream2 = readStream(this.context.getAssets().open(this.assetName));
                if (readStream2 != null && !isOlderVersion(readStream2)) {
                    writeFile(readStream2, this.localFilePath);
                    if (selectInfo(true) != null) {
                        selectInfo(true).parseContentFromXML(readStream2);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("NasRomUpdateHelper", "file open failed!" + e.getClass().getSimpleName() + "," + e.getMessage());
            return;
        }
        if (selectInfo(true) != null) {
            selectInfo(true).parseContentFromXML(readStream);
        }
    }

    /**
     * Null input gives "" without reading, and an I/O error gives null. For a non-null stream, the
     * stream is closed in the finally block.
     */
    public final String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            StringBuffer stringBuffer = new StringBuffer();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    // readLine strips line terminators, so each line gets its break back.
                    stringBuffer.append(readLine).append('\n');
                } else {
                    return stringBuffer.toString();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the path has no parent, such as a bare file name, or on any exception.
     * Otherwise it creates missing parent directories and replaces the file's contents with the
     * string in the default charset.
     */
    public final boolean writeFile(String writeString, String writeFilePath) {
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(writeFilePath);
            String parent = file.getParent();
            if (parent == null) {
                return false;
            }
            File file2 = new File(parent);
            if (!file2.isDirectory()) {
                file2.mkdirs();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(writeString.getBytes(Charset.defaultCharset()));
            fileOutputStream.close();
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
    }



    /**
     * Null counts as older, so callers skip it. With no active slot, false is returned without
     * comparing; otherwise the result comes from updateToLowerVersion, which may store the new
     * version.
     */
    public final boolean isOlderVersion(String xml) {
        if (xml == null) {
            return true;
        }
        UpdateInfo selectInfo = selectInfo(true);
        if (selectInfo != null && selectInfo.updateToLowerVersion(xml)) {
            Log.d("NasRomUpdateHelper", "updateToLowerVersion true, " + selectInfo.hashCode());
            return true;
        }
        return false;
    }
}
