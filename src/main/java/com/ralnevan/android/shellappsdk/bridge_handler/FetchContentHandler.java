package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requester.FetchContentRequester;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class FetchContentHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        Activity activity = (Activity) this.getWebView().getContext();
        FetchContentRequester requester = new FetchContentRequester(this.getRalnevanContext(), this.getSession());
        requester.fetchContent(activity, FetchContentRequester.FetchContentRequest
                .fromJson(this.getRalnevanContext(), content),
                new FetchContentRequester.FetchContentCallback() {
                    @Override
                    public void onSuccess(FetchContentRequester.FetchContentResult result) {
                        JSONObject responseJson = result.getResponse();
                        getCallback().onResult(responseJson);
                    }

                    @Override
                    public void onError(FetchContentRequester.FetchContentError error) {
                        JSONObject responseJson = error.getError();
                        getCallback().onResult(responseJson);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                    }
                });
    }
}
