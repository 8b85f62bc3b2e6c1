/*
 * Checked exception that carries an HTTP status code and the response header map along with its
 * message, so code that catches it can read both from the exception.
 */
package jp.obtarel.android.http.util;

import java.util.List;
import java.util.Map;

public class HttpResponseException extends Exception {
    private int statusCode;
    private Map<String, List<String>> headerFields;

    public HttpResponseException(int statusCode, String detailMessage, Map<String, List<String>> headerFields) {
        super(detailMessage);
        this.statusCode = statusCode;
        this.headerFields = headerFields;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }
}
