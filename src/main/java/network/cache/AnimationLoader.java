/*
 * Turns a fetched stream into an animation result, reading it as a zip archive or as JSON
 * depending on content type or URL suffix. With a cache key, the stream is first written to a
 * temporary cache file and then parsed from that file. When the result's a field is non-null, the
 * temporary file is renamed to its final cache name.
 */
package network.cache;

import com.oplus.anim.a_2;
import com.oplus.anim.e_2;
import com.oplus.anim.j_2;

import fetch.FetchListener;
import log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public final class AnimationLoader {

    public final FetchListener listener;
    public final NetworkCache cache;

    public AnimationLoader(NetworkCache cache, FetchListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    public final e_2<a_2> loadAnimation(String url, InputStream stream, String contentType, String cacheKey) throws IOException {
        e_2<a_2> result;
        final FileType fileType;
        // A missing content type is treated as JSON.
        if (contentType == null) {
            contentType = "application/json";
        }
        // The query string is ignored for the suffix test, so a URL ending in .lottie?v=2 still
        // counts as zip.
        if (contentType.contains("application/zip")
                || url.split("\\?")[0].endsWith(".lottie")) {
            Logger.debug();
            fileType = FileType.ZIP;
            if (cacheKey == null) {
                result = j_2.f(new ZipInputStream(stream), null);
            } else {
                // The file name comes from the URL, not the cache key; the key only decides
                // whether caching happens.
                File file = cache.writeToCache(url, stream, fileType);
                FileInputStream fis = new FileInputStream(file);
                result = j_2.f(new ZipInputStream(fis), url);
            }
        } else {
            Logger.debug();
            fileType = FileType.JSON;
            if (cacheKey == null) {
                result = j_2.c(stream, null);
            } else {
                File file = cache.writeToCache(url, stream, fileType);
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                result = j_2.c(fis, url);
            }
        }

        if (cacheKey != null && result.a != null) {
            String cachedFileName = NetworkCache.cacheFileName(url, fileType, true);
            File tmpFile = new File(cache.getNetworkCacheDir(), cachedFileName);

            String tmpFilePath = tmpFile.getAbsolutePath();
            // Strips the temp marker, e.g. effective_anim_cache_abjson.temp.json becomes
            // effective_anim_cache_abjson.json.
            String cacheFilePath = tmpFilePath.replace(".temp", "");
            File cacheFile = new File(cacheFilePath);
            final boolean renamed = tmpFile.renameTo(cacheFile);
            cacheFile.toString();
            Logger.debug();
            if (!renamed) {
                tmpFile.getAbsolutePath();
                cacheFile.getAbsolutePath();
                Logger.warning();
            }
        }

        return result;
    }

}
