/*
 * Runs real HTTP downloads through AudioCacheService against a local server on the loopback
 * address. The request path picks the server's behavior, so each test chooses its case by URL: a
 * normal audio file, an HTML page that is refused, a 404, or a slow body held back by a latch so a
 * cancel can land mid-stream. java.io.tmpdir points at a temporary folder during each test and is
 * restored afterwards, so generated file paths land there.
 */
package freddy.van.denheede.douzimina;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServiceHost {

    @Rule
    public TemporaryFolder appCacheDirectory = new TemporaryFolder();

    /**
     * Holds back the second half of every /slow* response until the test counts it down; the
     * server waits at most 10 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private String tmpdir;
    /**
     * The Accept header of the latest request, written on the server's thread.
     */
    private String accept;
    private HttpServer server;

    /**
     * Serves "audio of PATH" as audio/mpeg; *.html as text/html, /missing* as 404, and /slow* in two
     * chunks, the second once slowRelease is counted down.
     */
    @Before
    public void serve() throws Exception {
        // As on Android, java.io.tmpdir is the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", appCacheDirectory.getRoot().getPath());
        // Port 0 takes any free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(UTF_8);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the server send a chunked body of open length, so the slow
            // response can be split in two. Other paths get a fixed length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.startsWith("/slow")) {
                    // Flushing pushes the first half out while the second is held back.
                    out.flush();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
        // Puts back the value saved in serve(), so later tests see the JVM's own temp folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        // Builds the URL from the address and port the server actually bound.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name, String fromUri) {
        return new Intent("com.example.douzimina.AudioCache.action." + name).putExtra("com.example.douzimina.extra.FROM_URI", fromUri);
    }

    @Test
    public void downloadsFilesIntoTheCacheThenAnswersFromIt() throws Exception {
        AudioCacheService service = start();
        String one = url("/one.mp3");
        String two = url("/two.ogg");

        // Only queues the download, so the test then waits for both statuses.
        assertTrue(service.download(one, false, false));
        // The same kind of request sent as an intent, to cover the DOWNLOAD action.
        app.startService(action("DOWNLOAD", two).setClass(app, AudioCacheService.class));
        runUntil(() -> service.getStatus(one) == DownloadStatus.DOWNLOADED && service.getStatus(two) == DownloadStatus.DOWNLOADED);

        assertEquals("audio/*", accept);
        assertEquals("audio of /two.ogg", new String(Files.readAllBytes(new File(service.getFilePath(two)).toPath()), UTF_8));
        assertTrue(service.isCached(one) && service.isCached(two));
        List<Intent> downloaded = broadcasts("com.example.douzimina.AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        // The single worker handles requests in order, so the first DOWNLOADED is for one.
        assertEquals(service.getFilePath(one), downloaded.get(0).getStringExtra("com.example.douzimina.extra.TO_PATH"));

        // A second request for a cached file is answered at once: status READY, one
        // ALREADY_IN_CACHE broadcast and no service started.
        assertTrue(service.download(one, false, true));
        assertEquals(DownloadStatus.READY, service.getStatus(one));
        assertEquals(1, broadcasts("com.example.douzimina.AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorWithNoFile() throws Exception {
        AudioCacheService service = start();
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        String unknownScheme = "nothing://host/three.mp3";

        // Each bad URI is still accepted; the failure comes later by broadcast.
        for (String uri : new String[] {page, missing, unknownScheme}) {
            assertTrue(service.download(uri, false, false));
        }
        // The single worker takes the requests in order, so the errors arrive in this order too.
        runUntil(() -> broadcasts("com.example.douzimina.AudioCache.broadcast.ERROR").size() == 3);

        List<Intent> errors = broadcasts("com.example.douzimina.AudioCache.broadcast.ERROR");
        assertEquals(page, errors.get(0).getStringExtra("com.example.douzimina.extra.FILE"));
        // The message includes the refused Content-Type header.
        assertTrue(errors.get(0).getStringExtra("com.example.douzimina.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.example.douzimina.extra.ERROR_MESSAGE").contains("404"));
        // The unknown scheme fails in new URL, and that exception's text names the scheme.
        assertTrue(errors.get(2).getStringExtra("com.example.douzimina.extra.ERROR_MESSAGE").contains("nothing"));
        for (String uri : new String[] {page, missing, unknownScheme}) {
            assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
            // No failure leaves a file. The HTTP failures stop before the file is opened, and the
            // URL failure stops before any request.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsPart() throws Exception {
        AudioCacheService service = start();
        String slow = url("/slow.mp3");

        service.download(slow, false, false);
        // DOWNLOADING is broadcast once the response passes its checks, so the worker is in the
        // copy phase or about to enter it.
        runUntil(() -> service.getStatus(slow) == DownloadStatus.DOWNLOADING);
        service.cancelDownload(slow);
        // Waits until no started-service intent is pending, so the cancel has gone out before the
        // latch opens.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Releasing the second half lets the blocked read return; the loop then sees the cancel
        // mark and stops.
        slowRelease.countDown();
        runUntil(() -> service.getStatus(slow) == DownloadStatus.CANCELLED);

        // The part written before the cancel has been deleted.
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start();
        String one = url("/one.mp3");
        service.download(one, false, false);
        runUntil(() -> service.isCached(one));
        String file = service.getFilePath(one);

        app.startService(action("DELETE", one).setClass(app, AudioCacheService.class));
        // DELETED comes only after the file is removed and the entry is marked uncached and READY.
        runUntil(() -> broadcasts("com.example.douzimina.AudioCache.broadcast.DELETED").size() == 1);

        assertFalse(new File(file).exists());
        assertFalse(service.isCached(one));
        assertEquals(DownloadStatus.READY, service.getStatus(one));
        assertEquals(file, broadcasts("com.example.douzimina.AudioCache.broadcast.DELETED").get(0).getStringExtra("com.example.douzimina.extra.TO_PATH"));
        assertFalse(service.deleteFile(""));
    }
}
