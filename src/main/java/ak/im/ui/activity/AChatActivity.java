/*
 * Runs the shared logic of a chat screen for one contact in an "unstable" session, identified by
 * the peer's JID and an unstable key read from the launching intent. Outgoing text, card, file,
 * image, video and audio messages are built as ChatMessage objects, saved through
 * UnstableChatManager, announced with a ReceivedMessage event and appended to chatItems, the list
 * the adapter shows. messagePool maps message ids to the messages currently shown. Updates arrive
 * through EventBus events and two broadcast receivers, and replace, remove or reload entries.
 * onCreate creates the pool and registers for events. The chat receiver is live only between
 * onResume and onPause. Subclasses supply the views, adapter, recorder and list refresh methods.
 */
package ak.im.ui.activity;

import ak.im.service.ConnectionService;

import ak.application.AKApplication;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatMessageSorter;
import ak.im.module.ChatTimeStamp;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.service.AKCoreService;
import app.im.task.SecModeCloseTask;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.PullDownList;
import ak.im.ui.view.MessageListAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.SoundMeter;
import ak.im.utils.DateUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.event.ImageSendRequest;
import ak.im.event.ChatMessageFlags;
import ak.im.event.ReopenChatEvent;
import ak.im.event.FlaggedMessage;
import ak.im.event.ReceivedMessage;
import ak.im.event.OpResultHolder;
import ak.im.event.BurnOneMessageEvent;
import ak.im.event.SearchHolder;

import ak.im.ui.view.RecordAudioView;
import ak.im.listener.ActivityCallback;
import ak.im.blue.intface.AudioSendTarget;
import app.presenter.view.AttachmentDownloadView;

import ak.im.ui.view.RecordAudioViewImpl;

import ak.im.R;
import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ak.im.listener.ItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.pjsip.pjsua2.app.VoIpManager;

import ak.presenter.AudioRecorder;

import ak.im.modules.akey.KeyManagerHolder;

import ak.im.utils.UserNameUtils;


/**
 * Implements SensorEventListener so the proximity sensor can switch voice playback between speaker
 * and earpiece. It is registered with DownloadFileManager as an AttachmentDownloadView between
 * onStart and onStop. It also serves as its own AudioSendTarget, so finished recordings come back
 * to sendAudioMessage.
 */
