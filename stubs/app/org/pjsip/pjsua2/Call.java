/*
 * Stand-in for PJSUA2's Call (org.pjsip.pjsua2, native SIP stack with no public artifact): one SIP
 * INVITE session. The session's requests go through the Endpoint's transport (see Endpoint); its
 * state follows them: CALLING after makeCall, INCOMING for a call that came in, EARLY after 180,
 * CONFIRMED after 200 (then the media is active: this build carries none), DISCONNECTED after a
 * refusal, CANCEL or BYE. Subclasses hear of each change in onCallState / onCallMediaState.
 */
package org.pjsip.pjsua2;

import java.util.concurrent.atomic.AtomicInteger;

public class Call {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    private final int id = ids.incrementAndGet();
    private final String callId;
    private int role = pjsip_role_e.PJSIP_ROLE_UAC;
    private int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastStatusCode;
    private String lastReason = "";
    private String remoteUri;
    private boolean video;

    /** A call whose SIP Call-ID is callId; a call that came in is taken with the id of its OnIncomingCallParam. */
    public Call(Account acc, String callId) {
        this.callId = callId;
        Endpoint ep = Endpoint.instance();
        if (ep != null) ep.calls.putIfAbsent(callId, this);
    }

    /** Marks this call as the one of an INVITE that came in from remoteUri. */
    public void takeIncoming(OnIncomingCallParam prm) {
        remoteUri = prm.getRemoteUri();
        video = prm.hasVideo();
        role = pjsip_role_e.PJSIP_ROLE_UAS;
        setState(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, 0, "");
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() {
        return new CallInfo().copy(role, state, STATE_TEXT[state], lastStatusCode, lastReason);
    }

    public boolean isActive() {
        return state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public boolean hasMedia() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    /** Whether the session offers video. */
    public boolean hasVideo() {
        return video;
    }

    public void makeCall(String dstUri, CallOpParam prm, boolean withVideo) {
        remoteUri = dstUri;
        video = withVideo;
        role = pjsip_role_e.PJSIP_ROLE_UAC;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0, "");
        Endpoint.instance().send(dstUri, "INVITE " + callId + (withVideo ? " video" : ""));
    }

    /** 180 rings, 200 takes the call, any other code refuses it. */
    public void answer(CallOpParam prm) {
        if (role != pjsip_role_e.PJSIP_ROLE_UAS || !isActive()) return;
        int code = prm.getStatusCode() == 0 ? 200 : prm.getStatusCode();
        Endpoint.instance().send(remoteUri, code + " " + callId);
        if (code == 180) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, "Ringing");
        } else if (code == 200) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, "OK");
        } else {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, "");
        }
    }

    /** Ends the session: BYE once confirmed, else CANCEL (caller) or the code given (callee, 603 by default). */
    public void hangup(CallOpParam prm) {
        if (!isActive()) return;
        String line;
        int code;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            line = "BYE";
            code = 200;
        } else if (role == pjsip_role_e.PJSIP_ROLE_UAC) {
            line = "CANCEL";
            code = 487;
        } else {
            code = prm.getStatusCode() == 0 ? 603 : prm.getStatusCode();
            line = String.valueOf(code);
        }
        Endpoint.instance().send(remoteUri, line + " " + callId);
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, "");
    }

    public void delete() {
        Endpoint ep = Endpoint.instance();
        if (ep != null) ep.calls.remove(callId);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    void receive(String what) {
        if (!isActive()) return;
        if ("BYE".equals(what)) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 200, "Normal call clearing");
        } else if ("CANCEL".equals(what)) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 487, "Request Terminated");
        } else if ("180".equals(what)) {
            // as in SIP, a provisional answer that comes after the final one changes nothing
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180, "Ringing");
        } else if ("200".equals(what)) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200, "OK");
        } else {
            int code;
            try {
                code = Integer.parseInt(what);
            } catch (NumberFormatException e) {
                return;
            }
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, "");
        }
    }

    private void setState(int newState, int code, String reason) {
        state = newState;
        lastStatusCode = code;
        lastReason = reason;
        onCallState(new OnCallStateParam());
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            onCallMediaState(new OnCallMediaStateParam());
        }
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            delete();
        }
    }
}
