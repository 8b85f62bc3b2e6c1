/*
 * Asks the server whether a newer client build exists and whether the user should be prompted,
 * then reports the parsed answer to a listener. ClientUpdatesRequest collects the event, SDK,
 * package, build and OS version as query parameters. checkForUpdates appends them to the
 * configured client-updates URL and sends a GET, signed with the session's access token when one
 * exists. Replies are parsed into ClientUpdatesResult from optional "client" and "user" objects.
 * HTTP error bodies that carry an "error" key become an OAuthError through onError, and other
 * failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.network.OAuthHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアントのアップデート情報を取得する Requester。
 */
public class ClientUpdatesRequester {

    /**
     * ClientUpdatesRequester のリクエスト結果を受け取るリスナ。
     */
    public static interface ClientUpdatesListener {
        public void onSuccess(ClientUpdatesResult result);

        public void onError(OAuthError error);

        public void onFailure(Throwable e);
    }

    /**
     * ClientUpdatesRequester のリクエストに対するレスポンス。
     */
    public static class ClientUpdatesResult {
        /**
         * These six fields come from the reply's "client" object. When that object is absent they
         * keep Java defaults: false, 0 or null, not the empty strings used for missing keys.
         */
        private boolean updateAvailable;
        private boolean updateRequired;
        private String updateMessage;
        private String updateUrl;
        private long updateAppealInterval;
        private String latestBuildVersion;

        /**
         * These fields come from the reply's "user" object and stay at Java defaults when it is
         * absent.
         */
        private boolean upgradeAppealRequired;
        private long upgradeAppealInterval;
        private String upgradeAppealMessage;

        private boolean purchasedCoin;

        /**
         * Private, so instances come only from parse.
         */
        private ClientUpdatesResult() {
        }

        /**
         * 最新のバージョンが存在するなら true。
         */
        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        /**
         * 強制アップデートが必要な状態なら true。
         */
        public boolean isUpdateRequired() {
            return updateRequired;
        }

        /**
         * アップデートのメッセージ。
         */
        public String getUpdateMessage() {
            return updateMessage;
        }

        /**
         * アップデートを促す URL。
         */
        public String getUpdateUrl() {
            return updateUrl;
        }

        /**
         * アップデートを促す間隔。
         */
        public long getUpdateAppealInterval() {
            return updateAppealInterval;
        }

        /**
         * 最新のクライアントバージョン。
         */
        public String getLatestBuildVersion() {
            return latestBuildVersion;
        }

        /**
         * アップグレードを促す必要があるなら true。
         */
        public boolean isUpgradeAppealRequired() {
            return upgradeAppealRequired;
        }

        /**
         * アップグレードを促す間隔。
         */
        public long getUpgradeAppealInterval() {
            return upgradeAppealInterval;
        }

        /**
         * アップグレードを促すメッセージ。
         */
        public String getUpgradeAppealMessage() {
            return upgradeAppealMessage;
        }

