/*
 * Adds a random UUID request id to an event, generated once in the constructor. generateUUID is
 * protected so subclasses can override how the id is produced.
 */
package com.ralnevan.android.shellappsdk.api;

import java.util.UUID;

public class AnalyticsEvent extends AdEvent {

    private static final long serialVersionUID = -1521149137871260703L;
    private String mRequestId;

    public AnalyticsEvent(String eventId) {
        super(eventId);
        mRequestId = generateUUID();
    }

    String getRequestId() {
        return mRequestId;
    }
    
    protected String generateUUID() {
        return UUID.randomUUID().toString();
    }

}
