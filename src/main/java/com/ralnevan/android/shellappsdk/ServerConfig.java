/*
 * Holds the server endpoint URLs and cookie settings for the SDK, filled from a JSON configuration
 * by setFromJsonObject. That method splits the JSON into an endpoint_urls part, whose connect,
 * widget, api.v2, currency and ralnevan sections feed the plain setters, and a cookie_configs part
 * that sets the tracking cookie key. The constructor starts every string at "", so the getters
 * give "" rather than null until the JSON supplies a value. The tracking cookie key also serves as
 * a readiness check: isProductionStage reports false while it is empty. Setting the JSON-RPC URL
 * also saves it through RegistrationStore, using the stored Context.
 */
package com.ralnevan.android.shellappsdk;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.remotenotification.RegistrationStore;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerConfig {
    private String connectOrigin;
    private String sessionTokenApi;
    private String sessionApi;
    private String authorize;
    private String uninstall;
    private String logout;
    private String userUpgrade;
    private String fireInstallApi;
    private String userPurchaseLimitApi;
    private String clientUpdatesApi;
    private String sessionCheck;
    private String easyRegistration;
    private String widgetOrigin;
    /**
     * Per-service widget URLs keyed by service name and read by getWidgetEndpointUrl; parsing the
     * widget section replaces the whole map rather than merging into it.
     */
    private Map<String, String> serviceEndpointUrls;
    private String chooseProductUrl;
    private String apiV2Origin;
    private String jsonRpcUrl;
    private String currencyOrigin;
    private String currencyProduct;
    private String currencyBeginPurchase;
    private String currencyPurchase;
    private String ralnevanOrigin;
    private String ralnevanTerm;
    private String ralnevanTokushouhou;
    private String ralnevanNotes;
    private String ralnevanFaq;
    private String trackingCookieKey;
    /**
     * Used only by setJsonRpcUrl, which passes it to RegistrationStore when saving the URL.
     */
    private Context context;

    /**
     * Starts every string at "" and the endpoint map empty, so a config used before
     * setFromJsonObject gives empty URLs instead of null; the context is kept for setJsonRpcUrl.
     */
    public ServerConfig(Context context) {
        this.connectOrigin = "";
        this.sessionTokenApi = "";
        this.sessionApi = "";
        this.authorize = "";
        this.uninstall = "";
        this.logout = "";
        this.userUpgrade = "";
        this.fireInstallApi = "";
        this.userPurchaseLimitApi = "";
        this.clientUpdatesApi = "";
        this.sessionCheck = "";
        this.easyRegistration = "";
        this.widgetOrigin = "";
        this.serviceEndpointUrls = new HashMap<>();
        this.chooseProductUrl = "";
        this.apiV2Origin = "";
        this.jsonRpcUrl = "";
        this.currencyOrigin = "";
        this.currencyProduct = "";
        this.currencyBeginPurchase = "";
        this.currencyPurchase = "";
        this.ralnevanOrigin = "";
        this.ralnevanTerm = "";
        this.ralnevanTokushouhou = "";
        this.ralnevanNotes = "";
        this.ralnevanFaq = "";
        this.trackingCookieKey = "";
        this.context = null;
        this.context = context;
    }

    public void setConnectOrigin(String connectOrigin) {
        this.connectOrigin = connectOrigin;
    }

    public String getConnectOrigin() {
        return this.connectOrigin;
    }

    public void setWidgetOrigin(String widgetOrigin) {
        this.widgetOrigin = widgetOrigin;
    }

    public String getWidgetOrigin() {
        return this.widgetOrigin;
    }

    public void setSessionTokenApi(String sessionTokenApi) {
        this.sessionTokenApi = sessionTokenApi;
    }

    public String getSessionTokenApi() {
        return this.sessionTokenApi;
    }

    public void setSessionApi(String sessionApi) {
        this.sessionApi = sessionApi;
    }

    public String getSessionApi() {
        return this.sessionApi;
    }

    public String getAuthorize() {
        return this.authorize;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public String getUninstall() {
        return this.uninstall;
    }

    public void setUninstall(String uninstall) {
        this.uninstall = uninstall;
    }

    public String getLogout() {
        return this.logout;
    }

    public void setLogout(String logout) {
        this.logout = logout;
    }

    public String getUserUpgrade() {
        return this.userUpgrade;
    }

    public void setUserUpgrade(String userUpgrade) {
        this.userUpgrade = userUpgrade;
    }

    public String getFireInstallApi() {
        return this.fireInstallApi;
    }

    public void setFireInstallApi(String fireInstallApi) {
        this.fireInstallApi = fireInstallApi;
    }

    public String getUserPurchaseLimitApi() {
        return this.userPurchaseLimitApi;
    }

    public void setUserPurchaseLimitApi(String userPurchaseLimitApi) {
        this.userPurchaseLimitApi = userPurchaseLimitApi;
    }

    public String getClientUpdatesApi() {
        return this.clientUpdatesApi;
    }

    public void setClientUpdatesApi(String clientUpdatesApi) {
        this.clientUpdatesApi = clientUpdatesApi;
    }

    public String getSessionCheck() {
        return this.sessionCheck;
    }

    public void setSessionCheck(String sessionCheck) {
        this.sessionCheck = sessionCheck;
    }

    public String getEasyRegistration() {
        return this.easyRegistration;
    }

    public void setEasyRegistration(String easyRegistration) {
        this.easyRegistration = easyRegistration;
    }

    /**
     * Looks the service up in the map taken from the widget section. An unknown service, or one
     * mapped to null, is logged and gives "", so this method never returns null; for example, with
     * an empty map, getWidgetEndpointUrl("x") logs an error and returns "".
     */
    public String getWidgetEndpointUrl(String service) {
        String url = this.serviceEndpointUrls.get(service);
        if(url != null) {
            return url;
        } else {
            Logger.error("ServerConfig", "getWidgetEndpointUrl: no corresponding endpoint url for service: " + service);
            return "";
        }
    }

    /**
     * Keeps the given map itself, not a copy, so later changes to it show through
     * getWidgetEndpointUrl; the map must not be null, because that method calls get on it without
     * a check.
     */
    public void setServiceEndpointUrls(Map<String, String> urls) {
        this.serviceEndpointUrls = urls;
    }

    public String getChooseProductUrl() {
        return this.chooseProductUrl;
    }

    public void setChooseProductUrl(String url) {
        this.chooseProductUrl = url;
    }

    public void setApiV2Origin(String apiV2Origin) {
        this.apiV2Origin = apiV2Origin;
    }

    public String getJsonRpcUrl() {
        return this.jsonRpcUrl;
    }

    /**
     * Besides setting the field, the URL is saved through the RegistrationStore singleton under
     * the key endpoint_url with this object's context, so every call, including each JSON reload,
     * rewrites the stored value.
     */
    public void setJsonRpcUrl(String jsonRpcUrl) {
        this.jsonRpcUrl = jsonRpcUrl;
        RegistrationStore.getInstance().saveString(this.context, "endpoint_url", this.jsonRpcUrl);
    }

    public String getCurrencyOrigin() {
        return this.currencyOrigin;
    }

    public void setCurrencyOrigin(String currencyOrigin) {
        this.currencyOrigin = currencyOrigin;
    }

    public void setCurrencyProduct(String currencyProduct) {
        this.currencyProduct = currencyProduct;
    }

    public String getCurrencyBeginPurchase() {
        return this.currencyBeginPurchase;
    }

    public void setCurrencyBeginPurchase(String currencyBeginPurchase) {
        this.currencyBeginPurchase = currencyBeginPurchase;
    }

    public String getCurrencyPurchase() {
        return this.currencyPurchase;
    }

    public void setCurrencyPurchase(String currencyPurchase) {
        this.currencyPurchase = currencyPurchase;
    }

    public String getRalnevanOrigin() {
        return this.ralnevanOrigin;
    }

    public void setRalnevanOrigin(String ralnevanOrigin) {
        this.ralnevanOrigin = ralnevanOrigin;
    }

    public void setRalnevanTerm(String ralnevanTerm) {
        this.ralnevanTerm = ralnevanTerm;
    }

    public void setRalnevanTokushouhou(String ralnevanTokushouhou) {
        this.ralnevanTokushouhou = ralnevanTokushouhou;
    }

    public void setRalnevanNotes(String ralnevanNotes) {
        this.ralnevanNotes = ralnevanNotes;
    }

    public void setRalnevanFaq(String ralnevanFaq) {
        this.ralnevanFaq = ralnevanFaq;
    }

    public String getTrackingCookieKey() {
        return this.trackingCookieKey;
    }

    public void setTrackingCookieKey(String trackingCookieKey) {
        this.trackingCookieKey = trackingCookieKey;
    }

    /**
     * Each top-level part is optional: if endpoint_urls or cookie_configs is missing or is not an
     * object, that is logged, the current values stay unchanged, and the other part is still
     * applied. A second call overwrites only the fields whose sections are present, so values from
     * an earlier load can survive a partial reload.
     */
    public void setFromJsonObject(JSONObject json) {
        JSONObject endpointUrls = json.optJSONObject("endpoint_urls");
        if(endpointUrls != null) {
            this.setEndpointUrlsFromJson(endpointUrls);
        } else {
            Logger.error("ServerConfig", "setFromJSONObject: missing JSON value for name: endpoint_urls");
        }

        JSONObject cookieConfigs = json.optJSONObject("cookie_configs");
        if(cookieConfigs != null) {
            this.setCookieConfigsFromJson(cookieConfigs);
        } else {
            Logger.error("ServerConfig", "setFromJSONObject: missing JSON value for name: cookie_configs");
        }

    }

    /**
     * Each section is handled on its own, so a missing section only logs an error. Inside a
     * section that is present, every key goes through getJsonString, so an absent key sets its
     * field to "" and wipes any earlier value; an absent section, by contrast, keeps the earlier
     * values.
     */
    private void setEndpointUrlsFromJson(JSONObject json) {
        JSONObject connect = json.optJSONObject("connect");
        if(connect != null) {
            this.setConnectOrigin(getJsonString(connect, "origin"));
            this.setSessionTokenApi(getJsonString(connect, "session_token_api"));
            this.setSessionApi(getJsonString(connect, "session_api"));
            this.setAuthorize(getJsonString(connect, "authorize"));
            this.setUninstall(getJsonString(connect, "uninstall"));
            this.setLogout(getJsonString(connect, "logout"));
            this.setUserUpgrade(getJsonString(connect, "user_upgrade"));
            this.setFireInstallApi(getJsonString(connect, "fire_install_api"));
            this.setUserPurchaseLimitApi(getJsonString(connect, "user_purchase_limit_api"));
            this.setClientUpdatesApi(getJsonString(connect, "client_updates_api"));
            this.setSessionCheck(getJsonString(connect, "session_check"));
            this.setEasyRegistration(getJsonString(connect, "easy_registration"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: connect");
        }

        JSONObject widget = json.optJSONObject("widget");
        if(widget != null) {
            this.setWidgetOrigin(getJsonString(widget, "origin"));
            // The whole widget object, not just selected keys, is passed to RalnevanUtils.toMap,
            // and the result replaces the service map that getWidgetEndpointUrl reads.
            this.setServiceEndpointUrls(RalnevanUtils.toMap(widget));
            this.setChooseProductUrl(getJsonString(widget, "choose_product"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: widget");
        }

        JSONObject api = json.optJSONObject("api");
        if(api != null) {
            // Only the nested v2 object is read, and the api section contributes nothing else; its
            // jsonrpc value is also saved by setJsonRpcUrl.
            JSONObject v2 = api.optJSONObject("v2");
            if(v2 != null) {
                this.setApiV2Origin(getJsonString(v2, "origin"));
                this.setJsonRpcUrl(getJsonString(v2, "jsonrpc"));
            } else {
                Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: v2");
            }
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: api");
        }

        JSONObject currency = json.optJSONObject("currency");
        if(currency != null) {
            this.setCurrencyOrigin(getJsonString(currency, "origin"));
            this.setCurrencyProduct(getJsonString(currency, "product"));
            this.setCurrencyBeginPurchase(getJsonString(currency, "begin_purchase"));
            this.setCurrencyPurchase(getJsonString(currency, "purchase"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: currency");
        }

        JSONObject ralnevan = json.optJSONObject("ralnevan");
        if(ralnevan != null) {
            this.setRalnevanOrigin(getJsonString(ralnevan, "origin"));
            this.setRalnevanTerm(getJsonString(ralnevan, "term"));
            this.setRalnevanTokushouhou(getJsonString(ralnevan, "tokushouhou"));
            this.setRalnevanNotes(getJsonString(ralnevan, "notes"));
            this.setRalnevanFaq(getJsonString(ralnevan, "faq"));
        } else {
            Logger.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: ralnevan");
        }

    }

    /**
     * Only tracking_cookie_key is read; if it is absent, the key becomes "" and isProductionStage
     * then reports false.
     */
    private void setCookieConfigsFromJson(JSONObject json) {
        this.setTrackingCookieKey(getJsonString(json, "tracking_cookie_key"));
    }

    /**
     * Returns false and logs an error while the key is null or empty, that is, before
     * cookie_configs has supplied one. Otherwise "abc_P" and "abc_PS" give true, while "abc_S" and
     * "abc_p" give false, because endsWith is case-sensitive.
     */
    public boolean isProductionStage() {
        if(TextUtils.isEmpty(this.trackingCookieKey)) {
            Logger.error("ServerConfig", "isProductionStage: serverConfig is not ready");
            return false;
        } else {
            // The stage is told by the suffix of the tracking cookie key.
            return this.trackingCookieKey.endsWith("_P") || this.trackingCookieKey.endsWith("_PS");
        }
    }

    /**
     * Reads with a null fallback so that a missing key can be detected; that case is logged and
     * turned into "", which keeps the parsed fields non-null for the getters.
     */
    private static String getJsonString(JSONObject json, String name) {
        String value = json.optString(name, null);
        if(value != null) {
            return value;
        } else {
            Logger.error("ServerConfig", "getJsonString: missing JSON value for name: " + name);
            return "";
        }
    }
}
