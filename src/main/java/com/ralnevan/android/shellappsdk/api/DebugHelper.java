/*
 * Asks the server to expire the current session through a debug endpoint under the session's
 * connect origin. It then removes the matching cookies from the shared cookie store so the client
 * also forgets the session. The request uses the same cookie store and request setup as other SDK
 * calls, and the outcome comes back on the OnComplete callback.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.net.URI;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;

public class DebugHelper {

    public static void expireSession(final RalnevanContext context, final RalnevanSession session, final OnComplete callback) {
        String url = session.getServerConfig().getConnectOrigin() + "/debug/session/expire";

        HttpClient httpClient = new HttpClient();
        httpClient.setCookieStore(context.getCookieStore());
        httpClient.setUrl(url);
        HttpRequest request = RalnevanUtils.createHttpRequest(session, httpClient);
        request.setMethod("GET");

        Logger.verbose("DebugHelper", "requesting: " + url);
        httpClient.execute(request, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                // Parsing the origin as a URI makes a malformed origin throw. The catch below then
                // reports an error with code 0 and does not expire any cookies.
                String sessionUrl = session.getServerConfig().getConnectOrigin();
                URI baseUri;
                try {
                    baseUri = new URI(sessionUrl);
                    CookieUtils.expireStoreCookies(sessionUrl, context.getCookieStore());

                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                    callback.onError(new RalnevanError(0, exception.getMessage()));
                }
            };

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure is converted with fromThrowable and passed on, and the cookie
                // store is left untouched.
                super.onFailure(error, content);
                if (callback != null) {
                    callback.onError(RalnevanError.fromThrowable(error));
                }
            }
        });
    }

    public interface OnComplete {
        void onSuccess(String response);
        void onError(RalnevanError error);
    }
}
