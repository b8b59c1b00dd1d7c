package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.CallInfo;

/**
 * A change of a call posted to the call screens. type: 100/101 member refresh, 1 audio changed,
 * 2 video changed, 3 kicked or stopped, 4 call state (callInfo), 5/6/7 invite failures, 8 someone
 * joined, 9 room info, 10 network lost, 11 full refresh, 12 accepted elsewhere, 13 server
 * unsupported, 14 invite failed (description). callId is the call (or room) it is about,
 * eventSource what caused it, value the new on/off state of types 1 and 2.
 */
public class AKSipCallEvent {
    private final int type;
    public final String callId;
    public final String eventSource;
    public boolean value;
    public CallInfo callInfo;
    public String description;

    public AKSipCallEvent(int type, String callId, String eventSource) {
        this.type = type;
        this.callId = callId;
        this.eventSource = eventSource;
    }

    public int getType() {
        return type;
    }
}
