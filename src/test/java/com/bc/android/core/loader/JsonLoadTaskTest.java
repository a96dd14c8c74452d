/*
 * Checks JsonLoadTask against a local HTTP server: what fetch sends, where it sends it, and what
 * it delivers or reports as a failure. It also checks how parseJson and resolveUrl behave on their
 * own. The Task subclass records the delivered value and the failure message instead of acting on
 * them. Each test sets responseBody before fetching, and the server records the path and the
 * posted body of the last request.
 */
package com.bc.android.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bc.android.core.net.RequestConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsonLoadTaskTest {

    private HttpServer server;
    private String requested;
    private String responseBody;

    static class Task extends JsonLoadTask<Object> {
        final String baseUrl;
        Object delivered;
        String failure;

        Task(String baseUrl) {
            super(RuntimeEnvironment.getApplication(), new RequestConfig(5000), "test");
            this.baseUrl = baseUrl;
        }
        @Override
        public void deliver(Object data) {
            delivered = data;
        }
        @Override
        public String getResponseKey() {
            return "items";
        }
        @Override
        public String getBaseUrl(String ifNone) {
            return baseUrl;
        }
        @Override
        protected void onFailure(String errMsg) {
            // Overrides without calling super, so the test sees only the message.
            failure = errMsg;
        }
    }

    /** Serves responseBody on this machine, and keeps what was asked for */
    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The posted body is appended after "?", so one string shows both where the request
            // went and what it sent.
            requested = exchange.getRequestURI().getPath() + "?"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = responseBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is how the empty-body
            // case is served.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Task fetch(String body) {
        responseBody = body;
        Task task = new Task("http://localhost:" + server.getAddress().getPort() + "/api");
        task.outputParams.put("query", "world news");
        task.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void fetchPostsTheParamsAndDeliversTheValueUnderTheKey() {
        Task task = fetch("{\"other\": 1, \"items\": [1, 2]}");
        // The params are sent in the body, form-encoded with the space written as %20, to the base
        // URL followed by "/" and the key.
        assertEquals("/api/items?query=world%20news", requested);
        // json-simple reads whole numbers as Long, hence 1L and 2L.
        assertEquals(Arrays.asList(1L, 2L), task.delivered);
        assertNull(task.failure);
    }

    @Test
    public void anEmptyBodyOrNoValueEndsInFailure() {
        // An empty body, an object with no values and JSON null all end in failure, and the
        // failure message names the target URL.
        for(String body : new String[]{"", "{}", "null"}) {
            Task task = fetch(body);
            assertNull(task.delivered);
            assertTrue(task.failure, task.failure.contains("Target url was: http://localhost:"));
            assertTrue(task.failure, task.failure.contains("ParseException"));
        }
    }

    @Test
    public void parseJsonTakesTheKeyElseTheFirstValue() throws Exception {
        Task task = new Task(null);
        assertEquals(7L, task.parseJson("{\"items\": 7}"));
        // When the key is absent, the first value of the object is returned. A top-level array
        // comes back whole.
        assertEquals("x", task.parseJson("{\"first\": \"x\"}"));
        assertEquals(Arrays.asList(1L), task.parseJson("[1]"));
        for(String rawData : new String[]{null, "{}", "{\"items\": [1"}) {
            try{
                task.parseJson(rawData);
                throw new AssertionError(rawData);
            }catch(ParseException expected) {
            }
        }
    }

    @Test
    public void resolveUrlJoinsTheBaseAndTheKey() {
        // The base and the key are joined with "/". With no base, the argument is returned, even
        // when it is null.
        assertEquals("api/items", new Task("api").resolveUrl("prefix"));
        assertEquals("prefix", new Task(null).resolveUrl("prefix"));
        assertNull(new Task(null).resolveUrl(null));
    }
}
