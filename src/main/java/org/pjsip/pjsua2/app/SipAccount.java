package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;

/**
 * This phone's SIP account (cfg holds its address and video settings); an INVITE that comes in is
 * handed to VoIpManager.
 */
public class SipAccount extends Account {
    public final AccountConfig cfg;

    public SipAccount(AccountConfig cfg) {
        this.cfg = cfg;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        VoIpManager.getInstance().handleIncomingCall(this, prm);
    }
}