        /**
         * Each section is optional, but within a present section the flags read through getBoolean
         * use no default, unlike updateRequired and isPurchasedCoin, which fall back to false.
         * Missing string keys inside a present section become "" and missing intervals become 0.
         */
        public static ClientUpdatesResult parse(RalnevanContext context,
                JSONObject data) throws JSONException {
            ClientUpdatesResult result = new ClientUpdatesResult();

            JSONObject client = data.optJSONObject("client");
            if (client != null) {
                // The key is read as "updateAvailabled", exactly as spelled here.
                result.updateAvailable = JsonBooleans.getBoolean(client, "updateAvailabled");
                result.updateRequired = JsonBooleans.optBoolean(client, "updateRequired", false);
                result.updateMessage = client.optString("updateMessage", "");
                result.updateUrl = client.optString("updateUrl", "");
                result.updateAppealInterval = client.optLong("updateAppealInterval", 0);
                result.latestBuildVersion = client.optString("latestBuildVersion", "");
            }

            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                result.upgradeAppealRequired = JsonBooleans.getBoolean(user,
                        "upgradeAppealRequired");
                result.upgradeAppealInterval = user.optLong("upgradeAppealInterval", 0);
                result.upgradeAppealMessage = user.optString("upgradeAppealMessage", "");
                result.purchasedCoin = JsonBooleans.optBoolean(user, "isPurchasedCoin", false);
            }
            return result;
        }
    }

    public static class ClientUpdatesRequest {
        private Map<String, String> parameters;

        /**
         * Every value is put unconditionally, so event must be non-null, or getValue fails with
         * NullPointerException.
         */
        public ClientUpdatesRequest(RalnevanContext context, RalnevanNotification.Event event) {
            this.parameters = new HashMap<String, String>();
            this.parameters.put("event", event.getValue());
            this.parameters.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.parameters.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.parameters.put("package", context.getAppInfoProvider().getPackageName());
            this.parameters.put("build_version", context.getAppInfoProvider().getVersionName());
            this.parameters.put("os_version", getOsVersion());
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        /**
         * Pads two-part versions with a third part: "4.4" becomes "4.4.0", while "5.1.1" and "7"
         * are returned unchanged. The dot is escaped because split takes a regular expression.
         */
        private String getOsVersion() {
            String release = DeviceCharacteristics.getOsVersion();
            String[] tokens = release.split("\\.");
            if (tokens.length == 2) {
                return release + ".0";
            } else {
                return release;
            }
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ClientUpdatesRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void checkForUpdates(ClientUpdatesRequest request, final ClientUpdatesListener listener) {
        // The configured URL keeps its own query, and the request parameters are appended after
        // it.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getClientUpdatesApi()).buildUpon();
        RalnevanUtils.appendQueryParameters(builder, request.getParameters());
        String url = builder.toString();

        HttpClient client;
        // With an access token, the OAuth client carries it on the request. Without one, the same
        // GET is sent through a plain client.
        if (session.getAccessToken() != null) {
            client = new OAuthHttpClient(2, session.getAccessToken());
        } else {
            client = new HttpClient();
        }

        client.setContext(context.getAppContext());
        client.setUrl(url);

        HttpRequest httpRequest = RalnevanUtils.createHttpRequest(session, client);
        // The method is set after createHttpRequest, so this request is always a GET whatever that
        // helper configures.
        httpRequest.setMethod("GET");

        Logger.verbose("ClientUpdatesRequester", "requesting: " + url);
        client.execute(httpRequest, new HttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Logger.verbose("ClientUpdatesRequester", "received: " + response);
                try {
                    // A 2xx body that is not a JSON object goes to onFailure with the
                    // JSONException, not to onError.
                    JSONObject data = new JSONObject(response);
                    ClientUpdatesResult result = ClientUpdatesResult.parse(context, data);
                    listener.onSuccess(result);
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                // Only HTTP status errors have their body inspected. For example, a 400 with
                // {"error":"invalid_request"} becomes onError, while a 503 with an HTML body fails
                // to parse and goes to onFailure.
                if (e instanceof HttpResponseException) {
                    Logger.verbose("ClientUpdatesRequester", "received error: " + e + ", statusCode="
                            + ((HttpResponseException) e).getStatusCode() + ", content="+ response);
                    // レスポンスにエラーコードが含まれる場合は
                    // パースして onError コールバックを返す。
                    try {
                        Map<String, String> parameters = RalnevanUtils.toMap(new JSONObject(response));
                        if (parameters.containsKey("error")) {
                            OAuthError error = new OAuthError(parameters);
                            listener.onError(error);
                        } else {
                            // Throwing here sends a JSON body without "error" into the same catch
                            // path as a body that is not JSON.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException ex) {
                        // response がエラー形式ではない場合 onFailure
                        listener.onFailure(e);
                    }
                } else {
                    // Failures that are not HttpResponseException skip body parsing entirely.
                    listener.onFailure(e);
                }
            }
        });
    }
}
