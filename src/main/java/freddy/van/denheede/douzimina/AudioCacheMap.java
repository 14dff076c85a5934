/*
 * Keeps the cache as a HashMap from URI to a mutable CacheItem. Setters go through item(), which
 * creates an entry on first use. Getters go through getCacheItem(), which returns a detached empty
 * item for an unknown URI and so never adds one. Only setStatus notifies the listener; progress,
 * path and cached changes are silent. writeToParcel and CREATOR must write and read the same
 * fields in the same order.
 */
package freddy.van.denheede.douzimina;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: one CacheItem per URI. It travels as a parcelable extra to the saver and back
 * from the loader; its listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so the loader, saver and parcel creator can fill or walk it directly.
     * Filling it this way bypasses setStatus and tells no listener.
     */
    final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Not written to the parcel, so a map built by CREATOR has no listener until one is set.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores the empty entry on first touch, so every setter also makes contains()
     * true for its URI.
     */
    private CacheItem item(String fromUri) {
        return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // A plain get, so reading an unknown URI leaves contains() false, as AudioCacheServiceTest
        // checks. Fields set on the returned empty item are not stored.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A folder below java.io.tmpdir, which Android points at the app's own cache directory.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItem(String fromUri, int progress, DownloadStatus status) {
        // Progress is set before status, so a listener called from setStatus already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, DownloadStatus status) {
        item(fromUri).status = status;
        // With no listener the status is only stored.
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setCached(String fromUri, boolean isCached) {
        item(fromUri).cached = isCached;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).cached;
    }

    @Override
    public DownloadStatus getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getCacheItem(fromUri).filePath;
    }

    /**
     * The MIME type that the extension of the entry's file name stands for, or empty.
     */
    @Override
    public String getContentType(String fromUri) {
        // getFileExtensionFromUrl takes the path's extension, so "/cache/one.mp3" gives "mp3",
        // which the test expects as audio/mpeg. A missing or unknown extension gives null from the
        // lookup, and so an empty string.
        String extension = MimeTypeMap.getFileExtensionFromUrl(getFilePath(fromUri));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "";
    }

    /**
     * A file in the cache directory named after the URI's hash, keeping the URI's extension, and
     * numbered on until no file of that name is on disk.
     */
    @Override
    public String generateFilePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // Without an extension the name gets no dot at all.
        String suffix = extension.length() > 0 ? "." + extension : "";
        // toHexString prints the hash as unsigned hex, so a hash of -1 becomes "ffffffff" and
        // names never carry a minus sign.
        String name = Integer.toHexString(fromUri.hashCode());
        File file = new File(getCacheDirectory(), name + suffix);
        // Tries name_1, name_2 and so on. A path counts as taken only once its file exists on
        // disk.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), name + "_" + i + suffix);
        }
        return file.getPath();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first, so CREATOR knows how many entries to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.progress);
            // Status travels by constant name here and in the JSON file, so reordering the enum is
            // harmless but renaming a constant breaks reading older data.
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            // The flag goes as an int, 1 or 0, and is read back as non-zero.
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // item() both creates and stores the entry, so no separate put is needed. The
                // reads below must match the writes in writeToParcel one for one.
                CacheItem item = map.item(in.readString());
                item.progress = in.readInt();
                item.status = DownloadStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
