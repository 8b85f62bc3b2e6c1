/*
 * Serves the platform's HTTP endpoints from a local MockWebServer during a test and records what
 * the app sends. As a JUnit rule it starts the server before each test and shuts it down
 * afterwards, even when the test fails; as the server's Dispatcher it looks up a canned response
 * by request path. Tests register responses with answer, hand the app the URLs from configs so
 * every endpoint points at this server, and inspect the traffic with requestsTo.
 */
package com.ralnevan.android.shellappsdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ralnevan.am.g12023022.lite.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;

/**
 * A plain stand-in, on this machine, for the platform's servers (connect, widget, API, currency):
 * each path answers what the test gives it; every request is recorded. A JUnit rule: it runs for each test.
 */
public class PlatformServer extends Dispatcher implements TestRule {

    public final MockWebServer server = new MockWebServer();
    /**
     * Written from the server's thread and read from the test thread, hence a copy-on-write list
     * that can be iterated while requests arrive.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
    /**
     * Keyed by encoded path without the query; a later answer for the same path replaces the
     * earlier one, and the concurrent map lets dispatch read it on the server's thread.
     */
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<String, MockResponse>();

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The dispatcher is set before start, so every request is routed through dispatch.
                server.setDispatcher(PlatformServer.this);
                server.start();
                try {
                    base.evaluate();
                } finally {
                    // Shutdown sits in finally so the port is freed even when the test throws.
                    server.shutdown();
                }
            }
        };
    }

    /** The client secret the platform shares with the app: the one the app reads from its resources. */
    public static String clientSecret() {
        return RuntimeEnvironment.getApplication().getString(R.string.client_secret);
    }

    /** The origin of the servers, e.g. http://127.0.0.1:1234 */
    public String origin() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public String url(String path) {
        return origin() + path;
    }

    public void answer(String path, int status, String body) {
        // The same MockResponse object answers every request to this path, so repeated requests
        // get the same status and body until the path is answered again.
        routes.put(path, new MockResponse().setResponseCode(status).setBody(body));
    }

    public void answer(String path, MockResponse response) {
        routes.put(path, response);
    }

    /** The requests made to a path (without its query). */
    public List<RecordedRequest> requestsTo(String path) {
        List<RecordedRequest> found = new CopyOnWriteArrayList<RecordedRequest>();
        for (RecordedRequest request : requests) {
            // The encoded path must match exactly: /connect/fire_install?x=1 counts for
            // /connect/fire_install, but /connect/fire_install/ does not.
            if (path.equals(request.getRequestUrl().encodedPath())) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        // Routing ignores the query string; only the encoded path is looked up.
        MockResponse response = routes.get(request.getRequestUrl().encodedPath());
        // Paths with no registered answer get a 404 with a JSON error body.
        return response != null ? response : new MockResponse().setResponseCode(404).setBody("{\"error\":\"not_found\"}");
    }

    /** What the page hands to provideConfigs, every URL on this server. */
    public JSONObject configs(String clientId) {
        try {
            // The purchase limit URL is passed with its {user_id} placeholder left as it is.
            JSONObject connect = new JSONObject()
                    .put("origin", origin())
                    .put("session_token_api", url("/connect/session_token"))
                    .put("session_api", url("/connect/session"))
                    .put("authorize", url("/connect/authorize"))
                    .put("uninstall", url("/connect/uninstall"))
                    .put("logout", url("/connect/logout"))
                    .put("user_upgrade", url("/connect/user_upgrade"))
                    .put("fire_install_api", url("/connect/fire_install"))
                    .put("user_purchase_limit_api", url("/connect/users/{user_id}/purchase_limit"))
                    .put("client_updates_api", url("/connect/client_updates"))
                    .put("session_check", url("/connect/session_check"))
                    .put("easy_registration", url("/connect/easy_registration"));
            JSONObject widget = new JSONObject()
                    .put("origin", origin())
                    .put("choose_product", url("/widget/choose_product"))
                    .put("invite", url("/widget/invite"));
            JSONObject api = new JSONObject().put("v2", new JSONObject()
                    .put("origin", origin()).put("jsonrpc", url("/api/v2/jsonrpc")));
            JSONObject currency = new JSONObject()
                    .put("origin", origin())
                    .put("product", url("/currency/product"))
                    .put("begin_purchase", url("/currency/begin_purchase"))
                    .put("purchase", url("/currency/purchase"));
            JSONObject ralnevan = new JSONObject()
                    .put("origin", origin())
                    .put("term", url("/term")).put("tokushouhou", url("/tokushouhou"))
                    .put("notes", url("/notes")).put("faq", url("/faq"));
            // Tests pass this object as the params of ralnevan.provideConfigs; tracking_cookie_key
            // names the cookie RLV_TRACK_S, which AdEventReporterTest sets on the origin.
            return new JSONObject()
                    .put("client_id", clientId)
                    .put("endpoint_urls", new JSONObject().put("connect", connect).put("widget", widget)
                            .put("api", api).put("currency", currency).put("ralnevan", ralnevan))
                    .put("cookie_configs", new JSONObject().put("tracking_cookie_key", "RLV_TRACK_S"))
                    .put("extra", new JSONObject().put("gcm_sender_id", "123456789"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
