package ak.smack;

import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Asks for the SMS code that unbinding the security phone needs; it goes to the bound phone. The
 * request id of the code is kept for the unbind request.
 */
public class UnbindPhoneSmsRequester {
    private static String result_reqId;

    /**
     * Blocks up to the reply timeout. Returns "success" when the code was sent, the server's error
     * text when it refused, null on no connection, no reply or an unreadable error.
     */
    public static String getSmsCodeForUnBindSecurityPhone() {
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection == null) return null;
        SecurityPhoneIQ request = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), null, null, true);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        Stanza reply;
        try {
            connection.sendStanza(request);
            reply = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            collector.cancel();
        }
        if (reply instanceof SecurityPhoneIQ) {
            SecurityPhoneIQ response = (SecurityPhoneIQ) reply;
            if (response.isSuccess()) {
                result_reqId = response.getResult_reqId();
                return "success";
            }
            if (response.getType() == IQ.Type.result && response.mResponse != null
                    && !response.mResponse.getResult().getDescription().isEmpty()) {
                return response.mResponse.getResult().getDescription();
            }
        }
        if (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.error) {
            try {
                return JSON.parseObject(ErrorParser.parseErrorText(((IQ) reply).getChildElementXML().toString()))
                        .getString("description");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getResult_reqId() {
        return result_reqId;
    }
}
