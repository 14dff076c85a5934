/*
 * Turns the saved JSON cache file back into an AudioCacheMap on IntentService's worker thread, one
 * intent at a time. The reply intent starts as LOADED and becomes ERROR if reading, parsing or an
 * unknown status name fails. Either way exactly one broadcast goes out per request.
 */
package freddy.van.denheede.douzimina;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap and
 * broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file that does not
 * exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
        Intent reply = new Intent("com.example.douzimina.AudioCacheLoader.broadcast.LOADED");
        try {
            // The map is built locally and attached only after every entry parsed, so a failure
            // midway never broadcasts a partial cache.
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                JSONObject entries = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> uris = entries.keys(); uris.hasNext(); ) {
                    String uri = uris.next();
                    JSONObject entry = entries.getJSONObject(uri);
                    // Every field is then read with a getter that throws JSONException when its
                    // key is absent, so an entry missing any of the four keys fails the whole
                    // load.
                    CacheItem item = CacheItem.empty();
                    item.progress = entry.getInt("progress");
                    // valueOf throws IllegalArgumentException for a name no DownloadStatus has,
                    // and the catch below turns that into ERROR.
                    item.status = DownloadStatus.valueOf(entry.getString("status"));
                    item.filePath = entry.getString("filePath");
                    item.cached = entry.getBoolean("cached");
                    cache.items.put(uri, item);
                }
            }
            // Attached last in the try, so an ERROR reply never carries a cache.
            reply.putExtra("com.example.douzimina.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            reply.setAction("com.example.douzimina.AudioCacheLoader.broadcast.ERROR");
        }
        // FILENAME is added in both outcomes, so the receiver can tell which file the reply is
        // about.
        sendBroadcast(reply.putExtra("com.example.douzimina.extra.FILENAME", fileName));
    }
}
