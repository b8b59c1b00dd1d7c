package org.pjsip.pjsua2.app;

/**
 * The record of a call that a chat message shows: how it ended (statusCode) and, for a call that
 * went through, how long it lasted (seconds).
 */
public class CallLog {
    private int statusCode;
    private long duration;
    private boolean goThrough;

    public CallLog(int statusCode, long duration, boolean goThrough) {
        this.statusCode = statusCode;
        this.duration = duration;
        this.goThrough = goThrough;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isGoThrough() {
        return goThrough;
    }
}
