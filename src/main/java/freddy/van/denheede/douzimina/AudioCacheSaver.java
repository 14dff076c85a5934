/*
 * Turns a parcelled AudioCacheMap into the JSON text AudioCacheLoader reads back, with the same
 * four keys per entry, on IntentService's worker thread. The file is written whole with
 * MODE_PRIVATE, replacing earlier content. Exactly one broadcast reports the outcome.
 */
package freddy.van.denheede.douzimina;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map into the app's private file FILENAME, as one JSON object of entries
 * keyed by URI, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.douzimina.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.douzimina.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                // These keys must match the ones AudioCacheLoader reads. Status is stored by enum
                // name.
                entries.put(entry.getKey(), new JSONObject().put("progress", item.progress).put("status", item.status.name())
                        .put("filePath", item.filePath).put("cached", item.cached));
            }
            // try-with-resources closes the stream even when the write fails. An unopenable path,
            // such as the folder in CacheFileTest, lands in the catch as ERROR.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is built from the result, ending in SAVED or ERROR.
        sendBroadcast(new Intent("com.example.douzimina.AudioCacheSaver.broadcast." + result)
                .putExtra("com.example.douzimina.extra.FILENAME", fileName));
    }
}
