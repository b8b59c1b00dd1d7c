/*
 * Runs the screen for a one-to-one chat whose messages burn after a set number of seconds, on top
 * of AChatActivity. onCreate inflates the layout and calls init, which wires views and click
 * handlers and builds the time choices. It then starts UnstableChatManager's check timer,
 * registers a receiver for time changes and binds AKCoreService to get the ConnectionService
 * interface. The burn time lives in UnstableChatManager: the local picker (onTimeDialogConfirm)
 * and the peer's change (UnStableChatReceiver) both end in startTimer, which parses the seconds
 * and restarts the manager's timer. refreshChatList copies the manager's messages into chatItems
 * for the adapter, and closing runs through showCloseConfirm into destroyUnstableChat.
 */
package ak.im.ui.activity;

import ak.im.service.ConnectionService;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.im.task.DownloadTasks;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.PullDownList;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.SecondsPickerDialog;
import ak.im.ui.wheelview.WheelView;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.SoundMeter;
import ak.im.utils.WakeLock;
import ak.im.utils.DateUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.EventBusUtils;
import ak.im.utils.KeyguardHelper;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.view.AKeyDialog;

import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.res.ActionConstants;


import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import ak.im.event.UnstableChatEndedEvent;
import ak.im.event.ContactUpdateEvent;
import ak.im.event.SecurityAllowEvent;
import ak.im.event.ChatRefreshEvent;

import ak.im.ui.wheelview.AbstractWheelTextAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ak.im.listener.ItemClickListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Fields such as audioManager, mediaPlayer, adapter, chatItems, user, faceLayout, inputText and
 * audioMode are not declared here and are used as state inherited from AChatActivity; init assigns
 * most of them, so it must run before any handler that reads them.
 */
public class NewUnStableChatActivity extends AChatActivity {

	/**
	 * Index of the selected entry in timeOptions; 4 is the 15 seconds entry.
	 */
	private int selectedIndex = 4;

	/**
	 * Built in init in this order: 1, 2, 5, 10, 15, 30 and 60 seconds, then off, so index 4 is 15
	 * seconds and index 7 is off. Non-off labels are parsed by taking the text before the first
	 * space, so every such label must start with its number.
	 */
	private ArrayList<String> timeOptions;
	/**
	 * Replaced each time showTimeDialog opens a new picker; onTimeDialogConfirm reads the chosen
	 * index from it, so it is only valid once a dialog has been shown.
	 */
	private WheelView wheelView;
	private InputMethodManager inputMethodManager;
	private UnStableChatReceiver receiver;
	private KeyguardHelper keyguardHelper;
	protected WakeLock wakeLock;
	/**
	 * Starts as the 15 seconds label in init; onTimeDialogConfirm overwrites it with the bare
	 * number (for example "30") or leaves the off label.
	 */
	private String selectedTime = null;
	/**
	 * Last parsed burn time passed to UnstableChatManager.setTimer_set; startTimer falls back to
	 * 15 when parsing fails, and onDestroy zeroes it.
	 */
	private int timerSeconds = 0;
	private TextView unreadText;
	private ImageView onlineImage;
	private ImageView timerSetIcon;
	private RelativeLayout timerSetLayout;
	private TextView timerShowText;
	private TextView timerSetText;
	private View sendButton;
	/** Whether the audio being played is AKey-encrypted, and its file. */
	private boolean aKeyAudio;
	/**
	 * Path of the audio file last started; a click on an item whose path equals this while audio
	 * plays only stops playback instead of restarting it.
	 */
	private String currentAudioSrc;
	/**
	 * Time of the last left burn click that opened a viewer, used to drop clicks that come within
	 * one second of it.
	 */
	private long lastClickTime;
	/** Scroll to the end on the next resume. */
	private boolean pendingRefresh;
	/**
	 * The ContactUpdateEvent handler dismisses this dialog and clears both fields when the event's
	 * message id equals dialogTag.
	 */
	private AKeyDialog dialog = null;
	private String dialogTag = null;
	/**
	 * The file tool in the input bar; init hides it when file sending is not supported, and
	 * SecurityAllowEvent shows or hides it later.
	 */
	View fileToolView;
	/**
	 * Set by comparing the two configuration times in onTimeDialogConfirm; true means the peer's
	 * configuration is at least as recent, so startTimer is skipped once and the flag is cleared
	 * again.
	 */
	private boolean timeAgreed = false;
	/**
	 * Remote interface from the bound AKCoreService; it stays null until onServiceConnected runs,
	 * which happens after onCreate returns, so every call site checks it.
	 */
	protected ConnectionService chatService = null;
	/**
	 * Set true on the first connection and not reset in this class; destroyUnstableChat checks
	 * chatService as well, because a disconnect only nulls chatService.
	 */
	protected boolean serviceBound = false;

	/**
	 * Voice call stream volume captured in init before any playback, written back by
	 * restoreReceiverVolume after each clip and in onDestroy; -1 until init runs.
	 */
	private int originalVolume = -1;

