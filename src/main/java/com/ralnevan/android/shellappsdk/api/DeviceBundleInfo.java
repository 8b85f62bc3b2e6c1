/*
 * Holds four strings that link a value to a device and a bundle and turns them into a JSON object
 * whose keys match the field names. Each field starts as an empty string.
 */
package com.ralnevan.android.shellappsdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBundleInfo {

    private String value = "";
    private String deviceIdentifier = "";
    private String bundleIdentifier = "";
    private String type = "";

    public DeviceBundleInfo() {
    }

    public DeviceBundleInfo(String value, String deviceIdentifier, String bundleIdentifier, String type) {
        this.value = value;
        this.deviceIdentifier = deviceIdentifier;
        this.bundleIdentifier = bundleIdentifier;
        this.type = type;
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            // A null field, which the four-argument constructor allows, makes Android's put remove
            // that key instead of writing null, so the output can have fewer than four keys.
            res.put("value", value);
            res.put("deviceIdentifier", deviceIdentifier);
            res.put("bundleIdentifier", bundleIdentifier);
            res.put("type", type);
        } catch (JSONException e) {
            // The checked JSONException becomes unchecked, so callers of toJson need no try block.
            throw new RuntimeException(e);
        }
        return res;
    }

}
