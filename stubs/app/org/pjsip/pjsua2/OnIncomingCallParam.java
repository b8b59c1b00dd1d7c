/*
 * Stand-in for PJSUA2's OnIncomingCallParam (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): an INVITE that came in, with its Call-ID and the caller's URI.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final String callId;
    private final String remoteUri;
    private final boolean video;

    OnIncomingCallParam(String callId, String remoteUri, boolean video) {
        this.callId = callId;
        this.remoteUri = remoteUri;
        this.video = video;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /** Whether the offer carries video. */
    public boolean hasVideo() {
        return video;
    }
}
