/*
 * Keeps an in-memory audio cache keyed by source URI and hands the slow work to three other
 * services: a downloader, a saver and a loader, each started with an intent. Results come back as
 * broadcasts to the three nested receivers, which update the cache entry or the load/save
 * bookkeeping and then rebroadcast the outcome under this service's own action names. Switching
 * cache files is a two-step sequence: the current file is saved first, and only the saver's reply
 * triggers the load of the pending file. After onDestroy the inner cache is null, so the
 * AudioCache methods return neutral defaults.
 */
package freddy.van.denheede.douzimina;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Stored by setListener; the inner cache gets its own listener in onCreate and when a loaded
     * cache replaces it.
     */
    CacheListener listener;
    /**
     * Name of the cache file whose contents are in the cache; empty until a load succeeds.
     * selectFile uses it to decide between loading directly and saving first.
     */
    String loadedFileName = "";
    /**
     * File to load once the save in progress finishes; empty when nothing is waiting. The saver
     * receiver reads and clears it.
     */
    String pendingFileName = "";

    /**
     * Set while a loader or saver request is outstanding and cleared by the matching receiver.
     */
    boolean loading;
    boolean saving;
    /**
     * Names of the file being loaded or saved. Replies carrying any other name are ignored, and a
     * second request for the same name is not started twice.
     */
    String loadingFileName;
    String savingFileName;

    /**
     * Starts as an empty map, but the loader receiver replaces it with the map carried in the
     * LOADED broadcast, and onDestroy sets it to null.
     */
    AudioCache cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * All AudioCache methods here except setListener forward to the inner cache and return a
     * neutral default (empty item, empty string, false or NONE) when the cache is null.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Assigns only this service's field; the inner cache's listener is not changed here.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItem(String fromUri, int progress, DownloadStatus status) {
        if (cache != null) {
            cache.setItem(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean isCached) {
        if (cache != null) {
            cache.setCached(fromUri, isCached);
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final DownloadStatus getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return DownloadStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getContentType(String fromUri) {
        if (cache != null) {
            return cache.getContentType(fromUri);
        }
        return "";
    }

    @Override
    public final String generateFilePath(String fromUri) {
        if (cache != null) {
            return cache.generateFilePath(fromUri);
        }
        return "";
    }

    /**
     * Asks the loader service to read the file. Nothing happens when the name is null or empty,
     * the cache is gone, or the same file is already loading, so repeated selects do not start
     * duplicate loads. The cache itself is replaced only later, when the loader receiver gets a
     * matching LOADED broadcast.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.douzimina.extra.FILENAME", file);
            loading = true;
            loadingFileName = file;
            startService(intent);
            // Starting the load satisfies a pending request for this file, so the pending name is
            // cleared to keep the saver receiver from loading it a second time.
            if (file.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends the whole map to the saver service as a parcelable extra; the cast assumes the inner
     * cache is an AudioCacheMap. A save for a name that is already being saved is skipped.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.example.douzimina.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.example.douzimina.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            startService(intent);
        }
    }

    /**
     * Returns true when the file is already on disk or a download has been queued. It returns
     * false for a null or empty URI, a null cache, or no network with no usable cached copy. With
     * overwrite false and an existing file, no download starts; listeners get ALREADY_IN_CACHE
     * with the path and autoplay flag instead.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && cache.isCached(fromUri)) {
                String file = cache.getFilePath(fromUri);
                // The entry may say cached while the file is gone; in that case the code falls
                // through and downloads again, just as when overwrite is true.
                if (new File(file).exists()) {
                    cache.setStatus(fromUri, DownloadStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.douzimina.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.douzimina.extra.TO_PATH", file);
                    intent.putExtra("com.example.douzimina.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable()) {
                // Marks the entry QUEUED before the downloader starts. The DOWNLOADING broadcast
                // later moves it on, and cancelDownload ignores entries still in this state.
                cache.setStatus(fromUri, DownloadStatus.QUEUED);
                // The cache directory is created on demand so the downloader can write the
                // generated path.
                new File(cache.getCacheDirectory()).mkdirs();
                String file = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
                // The target path is read back from the cache after setFilePath, so the downloader
                // gets whatever the cache stored for this URI.
                intent.putExtra("com.example.douzimina.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.example.douzimina.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.douzimina.extra.AUTOPLAY", autoPlay);
                // The downloader is told not to overwrite no matter what the overwrite argument
                // is; that argument only decides whether the cached-copy check above is skipped.
                intent.putExtra("com.example.douzimina.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable. An HTML error or login page served at
                // an audio URI is then refused rather than stored as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.douzimina.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }

        }
        return false;
    }

    /**
     * Returns true whenever the URI has a cached entry, even if its stored path is empty and
     * nothing is done. An existing file is removed by DeleteFileTask. If the file is already
     * missing, the entry is marked uncached and READY here, with no task.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {

            final String file = cache.getFilePath(fromUri);
            if (file != null && file.length() > 0) {
                if (new File(file).exists()) {
                    new DeleteFileTask(new DeleteRequest(this, fromUri, file)).execute(file);
                }
                else {
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, DownloadStatus.READY);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only an entry in DOWNLOADING gets a CANCEL intent sent to the downloader; QUEUED entries and
     * every other status are left as they are.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            DownloadStatus status = cache.getStatus(fromUri);
            if (status == DownloadStatus.QUEUED) {
                return;
            }
            if (status == DownloadStatus.DOWNLOADING) {
                // The explicit component lets the CANCEL action reach the FileDownloader service
                // directly instead of going through a broadcast.
                Intent intent = new Intent("com.example.douzimina.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Example: with "a.dat" loaded, selecting "b.dat" sets pending to "b.dat" and saves "a.dat".
     * The SAVED reply for "a.dat" then calls loadCache("b.dat"), and the LOADED reply sets
     * loadedFileName to "b.dat". Selecting the file that is already loaded only drops any pending
     * switch.
     */
    public final void selectFile(String file) {
        if (file != null && file.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!file.equals(loadedFileName)) {
                    // save the current cache first; the pending file is loaded once saving is done
                    pendingFileName = file;
                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
            else {
                // With nothing loaded there is nothing to save, so the file is loaded right away.
                loadCache(file);
            }
        }
    }

    /**
     * The status is sent as its enum name, so receivers can rebuild it with
     * DownloadStatus.valueOf.
     */
    final void broadcastStatusChange(String fromUri, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.STATUS", status.name());
        intent.putExtra("com.example.douzimina.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.douzimina.extra.TO_PATH", toFile);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.douzimina.extra.TO_PATH", toFile);
        intent.putExtra("com.example.douzimina.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.douzimina.extra.TO_PATH", toFile);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with only the FILE extra; a receiver that expects ERROR_MESSAGE will find it
     * absent.
     */
    final void broadcastErrorFile(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.douzimina.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Reports a failure that has no URI by sending ERROR with an empty FILE extra. The saver and
     * loader receivers and message-less download errors all use it.
     */
    final void broadcastFailure() {
        broadcastErrorFile("");
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.douzimina.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.douzimina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder(this);
    }

    @Override
    public void onCreate() {

        // Replaces a missing cache or the shared EMPTY instance with a fresh map, so the listener
        // below is never attached to the shared sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance does not register it twice. The matching load or save state is reset along with
        // it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderBroadcastReceiverFilter = new IntentFilter("com.example.douzimina.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastReceiverFilter.addAction("com.example.douzimina.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastReceiverFilter.addAction("com.example.douzimina.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastReceiverFilter.addAction("com.example.douzimina.FileDownloader.broadcast.ERROR");
            downloaderBroadcastReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, downloaderBroadcastReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverBroadcastReceiverFilter = new IntentFilter("com.example.douzimina.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastReceiverFilter.addAction("com.example.douzimina.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastReceiverFilter.addAction("com.example.douzimina.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, saverBroadcastReceiverFilter);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderBroadcastReceiverFilter = new IntentFilter("com.example.douzimina.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastReceiverFilter.addAction("com.example.douzimina.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastReceiverFilter.addAction("com.example.douzimina.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, loaderBroadcastReceiverFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * On API 33 and later, receivers registered at runtime must declare whether they are exported.
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. Older versions use the two-argument
     * form, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and the in-flight state is cleared before the loaded file is
     * saved. The listener is then detached and the cache dropped, after which the AudioCache
     * methods return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Does nothing if no file was ever loaded, because saveCache ignores an empty name.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Actions arrive as string constants. SAVE_CACHE and LOAD_CACHE fall back to a fixed default
     * file name when no FILENAME extra is given. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.example.douzimina.AudioCache.action.START".equals(action)) {
            // nothing to do
        }
        else if ("com.example.douzimina.AudioCache.action.SAVE_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.example.douzimina_cache.dat";
            }
            saveCache(file);
        }
        else if ("com.example.douzimina.AudioCache.action.LOAD_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.example.douzimina_cache.dat";
            }
            loadCache(file);
        }
        else if ("com.example.douzimina.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do
        }
        else if ("com.example.douzimina.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.douzimina.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.douzimina.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        }
        else if ("com.example.douzimina.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY stops the system from restarting the service after it is killed, unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Holds a strong reference to the service it updates. SAVED, CANCELLED and ERROR are handled
     * the same way apart from which broadcast is sent onward.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.douzimina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                // Only a reply for the file currently being saved counts; a late reply from an
                // earlier save leaves the state alone.
                if (savedFileName != null && savedFileName.equals(service.savingFileName)) {
                    service.broadcastSaved(savedFileName);
                    service.saving = false;
                    service.savingFileName = "";
                    // Whether the save worked, was cancelled or failed, a pending load still runs,
                    // so a file switch finishes even if saving the old file failed.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.example.douzimina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                if (cancelledFileName != null && cancelledFileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(cancelledFileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.example.douzimina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                if (errorFileName != null && errorFileName.equals(service.savingFileName)) {
                    service.broadcastFailure();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Load results are applied only when the file name matches the load in progress, so a slower
     * earlier load cannot overwrite the cache chosen later.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.douzimina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.equals(service.loadingFileName)) {
                    service.loadedFileName = loadedFileName;
                    // The service's whole cache is replaced with the map carried in the broadcast,
                    // which drops entries added in memory since the last save.
                    service.cache = intent.getParcelableExtra("com.example.douzimina.extra.AUDIO_CACHE");
                    if (loadedFileName.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }
                    // The new map does not carry the old listener, so a fresh one is attached
                    // before LOADED goes out.
                    service.cache.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(loadedFileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.example.douzimina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                // A cancelled or failed load keeps the previous cache and loadedFileName
                // unchanged; only the loading state is reset.
                if (cancelledFileName != null && cancelledFileName.equals(service.loadingFileName)) {
                    service.broadcastCancelled(cancelledFileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.example.douzimina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
                if (errorFileName != null && errorFileName.equals(service.loadingFileName)) {
                    service.broadcastFailure();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into cache status changes and this service's own broadcasts.
     * Events for URIs that have no cache entry, for example after a different cache file was
     * loaded, are dropped.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // DOWNLOADING has its own if statement and the remaining actions form a separate
            // chain. Each action string is different, so at most one branch runs for a broadcast.
            if ("com.example.douzimina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadingFromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
                if (downloadingFromUri != null && downloadingFromUri.length() > 0) {
                    if (service.cache.contains(downloadingFromUri)) {
                        String toPath = intent.getStringExtra("com.example.douzimina.extra.TO_PATH");
                        service.cache.setStatus(downloadingFromUri, DownloadStatus.DOWNLOADING);
                        service.broadcastDownloading(downloadingFromUri, toPath);
                    }
                }
            }

            // A finished download marks the entry cached as well as DOWNLOADED, so a later
            // download call without overwrite takes the cached-copy path.
            if ("com.example.douzimina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadedFromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
                if (downloadedFromUri != null && downloadedFromUri.length() > 0) {
                    if (service.cache.contains(downloadedFromUri)) {
                        final String downloadedToPath = intent.getStringExtra("com.example.douzimina.extra.TO_PATH");
                        service.cache.setCached(downloadedFromUri, true);
                        service.cache.setStatus(downloadedFromUri, DownloadStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.example.douzimina.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(downloadedFromUri, downloadedToPath, autoPlay);
                    }
                }
            }
            else if ("com.example.douzimina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel only changes the status; no broadcast goes out here.
                final String cancelledFromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
                if (cancelledFromUri != null && cancelledFromUri.length() > 0) {
                    if (service.cache.contains(cancelledFromUri)) {
                        service.cache.setStatus(cancelledFromUri, DownloadStatus.CANCELLED);
                    }
                }
            }
            else if ("com.example.douzimina.FileDownloader.broadcast.ERROR".equals(action)) {
                final String errorFromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
                if (errorFromUri != null && errorFromUri.length() > 0) {
                    if (service.cache.contains(errorFromUri)) {
                        service.cache.setStatus(errorFromUri, DownloadStatus.ERROR);
                        // If the downloader sent a message, it is passed on with the URI;
                        // otherwise a generic failure with an empty FILE extra is sent, and the
                        // URI is not included.
                        final String message = intent.getStringExtra("com.example.douzimina.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            service.broadcastErrorMessage(errorFromUri, message);
                        }
                        else {
                            service.broadcastFailure();
                        }
                    }
                }
            }
        }
    }

}
