/*
 * Applies configuration sent from the web side. It stores the client id, server endpoints and
 * sender id in the session, then writes SDK marker cookies for three configured origins. It then
 * copies the tracking cookie from WebKit into the persistent store and answers the bridge callback
 * with a JSON object of device details. The first call for a session not yet marked launched may
 * also trigger the LAUNCH notification. The steps run in order and the config and cookie blocks
 * each catch their own exceptions, so a bad parameter or origin only cuts short its own block.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obtarel.android.http.util.PersistentCookieStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the configs provided by the JS side, sets the SDK cookies and sends the device info.
 */
public class ProvideConfigsHandler extends SessionBridgeHandler {

    /**
     * Reads the following parameters:
     * - client_id (String)
     * - extra (JSONObject) (contains gcm_sender_id)
     */
    @Override
    public void handle(final JSBridgingWebView webView,
            final JSONObject params, final BridgeCallback callback) {
        super.handle(webView, params, callback);

        final RalnevanSession session = getSession();

        // Starts empty so that the cookie block below still has a value to split if client_id is
        // missing.
        String clientId = "";

        // Prepare ServerConfig
        try {
            // The steps in this try run in order. If client_id is missing, nothing is stored. If
            // extra or gcm_sender_id is missing, the client id and server config are already
            // applied and only the sender id is skipped.
            clientId = params.getString("client_id");
            session.setClientId(clientId);

            final ServerConfig config = session.getServerConfig();
            config.setFromJsonObject(params);

            String senderId = params.getJSONObject("extra").getString("gcm_sender_id");
            session.setGcmSenderId(senderId);

        } catch (JSONException e) {
            Logger.error("RalnevanProvideConfigs", "invalid parameters: " + params, e);
        }

        try {
            final String ralnevanOrigin = session.getServerConfig().getRalnevanOrigin();
            // Cookie domains are the origin's host with a leading dot. An origin that URI cannot
            // parse, or a null one, throws and skips the rest of this block.
            String domainRalnevan = "." + new URI(ralnevanOrigin).getHost();
            List<HttpCookie> cookieList = new ArrayList<HttpCookie>();
            // The game id is the part before the first hyphen, so "abc-123" gives "abc"; a client
            // id with no hyphen is used whole.
            String gameId = clientId.split("-")[0];
            cookieList.add(makeCookie("SP_SDK_TYPE", "native-android", domainRalnevan));
            cookieList.add(makeCookie("SP_SDK_VERSION", "1.4.7", domainRalnevan));
            cookieList.add(makeCookie("SP_SDK_SHELLAPP_VERSION", "1.0", domainRalnevan));
            cookieList.add(makeCookie("SP_SDK_GAME_ID", gameId, domainRalnevan));
            cookieList.add(makeCookie("SP_SDK_USE_VC", "1", domainRalnevan));
            // Origins are handled one after another, so a failure at the widget origin leaves the
            // first origin's cookies set but skips the connect origin.
            CookieUtils.addCookies(session.getServerConfig().getRalnevanOrigin(), cookieList);

            final String widgetOrigin = session.getServerConfig().getWidgetOrigin();
            domainRalnevan = "." + new URI(widgetOrigin).getHost();
            cookieList = new ArrayList<HttpCookie>();
            cookieList.add(makeCookie("SP_SDK_USE_VC", "1", domainRalnevan));
            CookieUtils.addCookies(session.getServerConfig().getWidgetOrigin(), cookieList);

            final String connectOrigin = session.getServerConfig().getConnectOrigin();
            domainRalnevan = "." + new URI(connectOrigin).getHost();
            cookieList = new ArrayList<HttpCookie>();
            cookieList.add(makeCookie("SP_SDK_USE_VC", "1", domainRalnevan));
            CookieUtils.addCookies(session.getServerConfig().getConnectOrigin(), cookieList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the connect origin and tracking key from the config just applied, so it must run
        // after setFromJsonObject.
        syncTrackingCookie(session, getRalnevanContext().getCookieStore());

        sendDeviceInfo();

        final boolean appAlreadyLaunched = session.hasLaunched(); // At first obtain "already launched" status from session, before overriding the flag
        session.markLaunched();

        // LAUNCH is sent automatically only when the session was not yet marked launched before
        // this call, and only when the context does not require an explicit check.
        if (!appAlreadyLaunched && !getRalnevanContext().isNeedExplicitCheckRalnevanNotification()) {
            // No explicit check is needed, so trigger the LAUNCH notification automatically.
            Logger.info("RalnevanProvideConfigs", "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(LAUNCH)");
            RalnevanNotification.notifyIfNeeded(getRalnevanContext(), (RalnevanWebView)getWebView(), RalnevanNotification.Event.LAUNCH);
        }
    }

    /**
     * Builds a cookie for the given domain with path "/" and the secure flag off. It returns null
     * if HttpCookie rejects the name.
     */
    private HttpCookie makeCookie(String key, String value, String domain) {
        HttpCookie cookie;
        try {
            cookie = new HttpCookie(key, value);

            long toValue = System.currentTimeMillis() + 946080000000L;
            cookie.setVersion(0);
            cookie.setDomain(domain);
            cookie.setSecure(false);
            cookie.setPath("/");
            cookie.setMaxAge(toValue);
        } catch (Exception e) {
            e.printStackTrace();

            cookie = null;
        }

        return cookie;
    }

    /**
     * Copies the tracking cookie from WebKit to the given cookie store.
     * Also, saves this tracking cookie value to RalnevanSession.
     */
    private void syncTrackingCookie(RalnevanSession session, PersistentCookieStore cookieStore) {
        ServerConfig config = session.getServerConfig();
        String trackingUrl = config.getConnectOrigin();
        String trackingKey = config.getTrackingCookieKey();

        // Without both an origin and a key there is nothing to look up, and the session's stored
        // tracking value is left as it was.
        if (TextUtils.isEmpty(trackingUrl) || TextUtils.isEmpty(trackingKey)) {
            return;
        }

        // Read the tracking cookie from WebKit
        String trackingCookie = CookieUtils.parseCookies(CookieManager.getInstance(), trackingUrl).get(trackingKey);

        // Copy it to the persistent cookie store
        if (trackingCookie != null) {
            // Stored under the tracking key with the fixed domain from makeRalnevanCookie, marked
            // secure only when the connect origin uses https. Outside this block the session value
            // is set either way, becoming null when WebKit has no such cookie.
            final List<HttpCookie> cookieList = Collections.singletonList(makeRalnevanCookie(
                    trackingKey,
                    trackingCookie,
                    trackingUrl.startsWith("https:")));
            CookieUtils.addCookiesToStore(trackingUrl, cookieList, cookieStore);
            Logger.debug("RalnevanProvideConfigs", "PersistentCookieStore cookies after synchronizing tracking cookie: " + cookieStore);
        }

        // Save the tracking cookie value to the session
        session.setTrackingCookie(trackingCookie);
    }

    /**
     * Creates HttpCookie whose domain is ".ralnevan.jp".
     */
    private static HttpCookie makeRalnevanCookie(String key, String value, boolean isHttps) {
        // Version 0 selects the original Netscape cookie format, and path "/" covers every path on
        // the domain.
        HttpCookie cookie = new HttpCookie(key, value);
        cookie.setVersion(0);
        cookie.setMaxAge(3153600000L); // enough long time
        cookie.setDomain(".ralnevan.jp");
        cookie.setPath("/");
        cookie.setSecure(isHttps);
        return cookie;
    }

    /**
     * Each field falls back to an empty string when its source returns null, so every key is
     * present; xasm is always "0".
     */
    private void sendDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();

        try {
            String pkg = getRalnevanContext().getAppInfoProvider().getPackageName();
            String appVersion = getRalnevanContext().getAppInfoProvider().getVersionName();
            String deviceName = DeviceCharacteristics.getDevice();
            String deviceModel = DeviceCharacteristics.getModel();
            String carrier = getRalnevanContext().getAppInfoProvider().getNetworkOperator();
            String osVersion = DeviceCharacteristics.getOsVersion();
            String locale = DeviceCharacteristics.getLanguage();
            String timeZone = DeviceCharacteristics.getTimeZoneId();
            String xasm = "0";

            deviceInfo.put("package", pkg == null ? "" : pkg);
            deviceInfo.put("app_ver", appVersion == null ? "" : appVersion);
            deviceInfo.put("device_name", deviceName == null ? "" : deviceName);
            deviceInfo.put("device_model", deviceModel == null ? "" : deviceModel);
            deviceInfo.put("carrier", carrier == null ? "" : carrier);
            deviceInfo.put("os_version", osVersion == null ? "" : osVersion);
            deviceInfo.put("locale", locale == null ? "" : locale);
            deviceInfo.put("time_zone", timeZone == null ? "" : timeZone);
            deviceInfo.put("xasm", xasm);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This device info object is the response to the whole provide-configs call. If a put
        // throws, the keys added before it are still sent.
        getCallback().onResult(deviceInfo);
    }
}
