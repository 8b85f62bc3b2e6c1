package jp.obtarel.android.http.util;

import java.io.Serializable;

/**
 * A name and its value, e.g. a query parameter or a form field.
 * Serializable because {@link jp.obtarel.android.http.HttpRequest} keeps a list of them.
 */
public class NameValuePair<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K name;
    private final V value;

    /**
     * Create a pair
     * @param name the name
     * @param value the value
     */
    public NameValuePair(K name, V value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Retrieve the name
     * @return the name
     */
    public K getName() {
        return name;
    }

    /**
     * Retrieve the value
     * @return the value
     */
    public V getValue() {
        return value;
    }
}
