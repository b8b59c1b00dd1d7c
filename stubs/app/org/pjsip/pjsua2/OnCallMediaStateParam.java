/*
 * Stand-in for PJSUA2's OnCallMediaStateParam (org.pjsip.pjsua2, native SIP stack with no public
 * artifact): the argument of Call.onCallMediaState.
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
