/*
 * Bridge handler that turns the JSON content into widget service parameters, shows the widget
 * service flow over the web view's activity, and reports one outcome to the bridge callback.
 * Success and error results both pass their own JSON through unchanged, while a thrown exception
 * becomes an internal_error object carrying the exception text.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requester.WidgetServiceProcessRequester;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class FetchContentHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        // The base handling runs first, before the web view, context, session and callback getters
        // below are read.
        super.handle(view, content, callback);

        // The web view's context is cast to Activity, so the view must be hosted directly in an
        // activity or this cast throws ClassCastException.
        Activity activity = (Activity) this.getWebView().getContext();
        WidgetServiceProcessRequester requester = new WidgetServiceProcessRequester(this.getRalnevanContext(), this.getSession());
        requester.show(activity, WidgetServiceProcessRequester.WidgetServiceParams
                .parse(this.getRalnevanContext(), content),
                new WidgetServiceProcessRequester.WidgetServiceCallback() {
                    @Override
                    public void onSuccess(WidgetServiceProcessRequester.WidgetServiceResult result) {
                        JSONObject responseJson = result.getJson();
                        getCallback().onResult(responseJson);
                    }

                    @Override
                    public void onError(WidgetServiceProcessRequester.WidgetServiceError error) {
                        JSONObject responseJson = error.getJson();
                        getCallback().onResult(responseJson);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                    }
                });
    }
}
