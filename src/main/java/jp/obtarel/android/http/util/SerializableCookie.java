/*
 * Wraps an HttpCookie for Java serialization: writeObject stores its fields in a fixed order, and
 * readObject rebuilds a new cookie from them in the same order. After deserialization, getCookie
 * returns the rebuilt cookie; otherwise it returns the wrapped one. Expiry is stored as an
 * absolute Date, not a relative max-age, so the remaining lifetime is recomputed when the object
 * is read.
 */
package jp.obtarel.android.http.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Date;

/**
 * {@link java.net.HttpCookie} is not serializable, so we can't store it directly.
 * Serialize needed information of {@link java.net.HttpCookie} instead.
 */
public class SerializableCookie implements Serializable {

    /**
     * Null in a deserialized instance, because constructors do not run then, so getCookie falls
     * back to restoredCookie.
     */
    private final transient HttpCookie originalCookie;
    private transient HttpCookie restoredCookie;

    public SerializableCookie(HttpCookie cookie) {
        originalCookie = cookie;
    }

    public HttpCookie getCookie() {
        HttpCookie cookie = originalCookie;
        if (restoredCookie != null) {
            cookie = restoredCookie;
        }
        return cookie;
    }

    /**
     * The stream holds no field names, so this order must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(originalCookie.getName());
        out.writeObject(originalCookie.getValue());
        out.writeObject(originalCookie.getComment());
        out.writeObject(originalCookie.getDomain());
        out.writeObject(maxAgeToDate(originalCookie.getMaxAge()));
        out.writeObject(originalCookie.getPath());
        out.writeInt(originalCookie.getVersion());
        out.writeBoolean(originalCookie.getSecure());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        restoredCookie = new HttpCookie(name, value);
        restoredCookie.setComment((String) in.readObject());
        restoredCookie.setDomain((String) in.readObject());
        Date expiredAt = (Date) in.readObject();
        if (expiredAt != null) {
            long mills = expiredAt.getTime() - System.currentTimeMillis();
            // A cookie that has already expired gets max-age 0; for example, 90500 ms left becomes
            // 90 seconds.
            long sec = mills <= 0 ? 0 : mills / 1000;
            restoredCookie.setMaxAge(sec);
        } else {
            restoredCookie.setMaxAge(-1);
        }
        restoredCookie.setPath((String) in.readObject());
        restoredCookie.setVersion(in.readInt());
        restoredCookie.setSecure(in.readBoolean());
    }

    private Date maxAgeToDate(long maxAge) {
        // A max-age of -1 is written as null, and readObject turns null back into -1.
        if (maxAge == -1) {
            return null;
        }

        // For example, a max-age of 3600 gives the current time plus 3,600,000 ms.
        long timeout = System.currentTimeMillis() + maxAge * 1000;
        return new Date(timeout);
    }
}
