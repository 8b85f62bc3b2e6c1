/*
 * Covers `RemoteNotification`'s JSON-RPC calls for setting and reading whether remote
 * notifications are enabled. It checks the body of each request and how each kind of error reply
 * is mapped onto a `RalnevanError` code. `set` and `get` wrap the two callback interfaces into one
 * result slot and idle until it fills, so each call returns either its value or the error.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

    private static final String RPC = "/api/v2/jsonrpc";

    @Rule
    public final PlatformServer platform = new PlatformServer();
    private RemoteNotification remoteNotification;

    @Before
    public void setUp() throws Exception {
        GamePage page = GamePage.open();
        // The explicit-check flag keeps `provideConfigs` from sending a client-updates request, so
        // only RPC requests reach the server.
        page.context().setNeedExplicitCheckRalnevanNotification(true);
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
        RalnevanSession session = page.webView.getRalnevanSession();
        session.setAccessToken("token-7");
        session.save();
        // The session already holds the saved token, so every RPC request should carry `Bearer
        // token-7`.
        remoteNotification = new RemoteNotification(page.context(), session);
    }

    @Test
    public void setAndGetEnabledThroughJsonRpc() throws Exception {
        // An empty `result` object counts as success for the update call.
        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"result\":{},\"id\":\"1\"}");
        // Here `set` returns `TRUE` as its success marker, not the state. The state that was sent
        // is checked in the request body below.
        assertEquals(Boolean.TRUE, set(false));
        RecordedRequest request = platform.requestsTo(RPC).get(0);
        assertEquals("POST", request.getMethod());
        assertEquals("Bearer token-7", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("2.0", body.getString("jsonrpc"));
        assertEquals("remotenotification.updateConfig", body.getString("method"));
        JSONObject params = body.getJSONObject("params");
        assertEquals("@app", params.getString("appId"));
        assertEquals("@me", params.getString("userId"));
        assertFalse(params.getJSONObject("config").getBoolean("state"));

        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"result\":{\"state\":true},\"id\":\"2\"}");
        // The read call returns the `state` field of the `result` object, true in this case.
        assertEquals(Boolean.TRUE, get());
        body = new JSONObject(platform.requestsTo(RPC).get(1).getBody().readUtf8());
        assertEquals("remotenotification.getConfig", body.getString("method"));
        assertEquals("state", body.getJSONObject("params").getJSONArray("fields").getString(0));
    }

    @Test
    public void rpcErrorsAreMappedForTheCallbacks() throws Exception {
        // JSON-RPC error codes are mapped onto HTTP-like codes: -32603 becomes 500 here and -32602
        // becomes 400 below, while 403 passes through unchanged.
        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Internal error\"},\"id\":\"1\"}");
        RalnevanError error = (RalnevanError) get();
        assertEquals(500, error.getCode());
        assertEquals("Internal error", error.getDescription());
        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32602,\"message\":\"Invalid params\"},\"id\":\"1\"}");
        assertEquals(400, ((RalnevanError) set(true)).getCode());
        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":403,\"message\":\"Forbidden\"},\"id\":\"1\"}");
        assertEquals(403, ((RalnevanError) get()).getCode());
        // A reply in the other error shape, with a numeric `error` and an `error_msg`, is also
        // mapped, keeping its code and message.
        platform.answer(RPC, 200, "{\"error\":404,\"error_msg\":\"Not Found\"}");
        error = (RalnevanError) get();
        assertEquals(404, error.getCode());
        assertEquals("Not Found", error.getDescription());

        // A `result` without a `state` field gives `SERVER_UNEXPECTED_RESPONSE`.
        platform.answer(RPC, 200, "{\"jsonrpc\":\"2.0\",\"result\":{\"enabled\":true},\"id\":\"1\"}");
        assertEquals(RalnevanError.SERVER_UNEXPECTED_RESPONSE, ((RalnevanError) get()).getCode());
        // An HTTP 401 with `invalid_token` maps to code 10001 rather than to 401.
        platform.answer(RPC, 401, "{\"error\":\"invalid_token\"}");
        assertEquals(10001, ((RalnevanError) set(true)).getCode());
    }

    /** Returns true on success, else the RalnevanError. */
    private Object set(boolean enabled) {
        // One slot holds `true` or the error; the anonymous callback writes into it.
        final Object[] result = new Object[1];
        remoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onError(RalnevanError error) {
                result[0] = error;
            }
        });
        GamePage.idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** Returns the state on success, else the RalnevanError. */
    private Object get() {
        // The slot holds the boxed state on success, so the callers can compare it with
        // `Boolean.TRUE`.
        final Object[] result = new Object[1];
        remoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess(boolean enabled) {
                result[0] = enabled;
            }

            @Override
            public void onError(RalnevanError error) {
                result[0] = error;
            }
        });
        GamePage.idleUntil(() -> result[0] != null);
        return result[0];
    }
}
