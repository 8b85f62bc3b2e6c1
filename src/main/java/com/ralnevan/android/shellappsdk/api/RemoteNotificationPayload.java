package com.ralnevan.android.shellappsdk.api;

import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload {

    private String message = "";
    private String collapseKey = "";
    private String style = "";
    private String sound = "";

    private String iconUrl = "";

    private Map<String, String> extras = new Hashtable<String, String>();

    public static final String STYLE_NORMAL = "normal";
    public static final String STYLE_LARGEICON = "largeIcon";

    public RemoteNotificationPayload() {
        // Do nothing.
    }

    public RemoteNotificationPayload(String message) {
        this.message = message;
    }

    public RemoteNotificationPayload(Bundle bundle) {
        load(bundle);
    }

    /**
     * Every field is overwritten. A key that is absent, or that does not hold a String, falls back
     * to its default: STYLE_NORMAL for style and "" for the rest.
     */
    public void load(Bundle bundle) {
        this.message = optString(bundle, "message", "");
        this.style = optString(bundle, "style", STYLE_NORMAL);
        this.sound = optString(bundle, "sound", "");
        this.collapseKey = optString(bundle, "collapseKey", "");
        this.iconUrl = optString(bundle, "iconUrl", "");

        // extras.
        String jsonExtras = optString(bundle, "extras", "{}");
        // A fresh HashMap replaces the old extras even when decoding fails. After a malformed
        // "extras" string, the map holds only the entries read before the failure, usually none.
        Map<String, String> tmpExtras = new HashMap<String, String>();
        try {
            JSONObject jsonExtrasObj = new JSONObject(jsonExtras);
            for (Iterator<String> it = jsonExtrasObj.keys(); it.hasNext();) {
                String k = it.next();
                // getString gives non-string values as text, so {"n":3} stores "3" and a nested
                // object stores its JSON text.
                tmpExtras.put(k, jsonExtrasObj.getString(k));
            }
        } catch (JSONException e) {
            Logger.warn("RemoteNotificationPayload", "Failed to decode extras: " + jsonExtras);
        }
        this.extras = tmpExtras;
    }

    /**
     * defValue is used only for a missing, null or non-String entry. An empty string is returned
     * as is.
     */
    private static String optString(Bundle bundle, String key, String defValue) {
        String ret = bundle.getString(key);
        if (ret == null) {
            return defValue;
        } else {
            return ret;
        }
    }

    public String getMessage() {
        return message;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    /**
     * Returns the style of the notification.
     * 
     * <p>
     * The following styles are available:
     * </p>
     * <ul>
     * <li>{@link #STYLE_NORMAL}: (default) a normal type notification.</li>
     * <li>{@link #STYLE_LARGEICON}: a notification with a large icon, whose url is set by {@link #setIconUrl}.</li>
     * </ul>
     * 
     * @return The style of the notification.
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * Returns the sound attribute of the notification.
     * @return sound filename
     */
    public String getSound() {
        return sound;
    }

    /**
     * Set the sound attribute of the notification.
     * @param soundToPlay The sound to use.
     */
    public void setSound(String soundToPlay) {
        this.sound = soundToPlay;
    }

    /**
     * Returns the url of the large icon used with the {@link #STYLE_LARGEICON} style.
     * 
     * @return The url of the large icon.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The field itself is returned, so a caller's changes to it show in later getExtras and
     * toString calls.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // Extras are written unquoted as key:value pairs joined by commas, e.g. {a:1,b:2}, in the
        // map's iteration order.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (Iterator<String> it = extras.keySet().iterator(); it.hasNext();) {
            String k = it.next();
            String v = extras.get(k);
            sb.append(k + ":" + v);
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("}");
        return "RemoteNotificationPayload message[" + message + "] collapseKey[" + collapseKey + "] style[" + style
                + "] iconUrl[" + iconUrl + "] extras[" + sb.toString() + "] sound[" + sound + "]";
    }

}
