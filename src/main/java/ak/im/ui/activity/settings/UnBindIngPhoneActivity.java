/*
 * Runs a screen that removes the account's security phone after SMS code verification, talking to
 * the server through SecurityPhoneIQ exchanges over XMPP. On entry it reads a reqId from the
 * intent and locks the resend button behind a 30-second countdown, whose ticks reach the button
 * through countdownHandler. A resend click or an unbind click shows a progress dialog and posts an
 * event on EventBus; ASYNC subscribers run the blocking IQ calls, then post result objects that
 * MAIN subscribers turn into toasts. Results follow one rule: null is a generic failure, "success"
 * is success, and any other string is a server message shown as is. The receiver is registered in
 * onResume and removed in onPause, and EventBus registration in onCreate pairs with unregistration
 * in onDestroy.
 */
package ak.im.ui.activity.settings;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.smack.ErrorParser;
import ak.smack.SecurityPhoneIQ;
import ak.worker.SmsCodeSender;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

import ak.im.listener.CountdownListener;
import ak.im.utils.CountdownTimer;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

public class UnBindIngPhoneActivity extends SlideBaseActivity {

	private Button resendButton = null;
	private Button unbindButton = null;
	private TextView tipText = null;
	private EditText codeInput = null;
	private SmsCodeSender smsWorker;
	/**
	 * Starts as the intent extra and is replaced by requestSmsCode on success; the unbind click
	 * does nothing while it is null.
	 */
	private String reqId;
	private TextView titleView;
	private ProgressDialog progressDialog = null;// 进度条

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the activity; what 1
	 * is a tick with the seconds left in arg1, and what 2 is the end of the countdown.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				resendButton.setText(msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again));
			}
			if (msg.what == 2) {
				resetResendButton();
			}
		}
	};

	/**
	 * Restores the clickable look and label once a countdown ends.
	 */
	private void resetResendButton() {
		resendButton.setTextColor(Color.WHITE);
		resendButton.setText(ResourceUtils.getString(context, R.string.resend_btn));
		resendButton.setBackgroundResource(R.drawable.btn_positive_selector);
		resendButton.setClickable(true);
	}

	private boolean hasBindingCode() {
		String text = ResourceUtils.getString(context, R.string.input_binding_code);
		// AkeyChatUtils.isEmpty is given the field and the prompt string, and the result is
		// negated, so true means a code has been entered.
		return !AkeyChatUtils.isEmpty(codeInput, text);
	}

	/**
	 * Only sets the locked look and the starting label "30"; the counting itself comes from the
	 * CountdownTimer added to smsWorker, whose 30 this label matches.
	 */
	private void startCountdown() {
		resendButton.setFocusable(false);
		resendButton.setTextColor(Color.parseColor("#808080"));
		resendButton.setBackgroundResource(R.drawable.btn_positive_pressed);
		String sSeconds = "30";
		resendButton.setText(sSeconds + ResourceUtils.getString(context, R.string.x_seconds_send_again));
		resendButton.setClickable(false);

	}

	private String requestSmsCode() {

		// null code and reqId with true make the code request; setSecurityPhone3 builds the unbind
		// request with the code, the reqId and false.
		SecurityPhoneIQ getSmsCodeRequest = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), null, null, true);
		XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
		if (connection == null) {
			Log.w("UnBindIngPhoneActivity", "connection is null get sms code failed");
			return null;
		}
		// The collector is created before sending so that a fast reply matching the stanza id
		// cannot be missed.
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(getSmsCodeRequest.getStanzaId()));
		try {
			connection.sendStanza(getSmsCodeRequest);
		} catch (Exception e) {
			e.printStackTrace();
			// Cancelling removes the collector from the connection, since no reply will come for a
			// stanza that was not sent.
			collector.cancel();
			Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  get sms code");
			return ResourceUtils.getString(BroadcastHelper.getResource(), R.string.net_err_op_failed);
		}
		Stanza response = null;
		SecurityPhoneIQ getSmsCodeResponce;
		try {
			// nextResult returns null on timeout, which reaches the null check below.
			response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			collector.cancel();
			getSmsCodeResponce = (SecurityPhoneIQ) response;
		} catch (Exception e) {
			e.printStackTrace();
			// A ClassCastException means a reply arrived but was not a SecurityPhoneIQ; response
			// was assigned before the cast, so it still holds that reply.
			if (e instanceof ClassCastException) {
				// the reply is an error IQ rather than the expected result
				IQ iq = (IQ) response;
				// For internal_server_error the condition text is parsed as JSON and its
				// "description" field is returned; jid_malformed returns the descriptive text, and
				// any other condition returns null.
				if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
					String errorInfo = iq.getError().getConditionText();
					Log.w("UnBindIngPhoneActivity", "get sms code error text:" + errorInfo);
					try {
						return JSON.parseObject(errorInfo).getString("description");
					} catch (Exception parseEx) {
						parseEx.printStackTrace();
						return null;
					}
				}
				if (iq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
					return iq.getError().getDescriptiveText();
				}
				return null;
			}
			Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when get sms code result");
			return null;
		}
		if (getSmsCodeResponce == null) {
			Log.w("UnBindIngPhoneActivity", "response is null when  get sms code");
			return null;
		}
		// A failed reply only yields a message when it is of type result and carries mResponse;
		// otherwise null.
		if (!getSmsCodeResponce.isSuccess()) {
			if (getSmsCodeResponce.getType() == IQ.Type.result && getSmsCodeResponce.mResponse != null)
				return getSmsCodeResponce.mResponse.getResult().getDescription();
			return null;
		}
		// Keeps the new reqId so the next unbind request is paired with the code just sent.
		reqId = getSmsCodeResponce.getResult_reqId();
		return "success";

	}

	private void onCountdownEnd() {
		// Timer callbacks go through countdownHandler so the button changes run on the Handler's
		// Looper.
		countdownHandler.sendMessage(countdownHandler.obtainMessage(2));
	}

	private void onCountdownTick(int progress) {
		countdownHandler.sendMessage(countdownHandler.obtainMessage(1, progress, 0));
	}

	// 修改标题栏状态
	private void updateTitleStyle() {
		View headview = findViewById(R.id.main_head_unbinding_phone);

		// The secure colors are used only when the mode string is exactly "running_switch_on".
		if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
			headview.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleView.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			headview.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker holds the countdown timers added in init and on resend.
		smsWorker.destroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is only live while the screen
		// is in front.
		unregisterReceiver(smsReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionConstants.aukeyStatusUpdateAction);
		AkeyChatUtils.registerNewReceiver(this, smsReceiver, filter);
		updateTitleStyle();
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
				updateTitleStyle();
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unbinding_phonenumber_layout);
		EventBus.getDefault().register(this);
		init();
	}

	private void init() {
		//获取获取验证码时请求返回的 reqId
		Intent intent = getIntent();
		// With no extra, reqId stays null and unbind is blocked until a resend succeeds.
		reqId = intent.getStringExtra("unbind_getsms_reqId");

		smsWorker = new SmsCodeSender();
		smsWorker.initilize("sms send worker for bind phone");
		titleView = (TextView) findViewById(R.id.title_back_btn_for_unbinding_phone);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		codeInput = (EditText) findViewById(R.id.unbinding_phone_input_txt);
		tipText = (TextView) findViewById(R.id.unbind_text);
		tipText.setText(ResourceUtils.getString(context, R.string.sms_verification_code_had_send_to_security_phone) + ":" + UserManager.getInstance().getUserMe().getSecurityPhone());
		resendButton = (Button) findViewById(R.id.resent_smsCode_btn);
		resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View focusView = getCurrentFocus();
				if (focusView != null) hideKeyboard(focusView.getWindowToken());
				progressDialog = new ProgressDialog(context);
				progressDialog = new ProgressDialog(context);
				String associateActivity = ResourceUtils.getString(context, R.string.get_smscode_for_securityPhone);
				progressDialog.setTitle("" + associateActivity);
				progressDialog.setCancelable(false);
				if (context instanceof Activity) {
					AutoSizeUtils2.cancelAutoSize((Activity) context);
				}
				progressDialog.show();


				// Handled by the ASYNC subscriber below, so the network wait runs off the main
				// thread.
				EventBus.getDefault().post(new GetSmsCodeEvent());
				startCountdown();
				// Each resend click adds a fresh 30-second timer to smsWorker.
				CountdownTimer timer = new CountdownTimer(30, new CountdownListener() {

					@Override
					public void onTick(int progress) {

						onCountdownTick(progress);

					}

					@Override
					public void onEnd() {

						onCountdownEnd();
					}

					@Override
					public void onCancel() {
					}
				});
				smsWorker.addHandler(timer);
			}
		});
		// The screen opens with resend locked, as the tip text says a code has already been sent.
		startCountdown();
		CountdownTimer timer = new CountdownTimer(30, new CountdownListener() {

			@Override
			public void onTick(int progress) {
				onCountdownTick(progress);
			}

			@Override
			public void onEnd() {
				onCountdownEnd();
			}

			@Override
			public void onCancel() {
			}
		});
		smsWorker.addHandler(timer);

		unbindButton = (Button) findViewById(R.id.unbind_btn);
		unbindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View focusView = getCurrentFocus();
				if (focusView != null) hideKeyboard(focusView.getWindowToken());
				String code = codeInput.getText().toString().trim();
				Log.d("UnBindIngPhoneActivity", "start verification Code task");
				// Needs both an entered code and a known reqId; if either is missing, no dialog is
				// shown and nothing is sent.
				if (hasBindingCode() && reqId != null) {
					progressDialog = new ProgressDialog(context);
					String associateActivity = ResourceUtils.getString(context, R.string.unbind_security_phone);
					progressDialog.setTitle("" + associateActivity);
					progressDialog.setCancelable(false);
					if (context instanceof Activity) {
						AutoSizeUtils2.cancelAutoSize((Activity) context);
					}
					progressDialog.show();

					EventBus.getDefault().post(new SetSecurityPhoneEvent(code, reqId));
				}
			}
		});
	}

	/**
	 * 隐藏键盘
	 *
	 * @param token 触摸事件的Window Token
	 */
	private void hideKeyboard(IBinder token) {
		// A null token is ignored, so focus without a window does nothing.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Follows requestSmsCode step for step, except that errors are read from the error IQ's child
	 * element XML through ErrorParser and success stores nothing.
	 */
	private String setSecurityPhone3(String smsCode, String reqId) {
		SecurityPhoneIQ setSecurityPhoneRequest = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), smsCode, reqId, false);
		XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
		if (connection == null) {
			Log.w("UnBindIngPhoneActivity", "connection is null set security phone failed");
			return null;
		}
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(setSecurityPhoneRequest.getStanzaId()));
		try {
			connection.sendStanza(setSecurityPhoneRequest);
		} catch (Exception e) {
			e.printStackTrace();
			collector.cancel();
			Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when  set security phone");
			return ResourceUtils.getString(BroadcastHelper.getResource(), R.string.net_err_op_failed);
		}
		Stanza response = null;
		SecurityPhoneIQ setSecurityPhoneResponce;
		try {
			response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			collector.cancel();
			setSecurityPhoneResponce = (SecurityPhoneIQ) response;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ClassCastException) {
				// the reply is an error IQ rather than the expected result
				IQ iq = (IQ) response;
				// Any failure while reading the error text or parsing its JSON gives null, which
				// the UI shows as the generic unbind failure.
				try {
					String prooferrStr = ErrorParser.parseErrorText(iq.getChildElementXML().toString());
					return JSON.parseObject(prooferrStr).getString("description");
				} catch (Exception paserEx) {
					paserEx.printStackTrace();
					return null;
				}
			}
			Log.w("UnBindIngPhoneActivity", "encounter excp(fail) when set security phone result");
			return null;
		}
		if (setSecurityPhoneResponce == null) {
			Log.w("UnBindIngPhoneActivity", "response is null when  set security phone");
			return null;
		}
		if (!setSecurityPhoneResponce.isSuccess()) {
			if (setSecurityPhoneResponce.getType() == IQ.Type.result && setSecurityPhoneResponce.mResponse != null)
				return setSecurityPhoneResponce.mResponse.getResult().getDescription();
			return null;
		}
		return "success";

	}


	/**
	 * Runs on a background thread because requestSmsCode blocks for up to the default reply
	 * timeout.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(GetSmsCodeEvent e) {
		String result = requestSmsCode();
		if (result == null) {
			Log.d("UnBindIngPhoneActivity", "get failed ...");
		} else if (result.equals("success")) {
			Log.d("UnBindIngPhoneActivity", "success , reqId :" + reqId);
		} else {
			Log.d("UnBindIngPhoneActivity", "error happen :" + result);
		}
		EventBus.getDefault().post(new SendSmsCodeResult(result));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SendSmsCodeResult result) {
		// Dismisses whichever dialog was created last, since each click replaces progressDialog.
		if (progressDialog != null)
			progressDialog.dismiss();
		if (result.getResult() == null) {
			Toast.makeText(context, ResourceUtils.getString(context, R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			Toast.makeText(context, ResourceUtils.getString(context, R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, result.getResult(), Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SetSecurityPhoneResult result) {
		Dialog dialog = progressDialog;
		if (dialog != null)
			dialog.dismiss();

		// A null result gets the fixed failure text, while a non-"success" string is shown to the
		// user as the server sent it.
		if (result.getResult() == null) {
			Toast.makeText(context, ResourceUtils.getString(context, R.string.set_unbind_security_phone_failed), Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			Toast.makeText(context, ResourceUtils.getString(context, R.string.set_unbind_security_phone_success), Toast.LENGTH_SHORT).show();
			// Clears the security phone both in the cached user and in ManagerRegistry before
			// leaving the screen.
			User user = UserManager.getInstance().getUserMe();
			user.setSecurityPhone("");
			UserManager.getInstance().setUserMe(user);
			ManagerRegistry.Companion.getInstance().setSecurityPhone("");
			finish();
		} else {
			Toast.makeText(context, result.getResult(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the blocking unbind request off the main thread, then hands the result to the MAIN
	 * subscriber above.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(SetSecurityPhoneEvent event) {
		String result = setSecurityPhone3(event.getSmsCode(), event.getReqId());
		if (result == null) {
			Log.d("UnBindIngPhoneActivity", "set failed ...");
		} else if (result.equals("success")) {
			Log.d("UnBindIngPhoneActivity", "set security phone success");
		} else {
			Log.d("UnBindIngPhoneActivity", "error happen :" + result);
		}

		EventBus.getDefault().post(new SetSecurityPhoneResult(result));
	}

	/**
	 * Non-static inner classes used only as EventBus payloads; the subscriber's parameter type
	 * picks which handler receives each one.
	 */
	public class SetSecurityPhoneResult {
		private String result;

		public SetSecurityPhoneResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
	}

	public class SendSmsCodeResult {
		private String result;

		public SendSmsCodeResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
	}

	public class SetSecurityPhoneEvent {
		String smsCode;
		private String reqId;

		public SetSecurityPhoneEvent(String smsCode, String reqId) {
			this.smsCode = smsCode;
			this.reqId = reqId;
		}

		public String getReqId() {
			return reqId;
		}

		public String getSmsCode() {
			return smsCode;
		}
	}

	/**
	 * Carries no data, because requestSmsCode takes everything it needs from the current user and
	 * the connection.
	 */
	public class GetSmsCodeEvent {}
}
