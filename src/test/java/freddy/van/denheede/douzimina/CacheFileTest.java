/*
 * Exercises the persistence of the service's cache through the SAVE_CACHE and LOAD_CACHE actions
 * and selectFile, plus the parcel form of AudioCacheMap. One test saves, stops the service, starts
 * a new one and loads, then compares fields. Others check that selecting a new file first saves
 * the loaded one, and that destroying the service saves it. Another checks that a bad file or an
 * unwritable path ends in the service's ERROR broadcast. Each asynchronous step is awaited with
 * runUntil on a condition.
 */
package freddy.van.denheede.douzimina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest extends ServiceHost {

    private static final String ONE = "http://host/one.mp3";
    private static final String TWO = "http://host/two.ogg";

    private static final String SAVED = "com.example.douzimina.AudioCache.broadcast.SAVED";
    private static final String LOADED = "com.example.douzimina.AudioCache.broadcast.LOADED";
    private static final String ERROR = "com.example.douzimina.AudioCache.broadcast.ERROR";

    private Intent action(String name) {
        // An explicit class, so the intent is delivered to AudioCacheService.
        return new Intent("com.example.douzimina.AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /**
     * loadedFileName takes the file name only once loading has finished, so callers wait for it
     * before using the service.
     */
    private AudioCacheService startWithFile(String file) throws Exception {
        AudioCacheService service = start();
        service.selectFile(file);
        runUntil(() -> file.equals(service.loadedFileName));
        return service;
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        AudioCacheService service = start();
        service.setItem(ONE, 100, DownloadStatus.DOWNLOADED);
        service.setFilePath(ONE, "/cache/one.mp3");
        service.setCached(ONE, true);
        service.setStatus(TWO, DownloadStatus.QUEUED);

        // No FILENAME is given, so the default file is used, as the next assert shows.
        app.startService(action("SAVE_CACHE"));
        runUntil(() -> broadcasts(SAVED).size() == 1);
        assertEquals("com.example.douzimina_cache.dat", broadcasts(SAVED).get(0).getStringExtra("com.example.douzimina.extra.FILENAME"));
        // The next start() returns a service that must get its entries from the file.
        stop(AudioCacheService.class);

        AudioCacheService fresh = start();
        // LOAD_CACHE without FILENAME reads the same default file back.
        app.startService(action("LOAD_CACHE"));
        runUntil(() -> broadcasts(LOADED).size() == 1);

        CacheItem one = fresh.getCacheItem(ONE);
        assertEquals(100, one.progress);
        assertEquals(DownloadStatus.DOWNLOADED, one.status);
        assertEquals("/cache/one.mp3", one.filePath);
        assertTrue(one.cached);
        assertEquals(DownloadStatus.QUEUED, fresh.getStatus(TWO));
        // A loaded entry must still broadcast its status change, which shows the loaded cache got
        // a listener, since CREATOR builds a map with none.
        fresh.setStatus(TWO, DownloadStatus.CANCELLED);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> changes = broadcasts("com.example.douzimina.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("CANCELLED", changes.get(changes.size() - 1).getStringExtra("com.example.douzimina.extra.STATUS"));
    }

    @Test
    public void selectFileSavesTheLoadedFileBeforeLoadingTheNewOne() throws Exception {
        AudioCacheService service = startWithFile("a.dat");
        // Gives a.dat's cache an entry, so the switch has something to save.
        service.setStatus(ONE, DownloadStatus.QUEUED);

        service.selectFile("b.dat");
        runUntil(() -> "b.dat".equals(service.loadedFileName));

        List<String> order = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (SAVED.equals(intent.getAction()) || LOADED.equals(intent.getAction())) {
                // Reduces each action to its last segment plus the file name, e.g. "SAVED a.dat".
                order.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.example.douzimina.extra.FILENAME"));
            }
        }
        // The old file is saved before the new one loads. The cache loaded from b.dat replaces the
        // one in memory, so ONE is gone.
        assertEquals(Arrays.asList("LOADED a.dat", "SAVED a.dat", "LOADED b.dat"), order);
        assertFalse(service.contains(ONE));
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedFile() throws Exception {
        // c.dat does not exist yet and so loads empty; the queued entry exists only in memory.
        startWithFile("c.dat").setStatus(ONE, DownloadStatus.QUEUED);

        stop(AudioCacheService.class);
        // The file appearing in the files directory shows that the save triggered by destroying
        // the service is done.
        runUntil(() -> new File(app.getFilesDir(), "c.dat").exists());

        // A new service that loads c.dat gets the entry back.
        assertTrue(startWithFile("c.dat").contains(ONE));
    }

    @Test
    public void unreadableOrUnwritableCacheFilesEndInError() throws Exception {
        AudioCacheService service = start();
        service.setStatus(ONE, DownloadStatus.QUEUED);
        // Text that is not JSON, so the loader's parse fails.
        Files.write(new File(app.getFilesDir(), "junk.dat").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));

        service.selectFile("junk.dat");
        runUntil(() -> broadcasts(ERROR).size() == 1);
        // A failed load leaves the current cache in place and leaves loadedFileName empty.
        assertTrue(service.contains(ONE));
        assertEquals("", service.loadedFileName);

        // a folder stands where the file would be written
        new File(app.getFilesDir(), "folder.dat").mkdirs();
        // openFileOutput cannot open a directory, so the save ends in ERROR.
        app.startService(action("SAVE_CACHE").putExtra("com.example.douzimina.extra.FILENAME", "folder.dat"));
        runUntil(() -> broadcasts(ERROR).size() == 2);
        // savingFileName is reset after a failed save as well.
        assertEquals("", service.savingFileName);
    }

    @Test
    public void cacheMapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItem(ONE, 50, DownloadStatus.DOWNLOADING);
        map.setFilePath(ONE, "/cache/one.mp3");
        // Only setCached touches TWO, so it must come back with the default status.
        map.setCached(TWO, true);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the first byte.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(50, copy.getCacheItem(ONE).progress);
        assertEquals(DownloadStatus.DOWNLOADING, copy.getStatus(ONE));
        assertEquals("/cache/one.mp3", copy.getFilePath(ONE));
        assertTrue(copy.isCached(TWO));
        assertEquals(DownloadStatus.NONE, copy.getStatus(TWO));
    }
}
