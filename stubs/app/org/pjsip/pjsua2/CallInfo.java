/*
 * Stand-in for PJSUA2's CallInfo (org.pjsip.pjsua2, native SIP stack with no public artifact):
 * a snapshot of a SIP call's state; a new CallInfo holds the state of a call that has not started
 * (PJSIP_INV_STATE_NULL, no status code), Call.getInfo() the state of that call.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    private int role = pjsip_role_e.PJSIP_ROLE_UAC;
    private int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String stateText = "NULL";
    private int lastStatusCode;
    private String lastReason = "";

    /** A pjsip_role_e value. */
    public int getRole() {
        return role;
    }

    /** A pjsip_inv_state value. */
    public int getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    /** The SIP status code of the last response, e.g. 180 or 404; 0 before any. */
    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }

    CallInfo copy(int role, int state, String stateText, int lastStatusCode, String lastReason) {
        this.role = role;
        this.state = state;
        this.stateText = stateText;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        return this;
    }
}
