/*
 * Builds and sends one text or control chat message as an XMPP chat stanza, and reports the
 * outcome to the given callback. execute runs in order: feedback-chat logging, an optional
 * off-duty tip, an optional delay, a sensitive-content check and a feedback-card cancel, recipient
 * resolution, then property and body assembly. Plain messages carry their content as is, while
 * other security modes encrypt the body, the quoted reference and any untranslated original
 * through the key manager. Every exit after the stanza is built reports through onSentResult with
 * a null holder: "error" on failure and "inprogress" once the stanza is handed to the connection.
 */
package ak.worker;

import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.MessageReliabilityManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.text.TextUtils;

import ak.im.event.ToastEvent;
import ak.im.event.MessageEnvelope;

import ak.im.R;

import java.util.HashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

import ak.worker.MessageSendCallback;

import ak.im.res.BroadcastHelper;

public class SendTextMsgHandler extends BaseMessageHandler {
    private final ChatMessage chatMessage;
    private final MessageSendCallback resultListener;
    BareJid recipientJid;
    private XMPPConnection connection;

    /**
     * A null message gives the base an empty id; execute then returns at once.
     */
    public SendTextMsgHandler(ChatMessage msg, boolean offline, MessageSendCallback listener) {
        super(offline, msg != null ? msg.getUniqueId() : "");
        chatMessage = msg;
        resultListener = listener;
    }

    /**
     * No key info is supplied here; encryption fetches the working key itself in execute.
     */
    @Override
    protected AKeyManager.KeyInfo getKeyInfo() {
        return null;
    }

