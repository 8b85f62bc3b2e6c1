/*
 * Drives a page web view's JavaScript bridge from both sides. A Java subscriber registered on an
 * event name answers page calls until it is unsubscribed. Unknown or malformed calls get an
 * invalid_request error. A call made with a null id still runs its command but leaves the page
 * unanswered.
 */
package com.ralnevan.android.shellappsdk.webkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.shellappsdk.GamePage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

    private static final String EVENT = "ralnevan.ui.invokeWidgetServiceCallback";

    @Test
    public void pageEventsReachTheSubscriberUntilUnsubscribed() throws Exception {
        GamePage page = GamePage.open();
        final List<String> received = new ArrayList<String>();
        page.webView.getJSBridge().subscribe(EVENT, new JSBridgeCallback() {
            @Override
            public void handleMessage(String eventName, JSONObject data, JSBridgeResponse response) {
                received.add(eventName + " " + data);
                // The reply echoes the request data, so the assert below shows the page receives
                // exactly what the subscriber passed to onResult.
                response.onResult(data);
            }
        });

        assertEquals("{\"status\":\"ok\"}", page.call(EVENT, new JSONObject().put("status", "ok")).toString());
        assertEquals("[" + EVENT + " {\"status\":\"ok\"}]", received.toString());

        page.webView.getJSBridge().unsubscribe(EVENT);
        // Once unsubscribed, the event name is handled like any unregistered command, and the
        // subscriber is not reached again, so received keeps one entry.
        assertEquals("invalid_request", page.call(EVENT, new JSONObject().put("status", "again")).getString("error"));
        assertEquals(1, received.size());
    }

    @Test
    public void badCallsAreAnsweredWithErrorsAndCallsWithoutIdNotAtAll() throws Exception {
        GamePage page = GamePage.open();
        assertEquals("invalid_request", page.call("ralnevan.no.such", new JSONObject()).getString("error"));

        JSBridge bridge = (JSBridge) shadowOf(page.webView).getJavascriptInterface("RalnevanJSBridge");
        // Calls the interface directly, as page script would, with a body that is not JSON; the
        // error reply is expected under the id "bad".
        bridge.call("ralnevan.provideConfigs", "{not json", "bad");
        assertEquals("invalid_request", page.await("bad").getString("error"));

        // the command still runs, the page is not answered
        String lastAnswer = shadowOf(page.webView).getLastEvaluatedJavascript();
        bridge.call("ralnevan.provideConfigs", "{\"client_id\":\"12023022-abc\"}", null);
        GamePage.idle();
        assertEquals("12023022-abc", page.webView.getRalnevanSession().getClientId());
        assertEquals(lastAnswer, shadowOf(page.webView).getLastEvaluatedJavascript());
    }
}
