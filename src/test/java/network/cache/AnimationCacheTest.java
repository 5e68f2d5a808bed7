/*
 * Checks how AnimationLoader and NetworkCache turn a downloaded stream into a parsed composition,
 * how HttpResponse builds its error text, and how the image and font asset managers behave with
 * and without a host View. Loading goes through the cache, so each test's loader shares one
 * NetworkCache whose folder sits in the Robolectric application's cache directory.
 */
package network.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.assets.FontAssetManager;
import app.assets.ImageAssetManager;

import com.oplus.anim.ImageAsset;
import com.oplus.anim.s_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimationCacheTest {
    /**
     * Minimal animation with no layers: 100 by 80 bounds and frames 0 to 60 at 30 per second; the
     * width is what the first test reads back.
     */
    static final byte[] JSON = "{\"v\":\"5.5.0\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":100,\"h\":80,\"layers\":[]}"
            .getBytes(StandardCharsets.UTF_8);
    final Context context = RuntimeEnvironment.getApplication();
    final NetworkCache cache = new NetworkCache(new s_2(context), 0);
    final AnimationLoader loader = new AnimationLoader(cache, null);

    @Test
    public void jsonWithCacheKeyIsParsedFromTheRenamedCacheFile() throws IOException {
        String url = "https://example.test/a.json";
        // With cache key k and a JSON content type the stream is saved and parsed, and the width
        // 100 comes from the w field.
        assertEquals(100, loader.loadAnimation(url, new ByteArrayInputStream(JSON), "application/json", "k").a
                .composition.getBounds().width());
        File dir = cache.getNetworkCacheDir();
        // After loading, the file named with false exists and the one named with true does not, so
        // the data ends up under the final name.
        assertTrue(new File(dir, NetworkCache.cacheFileName(url, FileType.JSON, false)).isFile());
        assertFalse(new File(dir, NetworkCache.cacheFileName(url, FileType.JSON, true)).exists());
    }

    @Test
    public void lottiePathWithQueryOrZipTypeIsReadAsZip() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("anim.json"));
            out.write(JSON);
        }
        // A path ending in .lottie is read as a zip even with a query string after it and a
        // text/plain type.
        assertNotNull(loader.loadAnimation("https://example.test/a.lottie?v=2",
                new ByteArrayInputStream(zip.toByteArray()), "text/plain", null).a);
        // With no telling extension, the application/zip type selects zip reading.
        assertNotNull(loader.loadAnimation("https://example.test/b",
                new ByteArrayInputStream(zip.toByteArray()), "application/zip", null).a);
        // With neither hint the zip bytes yield no composition.
        assertNull(loader.loadAnimation("https://example.test/c", new ByteArrayInputStream(zip.toByteArray()), null, null).a);
    }

    @Test
    public void cacheDirReplacesAPlainFile() throws IOException {
        // A plain file holding the cache folder's name is replaced by a directory when the cache
        // asks for its folder.
        File plain = new File(context.getCacheDir(), "anim_network_cache");
        assertTrue(plain.createNewFile());
        assertTrue(cache.getNetworkCacheDir().isDirectory());
    }

    static HttpURLConnection connection(int code, String body) throws IOException {
        return new HttpURLConnection(new URL("http://127.0.0.1/x")) {
            public int getResponseCode() throws IOException {
                // A negative code makes getResponseCode throw with the message no route, as a
                // failed connection would.
                if (code < 0) throw new IOException("no route");
                return code;
            }
            public InputStream getErrorStream() {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
            public void disconnect() { connected = true; }
            public boolean usingProxy() { return false; }
            // connect does nothing, so no request leaves the test.
            public void connect() { }
        };
    }

    @Test
    public void errorMessageByStatus() throws IOException {
        // 204 is a success code and gives no message.
        assertNull(new HttpResponse(connection(204, "")).getErrorMessage());
        // A failure message names the URL and the code, then lists each body line followed by a
        // newline.
        assertEquals("Unable to fetch http://127.0.0.1/x. Failed with 404\nnot\nfound\n",
                new HttpResponse(connection(404, "not\nfound")).getErrorMessage());
        HttpResponse failed = new HttpResponse(connection(-1, ""));
        // When reading the status throws, the exception's own message is returned.
        assertEquals("no route", failed.getErrorMessage());
    }

    @Test
    public void assetManagersNeedAViewHost() {
        View host = new View(context);
        HashMap<String, ImageAsset> assets = new HashMap<>();
        ImageAsset asset = new ImageAsset();
        Bitmap old = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        asset.bitmap = old;
        assets.put("img", asset);
        ImageAssetManager images = new ImageAssetManager(host, "images", null, assets);
        // A trailing slash is added to the folder name.
        assertEquals("images/", images.imagesFolder);
        Bitmap next = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        images.updateBitmap("img", next);
        // Swapping in a new bitmap leaves the old one unrecycled.
        assertFalse(old.isRecycled());
        images.updateBitmap("img", null);
        // Passing null recycles the current bitmap and clears the asset's field.
        assertTrue(next.isRecycled() && asset.bitmap == null);
        // Without a host view the image manager keeps no assets, and the font manager below has
        // null assets.
        assertTrue(new ImageAssetManager(null, "images/", null, assets).imageAssets.isEmpty());
        assertNotNull(new FontAssetManager(host).assets);
        assertNull(new FontAssetManager(null).assets);
    }
}
