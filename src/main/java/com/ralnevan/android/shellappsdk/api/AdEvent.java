/*
 * Holds a serializable event identifier that must be non-empty and may not start with an
 * underscore, a prefix the SDK keeps for its own ids.
 */
package com.ralnevan.android.shellappsdk.api;

import android.text.TextUtils;

import java.io.Serializable;

public class AdEvent implements Serializable {
    private static final long serialVersionUID = -1324352844178350849L;
    protected String mEventId;

    public AdEvent(String eventId) {
        validateEventId(eventId);
        mEventId = eventId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        validateEventId(eventId);
        mEventId = eventId;
    }

    /**
     * Both the constructor and the setter call this check, so nothing that goes through this class
     * can store an empty, null or underscore-prefixed id.
     */
    private void validateEventId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId has no content.");
        }
        if (eventId.startsWith("_")) {
            throw new IllegalArgumentException("eventId which starts with '_' is reserved by SDK");
        }
    }
}
