/*
 * Fetches an HTML page by GET from a caller-supplied URL and pulls out the text of the first
 * element marked itemprop="softwareVersion" as a version string. The result is wrapped in
 * GooglePlayVersion and passed to onSuccess, while transport errors go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;

public class GooglePlayScraper {

    public static interface GooglePlayListener {
        public void onSuccess(GooglePlayVersion response);

        public void onFailure(Throwable error);
    }

    public static class GooglePlayVersion {
        private String version;

        private GooglePlayVersion(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    public GooglePlayScraper(RalnevanContext context) {
    }

    public void fetchLatestVersion(String url, final GooglePlayListener listener) {
        HttpClient client = new HttpClient();
        client.setContext(null);
        client.setUrl(url);

        HttpRequest req = new HttpRequest();
        req.setMethod("GET");

        Logger.verbose("GooglePlayScraper", "requesting: " + url);
        client.execute(req, new HttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // When the marker is not found, the version is null, yet onSuccess is still
                // called.
                String version = extractItemProp(response, "softwareVersion");
                GooglePlayVersion ret = new GooglePlayVersion(version);
                listener.onSuccess(ret);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                Logger.verbose("GooglePlayScraper", "received error: " + e + ", content=" + response);
                listener.onFailure(e);
            }

        });
    }

    private String extractItemProp(String s, String name) {
        // The name is quoted so it is matched literally. Only the text up to the next '<' is
        // captured: `<span itemprop="softwareVersion"> 1.2.3 </span>` gives "1.2.3" after
        // trimming, and nested markup gives the text before it, possibly "".
        Pattern p = Pattern.compile("itemprop=\"" + Pattern.quote(name) + "\"[^>]*>([^<]*)<");
        Matcher m = p.matcher(s);
        if (m.find()) {
            String ret = m.group(1);
            if (ret != null) {
                ret = ret.trim();
            }
            return ret;
        } else {
            return null;
        }
    }
}
