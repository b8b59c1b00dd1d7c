/*
 * Runs a two-step verification that lets the user reset either the passcode of the bound AKey or
 * the binding of an ABKey. Pressing send starts a NotifyServerThread, which sends a
 * SecurityOperation IQ over the XMPP connection and stores the returned request id. Pressing a
 * reset button checks both code fields and shows a confirm dialog, which may open the ABKey
 * key-input screen. After that, a SecurityCheckThread submits both codes with the stored request
 * id. Both worker threads report back only by posting numbered messages to the main-thread
 * handler, and all view changes, the countdown and the final reset or unbind run from there.
 */
package ak.im.ui.activity.settings;

import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.SecurityOperation;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.task.UnbindAKeyTask;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.view.CountryRelativeLayout;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;
import ak.worker.SmsCodeSender;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ak.im.utils.Md5Util;

import ak.im.event.ToastEvent;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import ak.im.res.ActionConstants;
import ak.im.R;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

import ak.im.listener.CountdownListener;
import ak.im.utils.CountdownTimer;
import ak.im.listener.ResultCallback;

public class ResetAKeyAndPasswordActivity extends SlideBaseActivity {
    private EditText encryptedPhoneInput;
    private EditText regPhoneInput;
    private Button sendVerificationCodeButton;
    private Button resetAKeyButton;
    private Button resetAKeyPasswordButton;
    /**
     * Empty until a send succeeds; NotifyServerThread writes it on its worker thread.
     * startInspectionThread passes it to SecurityCheckThread, and a successful check clears it
     * again, so each verification needs a fresh send.
     */
    private String requestId = "";
    private CountryRelativeLayout countryLayout;
    private TextView backTitleView;
    /**
     * Reacts only to aukeyStatusUpdateAction by recolouring the header. It is registered in
     * onResume and unregistered in onPause, so it only hears broadcasts while the screen is in the
     * foreground.
     */
    private BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                refreshTitle();
            } else {
                Log.i(TAG, "other broadcast action is " +action);
            }
        }
    };

    private static final String TAG = "ResetAKeyAndPasswordActivity";
    /**
     * Created in init and destroyed in onDestroy; startCountdown hands each new countdown timer to
     * it.
     */
    private SmsCodeSender smsCodeSender;

    /**
     * Checked before a passcode reset starts, because resetAKey silently does nothing when no key
     * is working.
     */
    private boolean checkAKeyWorking() {
        if(!AKeyManager.getInstance().isWorking()){
            Toast.makeText(ResetAKeyAndPasswordActivity.this, ResourceUtils.getString(context, R.string.reset_akey_password_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Built during construction on the main thread, so the worker threads' messages are handled
     * there. Codes 116 to 122 are the only protocol between the threads and the UI, and every
     * failure path ends in updateResetButtons or in re-enabling send.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 116:// 没有网络连接
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.verification_code_no_network));
                    updateResetButtons();
                    break;
                case 117://校验成功
                    // obj is the Integer requestType that SecurityCheckThread put in its 117
                    // message. For example, 1 resets the passcode and 2 force-unbinds. Any other
                    // value only refreshes the buttons.
                    int type = (int) msg.obj;
                    switch (type){
                        case 1:
                            resetAKey();
                            break;
                        case 2:
                            forceUnbindAKey();
                            break;
                    }
                    updateResetButtons();
                    break;
                case 118://校验失败
                    String text2 = (String) msg.obj;
                    // A null obj arrives when the server gave no usable description, such as a
                    // timeout or a failed isSuccess, and then the generic verification-failed text
                    // is used.
                    if (text2 == null) {
                        text2 = ResourceUtils.getString(context, R.string.verification_code_no_ok);
                    }
                    getIBaseActivity().showToast(text2);
                    updateResetButtons();
                    break;
                case 119:// 得到服务器请求响应
                    // Only NotifyServerThread posts 119, and only after checkReqid accepted the
                    // id. The reset buttons become usable only at this point of the normal flow.
                    startCountdown();
                    showResetButtons();
                    break;
                case 120:// 发送错误处理
                    // There is no break after the toast, so control continues into case 121. That
                    // restores the send label and makes the send button clickable again, so the
                    // user can retry at once instead of waiting for a countdown.
                    String desc = (String)msg.obj;
                    String toast = null;
                    if (desc != null)
                        toast = desc;
                    else
                        toast = ResourceUtils.getString(context, R.string.send_verification_code_error_default);
                    getIBaseActivity().showToast(toast);
                case 121://倒计时结束，重置按钮的状态
                    sendVerificationCodeButton.setText(ResourceUtils.getString(sendVerificationCodeButton.getContext(), R.string.send_verification_code));
                    enableSendButton();
                    break;
                case 122://倒计时更新
                    // obj is the remaining seconds. For example, 60 is shown as "60" followed by
                    // the x_seconds_send_again text.
                    sendVerificationCodeButton.setText(msg.obj + getResources().getString(R.string.x_seconds_send_again));
                    break;
            }
        }
    };

    /**
     * Posts 60 straight away so the label changes without waiting for the first tick. Ticks post
     * 122 and the end posts 121, which re-enables send. A cancel leaves the button disabled with
     * its last label.
     */
    private void startCountdown() {
        handler.sendMessage(handler.obtainMessage(122, 60));
        CountdownTimer timer = new CountdownTimer(60, new CountdownListener() {
            @Override
            public void onEnd() {
                handler.sendEmptyMessage(121);// 重新启用“发送”按键
            }

            @Override
            public void onTick(int seconds) {
                handler.sendMessage(handler.obtainMessage(122, seconds));
            }

            @Override
            public void onCancel() {
            }
        });
        smsCodeSender.addHandler(timer);
    }

    /**
     * Asks the server to start a security operation. The message is prepared as 120 up front, so
     * every early exit shows a send error and, through the fall-through into 121, re-enables the
     * send button.
     */
    private class NotifyServerThread extends Thread {
        public NotifyServerThread() {
            super("notifyServer");
        }

        public void run() {
            Message msg;
            msg = handler.obtainMessage(120);
            IQ iq =
                    new SecurityOperation("bluetooth_shield_security_operation");
            XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
            if (conn == null) {
                Log.w(TAG, "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            // The collector is created before sending, so a reply that arrives between sendStanza
            // and nextResult is still caught by its stanza id.
            StanzaCollector collector =
                    conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            SecurityOperation result = null;
            Stanza response = null;
            try {
                conn.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "encounter excp(fail) when  reply");
                collector.cancel();
                handler.sendMessage(msg);
                return;
            }
            try {
                // nextResult returns null on timeout, and casting null succeeds, so a timeout
                // reaches the result == null branch below rather than the catch block.
                response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                result = (SecurityOperation) response;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                if (e instanceof ClassCastException) {
                    // the reply is an error IQ rather than a SecurityOperation
                    XMPPError error = ((IQ) response).getError();
                    // With internal_server_error, the condition text is parsed as a JSON Error and
                    // its description is shown. For any other condition, the descriptive text is
                    // replaced only when it is JSON holding both description and return_code with
                    // code 100112; otherwise the default send-error toast stays.
                    if (error.getCondition() == XMPPError.Condition.internal_server_error) {
                        String err = ((IQ) response).getError().getConditionText();
                        SecurityOperation.Error errObj = SecurityOperation.Error.parseJson(err);
                        Log.w(TAG, "set akeyid error text:" + err);
                        msg = handler.obtainMessage(120, errObj.getDescription());
                    } else {
                        String error_text = ((IQ) response).getError().getDescriptiveText();
                        if (!TextUtils.isEmpty(error_text)) {
                            JSONObject jsonObject = JSON.parseObject(error_text);
                            if (jsonObject.containsKey("description") && jsonObject.containsKey("return_code")){
                                long err_code = jsonObject.getLong("return_code");
                                if(err_code == 100112L) {
                                    msg = handler.obtainMessage(120, jsonObject.getString("description"));
                                }
                            }
                        }
                    }
                }
                handler.sendMessage(msg);
                Log.e(TAG, "encounter excp(fail) when reply result");
                return;
            }
            // Both a timeout and a request id rejected by checkReqid keep the prepared 120 with a
            // null obj, which shows send_verification_code_error_default and re-enables send.
            if (result == null) {
                Log.e(TAG, "response is null when  reply result");
            } else {
                String reqid = result.getReqId();
                if (!SecurityOperation.checkReqid(reqid)) {//校验失败
                    Log.e(TAG, "reqid error!");
                } else {//校验成功
                    // Stored before 119 is posted, so requestId is already set by the time the
                    // reset buttons become clickable.
                    requestId = result.getReqId();
                    msg = handler.obtainMessage(119);
                }
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Submits the two entered codes together with the request id. All inputs are copied at
     * construction, so edits made while the request is in flight do not change it. requestType is
     * passed through unchanged to the 117 message.
     */
    private class SecurityCheckThread extends Thread {
        private String regcode;
        private String seccode;
        private String reqId;
        private int requestType;

        public SecurityCheckThread(int type, String seccode, String regcode, String reqId) {
            super("InspectionThread");
            requestType = type;
            this.seccode = seccode;
            this.regcode = regcode;
            this.reqId = reqId;
            // Only the presence of each code is logged, masked as ***; the request id is logged in
            // full.
            Log.i(TAG, "seccode "+" " + (TextUtils.isEmpty(seccode) ? "" : "***"));
            Log.i(TAG, "regcode "+" " + (TextUtils.isEmpty(regcode) ? "" : "***"));
            Log.i(TAG, "reqId " + reqId);
        }

        public void run() {
            Message msg;
            // The default outcome is 118, verification failed, with no text, so the handler falls
            // back to verification_code_no_ok.
            msg = handler.obtainMessage(118);
            IQ iq = new SecurityOperation(seccode, regcode, reqId);
            XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
            if (conn == null) {
                Log.w(TAG, "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            StanzaCollector collector =
                    conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            SecurityOperation result = null;
            Stanza response = null;
            try {
                conn.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                String errString = e.getMessage();
                // A send error whose message contains "Not connected to server" is reported as
                // 116, no network; every other send error keeps 118.
                if(errString != null && errString.contains("Not connected to server"))
                    msg = handler.obtainMessage(116);
                Log.e(TAG, "encounter excp(fail) when  reply");
                handler.sendMessage(msg);
                return;
            }

            try {
                response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                result = (SecurityOperation) response;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                if (e instanceof ClassCastException) {
                    // the reply is an error IQ rather than a SecurityOperation
                    XMPPError error = ((IQ) response).getError();
                    // Only internal_server_error yields the server's description. Other error IQs
                    // and other exceptions keep the bare 118.
                    if (error.getCondition() == XMPPError.Condition.internal_server_error) {
                        String err = ((IQ) response).getError().getConditionText();
                        SecurityOperation.Error errObj = SecurityOperation.Error.parseJson(err);
                        Log.w(TAG, "set akeyid error text:" + err);
                        msg = handler.obtainMessage(118, errObj.getDescription());
                    }
                }
                handler.sendMessage(msg);
                Log.e(TAG, "encounter excp(fail) when reply result");
                return;
            }
            // Unlike the notify thread, a timeout here is reported as 116, the no-network toast,
            // and not as a failed check.
            if (result == null) {
                msg = handler.obtainMessage(116);
                Log.e(TAG, "response is null when  reply result");
            } else {
                // A reply that is not a success keeps 118 with a null obj, so the default
                // verification-failed text is shown.
                if (!result.isSuccess()) {//校验失败
                    Log.e(TAG, "reqid error!");
                } else {//校验成功
                    // Clearing the id forces a new send before another attempt. The 117 message
                    // carries requestType so the handler knows which reset to run.
                    requestId = "";
                    msg = handler.obtainMessage(117, requestType);
                }
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * The registration code field is checked first, and || short-circuits, so at most one toast is
     * shown even when both fields are empty.
     */
    private boolean checkInputs() {
        if (!checkCodeNotEmpty(regPhoneInput.getText().toString())
                || !checkCodeNotEmpty(encryptedPhoneInput.getText().toString())) {
            return false;
        }
        return true;
    }

    /**
     * Whitespace-only input counts as empty, and both fields share the same error toast.
     */
    private boolean checkCodeNotEmpty(String code) {
        if (code.trim().isEmpty()) {
            getIBaseActivity().showToast(
                    ResourceUtils.getString(context, R.string.verification_code_err_1));
            return false;
        }
        return true;
    }


    /**
     * Called from the handler after a successful type 1 check, and does nothing if the key stopped
     * working in the meantime. No scheduler is given, so updateAKeyPasscodeOff runs synchronously
     * inside subscribe on the main thread. Only a true result finishes the activity.
     */
    private void resetAKey() {
        if(AKeyManager.getInstance().isWorking()){

            final AKey aKey = AKeyManager.getInstance().getWorkingAKey();
            final String currentName = aKey.getName();
            // Any exception thrown by updateAKeyPasscodeOff is delivered to onError by
            // Observable.create, so it shows the failure toast instead of crashing.
            Observable.<Boolean>create(e -> updateAKeyPasscodeOff(currentName, aKey, e))
                    .subscribe(new ApiObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(R.string.reset_akey_password_failure)));
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            String desc;
                            if (aBoolean){
                                desc = StringUtils.getStrByResId(R.string.reset_akey_password_succ);
                                finish();
                            } else {
                                desc = StringUtils.getStrByResId(R.string.reset_akey_password_failure);
                            }

                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(desc));
                        }
                    });
        }
    }

    /**
     * The unbind task runs even without a working key. The user only gets a warning toast, and the
     * connection flag is passed on to the task.
     */
    private void forceUnbindAKey() {
        boolean isConnected = AKeyManager.getInstance().isWorking();
        if (!isConnected)
            Toast.makeText(ResetAKeyAndPasswordActivity.this, ResourceUtils.getString(context, R.string.reset_abkey_no_con_hint), Toast.LENGTH_SHORT).show();
        startForcedUnbindABKeyTask(isConnected);
    }

    /**
     * Only a successful result disables the reset-key button and closes the screen; on failure the
     * screen stays open for another try.
     */
    public void startForcedUnbindABKeyTask(boolean isConnected) {
        final UnbindAKeyTask task = new UnbindAKeyTask(context, isConnected, new ResultCallback() {
            @Override
            public void onResult(boolean ret) {
                if (ret) {
                    hideResetAKeyButton();
                    finish();
                }
            }
        });
        task.exec();
    }

    private void bindListeners() {
        backTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendVerificationCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Send is disabled before the thread starts, so repeated taps cannot start several
                // NotifyServerThreads. A failed send re-enables it through 120/121, and a
                // successful one through the countdown's end.
                disableSendButton();
                notifyServer();
            }
        });

        resetAKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetAKeyClicked();
            }
        });

        resetAKeyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPasswordClicked();
            }
        });

        countryLayout.setOnClickListener(this::onCountryClick);
    }

    /**
     * Reads the fields at click time and passes the encrypted-phone text as the security code and
     * the registration text as the registration code, together with the current requestId.
     */
    private void startInspectionThread(int requestTyep) {
        String encryptedPhone = encryptedPhoneInput.getText().toString();
        String regcode = regPhoneInput.getText().toString();
        new SecurityCheckThread(requestTyep, encryptedPhone, regcode, requestId).start();
    }

    /**
     * Sets the key's passcode to the MD5 of the default passcode with the switch "off". Only on
     * success is the cached user's passcode switch turned off and the user stored again. The
     * boolean is emitted exactly once, followed by completion.
     */
    private static void updateAKeyPasscodeOff(String aKeyName, AKey aKey, ObservableEmitter<Boolean> emitter) throws Exception {
        boolean b = AKeyManager.getInstance().updateAskey(aKeyName, Md5Util.MD5Encode(StringUtils.getDefaultPasscode()), aKey.getType(),
                "off");
        if (b) {
            User user = UserManager.getInstance().getUserMe();
            if (user != null)
                user.setPasscodeSwitch(false);
            UserManager.getInstance().setUserMe(user);
        }
        emitter.onNext(b);
        emitter.onComplete();
    }

    private void onCountryClick(View view) {
        AkeyChatUtils.startSelectCountry(this);
    }

    /**
     * A passcode reset (type 1) requires a working key, but a key reset (type 2) does not. When
     * tryStartKeyInput opens the key-input screen, verification waits for onActivityResult;
     * otherwise the reset buttons are disabled and the check starts here.
     */
    private void onConfirmDialog(AKeyDialog dialog, int requestTyep, View view) {
        dialog.dismiss();
        if (requestTyep == 1) {
            if (!checkAKeyWorking()) {
                return;
            }
        }

        if (!tryStartKeyInput(requestTyep)) {
            hideResetButtons();
            startInspectionThread(requestTyep);
        }
    }

    /**
     * The view parameter is unused; it only fits the dialog's click-listener shape.
     */
    private static void dismissDialog(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private void notifyServer() {
        new NotifyServerThread().start();
    }

    /**
     * Visibility is set first, and then updateResetButtons enables each button only if its key
     * type is bound.
     */
    private void showResetButtons() {
        resetAKeyPasswordButton.setVisibility(View.VISIBLE);
        resetAKeyButton.setVisibility(View.VISIBLE);
        updateResetButtons();
    }

    private void onResetAKeyClicked() {
        if (!checkInputs()) {
            return;
        }
        showResetDialog(2);
    }

    /**
     * When the passcode switch is off, an extra yes/no dialog comes first, and "yes" leads to the
     * same type 1 reset dialog.
     */
    private void onResetPasswordClicked() {
        if (!checkInputs()) {
            return;
        }

        if (!AKeyManager.getInstance().isPasscodeSwitchOn()) {
            showResetConfirmDialog();
        } else {
            showResetDialog(1);
        }
    }

    /**
     * The button is made unclickable and given the pressed background; its visibility is not
     * changed.
     */
    private void hideResetAKeyButton() {
        setRedButtonState(resetAKeyButton, false);
    }

    private void hideResetAKeyPasswordButton() {
        setRedButtonState(resetAKeyPasswordButton, false);
    }

    private void hideResetButtons() {
        hideResetAKeyPasswordButton();
        hideResetAKeyButton();
    }

    /**
     * The passcode button follows isBindAKey and the key button follows isBindABKey, so an account
     * with only one key type keeps the other button unclickable.
     */
    private void updateResetButtons() {
        if (!AKeyManager.getInstance().isBindAKey()) {
            setRedButtonState(resetAKeyPasswordButton, false);
        } else {
            setRedButtonState(resetAKeyPasswordButton, true);
        }

        if (!AKeyManager.getInstance().isBindABKey()) {
            setRedButtonState(resetAKeyButton, false);
        } else {
            setRedButtonState(resetAKeyButton, true);
        }
    }

    private void disableSendButton() {
        setPositiveButtonState(sendVerificationCodeButton, false);
    }

    private void enableSendButton() {
        setPositiveButtonState(sendVerificationCodeButton, true);
    }

    /**
     * Returns quietly on a null button. The background resource is what shows the enabled or
     * disabled state, since clickability alone does not change how the button looks.
     */
    private void setPositiveButtonState(Button resendButton, boolean bEnable) {
        if (resendButton == null) {
            return;
        }

        resendButton.setClickable(bEnable);
        if (!bEnable) {
            resendButton.setBackgroundResource(R.drawable.btn_positive_pressed);
        } else {
            resendButton.setBackgroundResource(R.drawable.btn_positive_selector);
        }
    }

    private void setRedButtonState(Button redButton, boolean bEnable) {
        if (redButton == null) {
            return;
        }

        redButton.setClickable(bEnable);
        if (!bEnable) {
            redButton.setBackgroundResource(R.drawable.red_button_frame_pressed);
        } else {
            redButton.setBackgroundResource(R.drawable.red_button);
        }
    }

    private void showResetConfirmDialog() {
        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this.context);
        alertDlgBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDlgBuilder.setTitle(getResources().getString(R.string.reset_operation_hint));
        alertDlgBuilder.setMessage(ResourceUtils.getString(context, R.string.no_akey_password_retset_hint));
        // The dialog cannot be cancelled, so the user has to choose yes or no.
        alertDlgBuilder.setCancelable(false);
        alertDlgBuilder.setPositiveButton(ResourceUtils.getString(context.getResources(), R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showResetDialog(1);
            }
        });

        alertDlgBuilder.setNegativeButton(ResourceUtils.getString(context, R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDlgBuilder.create();
        AutoSizeUtils2.cancelAutoSize(this);
        alert.show();
    }

    /**
     * requestCode: 1 ->重置口令 2->重置蓝牙盾
     */
    private void showResetDialog(int requestTyep) {
        // Any type other than 1 or 2 gives a dialog with an empty message.
        String message = "";
        switch (requestTyep) {
            case 1:
                message = ResourceUtils.getString(context, R.string.reset_akey_password_hint);
                break;
            case 2:
                message = ResourceUtils.getString(context, R.string.reset_akey_hint);
                break;
            default:
                break;
        }
        final AKeyDialog dialog = new AKeyDialog(this.context);
        dialog.setTitle(context.getResources().getString(R.string.reset_operation_hint));
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(ResourceUtils.getString(context.getResources(), R.string.yes), view -> onConfirmDialog(dialog, requestTyep, view))
                .setNegativeButton(ResourceUtils.getString(context, R.string.no), view -> dismissDialog(dialog, view));
        dialog.show();
    }

    /**
     * Returns true only when an ABKey is bound, a key is working and the working key is an ABKey.
     * Type 1 maps to request code 83 and type 2 to 82, and onActivityResult uses these codes to
     * resume. For example, type 2 opens the screen with 82, and a RESULT_OK for 82 starts
     * startInspectionThread(2).
     */
    private boolean tryStartKeyInput(int requestCode) {
        if (AKeyManager.getInstance().isBindABKey() && AKeyManager.getInstance().isWorking()) {
            int reqId = -1;
            switch (requestCode) {
                case 1:
                    reqId = 83;
                    break;
                case 2:
                    reqId = 82;
                    break;
            }
            AKey key = AKeyManager.getInstance().getWorkingAKey();
            if (key instanceof ABKey) {
                ABKeyKeyInputActivity.startABKeyKeyInputActiviy(this, reqId, (ABKey) key);
                return true;
            }
            // If the working key is not an ABKey, no input screen is opened and verification
            // starts directly.
        }
        return false;
    }

    private void init() {
        // The views must be found before bindListeners, because the listeners are attached to
        // those fields.
        initView();
        bindListeners();
        smsCodeSender = new SmsCodeSender();
        smsCodeSender.initilize("ResetAKeyAndPasswordActivity SMS Code Sender");
    }

    private void initView() {
        backTitleView = findViewById(R.id.tv_title_back);
        encryptedPhoneInput = findViewById(R.id.encrypted_phone_input_et);
        regPhoneInput = findViewById(R.id.reg_phone_input_et);
        sendVerificationCodeButton = findViewById(R.id.send_verification_code);
        resetAKeyButton = findViewById(R.id.reset_akey_btn);
        resetAKeyPasswordButton = findViewById(R.id.reset_akey_password_btn);
        countryLayout = findViewById(R.id.country_relative_layout);
    }

    private void refreshTitle() {
        View title = findViewById(R.id.main_head);
        // The header and back button take the secure or insecure colours, depending on
        // AKeyManager.isSecurity at call time.
        if (AKeyManager.isSecurity()) {
            title.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backTitleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTitleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled key input starts no verification and leaves the
        // buttons as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 82:// 重置蓝牙盾
                    if (resultCode == RESULT_OK) {
                        hideResetButtons();
                        startInspectionThread(2);
                    }
                    break;
                case 83:// 重置口令

                    if (resultCode == RESULT_OK) {
                        hideResetButtons();
                        startInspectionThread(1);
                    }
                    break;

                // A result with null data is ignored. Otherwise the two extras are shown as
                // "name(number)".
                case 84:
                    if (data != null) {
                        String mCountryCurrentName = data.getStringExtra("countryName");
                        String mCountryCurrentNumber = data.getStringExtra("countryNumber");
                        countryLayout.setmCountryCurrentText(mCountryCurrentName + "(" + mCountryCurrentNumber + ")");
                    }
                    break;

                default:
                    break;
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or Android throws when content is
        // already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_akey_and_password);
        init();
    }

    @Override
    protected void onDestroy() {
        // The sender created in init is shut down before the activity is torn down.
        smsCodeSender.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(titleReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is refreshed on every resume, because status broadcasts sent while paused were
        // not received.
        refreshTitle();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, titleReceiver, filter);
    }
}
