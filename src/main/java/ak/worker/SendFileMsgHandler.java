/*
 * Sends one file message over XMPP, either after uploading its attachment or, when stored media
 * can be reused, straight away. execute resolves the connection, recipient JID, protocol chat
 * type, upload collection and session type, then either calls dispatchSend directly or hands off
 * to the base class's uploadFile. dispatchSend runs prepareMessage synchronously to build and
 * encrypt the stanza, then pushes its "send", "finish" or "error" result through an RxJava
 * Observable on the io scheduler for sending and cleanup. The fields toJid, protoChatType,
 * transmit and connection are filled by execute and read by prepareMessage, initToken and
 * sendXMPPMessage, so execute must run before them.
 */
package ak.worker;

import ak.im.event.MessageEnvelope;
import ak.im.event.BurnOneMessageEvent;
import ak.im.event.ToastEvent;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.MessageReliabilityManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import ak.im.utils.Base64Util;

import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import io.reactivex.Observable;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import io.reactivex.schedulers.Schedulers;

public class SendFileMsgHandler extends BaseMessageHandler
{
	/**
	 * Fixed at construction; when true, execute reports the message as error and returns once the
	 * chat type is mapped, before any upload or send.
	 */
	private final boolean failed;
	/**
	 * Set in execute: the customer-service domain JID for the assistant, otherwise the entity JID
	 * of the message's peer; prepareMessage sets it as the stanza recipient.
	 */
	private BareJid toJid;
	/**
	 * Set in execute from the chat type, with SingleChat for every unmatched type including
	 * "single" and "unstable"; initToken passes it to the token requests.
	 */
	private Akeychat.ChatType protoChatType;
	/**
	 * True only when the message already has msg storage and canTransmit() allows it; this skips
	 * the upload, skips the local file check in prepareMessage and stores only the storage value.
	 */
	private boolean transmit;
	private XMPPConnection connection;

	public SendFileMsgHandler(boolean mIsOfflineMes, boolean mFailed, ChatMessage mSendMsg,
							  AbstractSendCallback mCallback)
	{
		super(mIsOfflineMes, mSendMsg, mCallback);
		this.failed = mFailed;
	}

