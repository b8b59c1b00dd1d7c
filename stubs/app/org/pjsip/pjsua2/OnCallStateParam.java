/*
 * Stand-in for PJSUA2's OnCallStateParam (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): the argument of Call.onCallState.
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
