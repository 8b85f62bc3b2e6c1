package jp.obtarel.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.obtarel.android.http.util.ContextHolder;
import jp.obtarel.android.http.util.HttpResponseException;
import jp.obtarel.android.http.util.PersistentCookieStore;

/**
 * Makes requests asynchronously: the network work runs on a background thread
 *   and the handler is called on the main thread.
 */
public class HttpClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Context context;
    private PersistentCookieStore cookieStore;
    private String url;

    public HttpClient() {
    }

    /**
     * Set the context of the client
     * @param context the context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set the context of the client from a holder
     * @param contextHolder the holder of the context
     */
    public void setContextHolder(ContextHolder contextHolder) {
        this.context = contextHolder.getContext();
    }

    /**
     * Set the store that cookies are sent from and received into
     * @param cookieStore the cookie store, or null to send and keep no cookies
     */
    public void setCookieStore(PersistentCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Set the base URL; the request's path and query parameters are appended to it
     * @param url the base URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Retrieve the base URL
     * @return the base URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Send a request; same as {@link #sendRequest(HttpRequest, HttpResponseHandler)}
     * @param request the request to send
     * @param handler the handler to call with the result
     */
    public void execute(HttpRequest request, HttpResponseHandler handler) {
        sendRequest(request, handler);
    }

    /**
     * Send a request in the background and call the handler on the main thread:
     *   onSuccessWithStatus for a 2xx status, onFailureWithRequest otherwise
     *   (with an {@link HttpResponseException} for any other status), then onFinish.
     * @param request the request to send
     * @param handler the handler to call with the result
     */
    public void sendRequest(final HttpRequest request, final HttpResponseHandler handler) {
        final String baseUrl = getUrl();
        final PersistentCookieStore store = cookieStore;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> properties = HttpServiceBuilder.openConnection(baseUrl, request);
                    HttpURLConnection connection = (HttpURLConnection) properties.get("connection");
                    URI uri = connection.getURL().toURI();
                    if (store != null) {
                        setCookieHeader(connection, store.get(uri));
                    }

                    HttpResponse response = HttpServiceBuilder.send(connection, (String) properties.get("body"));

                    if (store != null) {
                        store.addAll(uri, parseSetCookies(connection));
                    }
                    int statusCode = response.getStatusCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        deliver(handler, request, statusCode, response.getBody(), null);
                    } else {
                        HttpResponseException error = new HttpResponseException(statusCode,
                                connection.getResponseMessage(), connection.getHeaderFields());
                        deliver(handler, request, statusCode, response.getBody(), error);
                    }
                } catch (Exception e) {
                    deliver(handler, request, 0, null, e);
                }
            }
        });
    }

    private static void setCookieHeader(HttpURLConnection connection, List<HttpCookie> cookies) {
        if (cookies.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            if (sb.length() != 0) {
                sb.append("; ");
            }
            sb.append(cookie.getName()).append("=").append(cookie.getValue());
        }
        connection.setRequestProperty("Cookie", sb.toString());
    }

    private static List<HttpCookie> parseSetCookies(HttpURLConnection connection) {
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                try {
                    cookies.addAll(HttpCookie.parse(value));
                } catch (IllegalArgumentException e) {
                    // Ignore a malformed cookie, as java.net.CookieManager does
                }
            }
        }
        return cookies;
    }

    private static void deliver(final HttpResponseHandler handler, final HttpRequest request,
            final int statusCode, final String content, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        handler.onSuccessWithStatus(content, statusCode);
                    } else {
                        handler.onFailureWithRequest(error, content, request);
                    }
                } finally {
                    handler.onFinish();
                }
            }
        });
    }
}