    @Override
    public void execute() {
        // Feedback-chat statistics only; any exception here is printed and swallowed, so logging
        // never stops the send.
        if(chatMessage != null){
            if("feedback".equals(chatMessage.getChatType())){
                try {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>(){
                        {
                            put("t", AccountManager2.getInstance().canDealFeedback() ? "1":"0");
                            put("id", "feedback_" + (AccountManager2.getInstance().canDealFeedback()? UserManager.getInstance().getUserNameByJid(chatMessage.getWith()):AccountManager2.getInstance().getUsername()));
                            put("fr", AccountManager2.getInstance().isLoginByFeedBack()? ""+AccountManager2.getInstance().getCurrentFeedbackCode() : "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());
                    // Only for an account that handles feedback: the first reply to each user logs
                    // how long that user waited, then the user is added to the reply list so later
                    // replies are not logged again.
                    if(AccountManager2.getInstance().canDealFeedback()){
                        String username = UserManager.getInstance().getUserNameByJid(chatMessage.getWith());
                        if(!AccountManager2.getInstance().getFeedbackMasterReplyList().contains(username)){
                            ChatMessage chatMsg = MessageManager.getMinSeqVisibleMessage(chatMessage.getWith());
                            long minSeq = Long.parseLong(chatMsg.getTimestamp());
                            // Wait time is the current server-corrected time minus the timestamp
                            // of the chat's earliest visible message, for example 1000 minus 400
                            // gives 600 in timestamp units.
                            long diff = (DateUtils.getRightTime() - minSeq);
                            AKCCheckPoint.aliyunLog(new HashMap<String, String>(){
                                {
                                    put("id", "feedback_" + UserManager.getInstance().getUserNameByJid(chatMessage.getWith()));
                                    put("tt", diff+"");
                                }
                            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());

                            AccountManager2.getInstance().addToFeedbackMasterReplyList(username);
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }
        if (chatMessage == null) {
            return;
        }
        Log.i("SendTextMsgHandler", "Handler execute:" + chatMessage.getWith());
        // In off-server mode, a non-master account sending in a feedback chat gets a local tip
        // message carrying the server status.
        if(AccountManager2.getInstance().isOffServerModel() && !AccountManager2.getInstance().isFeedBackMaster() && "feedback".equals(chatMessage.getChatType())){
            String status = AccountManager2.getInstance().getCurrentServerStatus();
             // "immediately" adds no suffix to the tip; any other status such as "busy" becomes "
             // (busy) ".
             if("immediately".equals(status)){
                 status = "";
             }else {
                 status = " ("+ status + ") ";
             }
             //send tips
            MessageManager.getInstance().generateOneTipsMessage(chatMessage.getWith(), chatMessage.getWith(), chatMessage.getChatType(), "recv_message", DateUtils.getRightTime(), ResourceUtils.getString(BroadcastHelper.getResource(), R.string.tips_for_off_duty, status), false);
        }
        // A positive forward interval delays every send by that many milliseconds; an interrupt is
        // only printed and sending continues.
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String shortName = chatMessage.getWith();
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // Sensitive content is never sent: the local copy is deleted, the session's last message
        // is recomputed, a toast and a message envelope event tell the UI, and the callback is not
        // invoked.
        if (AccountManager2.getInstance().checkSensitive(chatMessage)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.lng_sensitive_text_fobid_send_info)));
            boolean ret = MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId());
            Log.i("SendTextMsgHandler", "checkSensitive del msg is " + ret);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
            EventBusUtils.sendEvent(new MessageEnvelope(chatMessage));
            return;
        }

        // A card message in a feedback chat is also removed locally without sending, and an error
        // log upload is attempted instead.
        if("feedback".equals(chatMessage.getChatType()) && "card".equals(chatMessage.getType())){
            MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId());
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
            EventBusUtils.sendEvent(new MessageEnvelope(chatMessage));
            try {
                FileUtil.uploadLogFile("error");
            }catch (Exception e){
                e.printStackTrace();
            }

            return;
        }
        // Assistant messages are routed to "customerservice." plus the domain after the first "@";
        // this name also becomes the "with" property at 194.
        if (AkeyChatUtils.isAKeyAssistant(shortName)) {
            String users[] = chatMessage.getWith().split("@");
            String customService = "customerservice." + users[1];
            recipientJid = UserManager.getDomainJid(customService);
            shortName = customService;
        } else if (!TextUtils.isEmpty(chatMessage.getMimoTalkChatType())) {
            String usernamePtn = chatMessage.getWith().split("@")[0] + "@ptn." + chatMessage.getWith().split("@")[1];
            recipientJid = UserManager.getEntityJid(usernamePtn);
        } else {
            recipientJid = UserManager.getEntityJid(shortName);
        }
        // Runs after the recipient is resolved and before the stanza is assembled.
        prepareSend();
        Message message = new Message();
        // Stays false until the stanza is about to be sent, so the failure path can tell a send
        // failure from a build failure.
        boolean offsetStored = false;
        try {
            // Any security value other than "plain", including null, takes the encrypted branch.
            boolean isEncrypted = !"plain".equals(chatMessage.getSecurity());
            message.setType(org.jivesoftware.smack.packet.Message.Type.chat);

            MessageManager.addProperty(message, "message.prop.id", chatMessage.getUniqueId());
            String date = chatMessage.getTime();
            // Without a formatted time, the date is rebuilt from the numeric timestamp; a
            // non-numeric timestamp throws and lands in the error path below.
            if(TextUtils.isEmpty(date)){
                date = DateUtils.getDate(Long.parseLong(chatMessage.getTimestamp()));
            }

            if(chatMessage.isNewTransform()) {
                MessageManager.addProperty(message, "message.prop.sign.type", "bulk_forward");
            }
            MessageManager.addProperty(message, "message.prop.time", date);
            MessageManager.addProperty(message, "message.prop.timestamp", chatMessage.getTimestamp());
            MessageManager.addProperty(message, "message.prop.chattype", chatMessage.getChatType());
            MessageManager.addProperty(message, "message.prop.attention", chatMessage.getmAttention());
            if (chatMessage.getmBeAtJidsList() != null) MessageManager.addProperty(message, "message.prop.at", TextUtils.join(",", chatMessage.getmBeAtJidsList()));
            MessageManager.addProperty(message, "message.prop.destroy", chatMessage.getDestroy());
            MessageManager.addProperty(message, "message.prop.with", shortName);
            String refUid = null, refSrc = null, refBody = null, refOriginalHead = null;
            String refOriginalMsgType = null;
            byte[] originalHead = null;
            long refSeq = -1;
            // Quote data is read only for single and feedback chats; unstable chats instead carry
            // their owner and the active unstable session id.
            if ("single".equals(chatMessage.getChatType()) ||
                    "feedback".equals(chatMessage.getChatType())) {
                if (chatMessage.getAttachment() != null) {
                    refUid = chatMessage.getAttachment().getRefUid();
                    refSrc = chatMessage.getAttachment().getRefSrc();
                    refBody = chatMessage.getAttachment().getRefBody();
                    originalHead = chatMessage.getAttachment().getRefMsgHead();
                    refSeq = chatMessage.getAttachment().getRefSeq();
                    refOriginalMsgType = chatMessage.getAttachment().getRefMsgType();
                }
            } else if ("unstable".equals(chatMessage.getChatType())) {
                MessageManager.addProperty(message, "message.prop.unstablechatowner", chatMessage.getUnStableChatOwner());
                MessageManager.addProperty(message, "message.prop.unstable.sessionid", UnstableChatManager.getIntance().getmActiveUnstableChatID());
            }
            if (isEncrypted) {
                User userTo = null;
                // When the chat partner is the current user, the current user's own record is used
                // as the encryption target.
                if (UserManager.getInstance().isUserMebyJID(chatMessage.getWith())) {
                    userTo = UserManager.getInstance().getUserMe();
                } else {
                    userTo = UserManager.getInstance().getUserIncontacters(chatMessage.getWith());
                }
                String[] encryptedData = null;
                MessageManager.addProperty(message, "message.prop.security", chatMessage.getSecurity());
                // The assistant, and a group (no one key to seal it for), always get plain text; a
                // second security property of "plain" is added after the original one.
                if (AkeyChatUtils.isAKeyAssistant(chatMessage.getWith()) || "group".equals(chatMessage.getChatType())) {
                    Log.i("SendTextMsgHandler", "send to custom ");
                    MessageManager.addProperty(message, "message.prop.security", "plain");
                    message.setBody(chatMessage.getContent());
                    // An empty quoted body is normalised to null so the reference block below is
                    // skipped.
                    refBody = TextUtils.isEmpty(refBody) ? null : refBody;
                    refOriginalHead = null;
                } else {
                    // Records which key type and encryption version sealed the body.
                    MessageManager.addProperty(message, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                    MessageManager.addProperty(message, "message.prop.encryptVer", 1L);
                    //encrypt with text message
                    try {
                        // The content, the quoted body and the quoted message head are encrypted
                        // together; an exception leaves the result null.
                        encryptedData = AKeyManager.getInstance().encryptSingleText(userTo, chatMessage.getContent(), refBody, originalHead);
                    } catch (Exception e) {
                        AkeyChatUtils.logException(e);
                    }
                    // Without ciphertext the message is marked "error" and reported before
                    // anything is sent.
                    if (encryptedData == null) {
                        Log.w("SendTextMsgHandler", "get illegal encrypted data cancel send");
                        chatMessage.setStatus("error");
                        resultListener.onSentResult(chatMessage, null);
                        return;
                    }
                    message.setBody(encryptedData[0]);
                    // Index 0 is the sealed body, index 1 the sealed quoted body and index 2 the
                    // quoted head; missing entries clear the quote fields.
                    refBody = encryptedData.length > 1 ? encryptedData[1] : null;
                    refOriginalHead = encryptedData.length > 2 ? encryptedData[2] : null;

                    String originalContent = chatMessage.getOriginal_content();
                    int translateStat = chatMessage.getTranslateStatus();
                    Log.debug("SendTextMsgHandler", "send translate " + originalContent + "," + translateStat);
                    // The untranslated original text is sent sealed only while the translate
                    // status is 0; a failure here also aborts the whole send.
                    if (!TextUtils.isEmpty(originalContent) && translateStat == 0) {
                        String[] encryptedOriginalData = null;
                        try {
                            encryptedOriginalData = AKeyManager.getInstance().encryptSingleText(userTo, originalContent, null, null);
                        } catch (Exception e) {
                            AkeyChatUtils.logException(e);
                        }
                        if (encryptedOriginalData == null) {
                            Log.w("SendTextMsgHandler", "get illegal encrypted data cancel send");
                            chatMessage.setStatus("error");
                            resultListener.onSentResult(chatMessage, null);
                            return;
                        }
                        MessageManager.addProperty(message, "message.prop.original_text", encryptedOriginalData[0]);
                    }
                }
            } else {

                MessageManager.addProperty(message, "message.prop.security", "plain");
                message.setBody(chatMessage.getContent());
                refBody = TextUtils.isEmpty(refBody) ? null : refBody;
                String content_translate = chatMessage.getContent_translate();
                int translateStatus = chatMessage.getTranslateStatus();

                // In plain mode the translated content goes in the original-text property under
                // the same status-0 condition.
                if (!TextUtils.isEmpty(content_translate) && translateStatus == 0) {
                    MessageManager.addProperty(message, "message.prop.original_text", content_translate);
                }
            }
            // Quote properties are written only when the quoted uid, source and body are all
            // non-empty.
            if ((!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc)) && !TextUtils.isEmpty(refBody)) {

                MessageManager.addProperty(message, "message.prop.ref_uid", refUid);
                MessageManager.addProperty(message, "message.prop.ref_seq", refSeq + "");
                MessageManager.addProperty(message, "message.prop.ref_src", refSrc);
                MessageManager.addProperty(message, "message.prop.ref_body", refBody);
                MessageManager.addProperty(message, "message.prop.ref_original_msg_type", refOriginalMsgType);
            }
            if ("ak_call".equals(chatMessage.getType())) {
                // Call messages also carry the call type from the call info.
                MessageManager.addProperty(message, "message.prop.call_type", chatMessage.getCallInfo().getCallType());
            }
            if (!TextUtils.isEmpty(refOriginalHead)) {
                MessageManager.addProperty(message, "message.prop.ref_original_msg_head", refOriginalHead);
            }

            // This local connection is read only to find the current device's resource; the stanza
            // itself goes out on the field fetched earlier.
            AbstractXMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
            if(connection!=null && connection.getUser()!=null){
                String name = connection.getUser().toString();
                // Only a full JID has a "/" part; its resource after the first "/" becomes the
                // source-device property.
                if(name.contains("/")){
                    MessageManager.addProperty(message, "message.prop.source_device", name.split("/")[1]);
                }
            }

            // Any type other than "text" is marked as a control message with its real type in the
            // control message-type property.
            if (!"text".equals(chatMessage.getType())) {
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(message, "message.prop.ctrl.msgtype", chatMessage.getType());
            } else {
                MessageManager.addProperty(message, "message.prop.im.msgtype", chatMessage.getType());
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.chat");
            }
            // The stanza id repeats the unique id already stored in the prop.id property.
            message.setStanzaId(chatMessage.getUniqueId());
            message.setTo(recipientJid);

            offsetStored = true;
            this.connection.sendStanza(message);
            Log.i("SendTextMsgHandler", "end mSendMsg the getTime is " + chatMessage.getTime());
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            Log.w("SendTextMsgHandler", "send message failure id is:" + chatMessage.getUniqueId());
            chatMessage.setStatus("error");
            MessageReliabilityManager.getInstance().addOFFLineMessage(message, offsetStored);
            // Only a not-connected failure triggers a reconnect attempt, and errors from that
            // attempt are just logged.
            if (e instanceof SmackException.NotConnectedException) {
                try {
                    XMPPConnectionManager.Companion.getInstance().reconnect(false);
                } catch (Exception ee) {
                    AkeyChatUtils.logException(ee);
                }
            }
            resultListener.onSentResult(chatMessage, null);
            return;
        }
        // "inprogress" means the stanza was handed to the connection, not that delivery was
        // confirmed.
        chatMessage.setStatus("inprogress");
        resultListener.onSentResult(chatMessage, null);
    }
}
