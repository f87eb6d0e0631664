/*
 * Drives the bridge that the activity registers as the page's "http" JavaScript interface, against
 * a loopback JDK HttpServer started fresh for each test. Each test registers a handler and starts
 * a transfer through the bridge. It then waits on the task future held in manager.tasks and idles
 * the main looper, so the posted result reaches activity.scriptQueue. Results are form-feed
 * separated strings of scheme, event, task id and file path. The task map must be empty once a
 * transfer ends or is cancelled.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportBridgeTest {
    /**
     * Ten characters repeated 1000 times give a 10000-byte body, which the slow handler below
     * streams many times over.
     */
    private final byte[] body = "0123456789".repeat(1000).getBytes();
    private HttpServer server;
    private ActivityController<BossAppMainActivity> controller;
    private BossAppMainActivity activity;
    private HttpTransportBridge http;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        controller = Robolectric.buildActivity(BossAppMainActivity.class).setup();
        activity = controller.get();
        http = (HttpTransportBridge) shadowOf(activity.webView).getJavascriptInterface("http");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** Waits for the task's background work, then runs its result on the main thread. */
    private void finish(int id) throws Exception {
        // Tasks are keyed by the decimal string of the id the bridge returned. The 10-second
        // timeout turns a hung transfer into a failure instead of a stall.
        http.manager.tasks.get(String.valueOf(id)).get(10, TimeUnit.SECONDS);
        // Idling runs the main-thread callbacks the finished task posted, which is where the
        // script queue message comes from.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, and assertTrue fails once 10 seconds pass without the condition
        // holding.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.nanoTime() < end);
        }
    }

    @Test
    public void downloadWritesFileAndReportsIt() throws Exception {
        server.createContext("/files/take.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // With only a URL, the file takes the last path segment as its name and goes in the
        // activity's cache directory, as the path checked below shows.
        int id = http.download(url("/files/take.bin"));
        finish(id);
        File file = new File(activity.getCacheDir(), "take.bin");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("http\fcompleted\f" + id + "\f" + file.getPath(), activity.scriptQueue.poll());
        assertTrue(http.manager.tasks.isEmpty());
    }

    @Test
    public void uploadPostsFile() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        server.createContext("/up", exchange -> {
            request.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends a reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        File file = new File(activity.getCacheDir(), "up.bin");
        Files.write(file.toPath(), body);
        int id = http.upload(url("/up"), file.getPath());
        finish(id);
        assertEquals("POST " + new String(body), request.get());
        assertEquals("http\fcompleted\f" + id + "\f" + file.getPath(), activity.scriptQueue.poll());
    }

    @Test
    public void badUrlThrowsAndMissingFileReportsFailure() throws Exception {
        // A malformed URL throws synchronously before any task is registered, so the map stays
        // empty.
        assertThrows(MalformedURLException.class, () -> http.download("no url"));
        assertTrue(http.manager.tasks.isEmpty());
        String path = new File(activity.getCacheDir(), "missing.bin").getPath();
        // No context exists for /missing, so the server answers 404. The failure is reported with
        // the requested path, and no file is left behind.
        int id = http.download(url("/missing"), path);
        finish(id);
        assertEquals("http\ffailed\f" + id + "\f" + path, activity.scriptQueue.poll());
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelAndReleaseStopSlowTransfers() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        // Counts down once per handler exit, one for each of the two downloads started below.
        CountDownLatch ended = new CountDownLatch(2);
        server.createContext("/slow", exchange -> {
            // A length of 0 makes the response chunked. 500 writes of 10000 bytes with 20 ms
            // pauses last about ten seconds unless the client goes away.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(body);
                    out.flush();
                    sent.incrementAndGet();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                ended.countDown();
            }
        });
        String path = new File(activity.getCacheDir(), "slow.bin").getPath();
        int id = http.download(url("/slow"), path);
        waitFor(() -> sent.get() >= 3);
        // An id that was never issued is ignored and leaves the running task in place.
        http.cancel(id + 1);
        assertEquals(1, http.manager.tasks.size());
        http.cancel(id);
        assertTrue(http.manager.tasks.isEmpty());

        // The handler ends only when a write fails, so this waits until the cancelled connection
        // has really closed.
        waitFor(() -> ended.getCount() < 2);
        int first = sent.get();
        assertTrue(first < 500);
        http.download(url("/slow"), path);
        waitFor(() -> sent.get() >= first + 3);
        // Destroying the activity must stop the second download the way cancel stopped the first.
        controller.destroy();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertTrue(sent.get() < first + 500);
        // Neither cancel nor release posts a completed or failed message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.scriptQueue.isEmpty());
    }
}
