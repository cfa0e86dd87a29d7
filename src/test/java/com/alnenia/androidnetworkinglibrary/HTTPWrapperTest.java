/*
 * Tests drive HTTPWrapper through its Unity-facing calls against a local HttpServer, then read
 * back what the game would have received by capturing System.out, where
 * UnityPlayer.UnitySendMessage prints each message. setUp starts the server on a free port and
 * redirects output. request clears the capture, fires one networkRequest and waits in await, which
 * idles the Robolectric main looper until result lines appear. tearDown restores output, stops the
 * server and switches logging off, so each test starts from the same state.
 */
package com.alnenia.androidnetworkinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alnenia.dtc.Manifest;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.w3c.dom.Element;

/** Calls HTTPWrapper as Unity does, against a local server, and reads what reached the game. */
@RunWith(RobolectricTestRunner.class)
public class HTTPWrapperTest {
    /**
     * Matches the line UnitySendMessage prints for object SystemServices and method
     * ResponseHandler; await strips it so only the JSON message is compared.
     */
    private static final String PREFIX = "UnitySendMessage SystemServices ResponseHandler ";

    /**
     * Holds everything printed during a test; request resets it so earlier messages are not
     * counted again.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Captured before setUp redirects output, so tearDown can put the real console back.
     */
    private final PrintStream originalOut = System.out;
    private final HTTPWrapper wrapper = new HTTPWrapper();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            switch (path) {
                case "/echo":
                    // Echoes the method, the X-Test value, whether X-Empty arrived at all, and the
                    // body. The POST test expects "POST yes false name=value", so the lower-case
                    // "post" arrives upper-cased and the empty-valued header is not sent.
                    body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                            + exchange.getRequestHeaders().containsKey("X-Empty") + " "
                            + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/bytes":
                    // The bytes 00 01 02 FF are sent as octet-stream and expected back
                    // Base64-encoded as "AAEC/w==", with the slash escaped as \/ in the JSON.
                    body = new byte[] {0, 1, 2, (byte) 255};
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    break;
                case "/missing":
                    body = "no such page".getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    // For /a this gives say "hi" CRLF line a. The expected Data shows the quotes
                    // escaped, CRLF turned into \n and a trailing \n added.
                    body = ("say \"hi\"\r\nline " + path.substring(1)).getBytes(StandardCharsets.UTF_8);
            }
            // Only /missing answers 404, and its body is still sent, so the test can check that
            // error bodies reach the game.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Autoflush pushes each println into out at once, so await sees lines as soon as they are
        // printed.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(originalOut);
        server.stop(0);
        // Leaves logging off, so the logging test's setting does not carry into other tests.
        wrapper.enableLogging(false);
    }

    /** Idles Unity's main thread until count messages have reached the game or millis have passed. */
    private List<String> await(int count, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        List<String> messages = new ArrayList<>();
        // Stops at count messages or at the deadline and returns whatever it found, so callers
        // assert the size themselves.
        while (messages.size() < count && System.currentTimeMillis() <= deadline) {
            // Runs the tasks queued on the main looper, so messages posted to it get printed; the
            // sleep gives background work time to finish between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            // Each pass rescans the whole buffer, so the list is cleared first to avoid counting a
            // message twice.
            messages.clear();
            for (String line : out.toString().split("\n")) {
                if (line.startsWith(PREFIX)) {
                    messages.add(line.substring(PREFIX.length()));
                }
            }
        }
        return messages;
    }

    private String request(int id, String uri, String headerJson, String method, byte[] data) throws Exception {
        out.reset();
        // The length is passed separately; for null data it is 0.
        wrapper.networkRequest(id, uri, headerJson, method, data, data == null ? 0 : data.length);
        List<String> messages = await(1, 10000);
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void getSendsIdStatusAndBodyToTheGame() throws Exception {
        assertEquals("{\"Id\":7,\"StatusCode\":200,\"Data\":\"say \\\"hi\\\"\\nline a\\n\"}",
                request(7, base + "/a", "{}", "GET", null));
    }

    @Test
    public void postSendsUpperCasedMethodNonEmptyHeadersAndBody() throws Exception {
        byte[] data = "name=value".getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"Id\":2,\"StatusCode\":200,\"Data\":\"POST yes false name=value\\n\"}",
                request(2, base + "/echo", "{\"X-Test\":\"yes\",\"X-Empty\":\"\"}", "post", data));
    }

    @Test
    public void octetStreamComesBackAsBase64() throws Exception {
        assertEquals("{\"Id\":3,\"StatusCode\":200,\"Data\":\"AAEC\\/w==\\n\"}",
                request(3, base + "/bytes", "{}", "GET", null));
    }

    @Test
    public void errorsGiveTheirStatusAndNoResponseGives1300() throws Exception {
        assertEquals("{\"Id\":4,\"StatusCode\":404,\"Data\":\"no such page\\n\"}",
                request(4, base + "/missing", "{}", "GET", null));
        // A header string that is not JSON yields status 1300 and empty Data, as does the
        // unreachable server below.
        assertEquals("{\"Id\":5,\"StatusCode\":1300,\"Data\":\"\"}",
                request(5, base + "/a", "not json", "GET", null));
        // Stopping the server makes the next connection fail, which yields the same 1300.
        server.stop(0);
        assertEquals("{\"Id\":6,\"StatusCode\":1300,\"Data\":\"\"}",
                request(6, base + "/a", "{}", "GET", null));
    }

    @Test
    public void suspendedResultsAreHeldAndResumeSendsThemInOrder() throws Exception {
        wrapper.suspendCallbacks();
        wrapper.networkRequest(1, base + "/first", "{}", "GET", null, 0);
        wrapper.networkRequest(2, base + "/second", "{}", "GET", null, 0);
        // During 1.5 s of suspension no message may appear, although local requests finish well
        // within that time.
        assertTrue(await(1, 1500).isEmpty());
        wrapper.resumeCallbacks();
        // After resume, 100 ms is enough because both results are already held, and they must
        // arrive in request order.
        List<String> messages = await(2, 100);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("{\"Id\":1,\"StatusCode\":200,"));
        assertTrue(messages.get(1).startsWith("{\"Id\":2,\"StatusCode\":200,"));
    }

    @Test
    public void reachabilityFollowsTheActiveNetwork() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network counts as reachable, a network still CONNECTING counts too,
        // and only a null active network gives false.
        assertTrue(wrapper.checkReachability());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(wrapper.checkReachability());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(wrapper.checkReachability());
    }

    @Test
    public void loggingWritesWrapperLinesOnlyWhileEnabled() throws Exception {
        wrapper.enableLogging(true);
        request(1, base + "/a", "{}", "GET", null);
        assertFalse(ShadowLog.getLogsForTag("Wrapper").isEmpty());
        wrapper.enableLogging(false);
        ShadowLog.clear();
        request(2, base + "/a", "{}", "GET", null);
        assertTrue(ShadowLog.getLogsForTag("Wrapper").isEmpty());
    }

    @Test
    public void manifestDeclaresThePushPermission() throws Exception {
        // The path is relative to the working directory, so this test must run from the module
        // root.
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        assertEquals("com.alnenia.dtc", manifest.getAttribute("package"));
        Element permission = (Element) manifest.getElementsByTagName("permission").item(0);
        // The first permission element must be named by the C2D_MESSAGE constant.
        assertEquals(Manifest.permission.C2D_MESSAGE, permission.getAttribute("android:name"));
    }
}
