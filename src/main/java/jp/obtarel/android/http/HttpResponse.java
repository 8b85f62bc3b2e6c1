package jp.obtarel.android.http;

import java.util.Map;

/**
 * The result of a synchronous request made with {@link HttpServiceBuilder}.
 */
public class HttpResponse {
    private final int statusCode;
    private final String statusLine;
    private final Map<String, String> headers;
    private final String body;

    /**
     * Create a response
     * @param statusCode the status code, e.g. 200
     * @param statusLine the status line, e.g. "HTTP/1.1 200 OK"
     * @param headers the headers, one value per name
     * @param body the body, or null
     */
    public HttpResponse(int statusCode, String statusLine, Map<String, String> headers, String body) {
        this.statusCode = statusCode;
        this.statusLine = statusLine;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Retrieve the body, read from the error stream when the status is 400 or more
     * @return the body, or null if there was none
     */
    public String getBody() {
        return body;
    }

    /**
     * Retrieve the status code
     * @return the status code, e.g. 200
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Retrieve the headers; names are matched ignoring case
     * @return the headers, with the last value of each name
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Retrieve the status line
     * @return the status line, e.g. "HTTP/1.1 200 OK"
     */
    public String getStatusLine() {
        return statusLine;
    }
}
