/*
 * Download intents queue on IntentService's single worker thread, while cancel intents are handled
 * at once in onStartCommand on the main thread. The two meet in the concurrent cancelled set:
 * onStartCommand adds a URI, the copy loop checks it after each read, and fetch removes it when
 * done. fetch broadcasts its own failures and returns false. So onHandleIntent broadcasts
 * DOWNLOADED only for a file just fetched or already on disk.
 */
package freddy.van.denheede.douzimina;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR by broadcast. A CANCEL for the running download is taken at once.
 */
public class FileDownloader extends IntentService {

    /**
     * Written from the main thread and read from the worker, hence a concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning before super keeps a cancel off the worker queue, so it does not wait behind
        // the running download.
        if ("com.example.douzimina.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.example.douzimina.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.douzimina.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.douzimina.extra.TO_PATH");
        File file = new File(toPath);
        // The file is fetched when OVERWRITE is set or the file is not on disk yet. An existing
        // file skips the network and is reported DOWNLOADED as it is. A failed fetch has already
        // broadcast, so nothing more is sent.
        if ((intent.getBooleanExtra("com.example.douzimina.extra.OVERWRITE", false) || !file.exists()) && !fetch(intent, fromUri, file)) {
            return;
        }
        // AUTOPLAY is passed through unchanged to the receivers of DOWNLOADED.
        sendBroadcast(reply("DOWNLOADED", fromUri).putExtra("com.example.douzimina.extra.TO_PATH", toPath)
                .putExtra("com.example.douzimina.extra.AUTOPLAY", intent.getBooleanExtra("com.example.douzimina.extra.AUTOPLAY", false)));
    }

    /**
     * Returns true once the whole file is written; otherwise CANCELLED or ERROR has been broadcast
     * and no file is left.
     */
    private boolean fetch(Intent intent, String fromUri, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.douzimina.extra.ACCEPT_HEADER"));
            // Sends the request. A URL with an unknown scheme has already thrown in new URL, an
            // IOException, and ends in the catch.
            int code = connection.getResponseCode();
            // Any 4xx or 5xx stops here, before the file is opened, so no file is created. A 404
            // gives "HTTP 404 " followed by the server's message.
            if (code >= 400) {
                return error(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.douzimina.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // becomes "text/html". With no header or no list, nothing is refused.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                return error(fromUri, "Unacceptable content type " + type);
            }
            // DOWNLOADING goes out only after both checks pass, just before the file is created.
            sendBroadcast(reply("DOWNLOADING", fromUri).putExtra("com.example.douzimina.extra.TO_PATH", file.getPath()));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel mark is checked after each read, so a cancel stops the copy after at
                // most one more read, and the chunk just read is not written.
                for (int count; (count = in.read(buffer)) != -1 && !cancelled.contains(fromUri); ) {
                    out.write(buffer, 0, count);
                }
            }
            // Checked again because the loop also ends at end of stream. A cancel that lands then
            // still wins, and the complete file is deleted.
            if (cancelled.contains(fromUri)) {
                file.delete();
                sendBroadcast(reply("CANCELLED", fromUri));
                return false;
            }
            return true;
        }
        catch (IOException e) {
            // Removes any partial file left by a failed read or write; error() supplies the false
            // return.
            file.delete();
            return error(fromUri, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the mark whatever the outcome lets the same URI be downloaded again later.
            cancelled.remove(fromUri);
        }
    }

    private Intent reply(String name, String fromUri) {
        // Every broadcast carries FROM_URI, so receivers can match it to its cache entry.
        return new Intent("com.example.douzimina.FileDownloader.broadcast." + name)
                .putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
    }

    /**
     * Returns false so that fetch can return error(...) in one step.
     */
    private boolean error(String fromUri, String message) {
        sendBroadcast(reply("ERROR", fromUri).putExtra("com.example.douzimina.extra.ERROR_MESSAGE", message));
        return false;
    }
}
