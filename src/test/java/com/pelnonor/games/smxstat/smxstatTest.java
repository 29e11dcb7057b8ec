/*
 * Tests the smxstat client from outside: calls are posted to a headless libGDX application's
 * thread, and the test thread then waits on a queue that the local HTTP server fills with each
 * body it has answered. The server chooses its reply by the body's action from three fields that
 * tests set, and Before resets those, the queue and the preferences. The expected order is a
 * connection check before the activity and message uploads, preceded by a CID request when none is
 * stored.
 */
package com.pelnonor.games.smxstat;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs smxstat in a headless application against a small HTTP server of the test's own, which
 * records each request body and answers as the stats server does.
 */
public class smxstatTest {
    private static final String PREFS = "smxstat-test";
    /**
     * Filled by the server's handler thread once each answer is sent, drained by next and
     * submitUntilSent with timeouts.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private static HttpServer server;
    private static String url;
    /**
     * Answers of the test's server
     */
    private static volatile String crtCIDAnswer;
    /**
     * All three are volatile, as the server's handler reads them on its own thread while tests set
     * them.
     */
    private static volatile String checkAnswer;
    private static volatile String activityAnswer;

    @BeforeClass
    public static void start() throws IOException {
        GdxNativesLoader.disableNativesLoading = true;
        // Every request opens its own connection, so one to a stopped server fails at once.
        System.setProperty("http.keepAlive", "false");
        // Provides Gdx.app, whose thread runs what onApp posts and whose preferences hold
        // smxstat's CID and CPW.
        new HeadlessApplication(new ApplicationAdapter() {});
        // Port 0 lets the system pick a free port, read back into url.
        startServer(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static void startServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // The delimiter \A, the start of input, makes next return the whole body at once.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Only the exact body a=cnnctntst gets checkAnswer; a body starting a=crtCID gets
            // crtCIDAnswer, say "7/99", and one such as a=msg gets ok.
            String answer = body.startsWith("a=crtCID") ? crtCIDAnswer : body.equals("a=cnnctntst") ? checkAnswer
                    : body.startsWith("a=actvty") ? activityAnswer : "ok\n";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // Recorded once answered, so that a test that goes on cannot change the answer.
            requests.add(body);
        });
        server.start();
    }

    @Before
    public void reset() throws InterruptedException {
        // smxstat's state is static: lets the last answer of the test before reach it first.
        Thread.sleep(300);
        crtCIDAnswer = "7/99";
        checkAnswer = "k\n";
        activityAnswer = "ok\n";
        // With no CID stored, init asks the server for one, unless a test stores one first.
        prefs().clear();
        prefs().flush();
        requests.clear();
    }

    @Test
    public void initWithoutCidAsksForOneThenSubmits() throws InterruptedException {
        onApp(() -> smxstat.init(url, PREFS, 4, 3));
        assertEquals("a=crtCID&app=4&appver=3&system=3", next());
        assertEquals("a=cnnctntst", next());
        // Nothing is buffered yet, so day is empty here and msgcnt is 0 next.
        assertEquals("a=actvty&cid=7&cpw=99&appver=3&day=", next());
        assertEquals("a=msg&cid=7&cpw=99&msgcnt=0", next());
        assertEquals(7, prefs().getLong("CID"));
        assertEquals(99, prefs().getLong("CPW"));
    }

    @Test
    public void bufferedEntriesGoOutInTheirFormatsAndLeaveTheBufferEmpty() throws InterruptedException {
        initWithCid();
        onApp(() -> {
            smxstat.postActivity(101);
            smxstat.postActivity(13);
            smxstat.postMessage("tea & cake = 2");
            smxstat.submitBuffer();
        });
        // The year times 1000 plus the day of the year, so day 45 gives a number ending in 045.
        int day = Calendar.getInstance().get(Calendar.YEAR) * 1000 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertEquals("a=cnnctntst", next());
        // Each activity is appver_type_day, joined by a dash in posting order.
        assertEquals("a=actvty&cid=7&cpw=99&appver=3&day=3_101_" + day + "-3_13_" + day, next());
        String messages = next();
        // The message is form-encoded: spaces become +, & becomes %26 and = becomes %3D.
        assertTrue(messages, messages.matches("a=msg&cid=7&cpw=99&msgcnt=1&appver0=3&time0=\\d+&msg0=tea\\+%26\\+cake\\+%3D\\+2"));
        // The default -1 shows the counters were written back as 0, not removed.
        assertEquals(0, prefs().getInteger("actcnt", -1));
        assertEquals(0, prefs().getInteger("msgcnt", -1));
        assertTrue(!prefs().contains("acttype0") && !prefs().contains("msg0"));
    }

    @Test
    public void crtAnswerAsksForNewCredentials() throws InterruptedException {
        storeCid();
        // The stored pair is refused with crt, so the client asks for a new one and sends its
        // messages under 8 and 42.
        activityAnswer = "crt\n";
        crtCIDAnswer = "8/42";
        onApp(() -> smxstat.init(url, PREFS, 4, 3));
        assertEquals("a=cnnctntst", next());
        assertEquals("a=actvty&cid=7&cpw=99&appver=3&day=", next());
        assertEquals("a=crtCID&app=4&appver=3&system=3", next());
        assertEquals("a=msg&cid=8&cpw=42&msgcnt=0", next());
        assertEquals(8, prefs().getLong("CID"));
        assertEquals(42, prefs().getLong("CPW"));
    }

    @Test
    public void failedOrRefusedRequestsSendNothingMoreAndTheNextSubmitGoesThrough() throws Exception {
        // Kept so the server can come back on the port the client posts to.
        int port = server.getAddress().getPort();
        server.stop(0);
        onApp(() -> smxstat.init(url, PREFS, 4, 3));
        Thread.sleep(500);
        onApp(smxstat::submitBuffer);
        Thread.sleep(500);
        startServer(port);
        // A check answered no stops the submit there, so no upload follows within 500 ms.
        checkAnswer = "no\n";
        assertEquals("a=cnnctntst", submitUntilSent());
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
        checkAnswer = "k\n";
        assertEquals("a=cnnctntst", submitUntilSent());
        // Uploads go out under cid 0, as init's crtCID request went to the stopped server.
        assertTrue(next().startsWith("a=actvty&cid=0"));
        assertTrue(next().startsWith("a=msg&cid=0"));
        // The upload fails: the render thread is held while the server stops after the check.
        onApp(() -> {
            smxstat.submitBuffer();
            // Holds the app thread for a second, so nothing posted after this runs before then.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
        });
        assertEquals("a=cnnctntst", next());
        Thread.sleep(200);
        server.stop(0);
        Thread.sleep(1300);
        startServer(port);
        assertEquals("a=cnnctntst", submitUntilSent());
    }

    private static void storeCid() {
        prefs().putLong("CID", 7);
        prefs().putLong("CPW", 99);
        prefs().flush();
    }

    private static void initWithCid() throws InterruptedException {
        storeCid();
        onApp(() -> smxstat.init(url, PREFS, 4, 3));
        assertEquals("a=cnnctntst", next());
        assertTrue(next().startsWith("a=actvty"));
        assertTrue(next().startsWith("a=msg"));
    }

    /**
     * Calls submitBuffer until a request comes: a call made while the last request is still in
     * flight is queued, and dropped when it fails; one stuck behind inAction never sends.
     */
    private static String submitUntilSent() throws InterruptedException {
        // Up to 50 tries of 200 ms each, about 10 s, then null.
        for(int i=0; i<50; i++) {
            onApp(smxstat::submitBuffer);
            String body = requests.poll(200, TimeUnit.MILLISECONDS);
            if (body != null) return body;
        }
        return null;
    }

    private static String next() throws InterruptedException {
        String body = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request came", body);
        return body;
    }

    private static Preferences prefs() {
        return Gdx.app.getPreferences(PREFS);
    }

    private static void onApp(Runnable call) {
        // Returns at once; tests see the call's effect only through the requests queue or the
        // preferences.
        Gdx.app.postRunnable(call);
    }
}
