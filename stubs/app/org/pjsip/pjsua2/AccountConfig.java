/*
 * Stand-in for PJSUA2's AccountConfig (org.pjsip.pjsua2, native SIP stack with no public artifact):
 * the SIP address of an account and its video settings.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }
}
