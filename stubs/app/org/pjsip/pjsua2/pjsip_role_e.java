/*
 * Stand-in for PJSUA2's pjsip_role_e (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): whether this side sent the INVITE (UAC) or received it (UAS).
 */
package org.pjsip.pjsua2;

public final class pjsip_role_e {
    public static final int PJSIP_ROLE_UAC = 0;
    public static final int PJSIP_ROLE_UAS = 1;

    private pjsip_role_e() {
    }
}
