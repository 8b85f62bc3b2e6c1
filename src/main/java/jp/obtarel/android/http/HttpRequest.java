package jp.obtarel.android.http;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.obtarel.android.http.util.FormEntity;
import jp.obtarel.android.http.util.NameValuePair;

/**
 * Holds the path, headers, query parameters, body and method of a request
 *   and sets up the connection for it.
 */
public class HttpRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<NameValuePair<String, String>> queryParams;
    private ConcurrentHashMap<String, String> requestHeaders;
    private String requestBody;
    private String requestMethod;
    private String requestPath;
    private boolean instanceFollowRedirects;

    public HttpRequest() {
        queryParams = new ArrayList<NameValuePair<String, String>>();
        requestHeaders = new ConcurrentHashMap<String, String>();
        requestPath = "";
        instanceFollowRedirects = true;
    }

    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";

    /**
     * Set the body to a string.
     * @param body the body to set
     */
    public void setBody(String body) {
        this.requestBody = body;
    }

    /**
     * Retrieve the body specified
     * @return the body specified
     */
    public String getBody() {
        return this.requestBody;
    }

    /**
     * Set the body to a form entity object
     * Use the FormEntity and NameValuePair classes to easily construct your request
     * @param body the body to set for the request
     */
    public void setBody(FormEntity body) {
        try {
            this.requestBody = body.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Used an unsupported enconding type in FormEntity");
        }
    }

    /**
     * Set the request path
     * @param path the path to set
     */
    public void setPath(String path) {
        this.requestPath = path;
    }

    /**
     * Retrieve the path specified
     * @return the path specified
     */
    public String getPath() {
        return this.requestPath;
    }

    /**
     * Add a query parameter to the request
     * @param key the name of the query parameter
     * @param value the value of the query parameter
     */
    public void addQueryParam(String key, String value) {
        queryParams.add(new NameValuePair<String, String>(key, value));
    }

    /**
     * Get an array list of query parameters
     * @return the query parameters set for this object
     */
    public ArrayList<NameValuePair<String, String>> getQueryParams() {
        return this.queryParams;
    }

    /**
     * Clear all query parameters
     */
    public void clearQueryParams() {
        this.queryParams.clear();
    }

    /**
     * Set the header for key and value
     * @param key the name of the header to set
     * @param value the value of the header to set
     */
    public void setHeader(String key, String value) {
        this.requestHeaders.put(key, value);
    }

    /**
     * Get all headers
     * @return the headers of the object
     */
    public ConcurrentHashMap<String, String> getHeaders() {
        return this.requestHeaders;
    }

    /**
     * Remove the header for the key
     * @param key the key to remove
     */
    public void removeHeader(String key) {
        this.requestHeaders.remove(key);
    }

    /**
     * Clear all the headers
     */
    public void clearHeaders() {
        this.requestHeaders.clear();
    }

    /**
     * Set the method of the request, e.g.
     * 		GET, PUT, POST, DELETE
     * @param method the method to set
     */
    public void setMethod(String method) {
        this.requestMethod = method;
    }

    public String getMethod() {
        return requestMethod == null ? GET : requestMethod;
    }

    public Map<String, Object> getURLConnection(String baseURL, SSLSocketFactory socketFactory) {
        StringBuffer buf = new StringBuffer(baseURL);
        buf.append(requestPath);
        if (queryParams != null && queryParams.size() != 0) {
            buf.append("?");
            try {
                buf.append(encodeQueryParams());
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException("Unsupported encoding used while encoding");
            }
        }
        Map<String, Object> connectionProperties = null;
        try {
            URI url = new URI(buf.toString());
            HttpURLConnection connection;

            if (socketFactory != null && (url.getScheme().equalsIgnoreCase("https"))) {
                connection = (HttpsURLConnection) url.toURL().openConnection();
                ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
            } else {
                connection = (HttpURLConnection) url.toURL().openConnection();
            }
            connection.setInstanceFollowRedirects(instanceFollowRedirects);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(getMethod());

            if (this.requestHeaders != null)
                for (String key : requestHeaders.keySet()) {
                    connection.setRequestProperty(key, requestHeaders.get(key));
                }

            connectionProperties = new HashMap<String, Object>();
            connectionProperties.put("connection", connection);

            if (HttpRequest.POST.equals(requestMethod) || HttpRequest.PUT.equals(requestMethod)) {
                if (requestBody != null && requestBody.length() != 0) {
                    connection.setDoOutput(true);
                    connectionProperties.put("body", requestBody);
                }
            } else {
                connection.setDoOutput(false);
            }
            return connectionProperties;

        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connectionProperties;
    }

    private String encodeQueryParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator<NameValuePair<String, String>> iter = queryParams.iterator();
        while (iter.hasNext()) {
            NameValuePair<String, String> pair = iter.next();
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            sb.append("&");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public void setInstanceFollowRedirects(boolean instanceFollowRedirects) {
        this.instanceFollowRedirects = instanceFollowRedirects;
    }
}