	/**
	 * Writes the music stream's current volume back to itself with no flags, so the level stays
	 * the same; returns early, with a warning, when audioManager has not been set.
	 */
	private void refreshStreamVolume(){
		if(audioManager==null) {
			Log.w("NewUnStableChatActivity","audio manager is null");
			return;
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),0);
	}
	protected ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// asInterface turns the raw binder into the ConnectionService interface used for the
			// unstablechat_config and unstablechat_destroy calls.
			chatService = ConnectionService.CoreServiceStub.asInterface(service);
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			chatService = null;
		}
	};

	/**
	 * Marks the session over and deletes all unstable messages locally before finishing; finish()
	 * does not end this method, so the remote destroy call still runs afterwards with both JIDs
	 * and the active chat id when the service is bound.
	 */
	private void destroyUnstableChat(){
		UnstableChatManager.getIntance().setIsOver(true);
		UnstableChatManager.getIntance().deleteAllUnstableMessage();
		finish();
		if (chatService != null && serviceBound) {
			try {
				chatService.unstablechat_destroy(
						UserManager.getInstance().getUserMe().getJID(),
						user.getJID(),
						UnstableChatManager.getIntance().getmActiveUnstableChatID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts audio back to normal mode, reapplies the music volume, clears the playing and AKey
	 * flags, releases the audio focus mute and clears the adapter's highlighted audio id. An
	 * exception part way through is only printed, so the steps after it are skipped.
	 */
	private void resetAudioState() {
		try {
			audioMode = AudioManager.MODE_NORMAL;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			refreshStreamVolume();
			audioPlaying = false;
			aKeyAudio = false;
			AkeyChatUtils.muteAudioFocus(context, false);
			adapter.setmClickAudioMessageId(StringUtils.getEmptyStr());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onCloseClick(View v) {
		showCloseConfirm();
	}

	private void onAvatarClick(View v) {
		AkeyChatUtils.startUserInfoActivity(this, getWith());
	}

	private void onImageSelectClick(View v) {
		AkeyChatUtils.startSelectImageActivity(getIBaseActivity(),null);
	}

	private void onPhotoClick(View v) {
		takePicture();
	}

	private void onVideoClick(View v) {
		AkeyChatUtils.startVideoRecord(getIBaseActivity());
	}

	private void onFileClick(View v) {
		// Passes the local part of the peer JID, the text before the first "@"; a JID without "@"
		// is passed whole.
		AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getWith().split("@")[0]);
	}

	/**
	 * Acts only on ACTION_UP: it asks for the keyboard, then calls closeSoftInput and hides the
	 * face, add-more and voice panels. Returning false lets the EditText handle the touch itself,
	 * so focus and cursor placement still work.
	 */
	private boolean onInputTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("NewUnStableChatActivity", "touch message input edit text");
			inputMethodManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
			closeSoftInput();
			faceLayout.hideFaceView();
			faceLayout.hideAddMoreView();
			faceLayout.hideVoiceView();
		}
		return false;
	}

	/**
	 * Normalizes the text with checkTextBeforeSend, stops on empty text, refuses sensitive text
	 * with a toast, then sends it in parts no longer than contentSizeLimit, all with the current
	 * destroyMode.
	 */
	private void onSendClick(View v) {
		String msg = inputText.getText().toString();
		msg = AkeyChatUtils.checkTextBeforeSend(msg);
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		try {
			if (AccountManager2.getInstance().checkSensitive(msg)) {
				getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
				return;
			}
			boolean finished = true;

			// split over-long text into several messages without cutting a surrogate pair
			while (finished) {
				// The loop ends only through this branch: once the remainder fits the limit it is
				// sent as the last part.
				if (msg.length() <= AccountManager2.getInstance().contentSizeLimit()) {
					finished = false;
					sendTextMessage(msg, destroyMode);
				} else {
					// The result of string2Asii on the last four characters before the limit
					// decides the cut. When it is not 4, the part is limit - 4 + value characters
					// long; for example a limit of 1000 and a value of 2 send 998 characters and
					// keep the rest for the next pass.
					int value = StringUtils.string2Asii(msg.substring(AccountManager2.getInstance().contentSizeLimit() - 4, AccountManager2.getInstance().contentSizeLimit()));
					if (value == 4) {
						String dValue = StringUtils.string2Unicode(msg.substring(AccountManager2.getInstance().contentSizeLimit() - 1, AccountManager2.getInstance().contentSizeLimit()));
						// d83d and d83c are UTF-16 high surrogates. If the last character before
						// the limit is one of them, the part stops one character early. With a
						// limit of 1000 and a high surrogate at index 999, 999 characters are sent
						// and the next part begins with the whole pair.
						if ("d83d".equals(dValue) || "d83c".equals(dValue)) {
							sendTextMessage(msg.substring(0, AccountManager2.getInstance().contentSizeLimit() - 1), destroyMode);
							msg = msg.substring(AccountManager2.getInstance().contentSizeLimit() - 1);
						} else {
							sendTextMessage(msg.substring(0, AccountManager2.getInstance().contentSizeLimit()), destroyMode);
							msg = msg.substring(AccountManager2.getInstance().contentSizeLimit());
						}
					} else {
						sendTextMessage(msg.substring(0, AccountManager2.getInstance().contentSizeLimit() - 4 + value), destroyMode);
						msg = msg.substring(AccountManager2.getInstance().contentSizeLimit() - 4 + value);
					}
				}

			}
			// Cleared only after every part has been sent; the SQLite catch below leaves the box
			// as it was.
			inputText.setText("");

		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			showToast(ResourceUtils.getString(context, R.string.db_exception_msg_cant_display));
		} catch (Exception e) {
			showToast(ResourceUtils.getString(context, R.string.send_message_failure));
			e.printStackTrace();
			// msg is shortened only after each part is sent, so the box gets back exactly the text
			// not yet sent, including the part that failed.
			inputText.setText(msg);
		}
	}

	/**
	 * Runs when a clip ends. It restores the voice call volume before resetAudioState switches
	 * back to normal mode, then drops the screen-off timer that playAudioFile set.
	 */
	private void onAudioCompletion(MediaPlayer mp) {
		restoreReceiverVolume();
		resetAudioState();
		wakeLock.clearScreenOffListener();
	}

	/**
	 * Both dialog buttons dismiss the alert first; only confirm goes on to end the session.
	 */
	private void onConfirmClose(View v) {
		getIBaseActivity().dismissAlertDialog();
		destroyUnstableChat();
	}

	private void onCancelClose(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	/**
	 * Callback of the camera permission request in takePicture. When permission is granted it
	 * starts the same capture as the granted branch there: a new temp .jpg exposed through the
	 * file provider, with request code 12, which onActivityResult handles.
	 */
	private void onCameraPermissionResult(Boolean result) throws Exception {
		if (result) {
			AKApplication.isOpeningExternalApp = true;
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			tempFile = new File(FileUtil.genTempFilePath(".jpg"));
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					AkeyChatUtils.getUriByFileProvider(this,tempFile));
			startActivityForResult(intent, 12);
		}
	}

	private static void onTimeDialogCancel(SecondsPickerDialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * Stores the chosen index in the manager so the next picker opens on it, turns the label into
	 * a send time ("0" for off) and passes it to the service. The side whose configuration is
	 * later then decides whether the local timer restarts.
	 */
	private void onTimeDialogConfirm(SecondsPickerDialog dialog, View view) {
		selectedIndex = wheelView.getCurrentItem();
		UnstableChatManager.getIntance().setCurrent_select(selectedIndex);
		selectedTime = timeOptions.get(selectedIndex);
		String offText = ResourceUtils.getString(context, R.string.settime_unstablechat_off);
		String tmpTime;
		String sendTime;
		// The off entry is recognized by comparing it with the off label text, so the label and
		// this check must come from the same resource.
		if (selectedTime.equals(offText)) {
			tmpTime = ResourceUtils.getString(context, R.string.time_select_time_set_x, offText);
			timerSetText.setVisibility(View.GONE);
			sendTime = "0";
		}
		else {
			// A label of the form "30 s" gives "30"; selectedTime then keeps only that number.
			sendTime = selectedTime.split(" ")[0];
			selectedTime = sendTime;
			tmpTime = ResourceUtils.getString(context, R.string.time_select_time_set_x, sendTime);
			timerSetText.setText(sendTime + "s");
			timerSetText.setVisibility(View.VISIBLE);
		}

		// The send time is stored in the manager before unstablechat_config is called. chatService
		// is checked for null here, as in destroyUnstableChat.
		UnstableChatManager.getIntance().setmSendSetTime(sendTime);
		try {
			if (chatService != null)
			chatService.unstablechat_config(
					UserManager.getInstance().getUserMe().getJID(),
					user.getJID(),
					UnstableChatManager.getIntance().getmActiveUnstableChatID());
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// the side whose configuration is later wins
		if(UnstableChatManager.getIntance().getmRecvConfigTime()!=null&&UnstableChatManager.getIntance().getmSendConfigTime()!=null)
		{
			// Both stored configuration times must match this pattern exactly; a ParseException is
			// only printed and leaves timeAgreed unchanged, so the timer then restarts unless the
			// flag was already true.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
			Date dt1;
			try {
				dt1 = df.parse(UnstableChatManager.getIntance().getmRecvConfigTime());
				Date dt2 = df.parse(UnstableChatManager.getIntance().getmSendConfigTime());

				// A positive difference means the own configuration is later, so the local time
				// applies. Equal times fall into the else branch and count as the peer's.
				if(dt2.getTime()-dt1.getTime()>0){
					Log.i("NewUnStableChatActivity","对方："+UnstableChatManager.getIntance().getmRecvConfigTime()+" 己方："+UnstableChatManager.getIntance().getmSendConfigTime()+" 已己方为准");
					timeAgreed =false;

				}else
				{
					Log.i("NewUnStableChatActivity","对方："+UnstableChatManager.getIntance().getmRecvConfigTime()+" 己方："+UnstableChatManager.getIntance().getmSendConfigTime()+" 已对方为准");
					timeAgreed =true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// A non-zero time gets the set-flag suffix; off shows the label alone.
		if (sendTime.equals("0")) {
			timerShowText.setText(tmpTime);
		}
		else {
			timerShowText.setText(tmpTime + " " + ResourceUtils.getString(context, R.string.settime_unstablechat_setflag));
		}

		// When the peer's time won, the timer keeps running as the peer set it and the flag is
		// reset for the next confirm.
		if (!timeAgreed) {
			startTimer(sendTime);
		}
		else {
			timeAgreed = false;
		}
		dialog.dismiss();
	}

	private void onWheelItemClick(WheelView wheel, int itemIndex) {
		wheelView.setCurrentItem(itemIndex);
	}

	/**
	 * Plays one audio attachment. Vault paths are first copied to a temp file. The player is
	 * stopped if busy, then reset, loaded, put in audioMode, prepared synchronously and started.
	 * The adapter is told which message plays; any failure clears the screen-off timer and resets
	 * the audio state.
	 */
	private void playAudioFile(String path, ChatMessage message) {
		Log.d("NewUnStableChatActivity", "play audio file: " + path);
		try {
			if (FileUtil.isVaultPath(path)) {
				path = FileUtil.copyVaultFileToTemp(path).getAbsolutePath();
			}

			audioPlaying = true;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				wakeLock.clearScreenOffListener();
			}
			// 打开对应的锁屏锁屏计时器
			wakeLock.setScreenOffListener(message.getAttachment().getAudioLength() * 1000);
			// MediaPlayer accepts setDataSource only in its idle state, so reset() must come
			// before it, whether or not a clip was playing.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			audioManager.setMode(audioMode);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The completion listener is set on each play; it restores volume, resets state and
			// clears the screen-off timer.
			mediaPlayer.setOnCompletionListener(mp -> NewUnStableChatActivity.this.onAudioCompletion(mp));
			adapter.setmClickAudioMessageId(message.getUniqueId());
		} catch (Exception e) {
			e.printStackTrace();
			wakeLock.clearScreenOffListener();
			resetAudioState();
		}
	}

	/**
	 * Acts only when no unstable message is unread. The combined unstable and call notification is
	 * cleared only when no VoIP call is active, but the unstable message notification is cleared
	 * in every case.
	 */
	private void clearReadNotifications() {
		int unreadCount = UnstableChatManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread");
		if (unreadCount == 0) {
			Log.i("NewUnStableChatActivity", "no more unread message at all, clean notification");
			try {
				if (VoIpManager.getInstance().getmCurrentCall() == null)
					NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
			} catch (Exception e) {
				e.printStackTrace();
			}
			NoticeManager.getInstance().clearUnstableMessageNotify();
		}
	}

	/**
	 * Writes the saved voice call level back with no flags; like refreshStreamVolume it returns
	 * early when audioManager is null.
	 */
	private void restoreReceiverVolume(){
		if(audioManager==null) {
			Log.w("NewUnStableChatActivity","audio manager is null");
			return;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,originalVolume,0);
		Log.d("NewUnStableChatActivity", "resetReceiverVolume  mCurrentVolume: " + originalVolume);
	}

	/**
	 * Confirming leads to destroyUnstableChat; cancelling only closes the alert. Used by the close
	 * button and by the back key.
	 */
	private void showCloseConfirm() {
		NewUnStableChatActivity that = this;
		getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.des_unstablechat_confim),
				v1 -> that.onConfirmClose(v1),
				v -> that.onCancelClose(v));
	}

	private static boolean onRecordTouch(View view, MotionEvent event) {
		return false;
	}

	private static boolean onVoiceTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Closes the keyboard and the face and add-more panels, then toggles the voice panel; the
	 * ACTION_SHOW_VOICE_VIEW broadcast is sent only when the panel is being shown.
	 */
	private void toggleVoiceView() {
		getIBaseActivity().closeInput();
		faceLayout.hideFaceView();
		faceLayout.hideAddMoreView();
		if (faceLayout.isVoiceViewVisible()) {
			faceLayout.hideVoiceView();
		} else {
			faceLayout.displayVoiceView();
			context.sendBroadcast(new Intent(ActionConstants.ACTION_SHOW_VOICE_VIEW));
		}
	}

	/**
	 * Registered in onCreate for ACTION_UNSTABLE_TIME_CHANGED. It reads the peer's time from
	 * UnstableChatManager, not from the intent, marks the session over, moves the picker selection
	 * and labels to that time, then restarts the timer with it.
	 */
	class UnStableChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if (intent == null)
				return;
			intent.getAction();
			UnstableChatManager.getIntance().setIsOver(true);
			String tmpTime = UnstableChatManager.getIntance().getmRecvSetTime();
			if ("0".equals(UnstableChatManager.getIntance().getmRecvSetTime())) {
				tmpTime = ResourceUtils.getString(getContext(), R.string.settime_unstablechat_off);
			} else {
				// Normalizes the stored time to a bare number: "30s" becomes "30", and "30 s"
				// becomes "30 " and then "30" once spaces are removed.
				if (tmpTime.endsWith("s") || tmpTime.endsWith("秒")) {
					tmpTime = tmpTime.substring(0, tmpTime.length() - 1);
				}
				tmpTime = tmpTime.replaceAll(" ", "");
			}

			// The first option equal to the number, or to the number followed by " s", is
			// selected. If none matches, selection and labels stay as they were, but startTimer
			// below still runs with the peer's time.
			for (int i = 0; i < timeOptions.size(); i++) {
				if (timeOptions.get(i).equals(tmpTime) || timeOptions.get(i).equals(tmpTime + " s")) {
					selectedIndex = i;
					UnstableChatManager.getIntance().setCurrent_select(selectedIndex);
					// A peer time of "0" matches the off entry, which was set as tmpTime above, so
					// the off toast and the off label appear and the short timer label is hidden.
					if (UnstableChatManager.getIntance().getmRecvSetTime().equals("0")) {
						getIBaseActivity().showToast(R.string.settime_unstablechat_off_t);
						timerShowText.setText(ResourceUtils.getString(context, R.string.time_select_time_set_x, ResourceUtils.getString(context, R.string.settime_unstablechat_off)));
						timerSetText.setVisibility(View.GONE);
					} else {
						String s = timeOptions.get(selectedIndex);
						timerShowText.setText(ResourceUtils.getString(context, R.string.time_select_time_set_x, s));
						timerSetText.setText(tmpTime + ("s"));
						timerSetText.setVisibility(View.VISIBLE);
						getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.settime_unstablechat) + timeOptions.get(selectedIndex));
					}
					break;
				}
			}
			// Runs after the labels are updated and is given the raw peer value; startTimer does
			// its own unit stripping and marks the session over again for "0".
			startTimer(UnstableChatManager.getIntance().getmRecvSetTime());
		}
	}

	/**
	 * Feeds timeOptions to the picker wheel: each row is the secondsitem layout with its text in
	 * seconds_item, and the count and texts come straight from the list.
	 */
	private class SecondsWheelAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> items;

		protected SecondsWheelAdapter(Context context, ArrayList<String> seconds)
		{
			super(context, R.layout.secondsitem, 0);
			items=seconds;
			setItemTextResource(R.id.seconds_item);

		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items.get(index);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}
	}

	/**
	 * Starts the burn countdown from a time string. It clears the over flag first; "0" sets it
	 * again and returns without starting anything.
	 */
	@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
	private void startTimer(String recvTime) {
		UnstableChatManager.getIntance().setIsOver(false);
		Log.i("NewUnStableChatActivity", "receive StringTime :" + recvTime);
		if ("0".equals(recvTime)) {
			UnstableChatManager.getIntance().setIsOver(true);
			return;
		}

		try {
			// One trailing unit character is removed before parsing: "10s" gives 10. Anything
			// still not an integer, such as "abc", falls back to 15 seconds.
			if (recvTime.endsWith("s") || recvTime.endsWith("S") || recvTime.endsWith("秒")) {
				recvTime = recvTime.substring(0, recvTime.length() - 1);
			}
			timerSeconds = Integer.parseInt(recvTime.trim());
		} catch (NumberFormatException e) {
			timerSeconds = 15;
		}
		Log.i("NewUnStableChatActivity", "recv StringTime :" + timerSeconds);
		// The seconds are stored in the manager before its check timer is started with this
		// activity's mediaPlayer.
		UnstableChatManager.getIntance().setTimer_set(timerSeconds);
		UnstableChatManager.getIntance().startmCheckTime(mediaPlayer);
	}

	/**
	 * Builds a new picker dialog each time: five visible rows, cyclic, starting at the manager's
	 * current selection, which both the confirm and the receiver update. Cancel only dismisses;
	 * confirm goes to onTimeDialogConfirm.
	 */
	private void showTimeDialog(View v) {
		SecondsPickerDialog dialog = new SecondsPickerDialog(getContext(), R.style.bolaa_dialog);

		wheelView = dialog.getWheelView();
		wheelView.setVisibleItems(5);
		wheelView.setViewAdapter(new SecondsWheelAdapter(getContext(), timeOptions));
		wheelView.setCurrentItem(UnstableChatManager.getIntance().getCurrent_select());
		wheelView.setCyclic(true);
		wheelView.setWheelBackground(R.drawable.wheel_bg);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);
		dialog.setOnNegativeListener(button -> onTimeDialogCancel(dialog, button));
		dialog.setOnPositiveListener(button -> onTimeDialogConfirm(dialog, button));
		// A click on a row only moves the wheel to it; nothing is applied until the positive
		// button is pressed.
		wheelView.addClickingListener((wheel, itemIndex) -> onWheelItemClick(wheel, itemIndex));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// The dialog covers 75% of the width and 60% of the height, so a
		// 1080x1920 display gives 810x1152.
		window.setGravity(Gravity.CENTER);
		Display display = this.getWindowManager().getDefaultDisplay();
		layoutParams.height = (int) ((double) display.getHeight() * 0.6D);
		layoutParams.width = (int) ((double) display.getWidth() * 0.75D);
		window.setAttributes(layoutParams);
		dialog.show();
	}

	/**
	 * One-time setup run from onCreate after setContentView. It unlocks the keyguard, captures the
	 * voice call volume, finds the proximity sensor and all views, fills timeOptions, creates the
	 * adapter and registers every click handler. onStop locks the keyguard again.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		doNotRefreshTitle = true;
		wakeLock = new WakeLock(NewUnStableChatActivity.this);
		if (keyguardHelper == null) {
			keyguardHelper = KeyguardHelper.getKeyguardManager(this);
			keyguardHelper.unlock();
		} else {
			keyguardHelper.unlock();
		}
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		onlineImage = (ImageView) this.findViewById(R.id.aukey_online_img);
		// Without plain mode support the icon is made invisible, but it still gets its security
		// image and click handler.
		if (!AccountManager2.getInstance().isSupportPlainMode())
			onlineImage.setVisibility(View.INVISIBLE);
		unreadText = (TextView) findViewById(R.id.message_paopao_txt4unstable);
		updateSecurityIcon(onlineImage);
		NewUnStableChatActivity that = this;
		onlineImage.setOnClickListener(v -> that.onAvatarClick(v));

		timerSetIcon = (ImageView) this.findViewById(R.id.timer_set);
		timerSetLayout = (RelativeLayout) this.findViewById(R.id.timer_set_layout);
		timerShowText = (TextView) this.findViewById(R.id.timer_show_text);
		timerSetText = (TextView) this.findViewById(R.id.timer_set_text);
		View readView=this.findViewById(R.id.iv_only_read);
		readView.setVisibility(View.GONE);
		// The timer label shows the 15 seconds default when no time has been set yet, the off text
		// (with the short label hidden) for "0", and otherwise the stored time followed by the
		// set-flag suffix.
		if (UnstableChatManager.getIntance().getmCurrSetTime() == null)
			timerShowText.setText(ResourceUtils.getString(context, R.string.time_select_time_set_x,
					ResourceUtils.getString(context, R.string.settime_unstablechat_15seconds)));
		else if ("0".equals(UnstableChatManager.getIntance().getmCurrSetTime())) {
			timerShowText.setText(ResourceUtils.getString(context, R.string.time_select_time_set_x,
							ResourceUtils.getString(context, R.string.settime_unstablechat_off)));
			timerSetText.setVisibility(View.GONE);
		}
		else {
			String setTime = ResourceUtils.getString(context, R.string.settime_unstablechat_setflag);
			timerShowText.setText(ResourceUtils.getString(context, R.string.time_select_time_set_x,
					UnstableChatManager.getIntance().getmCurrSetTime() + setTime));
			timerSetText.setText(UnstableChatManager.getIntance().getmCurrSetTime() + setTime);
		}
		timerSetIcon.setOnClickListener(v -> that.showTimeDialog(v));

		selectedTime = ResourceUtils.getString(getContext(), R.string.settime_unstablechat_15seconds);
		timeOptions = new ArrayList<>();
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_1seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_2seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_5seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_10seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_15seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_30seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_60seconds));
		timeOptions.add(ResourceUtils.getString(context, R.string.settime_unstablechat_off));
		initInputViews();

		soundMeter = new SoundMeter();
		faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
		faceLayout.setActivityContext(this);
		faceLayout.hideEmotionView();
		chatList = (PullDownList) findViewById(R.id.chat_list);
		chatList.setLayoutManager(new LinearLayoutManager(this));
		// The adapter keeps a reference to chatItems, so refreshChatList fills this same list in
		// place and then notifies the adapter.
		ensureChatItems(); // the adapter keeps this list: the pool's rows are added to it
		adapter = new MessageListAdapter(getIBaseActivity(),chatItems, "unstable",user,chatList);
		chatList.setAdapter(adapter);
		// Only a message whose status is "error" is sent again; other states ignore the click.
		adapter.setSentFailedClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				ChatMessage resendMsg = (ChatMessage) v.getTag();
				if (resendMsg.getStatus().equals("error")) {
					resendMessage(resendMsg);
				}
			}
		});
		// For a received file that is not yet downloaded, a download is queued unless one is
		// already running. If queueing returns false, the message is marked read locally, in the
		// manager and on the server, and the chat is refreshed. Downloaded received files and sent
		// files are opened directly.
		adapter.setFileClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				final ChatMessage message = (ChatMessage) v.getTag();
				if ("recv_message".equals(message.getDir()) && !message.msgRecvFileisDownloaded()) {
					boolean isDowning = DownloadFileManager.getInstance().isDownloading(message.getUniqueId());
					if (!isDowning) {
						boolean result = DownloadFileManager.getInstance()
								.addDownloadFileRunnable(message, message.getUniqueId(), NewUnStableChatActivity.this);
						Log.i("NewUnStableChatActivity", "not isDownloading:" + result);
						if (result)
							return;
						else {
							message.setReadStatus("read");
							UnstableChatManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(), "read");
							updateMessageView(message);
							ArrayList<String> uidList = new ArrayList<>();
							uidList.add(message.getUniqueId());
							MessageManager.setReadToServer(uidList, user.getJID(), "unstable");
							notifyChatRead();
						}
					}
				} else if ("recv_message".equals(message.getDir()) && message.msgRecvFileisDownloaded()) {
					openAttachment(message);
				} else if ("send_message".equals(message.getDir())) {
					openAttachment(message);
				}
			}
		});
		// Click on a received audio. If the local file exists, the first play marks the message
		// read in the manager and on the server; a second click on the clip that is playing only
		// stops it. A missing file starts an asynchronous download instead.
		adapter.setLeftAudioClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				ChatMessage message = (ChatMessage) v.getTag();
				Attachment tmpAttachment = message.getAttachment();
				if (tmpAttachment == null) {
					return;
				}
				String localFilePath = tmpAttachment.getSrcUri();
				// check if local file exists
				if (!StringUtils.isEmptyString(localFilePath) && FileUtil.isFileExist(localFilePath)) {
					if ("unread".equals(UnstableChatManager.getIntance().getReadStatusByUniqueID(message.getUniqueId()))) {
						message.setReadStatus("read");
						UnstableChatManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(), "read");
						ArrayList<String> uidList = new ArrayList<>();
						uidList.add(message.getUniqueId());
						MessageManager.setReadToServer(uidList, user.getJID(), "unstable");
						notifyChatRead();
					}
					// An AKey type that is non-null and non-empty marks the clip as AKey audio;
					// resetAudioState clears the flag again.
					aKeyAudio = message.getAKeyType() != null && !message.getAKeyType().isEmpty();
					if (audioPlaying) {
						Log.i("NewUnStableChatActivity", "stop the received playing audio");
						stopPlayAudio();
						// clicked the same audio that is playing
						if (localFilePath.equals(currentAudioSrc))
							return;
					}
					playAudioFile(localFilePath, message);
					currentAudioSrc = localFilePath;
				} else {
					DownloadTasks.downloadAudio(message);
					android.util.Log.e("NewUnStableChatActivity", "onClick: DOWN LOAD AUDIO ASYNC...");
				}
			}
		});
		// Same flow as the left audio handler for the user's own audio, without any read marking.
		adapter.setRightAudioClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				final ChatMessage message = (ChatMessage) v.getTag();
				Attachment tmpAttachment = message.getAttachment();
				if (tmpAttachment == null) {
					return;
				}
				String localFilePath = tmpAttachment.getSrcUri();
				// check if local file exists
				if (!StringUtils.isEmptyString(localFilePath) && FileUtil.isFileExist(localFilePath)) {
					aKeyAudio = message.getAKeyType() != null && !message.getAKeyType().isEmpty();
					if (audioPlaying) {
						Log.i("NewUnStableChatActivity", "stop the sent playing audio");
						stopPlayAudio();
						// clicked the same audio that is playing
						if (localFilePath.equals(currentAudioSrc))
							return;
					}
					playAudioFile(localFilePath, message);
					currentAudioSrc = localFilePath;
				} else {
					DownloadTasks.downloadAudio(message);
					Log.w("NewUnStableChatActivity", "onClick: DOWN LOAD AUDIO ASYNC...");
				}
			}
		});
		adapter.setImageClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				ChatMessage tmpMsg = (ChatMessage) v.getTag();
				// A "never_burn" image opens the gallery preview with the ids of all image
				// messages and the clicked message. Any other image opens the single preview,
				// which finds the message in MessageManager's temporary store by its unique id.
				if ("never_burn".equals(tmpMsg.getDestroy())) {
					Intent mIntent = new Intent();
					ArrayList<String> uidList = new ArrayList<>();
					for (ChatMessage message0 : getAllImageMessage()) {
						uidList.add(message0.getUniqueId());
					}
					mIntent.putStringArrayListExtra("message.im.key", uidList);
					mIntent.putExtra("message.im.key.count", tmpMsg);
					mIntent.putExtra("unstable_chat", true);
					mIntent.setClass(context, ChatImagePreviewActivity.class);
					AkeyChatUtils.startActivityWithoutAnimation(NewUnStableChatActivity.this, mIntent);
				} else {
					Intent mIntent = new Intent();
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key", tmpMsg.getUniqueId());
					mIntent.putExtra("start_mode_key", true);
					mIntent.setClass(context, ImagePreviewActivity.class);
					startActivity(mIntent);
				}
			}
		});
		// Marks an unread video read in the manager, the view and on the server before opening the
		// preview through the temporary message store.
		adapter.setVideoClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				ChatMessage tmpMsg = (ChatMessage) v.getTag();
				if (tmpMsg == null) {
					Log.w("NewUnStableChatActivity", "check your code message should be null but null");
					return;
				}
				if ("unread".equals(UnstableChatManager.getIntance().getReadStatusByUniqueID(tmpMsg.getUniqueId()))) {
					tmpMsg.setReadStatus("read");
					UnstableChatManager.getIntance().updateReadStatusByUniqueID(tmpMsg.getUniqueId(), "read");
					updateMessageView(tmpMsg);
					ArrayList<String> uidList = new ArrayList<>();
					uidList.add(tmpMsg.getUniqueId());
					MessageManager.setReadToServer(uidList, user.getJID(), "unstable");
					notifyChatRead();
				}
				Intent mIntent = new Intent();
				MessageManager.addOneMsgIntoTmp(tmpMsg);
				mIntent.putExtra("message.im.key", tmpMsg.getUniqueId());
				mIntent.putExtra("start_mode_key", true);
				mIntent.setClass(context, VideoPreviewActivity.class);
				startActivity(mIntent);
			}
		});

		// Opens burn messages the user sent, after saving the first visible row in scrollTarget.
		// Images and videos go to their previews; a video whose recorded source path no longer
		// exists only shows a toast. Audio without a local file is downloaded instead, and other
		// types open BurnMsgViewActivity.
		adapter.setRightBurnClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				scrollTarget = chatList.getFirstVisiblePosition();
				ChatMessage tmpMsg = (ChatMessage) v.getTag();
				Intent mIntent = new Intent();
				mIntent.putExtra("start_mode_key", true);
				if("image".equals(tmpMsg.getType())) {
					mIntent.setClass(context, ImagePreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
				}
				else if(tmpMsg.getType().equals("video")) {
					if(tmpMsg.getAttachment().getSrcUri()!= null && tmpMsg.getAttachment().getSrcUri().length() > 0) {
						File sourceFile = new File(tmpMsg.getAttachment().getSrcUri());
						if(!sourceFile.exists()) {
							getIBaseActivity().showToast(R.string.broken_media_video_file);
							return;
						}
					}
					mIntent.setClass(context, VideoPreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
				}
				else if("audio".equals(tmpMsg.getType())){
					Attachment tmpAttachment = tmpMsg.getAttachment();
					if (tmpAttachment == null) {
						// TODO: show error to ui
						Log.w("NewUnStableChatActivity","click burn audio >> attachment=null");
						return;
					}
					String localFilePath = tmpAttachment.getSrcUri();
					// check if local file exists
					if (StringUtils.isEmptyString(localFilePath) || !FileUtil.isFileExist(localFilePath)) {
						Log.w("NewUnStableChatActivity", "onClick: no audio file ,download");
						DownloadTasks.downloadAudio(tmpMsg);
						return;
					}else {
						mIntent.setClass(context, BurnMsgViewActivity.class);
						MessageManager.addOneMsgIntoTmp(tmpMsg);
						mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
					}
				}
				else {
					mIntent.setClass(context, BurnMsgViewActivity.class);
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
				}
				startActivity(mIntent);
			}
		});

		// Opens burn messages that were received. Unlike the sent side, videos open without a file
		// check and audio is downloaded only when its path is empty, not when the file is missing.
		// Every opening goes through the one-second click guard below.
		adapter.setLeftBurnClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			@Override
			public void onClick(View v) {
				scrollTarget= chatList.getFirstVisiblePosition();
				Intent mIntent = new Intent();
				ChatMessage tmpMsg = (ChatMessage) v.getTag();
				if("image".equals(tmpMsg.getType())) {
					mIntent.setClass(context, ImagePreviewActivity.class);
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
				}
				else if(tmpMsg.getType().equals("video")){
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.setClass(context, VideoPreviewActivity.class);
					mIntent.putExtra("message.im.key",tmpMsg.getUniqueId());
				}
				else if("audio".equals(tmpMsg.getType())) {
					Attachment tmpAttachment = tmpMsg.getAttachment();
					if (tmpAttachment == null) {
						// TODO: show error to ui
						android.util.Log.e("NewUnStableChatActivity","click burn audio >> attachment=null");
						return;
					}
					if (StringUtils.isEmptyString(tmpAttachment.getSrcUri())) {
						DownloadTasks.downloadAudio(tmpMsg);
						return;
					}else {
						mIntent.setClass(context, BurnMsgViewActivity.class);
						MessageManager.addOneMsgIntoTmp(tmpMsg);
						mIntent.putExtra("message.im.key", tmpMsg.getUniqueId());
					}
				}
				else {
					mIntent.setClass(context, BurnMsgViewActivity.class);
					MessageManager.addOneMsgIntoTmp(tmpMsg);
					mIntent.putExtra("message.im.key", tmpMsg.getUniqueId());
				}
				// ignore repeated clicks within one second
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					lastClickTime = System.currentTimeMillis();
					startActivity(mIntent);
				}
			}
		});


		initInputListeners();

		// Returns false, so the touch is not consumed here and normal touch handling still runs.
		findViewById(R.id.voice_record_img).setOnTouchListener((v, event) -> onVoiceTouch(v,event));
		// Opens the voice panel only with RECORD_AUDIO permission. When it is missing and
		// handlePermissionDenied returns true, the permission is requested and the result either
		// toggles the panel or shows a denial toast.
		findViewById(R.id.chat_voice_btn).setOnClickListener(new ItemClickListener(NewUnStableChatActivity.this) {
			private void onPermissionResult(Boolean result) throws Exception {
				if (!result) {
					getIBaseActivity().showToast(ResourceUtils.getString(NewUnStableChatActivity.this.context, R.string.permission_denied_in_media_record2));
				} else {
					toggleVoiceView();
				}
			}

			@Override
			public void onClick(View v) {
				if (AkeyChatUtils.judgeThePermission("android.permission.RECORD_AUDIO")) {
					toggleVoiceView();
				} else if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName()), "android.permission.RECORD_AUDIO", true)) {
					getIBaseActivity().requestPermission("android.permission.RECORD_AUDIO").subscribe(granted -> onPermissionResult(granted));
				}
			}
		});
		findViewById(R.id.image_sml_btn).setOnClickListener(v -> that.onImageSelectClick(v));
		findViewById(R.id.photo_sml_btn).setOnClickListener(v -> that.onPhotoClick(v));
		findViewById(R.id.video_sml_btn).setOnClickListener(v -> that.onVideoClick(v));
		findViewById(R.id.iv_noshot).setVisibility(View.GONE);
		fileToolView = findViewById(R.id.iv_tool_file);
		if(!AccountManager2.getInstance().isSupportFileSend())
			fileToolView.setVisibility(View.GONE);
		fileToolView.setOnClickListener(v -> that.onFileClick(v));

		// inputText and inputMethodManager were already set by initInputViews; they are looked up
		// again here from the same view id.
		inputText = (EditText) findViewById(R.id.chat_content);
		String ctnData = inputText.getText().toString();
		inputMethodManager = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The cursor is placed at the end of any text already in the box before the same text is
		// set again.
		inputText.setSelection(ctnData.length(), ctnData.length());
		inputText.setText(ctnData);
		inputText.setOnTouchListener((v, event) -> that.onInputTouch(v,event));
		sendButton = findViewById(R.id.chat_normal_sendbtn);
		sendButton.setOnClickListener(v -> that.onSendClick(v));
		ChatUtilGridView utilsView = (ChatUtilGridView)findViewById(R.id.ll_add_operation);
		// The add-more grid is told the peer's name, the chat type and whether file sending is
		// allowed; red packets are turned off for this chat.
		utilsView.prepare(getIBaseActivity(),user.getName(),chatType,AccountManager2.getInstance().isSupportFileSend());
		utilsView.setChatAllowRedPacket(false);
		// Each op is stored under its own value as key; the map is passed to addSomeOP for the
		// voice call and send card entries.
		SparseIntArray intArray = new SparseIntArray();
		intArray.put(ChatUtilGridView.voiceCallOp,ChatUtilGridView.voiceCallOp);
		intArray.put(ChatUtilGridView.sendCardOp,ChatUtilGridView.sendCardOp);
		utilsView.addSomeOP(intArray);
		getRecordAudioView().recordImage().setOnTouchListener((v, event) -> onRecordTouch(v,event));
		findViewById(R.id.chat_close).setOnClickListener(v -> that.onCloseClick(v));
		// Created last; onPause, onResume and onDestroy all use audioRecorder, so init must have
		// run before them.
		audioRecorder = new IRecordAudioViewPresenterImpl(this);

	}

	/** The text box of the input bar and the keyboard's manager. */
	private void initInputViews() {
		inputText = (EditText) findViewById(R.id.chat_content);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** A touch on the text box closes the input bar's panels (onInputTouch). */
	private void initInputListeners() {
		inputText.setOnTouchListener(this::onInputTouch);
	}

	/** Hides the keyboard of the text box when it was shown implicitly. */
	private void closeSoftInput() {
		inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Posts a ChatRefreshEvent with the peer JID; this activity's own ChatRefreshEvent handler
	 * then refreshes the unread badge.
	 */
	protected void notifyChatRead() {
		if(user !=null)
		 	 EventBusUtils.sendEvent(new ChatRefreshEvent(user.getJID()));
	}


	/**
	 * After the base class reloads the pool, the list is rebuilt and notifications cleared, the
	 * header colors and icon are updated, and the subclass hook runs last.
	 */
	@Override
	protected void refreshMessagePool(boolean shouldScrollToEnd) {
		super.refreshMessagePool(shouldScrollToEnd);
		refreshUnreadState();
		refreshSecurityView();
		onRefreshExtra();
	}

	// Hook for subclasses, called after the content has been refreshed.
	protected void onRefreshExtra() {

	}

	/**
	 * The list is rebuilt before notifications are checked, and the check reads the unread count
	 * from the manager.
	 */
	protected void refreshUnreadState() {
		refreshChatList();
		clearReadNotifications();
	}

	/**
	 * Hides the destroy button and shows the timer controls on every refresh. The header uses the
	 * secure title color with a dark divider while AKeyManager reports security, and white with a
	 * light gray divider otherwise.
	 */
	@Override
	protected void refreshSecurityView() {
		RelativeLayout titlelayout = (RelativeLayout) this.findViewById(R.id.newunstable_main_head);
		ImageView divideview = (ImageView) this.findViewById(R.id.head_body_divide);
		View destroyview = this.findViewById(R.id.destroy_btn);
		destroyview.setVisibility(View.GONE);
		View timer_set_layout = this.findViewById(R.id.timer_set_layout);
		timer_set_layout.setVisibility(View.VISIBLE);
		if (AKeyManager.isSecurity()) {
			titlelayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			divideview.setBackgroundResource(R.color.grayblack);
		} else {
			titlelayout.setBackgroundColor(getResources().getColor(R.color.white));
			divideview.setBackgroundResource(R.color.linegray);
		}
		updateSecurityIcon(onlineImage);
	}

	/** A message was not found in the pool: the whole pool is read again. */
	@Override
	protected void reloadMessages() {
		refreshMessagePool(false);
	}

	/**
	 * Rebuilds chatItems from the sorted unstable messages. A null result leaves the current list
	 * as it is; otherwise the list is cleared in place so the adapter, which holds it, sees the
	 * new rows.
	 */
	@Override
	protected void refreshChatList() {
		Log.i("NewUnStableChatActivity", "refreshChatMessageList start on " + DateUtils.getCurDateStr());
		List<ChatMessage> newList = sortUnstableMessages();
		if (newList == null)
			return;
		if (chatItems != null) {
			chatItems.clear();
		} else {
			chatItems = new ArrayList<>();
		}
		// The outer loop takes the first message of a day and the inner loop adds the following
		// messages of the same day, so each message is added once, in order. With messages on day
		// 1, day 1 and day 2, the outer loop adds #0, the inner loop adds #1 and stops at #2, and
		// the outer loop adds #2.
		int i = 0;
		while (i < newList.size()) {
			ChatMessage tmpCM = newList.get(i);
			// Timestamps are parsed as epoch longs; a non-numeric timestamp throws
			// NumberFormatException out of this method.
			Long oldTimeStamp = Long.parseLong(tmpCM.getTimestamp());
			ChatMessageItem tmpMessageItem = toChatItem(tmpCM);
			chatItems.add(tmpMessageItem);
			i++;
			while (i < newList.size()) {
				ChatMessage tmpCM0 = newList.get(i);
				Long newTimeStamp = Long.parseLong(tmpCM0.getTimestamp());
				if (DateUtils.isTheSameDay(oldTimeStamp, newTimeStamp)) {
					tmpMessageItem = toChatItem(tmpCM0);
					chatItems.add(tmpMessageItem);
				} else {
					break;
				}
				i++;
			}
		}
		adapter.notifyDataSetChanged();
		Log.i("NewUnStableChatActivity", "adapter size:" + adapter.getItemCount() + ",chat itmes hash code:" + chatItems.hashCode());
	}

	@Override
	public void dismissPGDialog() {
		getIBaseActivity().dismissPGDialog();
	}

	@Override
	public Context getContext() {
		return getIBaseActivity().getContext();
	}

	/**
	 * The badge count comes from UnstableChatManager, not from the rows in chatItems.
	 */
	public int getUnreadCount() {
		return UnstableChatManager.getIntance().getUnreadCount();
	}

	/**
	 * Handles results only when they are RESULT_OK, after closing all input panels: 12 is the
	 * camera photo, 14 a recorded video, 13 a picked file and 17 a gallery selection. For other
	 * results only 12 and 13 clear isOpeningExternalApp.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			switch (requestCode) {
				case 12:
					// When checkMediaFile rejects the captured file, the image chooser is opened
					// on tempFile instead.
					if (!getIBaseActivity().checkMediaFile(tempFile)) {
						AkeyChatUtils.startImageChooseActivity(tempFile,getIBaseActivity(),null);
					}
					break;
				case 14:
					String videoPath = data.getStringExtra("video_path_key");
					String thumbPath = data.getStringExtra("video_thumb_key");
					Log.d("NewUnStableChatActivity", "capture micro video from local: " + videoPath + ", thumb: " + thumbPath);
					try {
						sendVideoMessage(videoPath, thumbPath, destroyMode, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 13:
					if (data != null)
					{
						if(!AccountManager2.getInstance().isSupportFileSend())
						{
							Log.w("NewUnStableChatActivity","forbidden send file");
							getIBaseActivity().showToast(R.string.forbidden_send_file);
							return;
						}
						Uri uri = data.getData();
						File li = null;
						// On Android 10 and later the picked content is copied into the app's
						// external files directory under a name prefixed with the current time. If
						// the copy fails, li stays null or missing and the path is resolved from
						// the URI below instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							//处理android 10及以上版本的手机
							try {
								DocumentFile documentFile = DocumentFile.fromSingleUri(this,uri);
								String sufixName = DateUtils.getRightTime() + "_" + documentFile.getName();
								li = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + sufixName);
								Log.i("NewUnStableChatActivity",documentFile.getName()+"***" + documentFile.getType() +"send file from local:***" + li.getAbsolutePath());
								FileUtil.copyFile(getContentResolver().openInputStream(uri),li.getAbsolutePath());
								Log.i("NewUnStableChatActivity",li.exists()+"send file from local: " + data.toString());
							}catch (Exception e){
								e.printStackTrace();
							}
						}
						String tempFilePath = (li!=null && li.exists()) ? li.getAbsolutePath() : FileUtil.getPath(BroadcastHelper.get(),uri);
						Log.i("NewUnStableChatActivity","send file from local: " + tempFilePath);
						File sourceFile = new File(tempFilePath);
						if(!sourceFile.exists()) {
							getIBaseActivity().showToast(R.string.media_file_does_not);
							return;
						}
						uri = Uri.fromFile(new File(tempFilePath));
						try {
							// A file that fails checkFileSizePath is only logged; image files are
							// sent with the image flag set, others as plain files.
							boolean result = checkFileSizePath(tempFilePath);
							if(result) {
								if(ImageUtil.isImage(tempFilePath)) {
									sendFileMessage(uri,true);
								}else {
									sendFileMessage(uri,false);
								}
							}else{
								Log.i("NewUnStableChatActivity","send  file failed");
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					break;
				case 17:
					ArrayList<String> paths = data.getStringArrayListExtra("imageUrl");
					ArrayList<String> videos = data.getStringArrayListExtra("videoUrl");

					// Images are sent one by one through pendingUri. If checkFileSize fails,
					// pendingUri keeps that URI until the next path replaces it.
					for (String s : paths) {
						// Each "%3A" in a returned path is turned into "/" before parsing.
						// pendingUri is cleared only after a valid URI has been handed to
						// sendImageUri.
						pendingUri = Uri.parse(s.replaceAll("%3A", "/"));
						Log.i("NewUnStableChatActivity", "send image from local: " + pendingUri.toString());
						if (checkFileSize(pendingUri)) {
							try {
								sendImageUri(pendingUri);
							} catch (Exception e) {
								Log.i("NewUnStableChatActivity", "send image encounter exception");
								e.printStackTrace();
							}
							pendingUri = null;
						}
					}
					if (videos != null && videos.size() > 0) {
						ArrayList<String> videothumbs = data.getStringArrayListExtra("videoThumbUrl");
						// videoThumbUrl is read in parallel with videoUrl, so the thumbnail at
						// each index belongs to the video at the same index.
						for (int i = 0; i < videos.size(); i++) {
							String videoPath0 = videos.get(i);
							String thumbPath0 = videothumbs.get(i);
							Log.d("NewUnStableChatActivity", "capture micro video from local: " + videoPath0 + ", thumb: " + thumbPath0);
							try {
								sendVideoMessage(videoPath0, thumbPath0, destroyMode, -1);
							} catch (Exception e) {
								e.printStackTrace();
								Log.i("NewUnStableChatActivity","send video error is "+e.getMessage());
							}
						}
					}
					break;
				default:
					break;
			}
		} else if (requestCode == 12 || requestCode == 13) {
			AKApplication.isOpeningExternalApp = false;
		}
	}

	/**
	 * On release builds the window gets FLAG_SECURE unless the server id is configured as secure.
	 * setContentView must come before init, which looks up views. The check timer starts at once,
	 * and the service binding completes later, so chatService stays null until then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_unstable);
		init();
		timerSetIcon.setVisibility(View.VISIBLE);
		UnstableChatManager.getIntance().startmCheckTime(mediaPlayer);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionConstants.ACTION_UNSTABLE_TIME_CHANGED);
		receiver = new UnStableChatReceiver();
		AkeyChatUtils.registerNewReceiver(this, receiver, filter);
		Intent intent = new Intent();
		intent.setClass(context, AKCoreService.class);
		intent.setPackage(getPackageName());
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Undoes onCreate: it unbinds the service, releases the recorder, unregisters the receiver,
	 * sets normal audio mode, hides the keyboard, clears the session notification, restores the
	 * voice call volume and releases the wake lock, all before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		timerSeconds = 0;
		unbindService(serviceConnection);
		audioRecorder.destroy();
		unregisterReceiver(this.receiver);
		audioMode = AudioManager.MODE_NORMAL;
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if (inputMethodManager != null) {
			Log.d("NewUnStableChatActivity", "hide soft input in mim is not null");
			inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		NoticeManager.getInstance().clearSecuritySessionNotify();
		Log.i("NewUnStableChatActivity", "new unstable chat activity is destroy");
		restoreReceiverVolume();
		wakeLock.destroy();
		super.onDestroy();
	}

	/**
	 * A dialog tied to the updated message is closed first; the message pool is then reloaded
	 * without scrolling.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ContactUpdateEvent event) {
		if (dialog != null && event.message.getId().equals(dialogTag)) {
			dialog.dismiss();
			dialog = null;
			dialogTag = null;
		}
		refreshMessagePool(false);
	}

	/**
	 * Back with no input panel open asks before ending the chat and consumes the key; with a panel
	 * open the key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !faceLayout.isFaceViewVisible() && !faceLayout.isAddMoreViewVisible() && !faceLayout.isVoiceViewVisible()) {
			showCloseConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops everything that needs the foreground: audio mode back to normal, proximity sensor
	 * released, playback and recording stopped, and the current chat user cleared until onResume
	 * sets it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		audioRecorder.handleActivityOnPause();
		audioMode = AudioManager.MODE_NORMAL;
		audioManager.setMode(AudioManager.MODE_NORMAL);
		sensorManager.unregisterListener(this);
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (audioPlaying) {
			audioPlaying = false;
		}
		audioRecorder.stopRecord(false,false);
		AKApplication.setsCurrentChatUser(null);
	}

	/**
	 * Continues only when the peer is still among the contacts; otherwise the activity finishes. A
	 * pending refresh scrolls to the end once and clears the flag; every other resume reloads
	 * without scrolling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (user != null && UserManager.getInstance().contactersContainsKey(user.getJID())) {
			notifyChatRead();
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			AKApplication.setsCurrentChatUser(user.getJID());
			if (pendingRefresh) {
				refreshMessagePool(true);
				pendingRefresh = false;
			} else {
				refreshMessagePool(false);
			}
			audioRecorder.handleActivityOnResume();
		}else {
			Log.w("NewUnStableChatActivity","user is null or not friend:"+ user);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		NoticeManager.getInstance().clearSecuritySessionNotify();
	}

	/**
	 * Saves the first visible row, hides the keyboard and locks the keyguard again after init's
	 * unlock, then dispatches the security session call notification for the peer.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		scrollTarget = chatList.getFirstVisiblePosition();
		if (inputMethodManager != null) {
			Log.d("NewUnStableChatActivity", "hide soft input in mimm is not null");
			inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		if (keyguardHelper != null) {
			keyguardHelper.lock();
		}
		NoticeManager.getInstance().dispatchSecuritySessionCallNotify(getWith());
	}

	@Override
	public void showPGDialog(String message,String title) {
		getIBaseActivity().showPGDialog(message,title);
	}

	@Override
	public void showToast(String message) {
		getIBaseActivity().showToast(message);
	}

	/**
	 * Stops playback only if the player is running, but always clears the screen-off timer and
	 * resets the audio state, so it is also used to clean up after playback has ended.
	 */
	@Override
	protected void stopPlayAudio() {
		if (this.mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		wakeLock.clearScreenOffListener();
		resetAudioState();
	}

	/**
	 * handlePermissionDenied is evaluated first, whatever the permission state. With CAMERA
	 * granted the capture starts at once; otherwise it is requested only when
	 * handlePermissionDenied returned true, and onCameraPermissionResult continues from there.
	 */
	@SuppressLint("CheckResult")
	public void takePicture() {
		boolean refuse = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),ResourceUtils.getString(context,R.string.boxtalk_request_camera,AKApplication.getAppName()), "android.permission.CAMERA",true);
		if(AkeyChatUtils.judgeThePermission("android.permission.CAMERA"))
		{
			AKApplication.isOpeningExternalApp = true;
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			tempFile = new File(FileUtil.genTempFilePath(".jpg"));
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					AkeyChatUtils.getUriByFileProvider(this,tempFile));
			startActivityForResult(intent, 12);
		}else if(refuse){
			getIBaseActivity().getRxPermissions().request("android.permission.CAMERA").subscribe(granted -> onCameraPermissionResult(granted));
		}
	}

	@Override
	public void showPGDialog(String message,String title,boolean isCancelable) {
		getIBaseActivity().showPGDialog(message,title,isCancelable);
	}

	@Override
	public void showToast(int resId) {
		getIBaseActivity().showToast(resId);
	}

	/**
	 * Reacts only to events for this chat's peer: a positive unread count shows the badge with the
	 * number, and zero or less hides it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChatRefreshEvent event){
		if(user == null)
			return;
		String jid = this.user.getJID();
		if (StringUtils.isEmptyString(jid))
			return;
		if(jid.equals(event.query)) {
			int count = this.getUnreadCount();
			if (count > 0) {
				unreadText.setVisibility(View.VISIBLE);
				String text = ResourceUtils.getString(context, R.string.number, count);
				unreadText.setText(text);
			} else {
				unreadText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The end of the chat reported through the event bus runs the same teardown as a confirmed
	 * close, including the remote destroy call.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UnstableChatEndedEvent event){
		destroyUnstableChat();
	}

	/**
	 * Ignored until init has set fileToolView; after that the file tool follows the event's allow
	 * flag.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SecurityAllowEvent event){
			if(fileToolView!= null) {
				if (event.getAllow())
					fileToolView.setVisibility(View.VISIBLE);
				else
					fileToolView.setVisibility(View.GONE);
			}
	}
}
