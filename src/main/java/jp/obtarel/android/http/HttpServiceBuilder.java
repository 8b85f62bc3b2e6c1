package jp.obtarel.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes a request synchronously, e.g. from an AsyncTask.
 * Its connection code is shared with {@link HttpClient}.
 */
public class HttpServiceBuilder {
    private String url;
    private int connectionTimeout;
    private int readTimeout;

    /**
     * Set the base URL; the request's path and query parameters are appended to it
     * @param url the base URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Set the connection timeout
     * @param connectionTimeout the timeout in milliseconds, 0 for none
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Set the read timeout
     * @param readTimeout the timeout in milliseconds, 0 for none
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Send the request and read the response, whatever its status
     * @param request the request to send
     * @return the response
     * @throws IOException if the URL is missing or invalid, or the connection failed
     */
    public HttpResponse execute(HttpRequest request) throws IOException {
        Map<String, Object> properties = openConnection(url, request);
        HttpURLConnection connection = (HttpURLConnection) properties.get("connection");
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        return send(connection, (String) properties.get("body"));
    }

    /**
     * Set up the connection for a request
     * @param url the base URL
     * @param request the request
     * @return the properties from {@link HttpRequest#getURLConnection}
     * @throws MalformedURLException if the URL is missing or invalid
     */
    static Map<String, Object> openConnection(String url, HttpRequest request) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("No URL set");
        }
        Map<String, Object> properties = request.getURLConnection(url, null);
        if (properties == null) {
            throw new MalformedURLException("Invalid URL: " + url + request.getPath());
        }
        return properties;
    }

    /**
     * Write the body, if any, and read the response.
     * The body is read from the error stream when the status is 400 or more.
     * @param connection the connection set up by {@link #openConnection}
     * @param body the body to write in UTF-8, or null
     * @return the response
     * @throws IOException if the connection failed
     */
    static HttpResponse send(HttpURLConnection connection, String body) throws IOException {
        if (body != null) {
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        int statusCode = connection.getResponseCode();
        String content = read(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());

        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String name : connection.getHeaderFields().keySet()) {
            if (name != null) {
                headers.put(name, connection.getHeaderField(name));
            }
        }
        String statusLine = connection.getHeaderField(0);
        if (statusLine == null || !statusLine.startsWith("HTTP/")) {
            statusLine = "HTTP/1.1 " + statusCode + " " + connection.getResponseMessage();
        }
        return new HttpResponse(statusCode, statusLine, headers, content);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
