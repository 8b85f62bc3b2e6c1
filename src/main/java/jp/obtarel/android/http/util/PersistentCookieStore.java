package jp.obtarel.android.http.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A cookie store that keeps its cookies across app restarts.
 * Matching is left to the JDK's in-memory {@link CookieStore}; each cookie that has an expiry
 *   is also saved to SharedPreferences through {@link SerializableCookie},
 *   together with the URI it was added for.
 * Session cookies (max age -1) are kept in memory only.
 */
public class PersistentCookieStore {
    private static final String PREFS_NAME = "jp.obtarel.android.http.PersistentCookieStore";

    private final SharedPreferences prefs;
    private final CookieStore store = new CookieManager().getCookieStore();
    // Keyed by name, domain and path, the fields HttpCookie.equals compares
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<String, HttpCookie>();
    private final Map<String, URI> uris = new HashMap<String, URI>();

    /**
     * Create a store and load the cookies saved by earlier stores
     * @param context the context whose SharedPreferences hold the cookies
     */
    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            URI uri = null;
            HttpCookie cookie = null;
            try {
                // Stored as "<uri> <base64 of the SerializableCookie>"
                String value = (String) entry.getValue();
                int separator = value.indexOf(' ');
                uri = new URI(value.substring(0, separator));
                cookie = decode(value.substring(separator + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cookie == null || cookie.hasExpired()) {
                editor.remove(entry.getKey());
                continue;
            }
            String key = key(cookie);
            store.add(uri, cookie);
            cookies.put(key, cookie);
            uris.put(key, uri);
        }
        editor.apply();
    }

    /**
     * Add cookies received for a URI, replacing the ones with the same name, domain and path.
     * A cookie whose max age is 0 removes the one it replaces.
     * @param uri the URI the cookies were received for
     * @param newCookies the cookies to add
     */
    public synchronized void addAll(URI uri, List<HttpCookie> newCookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (HttpCookie cookie : newCookies) {
            String key = key(cookie);
            store.add(uri, cookie);
            if (cookie.getMaxAge() == 0) {
                cookies.remove(key);
                uris.remove(key);
                editor.remove(key);
                continue;
            }
            cookies.put(key, cookie);
            uris.put(key, uri);
            if (cookie.getMaxAge() < 0) {
                editor.remove(key);
            } else {
                editor.putString(key, uri + " " + encode(cookie));
            }
        }
        editor.apply();
    }

    /**
     * Get the live cookies that apply to a URI, matched by domain (or by the URI they were added for)
     *   and by path
     * @param uri the URI to get cookies for
     * @return the matching cookies; they are the stored objects, so setMaxAge(0) on one expires it
     */
    public synchronized List<HttpCookie> get(URI uri) {
        removeExpired();
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (HttpCookie cookie : store.get(uri)) {
            if (cookie.getPath() == null || path.startsWith(cookie.getPath())) {
                result.add(cookie);
            }
        }
        return result;
    }

    /**
     * Get all live cookies. Expired cookies are removed, from memory and from SharedPreferences.
     * @return all live cookies
     */
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        return store.getCookies();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("PersistentCookieStore[");
        String separator = "";
        for (Map.Entry<String, HttpCookie> entry : cookies.entrySet()) {
            HttpCookie cookie = entry.getValue();
            sb.append(separator);
            sb.append(uris.get(entry.getKey())).append(" ").append(cookie.getName());
            sb.append(" (domain=").append(cookie.getDomain());
            sb.append(", path=").append(cookie.getPath());
            sb.append(", maxAge=").append(cookie.getMaxAge()).append(")");
            separator = ", ";
        }
        return sb.append("]").toString();
    }

    private void removeExpired() {
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, HttpCookie>> iter = cookies.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, HttpCookie> entry = iter.next();
            if (entry.getValue().hasExpired()) {
                store.remove(uris.remove(entry.getKey()), entry.getValue());
                iter.remove();
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.remove(entry.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    private static String key(HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase(Locale.US);
        String path = cookie.getPath() == null ? "" : cookie.getPath();
        return cookie.getName().toLowerCase(Locale.US) + "|" + domain + "|" + path;
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new RuntimeException("Unable to serialize the cookie " + cookie.getName(), e);
        }
    }

    private static HttpCookie decode(String value) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
        try {
            return ((SerializableCookie) in.readObject()).getCookie();
        } finally {
            in.close();
        }
    }
}
