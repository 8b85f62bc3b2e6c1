/*
 * Bridge handler base that gets the session from its web view by casting it to RalnevanWebView;
 * any other web view type makes getSession throw ClassCastException.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

public class SessionBridgeHandler extends AbstractBridgeHandler {

    public RalnevanSession getSession() {
        return ((RalnevanWebView) getWebView()).getRalnevanSession();
    }

}
