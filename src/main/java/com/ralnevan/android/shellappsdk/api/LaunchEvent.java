/*
 * A launch event whose reserved id "_LAUNCH" is assigned directly after construction, bypassing
 * validation. Its setter always throws.
 */
package com.ralnevan.android.shellappsdk.api;

public class LaunchEvent extends AnalyticsEvent {

    private static final long serialVersionUID = -6443776101118205769L;

    public LaunchEvent() {
        super("dummy");
        mEventId = "_LAUNCH";
    }

    @Override
    public void setEventId(String eventId) {
        throw new UnsupportedOperationException("Cannot change Event ID");
    }
}
