/*
 * Checks that a prompt=none authorization turns any authorize answer other than a redirect with a
 * Location header into internal_error. The error description is the ProtocolException text. Such a
 * failure leaves the logged-in session logged in. The page comes from
 * OAuthAuthorizationHandlerTest's open helper.
 */
package com.ralnevan.android.shellappsdk.requester;

import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmediateAuthorizationRequesterTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Test
    public void answersOtherThanARedirectWithLocationFail() throws Exception {
        GamePage page = open(platform, true, true, "user9", null);
        JSONObject none = new JSONObject().put("prompt", "none");

        // A 302 redirect that carries no Location header.
        platform.answer("/connect/authorize", new MockResponse().setResponseCode(302));
        JSONObject result = page.call("ralnevan.oauth.authorization", none);
        assertEquals("internal_error", result.getString("error"));
        assertEquals("java.net.ProtocolException: Location header is missing", result.getString("error_description"));

        // A 200 answer is not a redirect at all. The exception then names the response code it
        // received.
        platform.answer("/connect/authorize", 200, "<html></html>");
        result = page.call("ralnevan.oauth.authorization", none);
        assertEquals("java.net.ProtocolException: unexpected response code: 200", result.getString("error_description"));
        assertTrue(page.webView.getRalnevanSession().getFlags().isLoggedIn());
    }
}
