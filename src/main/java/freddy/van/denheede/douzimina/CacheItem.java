/*
 * Holds one entry's state in plain public fields that the cache, loader, saver and parcel code set
 * directly.
 */
package freddy.van.denheede.douzimina;

/**
 * One cache entry: the download's progress and status, the path of its file, and whether that file
 * is cached.
 */
public class CacheItem {

    public int progress;
    /**
     * These defaults are what an unknown URI reads as: status NONE and an empty path, never null.
     */
    public DownloadStatus status = DownloadStatus.NONE;
    public String filePath = "";
    public boolean cached;

    /**
     * A new entry with no progress, status NONE, no file and not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
