/*
 * Robolectric tests of downloads started through AudioCacheService. A JDK HttpServer on a free
 * loopback port serves a short audio body, an HTML page under an .mp3 name and a slow stream. Each
 * test sends DOWNLOAD steps through Host and checks broadcasts, status order, cache entries and
 * the files left behind. The server is made before and stopped after every test.
 */
package med.lbenj.mix2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The bytes the audio contexts send, and what a finished download is compared against.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back; backlog 0 keeps the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so the slow handler cannot hold up the server's other replies.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
        // The test expects this to be refused, which needs the charset parameter removed before
        // the type is matched.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends a little every 20 ms, for ten seconds at most.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the reply chunked, so the client reads until the body ends or it
            // disconnects.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int chunk = 0; chunk < 500; chunk++) {
                    body.write(AUDIO);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact length is declared, so the client knows where the body ends.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds a URL on the server's bound port.
     */
    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The status names, oldest first, from the STATUS_CHANGE broadcasts whose FILE is fromUri.
     */
    private List<String> statuses(String fromUri) {
        List<String> statuses = new ArrayList<>();
        for (Intent change : host.received("STATUS_CHANGE"))
            if (fromUri.equals(change.getStringExtra("med.lbenj.mix2018.extra.FILE")))
                statuses.add(change.getStringExtra("med.lbenj.mix2018.extra.STATUS"));
        return statuses;
    }

    @Test
    public void aDownloadEndsInTheCacheAndASecondRequestIsAnsweredFromIt() throws Exception {
        String fromUri = uri("/a.mp3");
        // AUTOPLAY set on the request must come back on DOWNLOADED.
        host.app.startService(host.step("DOWNLOAD", fromUri).putExtra("med.lbenj.mix2018.extra.AUTOPLAY", true));
        host.await(() -> host.received("DOWNLOADED").size() == 1);
        Intent downloaded = host.received("DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra("med.lbenj.mix2018.extra.AUTOPLAY", false));
        String toPath = downloaded.getStringExtra("med.lbenj.mix2018.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
        // This URI's status changes must be exactly QUEUED, DOWNLOADING, DOWNLOADED, in that
        // order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(fromUri));
        assertTrue(host.service().isCached(fromUri));

        // A second DOWNLOAD of a cached URI must be answered ALREADY_IN_CACHE with the same path
        // and leave the status READY.
        host.app.startService(host.step("DOWNLOAD", fromUri));
        host.await(() -> host.received("ALREADY_IN_CACHE").size() == 1);
        assertEquals(toPath, host.received("ALREADY_IN_CACHE").get(0).getStringExtra("med.lbenj.mix2018.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, host.service().getStatus(fromUri));
    }

    @Test
    public void aRefusedContentTypeOrAnHttpErrorEndsInAnErrorWithNoFileLeft() throws Exception {
        // page.mp3 fails on its content type and missing.mp3 on the server's 404 for an unknown
        // context; both must end in ERROR with a message and leave no file at the entry's path.
        for (String fromUri : new String[] { uri("/page.mp3"), uri("/missing.mp3") }) {
            // Counting earlier ERROR broadcasts lets each round wait for exactly one more.
            int errors = host.received("ERROR").size();
            host.app.startService(host.step("DOWNLOAD", fromUri));
            host.await(() -> host.received("ERROR").size() == errors + 1);
            Intent error = host.received("ERROR").get(errors);
            assertEquals(fromUri, error.getStringExtra("med.lbenj.mix2018.extra.FILE"));
            assertNotNull(error.getStringExtra("med.lbenj.mix2018.extra.ERROR_MESSAGE"));
            assertEquals(CacheStatus.ERROR, host.service().getStatus(fromUri));
            assertFalse(new File(host.service().getPath(fromUri)).exists());
        }
        assertTrue(host.received("DOWNLOADED").isEmpty());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws Exception {
        String fromUri = uri("/slow.mp3");
        host.app.startService(host.step("DOWNLOAD", fromUri));
        // Waits until the body is being written, then takes the path the entry holds.
        host.await(() -> host.service().getStatus(fromUri) == CacheStatus.DOWNLOADING);
        String toPath = host.service().getPath(fromUri);

        // A cancel mid-stream must end in CANCELLED, delete the partial file and send no
        // DOWNLOADED.
        host.service().cancelDownload(fromUri);
        host.await(() -> host.service().getStatus(fromUri) == CacheStatus.CANCELLED);
        assertFalse(new File(toPath).exists());
        assertTrue(host.received("DOWNLOADED").isEmpty());
    }
}
