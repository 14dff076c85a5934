/*
 * Declares how clients use the audio cache. Setters record each URI's progress, status, file path
 * and cached flag, getters read them back, and one listener hook reports status changes.
 * AudioCacheMap implements it, and the tests reach it through the bound service.
 */
package freddy.van.denheede.douzimina;

/**
 * A cache of downloaded audio files, one entry per URI. A setter on a URI with no entry creates
 * the entry.
 */
public interface AudioCache {

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setItem(String fromUri, int progress, DownloadStatus status);

    void setStatus(String fromUri, DownloadStatus status);

    void setFilePath(String fromUri, String filePath);

    void setCached(String fromUri, boolean isCached);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    DownloadStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getContentType(String fromUri);

    String generateFilePath(String fromUri);
}
