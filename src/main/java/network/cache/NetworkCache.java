/*
 * Names, locates and fills files in an app cache directory. writeToCache always writes under the
 * temporary name, which AnimationLoader later renames.
 */
package network.cache;

import com.oplus.anim.s_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NetworkCache {

    public final Object context;
    public final int kind;

    /**
     * Drops every run of non-word characters, e.g. a/b.json gives abjson, and then
     * effective_anim_cache_abjson.temp.json when isTemp is true.
     */
    public static String cacheFileName(String cacheKey, FileType extension, boolean isTemp) {
        cacheKey = cacheKey.replaceAll("\\W+", "");
        String fileName = "effective_anim_cache_" + cacheKey;
        if (isTemp) fileName += ".temp";
        fileName += extension.toString();
        return fileName;
    }

    /**
     * Each call checks the path again: a plain file that holds the directory name is deleted
     * first, then the directory is created if absent.
     */
    public final File getNetworkCacheDir() {
        final s_2 appContext = (s_2) context;
        File file = new File(appContext.a.getCacheDir(), "anim_network_cache");
        if (file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return file;
    }

    /**
     * Copies the stream in 1024-byte chunks into the temporary file, replacing any earlier one,
     * and closes both streams even when reading or writing throws.
     */
    public final File writeToCache(String url, InputStream is, FileType type) throws IOException {
        String fileName = cacheFileName(url, type, true);
        File file = new File(getNetworkCacheDir(), fileName);
        try {
            final OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                output.close();
            }
        } finally {
            is.close();
        }
        return file;
    }

    @Override
    public final String toString() {
        // Kind 4 expects context to be a String.
        switch (kind) {
            case 4: return "<"+ (String) context +">";
            default: return super.toString();
        }
    }

    public NetworkCache(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }

}
