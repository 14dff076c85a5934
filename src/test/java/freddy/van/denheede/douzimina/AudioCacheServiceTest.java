/*
 * Checks AudioCacheService through the binder a client gets. The binder must hand back the same
 * service. Status changes made through the AudioCache interface must reach both a client listener
 * and STATUS_CHANGE broadcasts, while progress, path and cached updates stay silent. start, app
 * and broadcasts are inherited from ServiceHost.
 */
package freddy.van.denheede.douzimina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceHost {

    @Test
    public void startAndBindHandOutTheServiceWithItsReceivers() throws Exception {
        AudioCacheService service = start();
        AudioCacheBinder binder = (AudioCacheBinder) service.onBind(new Intent(app, AudioCacheService.class));

        assertSame(service, binder.getService());
        // Three receivers are registered once the service has started.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void statusChangesAreBroadcastAndHandedToTheClientListener() throws Exception {
        AudioCache cache = ((AudioCacheBinder) start().onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        // The lambda serves as the CacheListener; heard keeps its calls in order.
        cache.setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        cache.setStatus("http://host/one.mp3", DownloadStatus.QUEUED);
        // setItem causes one status change, for DOWNLOADING; its progress is not reported.
        cache.setItem("http://host/two.ogg", 40, DownloadStatus.DOWNLOADING);
        cache.setFilePath("http://host/one.mp3", cache.generateFilePath("http://host/one.mp3"));
        cache.setCached("http://host/one.mp3", true);
        // Idling the main looper runs anything posted there before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the two status changes appear; setFilePath and setCached added nothing.
        assertEquals(Arrays.asList("http://host/one.mp3 QUEUED", "http://host/two.ogg DOWNLOADING"), heard);
        List<Intent> sent = broadcasts("com.example.douzimina.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(2, sent.size());
        assertEquals("http://host/two.ogg", sent.get(1).getStringExtra("com.example.douzimina.extra.FILE"));
        assertEquals("DOWNLOADING", sent.get(1).getStringExtra("com.example.douzimina.extra.STATUS"));
        assertEquals(40, cache.getCacheItem("http://host/two.ogg").progress);
        assertTrue(cache.isCached("http://host/one.mp3"));
        // generateFilePath puts the file under getCacheDirectory, so the stored path starts with
        // it.
        assertTrue(cache.getFilePath("http://host/one.mp3").startsWith(cache.getCacheDirectory()));
        // The .mp3 extension kept in the generated path maps to audio/mpeg.
        assertEquals("audio/mpeg", cache.getContentType("http://host/one.mp3"));

        // Reading an unknown URI gives default values and must not create an entry.
        CacheItem unknown = cache.getCacheItem("http://host/unknown.mp3");
        assertFalse(cache.contains("http://host/unknown.mp3"));
        assertEquals(DownloadStatus.NONE, unknown.status);
        assertEquals("", unknown.filePath);
        assertFalse(unknown.cached);
    }
}