public abstract class AChatActivity extends ActivitySupport
		implements SensorEventListener,
		AttachmentDownloadView, ActivityCallback, AudioSendTarget {
	private static final String TAG = AChatActivity.class.getSimpleName();

	protected SoundMeter soundMeter;

	/**
	 * Maps the message id string to the message. It stays null until onCreate sets it to a
	 * LinkedHashMap, so iteration follows insertion order; sortUnstableMessages then sorts the
	 * result separately.
	 */
	private Map<String, ChatMessage> messagePool = null;

	protected ImageView statusIcon;
	protected RelativeLayout rootLayout;

	protected Group group = null;
	protected User   user  = null;
	protected static Uri pendingUri;
	protected String pendingText;

	protected String chatType = null;

	protected Handler handler = new Handler();

	protected SensorManager sensorManager;
	protected Sensor        proximitySensor;

	protected boolean resumed     = true;
	protected boolean audioActive = false;
	protected AudioManager  audioManager;
	/**
	 * Rewound to the start whenever onSensorChanged switches the audio route, and stopped by
	 * onTouchEvent while the voice panel is open.
	 */
	protected MediaPlayer   mediaPlayer  = new MediaPlayer();
	/**
	 * onSensorChanged changes the audio route only while this is true; onTouchEvent clears it when
	 * the voice panel takes a touch.
	 */
	protected boolean       audioPlaying = false;

	protected MessageListAdapter adapter = null;
	/**
	 * Items whose type is "time" hold a ChatTimeStamp, and all other items hold a ChatMessage.
	 * findInsertPosition's binary search expects them in ascending timestamp order.
	 */
	protected List<ChatMessageItem> chatItems = null;

	protected EditText inputText = null;
	protected PullDownList   chatList;
	RecordAudioView recordAudioView;
	protected FaceRelativeLayout     faceLayout;

	protected                 View   contentView = null;
	protected                 File   tempFile    = null;
	protected                 long   elapsedTime;
	protected                 int    retryCount  = 0;
	AudioRecorder audioRecorder;
	/**
	 * Passed into card messages and kept across instance-state save and restore under the key
	 * "attention".
	 */
	protected                 String attention  = "";
	/**
	 * Set from the intent in parseChatIntent and again on every onResume. An incoming unstable
	 * message whose owner differs from this value replaces it.
	 */
	protected                 String unstableKey;
	/**
	 * scrolling permits scrollToPosition to act on targets below the visible range; forceScroll
	 * lets it handle the final item when that item is already visible; scrollTarget records the
	 * last target it scrolled to.
	 */
	protected                 boolean scrolling;
	protected                 boolean forceScroll;
	protected                 int     scrollTarget;

	protected ConnectionService connectionService = null;
	protected boolean serviceBound = false;
	/**
	 * Converts the binder from AKCoreService into a ConnectionService through the stub's
	 * asInterface. On disconnect only connectionService is cleared, so callers test it for null.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			Log.i(TAG, "connect asimcoreservice  OK");
			connectionService = ConnectionService.CoreServiceStub.asInterface(localBinder);
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			connectionService = null;
		}
	};
	protected TextView titleText;
	protected TextView subtitleText;
	protected boolean active = true;

	/**
	 * Called after the message pool is rebuilt and whenever an unread message arrives or is
	 * removed.
	 */
	protected abstract void refreshChatList();

	protected abstract void refreshSecurityView();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it works even while the screen is
	 * paused. Each action is handled in its own block that returns when done.
	 */
	private BroadcastReceiver securityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ActionConstants.rosterDeletedAction.equals(action)) {
				String jid = intent.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:" + jid);
				// Closes the screen only when the deleted roster entry is the contact of this
				// chat.
				if (jid.equals(user.getJID())) {
					finish();
				}
				return;
			}

			if (ActionConstants.unstableChatCallStateAction.equals(action)) {
				Log.i(TAG, "CALLSTATE_RECVDESTROY");
				UnStableCallInfo uci = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
				if (uci == null) {
					return;
				}
				//这里可能要增加一个判断，是否是本组群
				if (user != null && user.getJID().equals(uci.getJID())) {
					// All three destroy states close the screen, but only "callstate_destroy"
					// first broadcasts a toast saying the peer disconnected.
					if ("callstate_destroy".equals(uci.getState()) ||
							"callstate_senddestroy_ok".equals(uci.getState()) ||
							"callstate_senddestroy_err".equals(uci.getState())) {
						Log.i(TAG, "CALLSTATE_RECVDESTROY this activity jid:" + user.getJID() + " which jid:" + uci.getJID());

						if ("callstate_destroy".equals(uci.getState())) {
							Intent mIntent = new Intent(ActionConstants.showToastAction);
							mIntent.putExtra("toast_content_string_key",
									user.getDisplayName() +
											ResourceUtils.getString(BroadcastHelper.getResource(), R.string.already) +
											ResourceUtils.getString(BroadcastHelper.getResource(), R.string.unstablechatcall_state_disconnected));
							BroadcastHelper.get().sendBroadcast(mIntent);
						}
						finish();
					}
				}
				return;
			}

			if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
				Log.e(TAG, "refreshViewOnAUKeyStatusChange");
				refreshSecurityView();
				return;
			}

			// Closing the system dialogs or turning the screen off ends the chat only when this is
			// a security window and the account enables automatic closing.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) ||
					Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (mIsSecurityWindow && AccountManager2.getInstance().isSecurityAutoClose()) {
					finish();
					return;
				}
			}
		}
	};

	//发送消息结果的广播
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "recv one action:" + action);
			if (ActionConstants.sendMessageResultAction.equals(action)) {
				ChatMessage m = intent.getParcelableExtra("immessage.sendmessage.key.message");
				Log.i(TAG, "send result,status:" + m.getStatus());
				// The broadcast carries the message with its new status, and replaceMessage swaps
				// it into its existing row.
				replaceMessage(m);
				return;
			}

			if (ActionConstants.recvDestroyMsgDelAction.equals(action)) {
				IMMessage m = (ChatMessage) intent.getParcelableExtra("message.prop.type.chat");
				// Stops playback only for an audio message in this same conversation. Destroy
				// notices for other types, or for other chats, are only logged.
				if (m != null &&
						m.getType() != null &&
						m.getType().equals("audio") &&
						m.getWith().equals(getWith())) {
					Log.d(TAG, "receive destroy audio message, we invoke stop play audio.");
					stopPlayAudio();
				} else {
					Log.d(TAG, "receive destroy audio message, but msg is null or msg type is not audio.");
				}
				return;
			}

			if (ActionConstants.recvDestroyUnstableDelAction.equals(action)) {
				String key = intent.getStringExtra("unstable.key");
				String jid = intent.getStringExtra("aim_user");
				// Both the unstable key and the peer JID must match before the screen closes.
				if (key != null && jid != null && key.equals(unstableKey)
						&& jid.equals(user.getJID())) {
					finish();//如果此群被删除，那么无论是否销毁，自动退出聊天界面
				} else {
					Log.i(TAG, "not this unstale chat!!");
				}
				return;
			}

			if (ActionConstants.positioningMsgAction.equals(action)) {
				scrollToLatest();
				return;
			}
		}
	};
	/**
	 * Stays -1 until refreshMessagePool first runs. After that it holds the size of the stored
	 * list, hidden messages included.
	 */
	protected int messageCount = -1;
	/**
	 * Only sendAudioMessage reads this field; sendTextMessage takes its own destroyMode parameter,
	 * which shadows it.
	 */
	protected String destroyMode = "never_burn";

	/**
	 * Records the audio mode most recently chosen by onSensorChanged.
	 */
	int audioMode = 0;

	/**
	 * Result 1 reports a passcode failure and 2 a network failure. Result 3 means secure mode is
	 * running: it shows a toast and calls startChatWith for the same peer so the chat opens again
	 * in that mode. Any other value is ignored.
	 */
	private void onSecurityVerifyResult(int result) {
		switch (result) {
			case 1:
				showToast(ResourceUtils.getString(context, R.string.setup_passcode_failed));
				break;

			case 2:
				showToast(ResourceUtils.getString(context, R.string.security_switch_fail_for_net_err));
				break;

			case 3:
				Log.i(TAG, "is open security:" + AKeyManager.isSecurity());
				showToast(ResourceUtils.getString(context, R.string.sec_mode_running));
				startChatWith(getWith());
				break;

			default:
				break;
		}
	}

	/**
	 * Nothing happens on failure. On success it shows a toast, reopens the chat for the same peer
	 * and stops any voice message that is playing.
	 */
	private void onSecurityCloseResult(boolean bSucc) {
		if (bSucc) {
			getIBaseActivity().showToast(R.string.sec_mode_stop);

			startChatWith(getWith());

			if (audioActive) {
				stopPlayAudio();
			}
		}
	}

	/**
	 * Opens the security settings screen with the "recraete_flag" extra set to true, spelled as
	 * the key is written.
	 */
	private void onBindingDialogConfirm(DialogInterface dialog, int which) {
		dialog.cancel();
		Intent intent = new Intent();
		intent.putExtra("recraete_flag", true);
		intent.setClass(context, SecuritySettingActivity.class);
		startActivity(intent);
	}

	/**
	 * The status becomes "inprogress" before the resend starts. Text and card messages are resent
	 * by broadcast through resendMessage, and everything else goes through resendFile. If any step
	 * throws, the message is marked "error" and its row is redrawn.
	 */
	private void onResendConfirm(AKeyDialog dialog, ChatMessage message, View view) {
		try {
		dialog.dismiss();
		message.setStatus("inprogress");
		if ("text".equals(message.getType()) || "card".equals(message.getType())) {
			resendMessage(message);
		} else {
			//如果之前发送的文件还存在,则重发该文件
			resendFile(message);
		}
		} catch (Exception e) {
			Log.d(TAG, "Repeat abnormal capture");
			message.setStatus("error");
			updateMessageView(message);
			e.printStackTrace();
		}
	}

	private static void onResendCancel(AKeyDialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * offset is an index among the list's currently attached child views, not an adapter position.
	 * Scrolling by the child's top edge brings that child to the top of the list. A missing child
	 * only logs a warning.
	 */
	private void scrollToChildPosition(int offset,Long l) throws Exception{
		View v = chatList.getChildAt(offset);
		if (v == null) {
			Log.w(TAG, "child view is null maybe should check");
			return;
		}
		int top = v.getTop();
		int bottom = v.getBottom();
		int height = v.getHeight();
		Log.i(TAG, "check child view bottom:" + bottom + "," + chatList.getBottom() + ",child top:" + top + ",c-h:" + height);
		chatList.smoothScrollBy(0, top);
	}

	/**
	 * With the passcode switch on, the key-data query runs with OpenSafeMode and the value 40;
	 * onActivityResult's case 40 is where an entered passcode is verified. Without the passcode
	 * switch, setSecMode switches directly, and on success the chat reopens.
	 */
	private void enableSecurityMode() {
		if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
			KeyManagerHolder.Companion.getInstance().queryUserASKeyDataState(getIBaseActivity(), Akeychat.SecurityOperate.OpenSafeMode, 40, null);
		} else {
			if (AKeyManager.getInstance().setSecMode(this, "running_switch_on")) {
				getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.sec_mode_running));

				startChatWith(getWith());
			}
		}
	}

	private void registerEventBus() {
		// 注册 EventBus
		EventBus.getDefault().register(this);
	}

	/**
	 * A card names either a group or a user. When StringUtils.isContainsSplicer matches, the info
	 * is split on '#': "bob#42" gives name "bob" and org id "42". Otherwise the current enterprise
	 * id is used. Any "_" in the raw info makes it a group card, looked up by the part before "@".
	 * Otherwise it is a user card for yourself or for a contact. Every failed lookup shows a
	 * toast, except the one for your own user, and returns without sending.
	 */
	private void sendCardMessage(String cardInfo, String attention) {

		if (cardInfo == null) {
			Log.w(TAG, "name is null send card failed");
			showToast(ResourceUtils.getString(context, R.string.snd_card_msg_failed));
			return;
		}

		ChatMessage message = new ChatMessage();

		JSONObject json = new JSONObject();
		String orgId = null;
		String name = null;
		if ("unstable".equals(chatType)) {
			message.setUnStableChatOwner(unstableKey);
		}
		// A card info with '#' but nothing after it would make arrays[1] throw
		// ArrayIndexOutOfBoundsException, so this branch relies on StringUtils.isContainsSplicer
		// matching only info that has a value after the '#'.
		if (StringUtils.isContainsSplicer(cardInfo)) {
			String[] arrays = cardInfo.split("#");
			name = arrays[0];
			orgId = arrays[1];
		} else {
			orgId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
			name = cardInfo;
		}

		json.put("name", name);

		// Group cards get no "serverId" field; only user cards carry the organisation id, and only
		// when it is non-empty.
		if (cardInfo.contains("_")) {
			//送群组名片
			String groupName = cardInfo;
			if (groupName.contains("@")) {
				groupName = groupName.split("@")[0];
			}
			Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
			if (group != null) {
				json.put("nickname", group.getNickName());
				json.put("akeyid", group.getAkeyId());
				json.put("photo_thumb_url", group.getAvatarUrl());
				json.put("card_type", "group");
			} else {
				showToast(ResourceUtils.getString(context, R.string.exclude_in_group_cannt_snd_card_msg));
				return;
			}
		} else {
			User u;
			if (AccountManager2.getInstance().getUsername().equals(name)) {
				u = UserManager.getInstance().getUserMe();
				if (u == null) {
					Log.w(TAG, "unknow error,send card failed");
					return;
				}
			} else {
				u = UserManager.getInstance().getUserIncontacters(name);
				if (u == null) {
					showToast(ResourceUtils.getString(context, R.string.not_friend_ship_snd_card_msg_failed));
					return;
				}
			}

			json.put("nickname", UserNameUtils.getUserDisplayNameWithoutOrgGroup(u));
			json.put("akeyid", u.getAkeyId());
			json.put("photo_thumb_url", u.getHeadImgThumb());
			json.put("card_type", "single");
			if (!TextUtils.isEmpty(orgId))
				json.put("serverId", orgId);
		}

		String strContent = json.toString();

		boolean security = isMessageSecure();
		message.setReadStatus("read");
		message.setDir("send_message");
		message.setFrom(UserManager.getInstance().getUserMe().getJID());
		message.setType("card");
		message.setDestroy("never_burn");
		message.setmAttention(attention);
		message.setContent(strContent);
		message.loadsCardInfo(strContent);
		message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
		message.setTimestamp("" + DateUtils.getRightTime());
		MessageManager.setSecurity(message, security);
		message.setChatType(chatType);
		message.setWith(getWith());
		message.setUniqueId(StringUtils.genMessageUniqueId());

		// saveUnstableMessage returns -1 when the save fails. checkSaveResult decides whether
		// sending goes on with that id.
		long id = UnstableChatManager.getIntance().saveUnstableMessage(message);
		if (!checkSaveResult(id)) {
			Log.w(TAG, "there is  not stroage space enought");
			return;
		}
		message.setId(Long.toString(id));
		// The FlaggedMessage is posted before the row is added locally, and carries the flag
		// false.
		EventBus.getDefault().post(new FlaggedMessage(message, false));
		addMessageToList(message);
	}

	private void setUnstableKey(String unstableKey) {
		this.unstableKey = unstableKey;
	}

	/**
	 * Handles three cases, set by where position lies relative to the visible children's layout
	 * positions. Any -1 value (a missing target or an empty list) stops early. Above the first
	 * visible item: when the visible range runs 36 to 44, a target of 35 is within 10 of the last
	 * visible item (|35-44| = 9), so it scrolls smoothly, while a target of 5 jumps at once.
	 * Inside the visible range, the row is aligned after a 13 ms timer. Below the range, it
	 * scrolls only when scrolling is already true.
	 */
	private void scrollToPosition(int position) {
		int itemHeader = chatList.getChildLayoutPosition(chatList.getChildAt(0));
		int lastChild = chatList.getChildCount();
		int itemEnder = chatList.getChildLayoutPosition(chatList.getChildAt(lastChild - 1));
		LinearLayoutManager llManager = (LinearLayoutManager) chatList.getLayoutManager();
		int p1 = llManager.findLastVisibleItemPosition();
		int p2 = llManager.findLastCompletelyVisibleItemPosition();
		Log.i(TAG, "check first:" + itemHeader + ",last:" + itemEnder + ",to:" + scrollTarget + ",scroll:" + scrolling +
				",lmlp:" + p1 + ",lmclp:" + p2 + ",child count:" + lastChild + ",item count:" + adapter.getItemCount() + ",c-to:" + position);
		if (position == -1 || itemHeader == -1 || itemEnder == -1) {
			Log.w(TAG, "illegal state do not need refresh position");
			return;
		}

		if (position < itemHeader) {
			if (Math.abs(position - itemEnder) < 10) {
				chatList.smoothScrollToPosition(position);
			} else {
				// Otherwise, go directly to that position
				chatList.scrollToPosition(position);
			}

		} else if (position <= itemEnder) {
			// Already on screen, so scroll there
			int index = position - itemHeader;
			if (index < 0 || index >= lastChild) {
				return;
			}

			// An already visible final item is realigned only when scrollToLatest forces it.
			// Ordinary calls leave the list where it is.
			if (position == adapter.getItemCount() - 1
					&& !forceScroll) {
				Log.w(TAG, "do not position in this p");
				return;
			}

			// The timer fires on the io scheduler and is observed on the main thread, so
			// scrollToChildPosition touches the views only from the UI thread after the delay.
			Observable.timer(13L, TimeUnit.MILLISECONDS, Schedulers.io()).
					observeOn(AndroidSchedulers.mainThread())
					.subscribe(l -> {
						scrollToChildPosition(index, l);
					});

		} else {
			// Targets past the visible range are followed only when a scroll was already asked
			// for, as scrollToLatest does. Within 2 items the scroll is smooth; otherwise it
			// jumps.
			if (!scrolling) {
			return;
		}
			if ((Math.abs(position - itemEnder)) < 2) {
				chatList.smoothScrollToPosition(position);
			} else {
				chatList.scrollToPosition(position);
			}

			scrolling = true;
			scrollTarget = position;
		}
	}

	private void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only id -1 counts as a failure. With no SD card root, or under 1048576 bytes (1 MiB) of
	 * usable space, it shows a toast and returns false. If the space is enough, the failure is
	 * only logged and it returns true, so the caller goes on with id -1.
	 */
	private boolean checkSaveResult(long id) {
		if (id == -1) {
			String cardDir = FileUtil.getSDCardRootDirectory();
			if (cardDir == null) {
				showToast(ResourceUtils.getString(context, R.string.sdcard_not_mount));
				return false;
			} else {
				File path = null;
				try {
					path = new File(cardDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (path == null || path.getUsableSpace() < 1048576L) {
					showToast(ResourceUtils.getString(context, R.string.sdcard_full_your_msg_can_not_display));
					return false;
				} else {
					Log.i(TAG, "encounter unknown exception when saving message");
					return true;
				}
			}
		} else {
		return true;
	}
	}

	/**
	 * Does not check the save result: an id of -1 is stored on the message as "-1" and the message
	 * is still shown.
	 */
	private void saveAndShowMessage(ChatMessage message) {
		long id;
		id = UnstableChatManager.getIntance().saveUnstableMessage(message);
		message.setId(Long.toString(id));
		EventBusUtils.sendEvent(new ReceivedMessage(message));
		addMessageToList(message);
	}

	/**
	 * Only the "unstable" chat type is accepted; any other type closes the screen. finish() does
	 * not return early from onCreate, so the service binding and registrations still happen after
	 * it.
	 */
	private void parseChatIntent() {
		chatType = getIntent().getStringExtra("message.prop.chattype");
		Log.d(TAG, "chat type is " + chatType);
		if ("unstable".equals(chatType)) {
			String jid = getIntent().getStringExtra("aim_user");
			user = UserManager.getInstance().getUserIncontacters(jid);
			unstableKey = getIntent().getStringExtra("unstable.key");
			if (user == null || unstableKey == null) {
				Log.w(TAG, "user is null at chat activity");
				finish();
			}
			Log.i(TAG, "create chat view for user:" + user);
		} else {
			Log.w(TAG, "illegal chat type");
			finish();
		}
	}

	/**
	 * 根据view（EditText）的左上顶点坐标，判断是否触摸到当前编辑框
	 */
	private boolean isTouchInView(View inputEditText, MotionEvent event) {
		if (inputEditText != null) {
			int[] leftTop = {inputEditText.getLeft(), inputEditText.getTop()};
			inputEditText.getLocationInWindow(leftTop);
			//输入框获得焦点后,点击其他位置的坐标
			int top = leftTop[1];
			int bottom = top + inputEditText.getHeight();
			if (event.getRawY() > top && event.getRawY() < bottom) {
				// 点击输入框
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the ACTION_DOWN time. On ACTION_UP dispatchTouchEvent overwrites it with the press
	 * duration.
	 */
	private long                lastTouchTime;

	protected abstract void stopPlayAudio();

	/**
	 * Has a side effect: a received message whose security is not "raw_encryption" and that has
	 * status "error" or is unsupported is deleted from the database by id and hidden. Otherwise a
	 * message is hidden only when it is "encryption" while secure mode is off.
	 */
	private boolean shouldHideMessage(ChatMessage msg) {
		if ("recv_message".equals(msg.getDir()) &&
				!msg.getSecurity().equals("raw_encryption")) {
			if ("error".equals(msg.getStatus()) ||
					!msg.isSupportedMessage()) {
				Log.w(TAG, "message invalid in DB:" + msg);
				MessageManager.getInstance().delChatHisById(msg.getId());
				return true;
			}
		}
		return "encryption".equals(msg.getSecurity()) && !AKeyManager.isSecurity();
	}

	/**
	 * A message is sent encrypted only when the peer has a non-empty binding id and secure mode is
	 * on. It reads user, so it needs a resolved contact.
	 */
	protected boolean isMessageSecure() {
		return !TextUtils.isEmpty(user.getBindingID()) && AKeyManager.isSecurity();
	}

	protected boolean isSecurityEnabled() {
		return AKeyManager.isSecurity();
	}

	/**
	 * Opens the file at the attachment's source URI. A null message or attachment only logs a
	 * warning.
	 */
	protected void openAttachment(ChatMessage message) {
		if (message == null) {
			Log.w(TAG, "msg is null");
			return;
		}
		Attachment att = message.getAttachment();
		if (att == null) {
			Log.w(TAG, "att is null");
			return;
		}
		AkeyChatUtils.openFile(this, att.getSrcUri(), message, null);
	}

	/**
	 * When secure mode is on, it is closed through SecModeCloseTask. To turn it on, your own
	 * binding id must be non-empty and free of "@", or the binding dialog opens instead. There
	 * must also be a working key, or a toast explains why the switch is refused.
	 */
	protected void onSecurityToggle() {
		if (AKeyManager.isSecurity()) {
			new SecModeCloseTask(context, result -> {
            onSecurityCloseResult(result);
        }, true).exec();
		} else {
			if (UserManager.getInstance().getUserMe().getBindingID() == null ||
					UserManager.getInstance().getUserMe().getBindingID().length() == 0 ||
					(UserManager.getInstance().getUserMe().getBindingID() != null &&
							UserManager.getInstance().getUserMe().getBindingID().contains("@"))) {
				showBindingDialog();
			} else {
				if (AKeyManager.getInstance().getWorkingAKey() == null) {
					showToast(ResourceUtils.getString(context, R.string.switch_security_mode_after_no_office));
				} else {
					enableSecurityMode();
				}
			}
		}
	}

	/**
	 * Sets both flags so that scrollToPosition acts on the last item whether it is visible or
	 * below the range. Only forceScroll is cleared afterwards; scrolling stays true.
	 */
	protected void scrollToLatest() {
		if (adapter != null) {
			scrolling = true;
			forceScroll = true;
			scrollToPosition(adapter.getItemCount() - 1);
			forceScroll = false;
		}
	}

	/**
	 * <pre>
	 *   按时间戳(timestamp)二分查找目标消息所在的 Index.
	 *   找不到时返回 -1.
	 * </pre>
	 *
	 * @param target target
	 * @return int
	 */
	protected int findInsertPosition(ChatMessage target) {
		// Timestamps are compared as strings with compareTo. This matches numeric order for
		// millisecond strings of equal length. Only a real message item can match, by uniqueId;
		// time, screenshot and tips items only steer the search, and an equal timestamp moves it
		// right. Example: for [time 1000, A at 1000, B at 2000] with target B, l=0 and h=2 give
		// m=1. A does not match and "2000" >= "1000", so l=2, then m=2 matches B and 2 is
		// returned.
		if (target == null || chatItems == null) {
			Log.w(TAG, "target is null or mChatItems is null");
			return -1;
		}

		int l = 0, h = chatItems.size() - 1, m = 0;
		while (l <= h) {
			m = (l + h) / 2;
			ChatMessageItem item = chatItems.get(m);
			if ("time".equals(item.getType())) {
				ChatTimeStamp ts = (ChatTimeStamp) item.getValue();
				String t1 = target.getTimestamp();
				String t2 = "" + ts.timeStampLong;
				// A target without a timestamp ends the search and returns -1.
				if (t1 == null) {
					Log.w(TAG, "t1 or t2 is null,t2:" + t2);
					break;
				}
				if (t1.compareTo(t2) >= 0) {
					l = m + 1;
					continue;
				} else if (t1.compareTo(t2) < 0) {
					h = m - 1;
					continue;//初始如果小于，那么获取上一个消息的时间进行比较
				}
			} else if ("screenshot".equals(item.getType()) || "tips".equals(item.getType())) {
				ChatMessage tipsMsg = ((ChatMessage) item.getValue());
				String time = tipsMsg.getTimestamp();

				if (target.getTimestamp().compareTo(time) >= 0) {
					l = m + 1;
				} else {
					h = m - 1;
				}
			} else {
				ChatMessage cm = (ChatMessage) item.getValue();
				if (cm.getUniqueId().equals(target.getUniqueId())) {
					return m;
				}
				if (target.getTimestamp().compareTo(cm.getTimestamp()) >= 0) {
					l = m + 1;
				} else if (target.getTimestamp().compareTo(cm.getTimestamp()) < 0) {
					h = m - 1;
				}
			}
		}

		Log.w(TAG, "cant find right position,start:" + l + ",mid:" + m + ",end:" + h);
		return -1;
	}

	/**
	 * Shows the normal key icon while secure mode is on and the grey unstable icon otherwise.
	 */
	protected void updateSecurityIcon(ImageView statusIcon) {
		if (AKeyManager.isSecurity()) {
			statusIcon.setImageResource(R.drawable.skey_normal);
		} else {
			statusIcon.setImageResource(R.drawable.skey_gray_unstable);
		}
	}

	/**
	 * Rebuilds the pool from the full stored unstable message list. A null list counts as empty.
	 * Each message passes through shouldHideMessage, which may delete broken received messages
	 * from the database. messageCount keeps the raw size including hidden entries, and
	 * refreshChatList then rebuilds the visible list. The scroll argument is not read here.
	 */
	protected void refreshMessagePool(boolean scroll) {
		Log.d(TAG, "refresh msg pool start on: " + DateUtils.getCurDateStr());
		if (MessageManager.getInstance() == null) {
			Log.w(TAG, "MessageManager instance null");
			return;
		}

		List<ChatMessage> messages = UnstableChatManager.getIntance().getUnStableMessageList();

		messagePool.clear();

		if (messages == null) {
			Log.i(TAG, "messages is null,some error happened,pls check it,with:" + getWith() + ",unstle:" + unstableKey);
			messages = new ArrayList<>();
		}

		int msgCount = messages.size();
		for (int i = 0; i < msgCount; i++) {
			ChatMessage message = messages.get(i);
			boolean needIgnore = shouldHideMessage(message);
			if (!needIgnore) {
				messagePool.put(message.getId(), message);
			}
		}

		messageCount = messages.size();

		refreshChatList();
		Log.d(TAG, "refresh msg pool end on: " + DateUtils.getCurDateStr() + ",msg-pool-size:" + messagePool.size());
	}

	protected void updateMessageView(ChatMessage message) {
		replaceMessage(message);
	}

	/**
	 * Finds the row by binary search. A time item directly before it is removed together with the
	 * message. When the row cannot be found, the whole list is reloaded instead. An unread message
	 * also triggers refreshChatList first.
	 */
	protected void removeMessage(ChatMessage msg) {
		int p0 = findInsertPosition(msg);
		boolean unreadMsg = "unread".equals(msg.getReadStatus());
		if (unreadMsg) {
			refreshChatList();
		}
		messagePool.remove(msg.getId());
		if (p0 != -1) {
			ChatMessageItem p = null;
			if (p0 > 0)
				p = chatItems.get(p0 - 1);
			ChatMessageItem item = chatItems.get(p0);

			if (p != null && "time".equals(p.getType())) {
				chatItems.remove(p);
			}
			chatItems.remove(item);
			adapter.notifyDataSetChanged();
		} else {
			Log.w(TAG, "Can't find message in message pool,refresh all message," + msg.toString());
			Log.w(TAG, "Can't find message in message pool,keys" + messagePool.keySet().toString());
			reloadMessages();
		}
	}

	protected abstract void reloadMessages();

	/**
	 * A missing source file means the message can't be resent: it is deleted from storage by
	 * unique id and dropped from the pool. An existing file gets a fresh time and timestamp, is
	 * updated in storage, is announced again with ReceivedMessage and replaces its old row.
	 */
	protected void resendFile(ChatMessage msg) {
		Log.i(TAG, "resend file: " + msg + " to: " + getWith());
		long time = getRightTime();
		Attachment att = msg.getAttachment();
		if (att == null) {
			Log.w(TAG, "att is null");
			return;
		}
		File f = new File(att.getSrcUri());
		if (!f.exists()) {
			getIBaseActivity().showToast(R.string.media_file_does_not_exist);
			MessageManager.getInstance().delMessageByUniqueId(msg.getUniqueId());
			messagePool.remove(msg.getId());
			adapter.notifyDataSetChanged();
			return;
		}
		msg.setTime(DateUtils.getDate(time));
		msg.setTimestamp(Long.toString(time));
		UnstableChatManager.getIntance().updateUnStableIMMessage(msg);
		EventBusUtils.sendEvent(new ReceivedMessage(msg));
		messagePool.put(msg.getId(), msg);
		replaceMessage(msg);
	}

	/**
	 * Builds a file message that is saved before it is shown. For images a thumbnail is generated.
	 * When that fails, the message is marked "error" but is still saved, announced and added. The
	 * unstable owner key is set on every file message.
	 */
	protected void sendFileMessage(Uri uri, boolean isImage) {
		ChatMessage message = new ChatMessage();
		long time = getRightTime();
		String realPath = getPathFromUri(uri);
		Log.i(TAG, "send file uri: " + uri + " to: " + getWith() + ",abp:" + realPath);
		boolean security = isMessageSecure();

		message.setReadStatus("read");
		message.setDir("send_message");
		message.setFrom(UserManager.getInstance().getUserMe().getJID());
		message.setType("file");
		message.setDestroy("never_burn");
		message.setmAttention("");
		message.setContent(ResourceUtils.getString(context, R.string.you_send_a_file));
		message.setTime(DateUtils.getDate(time));
		message.setTimestamp("" + time);
		message.setSecurity(security ? "encryption" : "plain");
		MessageManager.setSecurity(message, security);
		message.setEncryptVer(1);
		message.setChatType(chatType);
		message.setWith(getWith());

		Attachment att = new Attachment();
		att.setSrcUri(realPath);
		att.setFileStatus("download");

		// Thumbnail width, height and size are stored as strings, the size being the byte length
		// of the generated thumbnail file.
		if (isImage) {
			message.setImageFile(true);
			AKImageInfo imgInfo = AkeyChatUtils.generateAKImageThumb(realPath);
			if (imgInfo != null) {
				att.setThumbUri(imgInfo.thumbnailPath);
				att.setWidth(Integer.toString(imgInfo.width));
				att.setHeight(Integer.toString(imgInfo.height));
				att.setThumbSize(Long.toString(new File(imgInfo.thumbnailPath).length()));
			} else {
				Log.w(TAG, "return null send failed");
				message.setStatus("error");
			}
		} else {
			message.setImageFile(false);
		}

		message.setAttachment(att);
		message.setUniqueId(StringUtils.genMessageUniqueId());
		message.setUnStableChatOwner(unstableKey);

		long id = UnstableChatManager.getIntance().saveUnstableMessage(message);
		message.setId(Long.toString(id));

		EventBusUtils.sendEvent(new ReceivedMessage(message));
		messagePool.put(message.getId(), message);
		addMessageToList(message);
	}

	protected void sendImageUri(Uri uri) {
		Log.i(TAG, "send image uri: " + uri + " to: " + getWith());
		String path = getPathFromUri(uri);
		sendImagePath(path);
	}

	/**
	 * The image message is built by MessageManager with the "unstable" chat type and "never_burn",
	 * then saved and shown through saveAndShowMessage.
	 */
	protected void sendImagePath(String path) {
		Log.i(TAG, "send image uri: " + path + " to: " + getWith());

		ChatMessage msg = MessageManager.generateOneImageMessage(path, getWith(),
				"unstable", "", "never_burn", 0,
				null, null, null);
		msg.setUnStableChatOwner(unstableKey);

		saveAndShowMessage(msg);
	}

	/**
	 * Security is taken from the current state rather than from the first attempt, and the
	 * timestamp is renewed. The stored copy is updated, and the message is broadcast with
	 * sendMessageAction. chatReceiver handles the matching sendMessageResultAction by replacing
	 * the row.
	 */
	protected void resendMessage(ChatMessage msg) {
		boolean security = isMessageSecure();
		msg.setSecurity(security ? "encryption" : "plain");
		MessageManager.setSecurity(msg, security);

		long time = getRightTime();
		msg.setTime(DateUtils.getDate(time));
		msg.setTimestamp(Long.toString(time));

		UnstableChatManager.getIntance().updateUnStableIMMessage(msg);

		Intent intent = new Intent(ActionConstants.sendMessageAction);
		intent.putExtra("immessage.sendmessage.key.message", msg);
		sendBroadcast(intent);
		messagePool.put(msg.getId(), msg);
		replaceMessage(msg);
	}

	/**
	 * When the save returns -1 a toast reports a missing or full SD card, but the message is still
	 * given id "-1", announced and added to the list.
	 */
	protected void sendTextMessage(String content, String destroyMode) {
		ChatMessage message = new ChatMessage();

		boolean security = isMessageSecure();
		long time = getRightTime();

		Log.i(TAG, "send a unstable msg");
		message.setReadStatus("read");
		message.setDir("send_message");
		message.setFrom(UserManager.getInstance().getUserMe().getJID());
		message.setType("text");
		message.setDestroy(destroyMode);
		message.setContent(content);
		message.setTime(DateUtils.getDate(time));
		message.setTimestamp("" + time);
		message.setSecurity(security ? "encryption" : "plain");
		MessageManager.setSecurity(message, security);
		message.setChatType(chatType);
		message.setWith(getWith());
		message.setUniqueId(StringUtils.genMessageUniqueId());
		message.setUnStableChatOwner(unstableKey);

		long id = UnstableChatManager.getIntance().saveUnstableMessage(message);
		if (id == -1) {
			String cardDir = FileUtil.getSDCardRootDirectory();
			if (cardDir != null) {
				File path = null;
				try {
					path = new File(cardDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (path != null && path.getUsableSpace() >= 1048576L) {
					Log.i(TAG, "encounter unknown exception when saving message");
				} else {
					getIBaseActivity().showToast(R.string.sdcard_full_your_msg_can_not_display);
				}
			} else {
				getIBaseActivity().showToast(R.string.sdcard_not_mount);
			}
		}
		message.setId(Long.toString(id));
		EventBusUtils.sendEvent(new ReceivedMessage(message));
		addMessageToList(message);
	}

	/**
	 * "antiShot" is stored as "burn_after_read"; other destroy values pass through unchanged. A
	 * valid attPath supplies the thumbnail and its size. Otherwise a frame is taken from the video
	 * and saved under an emoticon path named after the current millisecond time.
	 */
	protected void sendVideoMessage(String path, String attPath, String destroy, int type) {
		Log.i(TAG, "send video uri: " + path + ", thumb uri: " + attPath + ", destroy: " + destroy + " to: " + getWith());
		ChatMessage message = new ChatMessage();
		long time = getRightTime();
		boolean security = isMessageSecure();
		message.setReadStatus("read");
		message.setDir("send_message");
		message.setFrom(UserManager.getInstance().getUserMe().getJID());
		message.setType("video");
		if ("antiShot".equals(destroy)) {
			message.setDestroy("burn_after_read");
		} else {
			message.setDestroy(destroy);
		}
		message.setmAttention("");
		message.setContent(ResourceUtils.getString(context, R.string.you_send_a_video));
		message.setTime(DateUtils.getDate(time));
		message.setTimestamp("" + time);
		message.setSecurity(security ? "encryption" : "plain");
		MessageManager.setSecurity(message, security);
		message.setEncryptVer(1);
		message.setChatType(chatType);
		message.setWith(getWith());

		Attachment att = new Attachment();
		att.setSrcUri(path);
		if (FileUtil.checkPathValid(attPath)) {
			int w_h[] = ImageUtil.readBitmapSize(attPath);
			att.setWidth(w_h[0] + StringUtils.getEmptyStr());
			att.setHeight(w_h[1] + StringUtils.getEmptyStr());
			att.setThumbUri(attPath);
		} else {
			String filePath = FileUtil.getEmoticonPath(System.currentTimeMillis() + "");
			Bitmap shotBmp = ImageUtil.getVideoThumbnail(path);
			att.setWidth(shotBmp.getWidth() + StringUtils.getEmptyStr());
			att.setHeight(shotBmp.getHeight() + StringUtils.getEmptyStr());
			ImageUtil.saveImage(shotBmp, filePath);
			att.setThumbUri(filePath);
		}
		att.setAttType(type);
		message.setAttachment(att);
		message.setUniqueId(StringUtils.genMessageUniqueId());
		if ("unstable".equals(chatType)) {
			message.setUnStableChatOwner(unstableKey);
		}

		long msgid;
		msgid = UnstableChatManager.getIntance().saveUnstableMessage(message);
		message.setId(Long.toString(msgid));
		EventBusUtils.sendEvent(new ReceivedMessage(message));
		addMessageToList(message);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press from ACTION_DOWN to ACTION_UP counts as a tap when it is shorter than 550 ms.
		// For example, down at 10000 and up at 10300 gives 300. A tap inside the chat list's
		// vertical band closes the emoji, add-more and voice panels, and the keyboard when a view
		// has focus. The event is always passed on to super.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastTouchTime = System.currentTimeMillis() - lastTouchTime;
			View v = getCurrentFocus();
			if (isTouchInView(chatList, ev) && lastTouchTime < 550) {
				faceLayout.hideFaceView();
				faceLayout.hideAddMoreView();
				if (faceLayout.isVoiceViewVisible()) {
					faceLayout.hideVoiceView();
				}
				if (v != null) {
					getIBaseActivity().closeInput();
				}
			}

		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchTime = System.currentTimeMillis();
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void showBindingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(ResourceUtils.getString(context, R.string.akey_status));
		builder.setMessage(ResourceUtils.getString(context, R.string.akey_binding_notify_2));
		builder.setPositiveButton(ResourceUtils.getString(context, R.string.confirm),
                (dialog, which) -> {
                    onBindingDialogConfirm(dialog, which);
                });
		Dialog dialog = builder.create();
		// Auto-sizing is cancelled before the dialog is shown.
		AutoSizeUtils2.cancelAutoSize(this);
		dialog.show();
	}

	/**
	 * Yes runs onResendConfirm for this message; No or a touch outside only dismisses the dialog.
	 */
	protected void showResendDialog(ChatMessage message) {
		final AKeyDialog dialog = new AKeyDialog(this);
		dialog.setTip(ResourceUtils.getString(context, R.string.resend_msg_confim))
				.setPositiveButton(ResourceUtils.getString(context, R.string.yes),
                    v -> onResendConfirm(dialog, message, v))
				.setNegativeButton(ResourceUtils.getString(context, R.string.no),
                    v -> onResendCancel(dialog, v));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Forces the soft keyboard closed before the activity finishes.
	 */
	@Override
	public void finish() {
		getIBaseActivity().forceCloseInput();

		super.finish();

	}

	@Override
	public MessageListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Collects, in list order, the image items whose destroy mode is "never_burn"; burn-after-read
	 * images are left out.
	 */
	public List<ChatMessage> getAllImageMessage() {
		List<ChatMessage> targts = new ArrayList<>();
		for (ChatMessageItem item : chatItems) {
			if ("image".equals(item.getType()) && "never_burn".equals(((ChatMessage) item.getValue()).getDestroy())) {
				targts.add(((ChatMessage) item.getValue()));
			}
		}
		return targts;
	}

	@NotNull
	@Override
	public RecordAudioView getRecordAudioView() {
		// Created lazily on the first request, then reused.
		if (recordAudioView == null) {
			recordAudioView = new RecordAudioViewImpl(getIBaseActivity());
		}
		return recordAudioView;
	}

	/**
	 * Returns null when no contact is resolved. Comparisons such as
	 * msg.getWith().equals(getWith()) then fail for every message.
	 */
	protected String getWith() {
		if (user == null) {
			return null;
		}
		return user.getJID();
	}

	public abstract void showToast(String msg);

	public abstract void showToast(int msg);

	public abstract Context getContext();

	public abstract void showPGDialog(String title, String msg);

	public abstract void showPGDialog(String title, String msg, boolean cancel);

	public abstract void dismissPGDialog();

	/**
	 * The clicked view's tag holds the ChatMessage. A card for your own account only shows a
	 * toast. Other cards are resolved on the io scheduler, and the result is handled on the main
	 * thread.
	 */
	protected void setupCardListener() {
		if (adapter != null) {
			adapter.setmCardListener(new ItemClickListener(this) {
				@Override
				public void onClick(View v) {
					ChatMessage msg = (ChatMessage) v.getTag();
					if (msg != null) {
						IMMessage.CardInfo info = msg.getCardInfo();
						if (info != null) {
							if (info.name.equals(AccountManager2.getInstance().getUsername())) {
								AChatActivity.this.showToast(ResourceUtils.getString(AChatActivity.this.context, R.string.your_card_do_not_need_watch));
							} else {
								AkeyChatUtils.recogniseCardInfo(info, AChatActivity.this.getIBaseActivity())
										.subscribeOn(Schedulers.io())
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(AkeyChatUtils.generateUGCHandleSubscriber(AChatActivity.this.getIBaseActivity(), AChatActivity.this, false, null));
							}
						}
					} else {
						Log.w(TAG, "msg is null");
					}
				}
			});
		}
	}

	@Override
	@NotNull
	public AudioSendTarget getAudioSend() {
		// Returning this makes recordings made through the recorder come back to sendAudioMessage.
		return this;
	}

	@Override
	public int getCancelBound() {
		return 0;
	}

	/**
	 * Always reopens the chat as an "unstable" chat for the given JID, with the other arguments
	 * null.
	 */
	protected void startChatWith(String with) {
		AkeyChatUtils.startChatActivity(this, with, null, "unstable", null);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected ChatMessageItem toChatItem(ChatMessage message) {
		// The item type is the message type, such as "text" or "image", which getAllImageMessage
		// and the index lookups test.
		ChatMessageItem item = new ChatMessageItem();
		item.setType(message.getType());
		item.setValue(message);
		return item;
	}

	protected String getPathFromUri(Uri uri) {
		return FileUtil.getPath(BroadcastHelper.get(), uri);
	}

	protected int indexOfMessage(ChatMessage msg) {
		if (msg == null || chatItems == null) {
			Log.w(TAG, "msg is null or items is null");
			return -1;
		}
		return indexOfUniqueId(msg.getUniqueId());
	}

	/**
	 * Scans from the newest item backwards, skipping time, screenshot and tips items, whose values
	 * are not looked up by unique id. It returns the last matching index, or -1. Recent messages
	 * sit at the end, so lookups for them end early.
	 */
	protected int indexOfUniqueId(String id) {
		if (chatItems == null) {
			Log.w(TAG, "items is null");
			return -1;
		}

		int insertPosition = -1;
		int p = chatItems.size() - 1;
		for (; p >= 0; p--) {
			ChatMessageItem item = chatItems.get(p);
			String type = item.getType();
			if (!"time".equals(type) &&
					!"screenshot".equals(type) &&
					!"tips".equals(type)) {
				ChatMessage cm = (ChatMessage) item.getValue();
				if (cm.getUniqueId().equals(id)) {
					insertPosition = p;
					break;
				}
			}
		}
		return insertPosition;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, and it first closes every input panel. Case 26 sends a card
		// built from the "ucg-n" extra. Case 40 verifies the "passcode" extra for opening secure
		// mode, and the result goes to onSecurityVerifyResult.
		if (resultCode == RESULT_OK) {
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			switch (requestCode) {
				case 26: {
					sendCardMessage(data.getStringExtra("ucg-n"), attention);
					break;
				}

				case 40: {
					String code = data.getStringExtra("passcode");
					AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode",
							code, Akeychat.SecurityOperate.OpenSafeMode, result -> {
								onSecurityVerifyResult(result);
							});
					break;
				}

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The intent is parsed first, so user and unstableKey are set before anything else runs.
		// The pool is created before EventBus registration because the event handlers write into
		// it.
		parseChatIntent();

		Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, AKCoreService.class);
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		messagePool = new LinkedHashMap<>();
		registerEventBus();

		IntentFilter securityFilter = new IntentFilter();
		securityFilter.addAction(ActionConstants.rosterDeletedAction);
		securityFilter.addAction(ActionConstants.unstableChatCallStateAction);
		securityFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
		securityFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		securityFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// This receiver stays registered until onDestroy, unlike chatReceiver, which onPause
		// removes.
		AkeyChatUtils.registerNewReceiver(this, securityReceiver, securityFilter);
	}

	@Override
	public void onDestroy() {
		// Clears the JID that onResume handed to VoIpManager. The unbind and the two unregisters
		// share one try block, so a failure in an earlier call skips the later ones, while
		// super.onDestroy always runs.
		VoIpManager.getInstance().aChatJid = "";
		KeyManagerHolder.Companion.getInstance().onDestroy();
		try {
			unbindService(serviceConnection);
			unregisterReceiver(securityReceiver);
			unregisterEventBus();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChatMessageFlags flags) {
		// A null message means a global reload: the pool is rebuilt and nothing else happens.
		// Otherwise the message is dropped if it belongs to another peer or is hidden. It is
		// processed only when secure mode is on or the message is "plain", and only as an unstable
		// message. The message's owner key is then adopted whenever it is present and differs from
		// the stored one.
		ChatMessage message = flags.message;//如果是null,表示全局重载消息
		if (chatItems == null) {
			// Runs only while the list is null, so it creates an empty list here without clearing
			// an existing one.
			ensureChatItems();
		}

		if (message == null) {
			//如果发生刷新，那么刷新消息池
			new Exception("global refresh").printStackTrace();
			refreshMessagePool(flags.pinned);
			return;
		}

		Log.i(TAG, "receive one message in chat," + message);

		if (!message.getWith().equals(getWith())) {
			Log.w(TAG, "not cur user ignore");
			return;
		}
		boolean ignore = isMessageHidden(message);
		boolean unreadMsg = "unread".equals(message.getReadStatus());
		if (unreadMsg) {
			refreshChatList();
		}

		if ((AKeyManager.isSecurity() || message.getSecurity().equals("plain")) && !ignore) {
			if ("unstable".equals(message.getChatType())) {
				if (unstableKey != null && message.getUnStableChatOwner() != null &&
						!unstableKey.equals(message.getUnStableChatOwner())) {
					setUnstableKey(message.getUnStableChatOwner());
				} else if (unstableKey == null && message.getUnStableChatOwner() != null) {
					setUnstableKey(message.getUnStableChatOwner());
				} else {
					Log.w(TAG, "receive message unstable chat owner is null!::" + message);
				}
			} else {
				Log.w(TAG, "not untable msg return");
				return;
			}

			boolean needFly = false;

			int position = indexOfMessage(message);
			// A message not yet in the list is added only when flags.muted is set, which also
			// allows the scroll to the newest item. A message that is already listed is removed
			// when flags.hidden is set, and otherwise replaced in place.
			if (position == -1) {
				if (flags.muted) {
					needFly = true;
					messagePool.put(message.getId(), message);
					chatItems.add(toChatItem(message));
				} else {
					Log.w(TAG, "did not need add into msg pool.");
				}
			} else {
				if (flags.hidden) {
					removeMessage(message);
					return;
				}
				messagePool.put(message.getId(), message);
				chatItems.remove(position);
				chatItems.add(position, toChatItem(message));
			}

			// Example: with 20 items and last visible position 18, 20 - 18 = 2, so a new
			// message scrolls into view. Further up the list, the user's position is left alone.
			int sz = adapter.getItemCount();
			int lastP = chatList.getLastVisiblePosition();
			if (sz - lastP <= 2 && needFly) {
				Log.i(TAG, "push list total count:" + sz + ",last p:" + lastP);
				scrollToLatest();
			}
			adapter.notifyDataSetChanged();
		} else {
			Log.w(TAG, "return ,need return:" + ignore);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is first offered to the recorder. Next, if a panel is open, it is closed and
		// recording stops. Because || short-circuits, each press closes only the first open panel,
		// in the order emoji, voice, add-more.
		if (keyCode == KeyEvent.KEYCODE_BACK && audioRecorder.keyDownOff()) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && (faceLayout.hideFaceView() || faceLayout.hideVoiceView() || faceLayout.hideAddMoreView())) {
			audioRecorder.stopRecord(false, false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unregistering inside try/catch keeps onPause from failing when the receiver was never
	 * registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(chatReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			attention = savedInstanceState.getString("attention");
		}
	}

	@Override
	protected void onResume() {
		// Notification flags are cleared only when the screen was opened from a notification.
		// Every resume reads the contact and the unstable key from the intent again, which
		// overwrites any key adopted from incoming messages. It also hands the JID to VoIpManager.
		// A missing contact or key closes the screen. audioRecorder must already be set by the
		// subclass here.
		super.onResume();
		if (getIntent() != null && getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
			NoticeManager.getInstance().clearMessageNotify();
			NoticeManager.getInstance().clearUnstableMessageNotify();
			NoticeManager.getInstance().clearFriendMessageNotify();
			NoticeManager.getInstance().clearRosterMessageNotify();
		}
		NoticeManager.getInstance().clearSecuritySessionNotify();
		AKeyManager.getInstance().noWorkAKeySendScanMessage();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ActionConstants.sendMessageResultAction);
		intentFilter.addAction(ActionConstants.newCtrlMessageAction);
		intentFilter.addAction(ActionConstants.positioningMsgAction);
		intentFilter.addAction(ActionConstants.recvDestroyMsgDelAction);
		intentFilter.addAction(ActionConstants.recvDestroyUnstableDelAction);
		AkeyChatUtils.registerNewReceiver(this, chatReceiver, intentFilter);
		audioRecorder.setKeyDownOff(false);
		AKeyManager.getInstance().checkDefaultASKey(true);
		if (chatType == null) {
			Log.i(TAG, "mChatType is GCed");
			chatType = getIntent().getStringExtra("message.prop.chattype");
		}
		String jid = getIntent().getStringExtra("aim_user");
		user = UserManager.getInstance().getUserIncontacters(jid);
		VoIpManager.getInstance().aChatJid = jid;
		unstableKey = getIntent().getStringExtra("unstable.key");
		if (user == null || unstableKey == null) {
			Log.e(TAG, "user is null at chat activity");
			finish();
		}
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("attention", attention);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acts only while a voice message is playing, and the mode check stops the same switch
		// from repeating. When needSpeakerMode reports true, playback moves to the loudspeaker in
		// MODE_NORMAL; otherwise it moves to the earpiece in MODE_IN_CALL. Each switch rewinds the
		// player to the start and shows a toast.
		boolean mode = AkeyChatUtils.needSpeakerMode(event, proximitySensor.getMaximumRange());
		if (mode) {
			if (audioPlaying && audioManager.getMode() != AudioManager.MODE_NORMAL) {
				audioMode = AudioManager.MODE_NORMAL;
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				mediaPlayer.seekTo(0);
				showToast(ResourceUtils.getString(context, R.string.loudspeaker_mode));
			}

		} else {
			if (audioPlaying && audioManager.getMode() != AudioManager.MODE_IN_CALL) {
				Log.i(TAG, "onSensorChanged set mode_incall");
				audioMode = AudioManager.MODE_IN_CALL;
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(false);
				mediaPlayer.seekTo(0);
				showToast(ResourceUtils.getString(context, R.string.telephone_receiver_mode));
			}
		}
	}

	/**
	 * Registered for download updates between onStart and onStop only.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DownloadFileManager.getInstance().registerUI(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DownloadFileManager.getInstance().unregisterUI(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (faceLayout.isVoiceViewVisible()) {
			if (audioPlaying) {
				audioPlaying = false;
			}
			AkeyChatUtils.muteAudioFocus(this, true);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if ((event.getAction() == MotionEvent.ACTION_DOWN) && (audioRecorder.recordFlag() == 1)) {
				audioRecorder.handleRecordDownEvent(event);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				audioRecorder.handleRecordUpEvent(event);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				audioRecorder.handleTouchEvent(event);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Throws if called before onCreate has created the pool. Encrypted messages are skipped while
	 * secure mode is off. An unread message is marked read locally and in storage only when it is
	 * not burn-after-read, is not audio, video or file, and this contact is the current chat user.
	 * Read receipts for those ids are sent only when the privacy switch allows it.
	 * shouldHideMessage may delete broken messages along the way.
	 */
	protected List<ChatMessage> sortUnstableMessages() {
		Log.i(TAG, "get all unstable messages(update status and sort) start on " + DateUtils.getCurDateStr());
		boolean security = isSecurityEnabled();
		if (messagePool == null) {
			throw new RuntimeException("message pool is null");
		}

		List<ChatMessage> messages = new ArrayList<>();
		List<String> msgIds = new ArrayList<>();

		for (String key : messagePool.keySet()) {
			ChatMessage msg = messagePool.get(key);

			if ((!security && msg.getSecurity().contains("encryption")) ||
					(!security && msg.getSecurity().equals("raw_encryption"))) {
				continue;
			}
			if (msg.getReadStatus().equals("unread")
					&& !"burn_after_read".equals(msg.getDestroy())
					&& getWith().equals(AKApplication.getsCurrentChatUser())
					&& !msg.getType().equals("audio")
					&& !msg.getType().equals("video")
					&& !"file".equals(msg.getType())) {
				msg.setReadStatus("read");
				UnstableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
				msgIds.add(msg.getUniqueId());
			}
			boolean ignore = shouldHideMessage(msg);
			if (!ignore)
				messages.add(msg);
		}

		Collections.sort(messages, new ChatMessageSorter());
		EventBus.getDefault().post(new SearchHolder(getWith()));

		if (msgIds.size() > 0 && AccountManager2.getInstance().getPrivacyRecvAndReadSwitch()) {
			MessageManager.setReadToServer(msgIds, user.getJID(), "unstable");
		}
		Log.i(TAG, "sort all msg end " + DateUtils.getCurDateStr());
		return messages;
	}

	/**
	 * Appends at the end without checking the timestamp, notifies the insert at the last index,
	 * then scrolls to the newest item. Hidden messages are only logged.
	 */
	protected void addMessageToList(ChatMessage message) {
		if (message == null) {
			return;
		}
		boolean doNotNeed2Show = false;
		doNotNeed2Show = isMessageHidden(message);
		if (!doNotNeed2Show) {
			if (chatItems == null) {
				ensureChatItems();
			}
			Log.i(TAG, "add msg into msg pool");
			chatItems.add(toChatItem(message));
			adapter.notifyItemInserted(chatItems.size() - 1);
			scrollToLatest();
		} else {
			Log.w(TAG, "for some reason do not display this msg:" + message);
		}
	}

	@Override
	public void sendAudioMessage(@NotNull String audioPath, int length) {
		Log.i(TAG, "send audio uri: " + audioPath + ", duration: " + length);
		ChatMessage message = new ChatMessage();
		long time = getRightTime();
		boolean security = isMessageSecure();
		message.setReadStatus("read");
		message.setDir("send_message");
		message.setFrom(UserManager.getInstance().getUserMe().getJID());
		message.setType("audio");
		message.setDestroy(destroyMode);
		message.setmAttention("");
		message.setContent(ResourceUtils.getString(context, R.string.you_send_a_voice));
		message.setTime(DateUtils.getDate(time));
		message.setTimestamp(Long.toString(time));
		message.setSecurity(security ? "encryption" : "plain");
		MessageManager.setSecurity(message, security);
		message.setChatType(chatType);
		message.setWith(getWith());

		Attachment att = new Attachment();
		att.setSrcUri(audioPath);
		att.setAudioLength(length);
		message.setAttachment(att);
		message.setUniqueId(StringUtils.genMessageUniqueId());
		message.setUnStableChatOwner(unstableKey);

		long id = UnstableChatManager.getIntance().saveUnstableMessage(message);
		message.setId(Long.toString(id));
		Log.d(TAG, "start send send-file-action,message unique id:" + message.getUniqueId());

		EventBusUtils.sendEvent(new ReceivedMessage(message));
		addMessageToList(message);
	}

	/**
	 * An existing list is cleared rather than replaced, so the same list object stays in use.
	 */
	protected void ensureChatItems() {
		if (chatItems != null) {
			chatItems.clear();
		} else {
			chatItems = new ArrayList<>();
		}
	}

	/**
	 * A null message counts as hidden. A message is also hidden when its security contains
	 * "encryption" while secure mode is off, or when its status is "hide".
	 */
	protected boolean isMessageHidden(ChatMessage message) {
		if (message == null) {
			return true;
		}
		boolean security = isSecurityEnabled();
		boolean doNotNeed2Show = false;
		if ((!security && message.getSecurity().contains("encryption")) ||
				(!security && "raw_encryption".equals(message.getSecurity()))) {
			doNotNeed2Show = true;
		}

		if ("hide".equals(message.getStatus())) {
			doNotNeed2Show = true;
		}
		return doNotNeed2Show;
	}

	/**
	 * Returns true only when judgeFileSize returns 0. Any other result is first passed to
	 * handleJudgeFileSizeResult so the user can be told.
	 */
	protected boolean checkFileSize(Uri uri) {
		int szBegin, szEnd;
		szBegin = AkeyChatUtils.judgeFileSize(uri);
		AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), szBegin);
		szEnd = szBegin;

		if (szBegin == 0 && szEnd == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The same check as checkFileSize, for a file path instead of a Uri.
	 */
	protected boolean checkFileSizePath(String path) {
		int szBegin, szEnd;
		szBegin = AkeyChatUtils.judgeFileSize(path);
		AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), szBegin);
		szEnd = szBegin;

		if (szBegin == 0 && szEnd == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null message reloads everything. Messages for another peer or hidden messages are ignored.
	 * The pool always takes the new copy. A found row is replaced in place and redrawn alone; an
	 * unknown one triggers a full reload.
	 */
	protected void replaceMessage(ChatMessage msg) {
		if (msg == null) {
			reloadMessages();
			return;
		}

		if (!msg.getWith().equals(getWith())) {
			Log.w(TAG, "not cur user ignore");
			return;
		}

		if (isMessageHidden(msg)) {
			Log.w(TAG, "do not display this msg-rplc," + msg);
			return;
		}

		int position = indexOfMessage(msg);
		messagePool.put(msg.getId(), msg);
		if (position != -1) {
			chatItems.remove(position);
			chatItems.add(position, toChatItem(msg));
			adapter.notifyItemChanged(position);

		} else {
			reloadMessages();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(BurnOneMessageEvent envelope2) {
		ChatMessage msg = envelope2.message;
		if (msg != null) {
			Log.i(TAG, "will remove msg from pool,:" + msg.toString());
			removeMessage(msg);
		} else {
			Log.w(TAG, "burn one msg ,but msg is  null");
		}
	}

	/**
	 * Reopens the chat for the same peer.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ReopenChatEvent reopenEvent) {
		startChatWith(getWith());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ImageSendRequest request) {
		replaceMessage(request.getMsg());
	}
	
	/**
	 * Shows the description of the operation result as a toast.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(OpResultHolder resultHolder) {
		getIBaseActivity().showToast(resultHolder.result.getDescription());
	}
}
