/*
 * Stand-in for PJSUA2's Account (org.pjsip.pjsua2, native SIP stack with no public artifact): a SIP
 * account of this process. create() makes it the account that receives the INVITEs coming in
 * through Endpoint.transportReceive; subclasses answer them in onIncomingCall.
 */
package org.pjsip.pjsua2;

public class Account {
    private AccountConfig config;

    public void create(AccountConfig cfg) {
        config = cfg;
        Endpoint ep = Endpoint.instance();
        if (ep != null) ep.account = this;
    }

    public boolean isValid() {
        return config != null;
    }

    public void delete() {
        Endpoint ep = Endpoint.instance();
        if (ep != null && ep.account == this) ep.account = null;
        config = null;
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}
