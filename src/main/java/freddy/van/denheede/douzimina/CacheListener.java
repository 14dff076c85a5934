/*
 * Lets a cache report status changes; AudioCacheMap calls it from setStatus only.
 */
package freddy.van.denheede.douzimina;

/**
 * Told of every status change of an AudioCache entry.
 */
public interface CacheListener {

    void onStatusChanged(String fromUri, DownloadStatus status);
}
