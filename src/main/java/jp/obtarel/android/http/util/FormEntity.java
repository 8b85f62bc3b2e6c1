package jp.obtarel.android.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A form body built from name/value pairs,
 *   encoded as application/x-www-form-urlencoded in UTF-8.
 */
public class FormEntity {
    private final List<NameValuePair<String, String>> params;

    /**
     * Create a form body
     * @param params the fields of the form, in order
     */
    public FormEntity(List<NameValuePair<String, String>> params) {
        this.params = params;
    }

    /**
     * Retrieve the encoded form body
     * @return the fields encoded as name=value pairs joined by '&'
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     */
    public String getContent() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair<String, String> pair : params) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
