/*
 * Cache file kinds; toString yields the extension added to cache file names.
 */
package network.cache;

public enum FileType {
    JSON(".json"),
    ZIP(".zip");

    @Override
    public final String toString() {
        return extension;
    }

    FileType(String extension) {
        this.extension = extension;
    }

    public final String extension;
}