	/**
	 * Returns "finish" when nothing should be sent (destroyed, no attachment, sensitive, read-only
	 * restriction). Returns "error" after already reporting failure to the callback. Returns
	 * "send" once xmppMessage is fully built.
	 */
	private String prepareMessage() throws Exception
	{
		String uid = message.getUniqueId();
		// A message the user destroyed while it was pending is burned in the UI and deleted from
		// the db instead of being sent.
		if (MessageManager.isInDestroy(uid))
		{
			EventBusUtils.sendEvent(new BurnOneMessageEvent(message));
			MessageManager.getInstance().delMessageByUniqueId(uid);
			Log.w("SendFileMsgHandler", "you destroy msg so we burn it and del it in db:" + uid);
			return "finish";
		}
		// The attachment field may already be set; only when it is null does it fall back to the
		// message's own attachment.
		if (attachment == null)
		{
			attachment = message.getAttachment();
		}
		if (attachment == null)
		{
			Log.i("SendFileMsgHandler", "error msg do not continue");
			return "finish";
		}
		// A sensitive file is not sent: a toast is shown, the message is deleted and the session's
		// last message is recomputed.
		if (AccountManager2.getInstance().checkSensitive(message))
		{
			//如果需要，发toast提示，并删除消息
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.lng_sensitive_file_fobid_send_info)));
			Log.i("SendFileMsgHandler", "checkSensitive del msg is1 " + MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId()));
			SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
			EventBusUtils.sendEvent(new MessageEnvelope(message));
			return "finish";
		}
		xmppMessage = new Message();
		xmppMessage.setType(Message.Type.chat); // 设置消息的类型
		MessageManager.addProperty(xmppMessage, "message.prop.id", uid);
		MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
		MessageManager.addProperty(xmppMessage, "message.prop.time", message.getTime());
		MessageManager.addProperty(xmppMessage, "message.prop.timestamp", message.getTimestamp());
		String with = message.getWith();
		// For the assistant the peer becomes "customerservice." plus the domain part, e.g.
		// "x@host" gives "customerservice.host"; the rewritten value is what the read-only check
		// and the per-user encryption below receive.
		if (AkeyChatUtils.isAKeyAssistant(with))
		{
			with = "customerservice." + with.split("@")[1];
		}
		if (message.isNewTransform())
			MessageManager.addProperty(xmppMessage, "message.prop.sign.type","bulk_forward");
		MessageManager.addProperty(xmppMessage, "message.prop.with", with);
		MessageManager.addProperty(xmppMessage, "message.prop.destroy", message.getDestroy());
		// The source device is the resource part of the connection's full JID, e.g. "u@h/phone"
		// gives "phone"; with no slash the property is left out.
		String resource = XMPPConnectionManager.Companion.getInstance().getConnection().getUser().toString();
		if (resource.contains("/"))
		{
			MessageManager.addProperty(xmppMessage, "message.prop.source_device",
					resource.split("/")[1]);
		}

		MessageManager.addProperty(xmppMessage, "message.prop.chattype", message.getChatType());
		addExtraProperties();
		// The reference values are read before encryption because the encryption result can
		// replace refKey and supply the head string.
		String refwith = attachment.getRefUid();
		long refSeq = attachment.getRefSeq();
		String refSrc = attachment.getRefSrc();
		String refKey = attachment.getRefBody();
		String refMsgType = attachment.getRefMsgType();
		byte[] refOriginalMsgHead = attachment.getRefMsgHead();
		String refOriginalMsgHeadStr = null;
		// Any security value other than "plain", null included, takes the encrypted path.
		boolean isEnc = !("plain".equals(message.getSecurity()));
		MessageManager.addProperty(xmppMessage, "message.prop.security", message.getSecurity());
		boolean isUnStable = "unstable".equals(message.getChatType());
		// In a read-only session, non-audio files to the assistant, a bot or a channel are deleted
		// and replaced by a local tip message.
		if ( (AccountManager2.getInstance().isOnlyReadSession())   && !("audio".equals(message.getType())) &&
				(AkeyChatUtils.isAKeyAssistant(with) || "bot".equals(message.getChatType()) || "channel".equals(message.getChatType())) )
		{
			//不允许发非语音文件并提示
			MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
			MessageManager.getInstance().generateOneTipsMessage(message.getWith(), message.getWith(), message.getChatType(),
					"recv_message", DateUtils.getRightTime(),
					ResourceUtils.getString(BroadcastHelper.getResource(), R.string.send_hint_content1),false);
			SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
			EventBusUtils.sendEvent(new MessageEnvelope(message));
			return "finish";
		}

		if (isEnc)
		{
			String ver = message.getAKeyType();
			if (TextUtils.isEmpty(ver))
			{
				ver = "akey.sw";
			}
			MessageManager.addProperty(xmppMessage, "message.prop.akey", ver);
  			// With the new file scheme a key is derived by HKDF from the encrypt-info seed only
  			// when the attachment has none yet; the version is set to 1 either way.
  			if(AccountManager2.getInstance().isUseNewEncryptFile()){
				if(TextUtils.isEmpty(attachment.getFileKeyBase64())){
				    //新的密钥使用seed和长度通过HKDF生成
					byte[] newKey = AKCEncryptWrapper.getInstance().NativeHKDF(
				    		getAttachEncryptInfo().seed,
							AKCEncryptWrapper.getInstance().totalLen()
					);
					attachment.setFileKeyBase64(Base64Util.encodeBytes(newKey));
				}
				Log.d("lxw","new key is set");
				attachment.setVerson(1);
			}
			//ver = 2,如果encv2,并且不是unstable的session
			boolean encryptVer = shouldUseEncryptV2(attachment, message) && !isUnStable;

			MessageManager.addProperty(xmppMessage, "message.prop.encryptVer", encryptVer? 2L: 1L);
			attachment.setReadOnly(encryptVer);
			String att = attachment.dumps(false);

			Log.i("SendFileMsgHandler", "before sending size:" + att);
			AKeyManager.AttachEncryptInfo encInfo = getAttachEncryptInfo();
			String[] strings;
			// Server file_encrypt_ver 1 encrypts against the peer's user info; any other value
			// uses the cached AttachEncryptInfo.
			boolean useRsaEnc = AccountManager2.getInstance().getServer().getFile_encrypt_ver() == 1;
			if (useRsaEnc)
				strings = AKeyManager.getInstance().encryptAttachment(UserManager.getInstance().getUserInfoByJid(with), att, refKey, refOriginalMsgHead, message);
			else
				strings = AKeyManager.getInstance().encryptAttachment(encInfo, att, refKey, refOriginalMsgHead, message);
			if (strings == null)
			{
				message.setStatus("error");
				callback.onSentResult(message, null);
				Log.w("SendFileMsgHandler", "encrypted data is null");
				return "error";
			}
			else
			{
				// The result holds the body at [0], a replacement ref body at [1] and the ref head
				// string at [2]. Without [1], refKey becomes null, which drops all ref properties
				// below.
				xmppMessage.setBody(strings[0]);
				int len = strings.length;
				if (len > 1)
				{
					refKey = strings[1];
				}
				else
				{
					refKey = null;
				}
				if (len > 2)
				{
					refOriginalMsgHeadStr = strings[2];
				}
			}
		}
		else
		{
			// On the plain path the body is the attachment JSON unencrypted; feedback chats copy
			// the read-only session state into it.
			if ("feedback".equals(message.getChatType()))
			{
				boolean tmp = AccountManager2.getInstance().isOnlyReadSession();
				attachment.setReadOnly(tmp);
			}
			xmppMessage.setBody(message.getAttachment().dumps(false));
			if(!TextUtils.isEmpty(refKey))
			{
				refOriginalMsgHeadStr = null;
			}
		}

		// Reference properties are added only when ref uid, ref src and ref body are all
		// non-empty; the original head is optional on top of that.
		if(!TextUtils.isEmpty(refwith) && !TextUtils.isEmpty(refSrc)
				&& !TextUtils.isEmpty(refKey)){
			MessageManager.addProperty(xmppMessage,"message.prop.ref_uid",refwith);
			MessageManager.addProperty(xmppMessage,"message.prop.ref_seq",refSeq+"");
			MessageManager.addProperty(xmppMessage,"message.prop.ref_src",refSrc);
			MessageManager.addProperty(xmppMessage,"message.prop.ref_body",refKey);
			MessageManager.addProperty(xmppMessage,"message.prop.ref_original_msg_type",refMsgType);
			if(!TextUtils.isEmpty(refOriginalMsgHeadStr)){
				MessageManager.addProperty(xmppMessage,"message.prop.ref_original_msg_head",refOriginalMsgHeadStr);
			}
		}

		Log.w("SendFileMsgHandler", "mSendMsg the getTime is " + message.getTime());
		String type = message.getType();
		MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", type);
		// The stanza id equals the unique id also sent as message.prop.id.
		xmppMessage.setStanzaId(message.getUniqueId());

		if (isUnStable)
		{
			Log.i("SendFileMsgHandler", "is unstable msg");
			MessageManager.addProperty(xmppMessage, "message.prop.unstablechatowner", message.getUnStableChatOwner());
			MessageManager.addProperty(xmppMessage, "message.prop.unstable.sessionid", UnstableChatManager.getIntance().getmActiveUnstableChatID());
		}
		// A fresh send whose local source file is gone fails with a toast; transmitted messages
		// have no local file to check.
		if (!FileUtil.checkPathValid(message.getAttachment().getSrcUri()) && !transmit)
		{
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.media_file_does_not)));
			message.setStatus("error");
			callback.onSentResult(message, null);
			return "error";
		}
		// After setupMessage, transmitted messages persist only the storage value, while uploaded
		// ones also persist the attachment serialized with dumps(true).
		setupMessage(xmppMessage, type, transmit);
		if (transmit)
			MessageManager.getInstance().updateMsgStorage(message.getUniqueId(), message.getMsgStorage());
		else
			MessageManager.getInstance().updateMsgStorageAndAttachment(message.getUniqueId(), message.getMsgStorage(), message.getAttachment().dumps(true));
		xmppMessage.setTo(toJid);
		return "send";
	}

	/**
	 * Only "send" puts a stanza on the wire; "finish" and "error" skip it but still clear the
	 * transform entry. All but "error" report "inprogress" through the callback.
	 */
	private void sendXMPPMessage(String tmp) throws Exception
	{
		try
		{
			if (tmp.equals("send"))
			{
				// Only this call can reach the outer catch through a network failure.
				connection.sendStanza(xmppMessage);
				Log.i("SendFileMsgHandler", "sendXMPPMessage " + tmp);
			}
			Log.i("SendFileMsgHandler", "sendXMPPMessage " + tmp);
			//从转发缓存列表中移除
			MessageManager.getInstance().removeFromTransformTable(transformKey);
		}
		catch (Exception e)
		{
			// A failed send gives the stanza to MessageReliabilityManager as an offline message
			// and returns without reporting "inprogress".
			e.printStackTrace();
			Log.w("SendFileMsgHandler", "send file msg error");
			MessageReliabilityManager.getInstance().addOFFLineMessage(xmppMessage);
			MessageManager.getInstance().removeFromTransformTable(transformKey);
			return;
		}
		if ("error".equals(tmp))
		{
			return;
		}
		message.setStatus("inprogress");
		callback.onSentResult(message, null);
	}

	/**
	 * Runs only when sendXMPPMessage throws outside its own try, such as from the callback; it
	 * does the same release as completion.
	 */
	private void onSendError(Throwable throwable) throws Exception
	{
		throwable.printStackTrace();
		Log.d("lxw", "mSendMsg is " + message.getMsgStorage());
		MessageManager.remindSendEventFinish(message);
		MessageManager.getInstance().removeFromTransformTable(transformKey);
	}

	/**
	 * Runs after the single value has been handled without throwing, so each dispatch ends in
	 * either this method or onSendError.
	 */
	private void onSendComplete() throws Exception
	{
		Log.d("lxw", "mSendMsg is " + message.getMsgStorage());
		MessageManager.remindSendEventFinish(message);
		MessageManager.getInstance().removeFromTransformTable(transformKey);
	}


	/**
	 * The token depends on the server's cloud FS: seaweedfs asks with version and target server
	 * id, qiniu with the peer's user name, aliyun and aws need none. Both requests use
	 * protoChatType from execute.
	 */
	@Override
	protected void initToken(String ver, long targetServerId)
	{
		String jid = message.getWith();
		String userName = jid.split("@")[0];
		Log.i("SendFileMsgHandler", "init token " + ver + "," + userName);
		Attachment attachment = message.getAttachment();
		// attType stays -1 when the message has no attachment.
		int attType = -1;
		if (attachment != null)
		{
			attType = attachment.getAttType();
		}
		if ("seaweedfs".equals(AccountManager2.getInstance().getServer().getCloudFS()))
		{
			seaweedUploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(ver, targetServerId, protoChatType, attType);
		}
		else if ("qiniu".equals(AccountManager2.getInstance().getServer().getCloudFS()))
		{
			qiniuUploadToken = TokenManager.getSingleton().getUploadToken(userName, protoChatType, targetServerId, attType);
		}
		else if ("aliyun".equals(AccountManager2.getInstance().getServer().getCloudFS()) ||
				"aws".equals(AccountManager2.getInstance().getServer().getCloudFS()))
		{
			//什么都不做
		}
		else
		{
			Log.w("SendFileMsgHandler", "unknown cloudfs type:" + AccountManager2.getInstance().getServer().getCloudFS());
		}
	}

	@SuppressLint("CheckResult")
	@Override
	protected void dispatchSend()
	{
		String tmp = "error";
		// An exception in prepareMessage leaves tmp as "error", so nothing is sent and the
		// message is reported as error.
		try
		{
			tmp = prepareMessage();
		}
		catch (Exception ignore)
		{
			ignore.printStackTrace();
			message.setStatus("error");
			callback.onSentResult(message, null);
		}
		// Even a failed prepare flows through here with "error", so the transform entry is cleared
		// and the send event finished; the returned Disposable is discarded, hence the CheckResult
		// suppression.
		Observable.just(tmp)
				.observeOn(Schedulers.io())
				.subscribe(this::sendXMPPMessage,
						this::onSendError,
						this::onSendComplete);
	}

	/**
	 * Returns the current user for self-chat. Otherwise it looks up the name "local#serverId",
	 * e.g. "bob@host" with server id "7" gives "bob#7", and falls back to the local part when the
	 * domain is missing, unmapped or the lookup is empty.
	 */
	protected User getTargetUser()
	{
		User to;
		if (UserManager.getInstance().isUserMebyJID(message.getWith()))
		{
			to = UserManager.getInstance().getUserMe();
		}
		else
		{
			String[] from = message.getWith().split("@");
			String toServerId = "";
			String toName = "";
			if (from.length > 1)
			{
				toServerId = AccountManager2.getInstance().getServerIdByDomain(from[1]);
				if (toServerId != null)
				{
					toName = UserManager.getInstance().getUserNameByJid(from[0] + "#" + toServerId);
				}
			}
			if (TextUtils.isEmpty(toName))
			{
				toName = from[0];
			}
			to = UserManager.getInstance().getUserInfoByName(toName);
		}
		return to;
	}

	@Override
	public void execute()
	{
		if (message != null && "feedback".equals(message.getChatType())) {
			try{
				// Feedback analytics run inside a try that swallows every exception, so logging
				// failures never stop the send.
				AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
					put("t", (AccountManager2.getInstance().canDealFeedback()) ? "1" : "0");
					put("id", "feedback_" + (AccountManager2.getInstance().canDealFeedback() ? UserManager.getInstance().getUserNameByJid(message.getWith()) : AccountManager2.getInstance().getUsername()));
					put("fr", (!AccountManager2.getInstance().isLoginByFeedBack()) ? "0" : ("" + AccountManager2.getInstance().getCurrentFeedbackCode()));
				}}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());
				if (AccountManager2.getInstance().canDealFeedback())
				{
					String sender = UserManager.getInstance().getUserNameByJid(message.getWith());
					// The first reply to a given sender logs the time since the earliest visible
					// message in the chat, then records the sender so later replies skip this.
					if (!AccountManager2.getInstance().getFeedbackMasterReplyList().contains(sender)) {
						//用户第一次回复
						long minTime = Long.parseLong(MessageManager.getMinSeqVisibleMessage(message.getWith()).getTimestamp());
						long tt = DateUtils.getRightTime() - minTime;
						AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
							put("id", "feedback_" + UserManager.getInstance().getUserNameByJid(message.getWith()));
							put("tt", tt + "");
						}}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());
						AccountManager2.getInstance().addToFeedbackMasterReplyList(sender);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		Log.d("SendFileMsgHandler", "Handler execute");
		//判断是否是离线模式
		boolean isAutoModel = AccountManager2.getInstance().isOffServerModel();
		//如果不是feedbackmaster 发送离线信息
		if (isAutoModel && !AccountManager2.getInstance().isFeedBackMaster() && "feedback".equals(message.getChatType()))
		{
			// Both branches post the same off-duty tip; only the inserted status differs, e.g.
			// "busy" becomes " (busy) " and "immediately" becomes empty.
			String status = AccountManager2.getInstance().getCurrentServerStatus();
			//自动回复离线消息提示
			String tips;
			if (!"immediately".equals(status))
			{
				tips = " (" + status + ") ";
				MessageManager.getInstance().generateOneTipsMessage(message.getWith(), message.getWith(), message.getChatType(),
						"recv_message", DateUtils.getRightTime(),
						ResourceUtils.getString(BroadcastHelper.getResource(), R.string.tips_for_off_duty, tips),false);
			}
			else
			{
				tips = "";
				MessageManager.getInstance().generateOneTipsMessage(message.getWith(), message.getWith(), message.getChatType(),
						"recv_message", DateUtils.getRightTime(),
						ResourceUtils.getString(BroadcastHelper.getResource(), R.string.tips_for_off_duty, tips),false);
			}
		}
		transmit = !TextUtils.isEmpty(message.getMsgStorage()) && canTransmit();
		Log.d("SendFileMsgHandler", message.getMsgStorage() + "is transmit " + transmit);
		String with = message.getWith();
		// The connection is taken before the null check below, and the same instance later sends
		// the stanza.
		connection = XMPPConnectionManager.Companion.getInstance().getConnection();
		if (AkeyChatUtils.isAKeyAssistant(with))
		{
			toJid = UserManager.getDomainJid("customerservice." + message.getWith().split("@")[1]);
		}
		else
		{
			toJid = UserManager.getEntityJid(with);
		}

		if (connection == null)
		{
			message.setStatus("error");
			callback.onSentResult(message, null);
			Log.w("SendFileMsgHandler", "chat is null");
			MessageManager.remindSendEventFinish(message);
			//从转发缓存列表中移除
			MessageManager.getInstance().removeFromTransformTable(transformKey);
			return;
		}
		Server server;
		// A positive forward interval makes this thread sleep before continuing, which spaces out
		// consecutive forwards; an interrupt is only printed.
		long interval = AKCAppConfiguration.INSTANCE.forwardInterval();
		String collect;
		if (interval > 0)
		{
			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// collect is the upload collection: "bot" for bots, "group" for groups, "channel"
		// otherwise; the session switch below can override it.
		String chatType = message.getChatType();
		if ("channel".equals(chatType))
		{
			protoChatType = Akeychat.ChatType.ChannelChat;
			collect = "channel";
		}
		else if ("bot".equals(chatType))
		{
			protoChatType = Akeychat.ChatType.BotChat;
			collect = "bot";
		}
		else if ("feedback".equals(chatType))
		{
			protoChatType = Akeychat.ChatType.FeedbackChat;
			collect = "channel";
		}
		else if ("group".equals(chatType))
		{
			protoChatType = Akeychat.ChatType.GroupChat;
			collect = "group";
		}
		else
		{
			protoChatType = Akeychat.ChatType.SingleChat;
			collect = "channel";
		}
		if (failed)
		{
			message.setStatus("error");
			callback.onSentResult(message, null);
			Log.w("SendFileMsgHandler", "is error");
			MessageManager.remindSendEventFinish(message);
			//从转发缓存列表中移除
			MessageManager.getInstance().removeFromTransformTable(transformKey);
			return;
		}
		// prepareSession runs only after the connection and failed checks have passed.
		prepareSession();
		server = AccountManager2.getInstance().getServer();
		// Session codes are 1 self, 2 direct chat types, 3 channel, 4 group and 5 bot. Self-chat uploads to
		// "miyun".
		if (UserManager.getInstance().isUserMebyJID(message.getWith()))
		{
			sessionType = 1;
			collect = "miyun";
		}
		else if ("feedback".equals(message.getChatType())
				|| "single".equals(message.getChatType())
				|| "unstable".equals(message.getChatType()))
		{
			sessionType = 2;
			collect = "chat";
		}
		else if ("channel".equals(message.getChatType()))
		{
			sessionType = 3;
		}
		else if ("group".equals(message.getChatType()))
		{
			sessionType = 4;
		}
		else if ("bot".equals(message.getChatType()))
		{
			sessionType = 5;
			collect = "bot";
		}
		else
		{
			// A chat type outside the known ones aborts after onIllegalSession, releasing the send
			// event and transform entry.
			Log.w("SendFileMsgHandler", "illegal session");
			onIllegalSession();
			MessageManager.remindSendEventFinish(message, null);
			//从转发缓存列表中移除
			MessageManager.getInstance().removeFromTransformTable(transformKey);
			return;
		}
		// Transmitted messages skip the upload and dispatch at once; otherwise only the four known
		// cloud FS types upload, and anything else only logs.
		if (transmit)
		{
			dispatchSend();
		}
		else if (server != null)
		{
			if ("seaweedfs".equals(server.getCloudFS()) || "aliyun".equals(server.getCloudFS())
					|| "aws".equals(server.getCloudFS()) || "qiniu".equals(server.getCloudFS()))
			{
				uploadFile(collect, protoChatType, server.getCloudFS());
			}
			else
			{
				Log.w("SendFileMsgHandler", "unknown cloudfs type:" + server.getCloudFS());
			}
		}
		else
		{
			Log.i("SendFileMsgHandler", "server is null");
		}
	}

	/**
	 * Computed once from the target user and source path and cached in attachEncryptInfo, so both
	 * calls in prepareMessage get the same object and seed.
	 */
	@Override
	protected AKeyManager.AttachEncryptInfo getAttachEncryptInfo()
	{
		if (attachEncryptInfo == null)
		{
			String filePath = message.getAttachment().getSrcUri();
			attachEncryptInfo = AKeyManager.getInstance().getSingleAttachEncryptInfo(getTargetUser(), filePath);
		}
		return attachEncryptInfo;
	}
}
