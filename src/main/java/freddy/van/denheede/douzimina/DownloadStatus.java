/*
 * Lists the states an entry moves through; NONE is what an entry reads as before anything is set.
 */
package freddy.van.denheede.douzimina;

/**
 * The state of one cache entry. STATUS_CHANGE broadcasts send it by name.
 */
public enum DownloadStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
