/*
 * Runs the screen where the signed-in user binds a security phone number in two server round
 * trips. Tapping the code button validates the number and posts a request to EventBus. An async
 * subscriber then sends a SecurityPhoneIQ over the XMPP connection and waits for its reply, and
 * posts a result event that a main-thread subscriber turns into a toast, a 60-step countdown and
 * an enabled set button. Tapping the set button posts a second request carrying the SMS code and
 * the reqId from the first reply. Its async subscriber sends a second IQ and, on success, stores
 * the phone and returns the number to the caller.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.module.SecurityPhone;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.SlideBaseActivity;
import ak.im.ui.view.CountryRelativeLayout;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.smack.ErrorParser;
import ak.smack.SecurityPhoneIQ;
import ak.worker.SmsCodeSender;

import android.app.Activity;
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ak.im.event.SecurityPhoneChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import ak.im.listener.CountdownListener;
import ak.im.utils.CountdownTimer;

public class BindIngPhoneActivity extends SlideBaseActivity {

    private static final String TAG = "BindIngPhoneActivity";

    /**
     * Marker that both IQ helpers return on success. Any other non-null return is server error
     * text to show as a toast, and null means a generic failure.
     */
    private static final String SUCCESS_STRING = "success";

    private TextView titleView;
    /**
     * Created in init and destroyed in onDestroy; each successful code request hands it a new
     * countdown timer.
     */
    private SmsCodeSender smsWorker;

    private Button getCodeButton = null;
    private Button setButton = null;
    private EditText phoneInput = null;
    private EditText codeInput = null;
    private CountryRelativeLayout countryLayout;
    private ProgressDialog progressDialog = null;

    /**
     * Full number the last code request was sent for, written on the async thread by
     * requestSmsCode. The set button compares it with the current input, the set IQ sends it, and
     * the success result returns it to the caller.
     */
    private String wholePhone =null;

    /**
     * Replaced by the server's object when a code request succeeds; its reqId must be non-null
     * before a set request is posted, and its phone is stored on success.
     */
    private SecurityPhone securityPhone =new SecurityPhone();

    //定时器处理改变控件内容
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            // What 1 is a countdown tick whose arg1 holds the value passed to onCountdownTick; it
            // arrives through this handler so the button text is changed on the handler's thread.
            if(msg.what == 1) {
                // Pads single digits to two places, so a tick of 7 shows "07" before the suffix
                // text while 12 shows "12".
                if (msg.arg1 <= 9) {
                    getCodeButton.setText("0" + msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
                } else {
                    getCodeButton.setText(msg.arg1 + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
                }
            }
            // What 2 is sent once by onCountdownEnd and lets the user request another code.
            if(msg.what == 2) {
                resetGetCodeButton();
            }
        };
    };

    /**
     * Undoes startCountdown: the code button becomes clickable again and the phone field editable,
     * so a different number can be entered.
     */
    private void resetGetCodeButton(){
        getCodeButton.setTextColor(Color.parseColor("#808080"));
        getCodeButton.setText(ResourceUtils.getString(context, R.string.resend_btn));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setClickable(true);
        phoneInput.setEnabled(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.setFocusable(true);
    }
    // 检查手机号
    private boolean checkPhone() {
        TextView tv = phoneInput;
        String phoneNum = phoneInput.getText().toString().trim();

        String defaultCountryCode = "86";
        // AkeyChatUtils.isEmpty is passed the tip text and returns true when the field has no
        // content, which makes the whole check false.
        if (!AkeyChatUtils.isEmpty(phoneInput, ResourceUtils.getString(context,R.string.modify_phonenumber_tips))) {
            // For country code 86 the bare trimmed input is compared with the user's own phone;
            // for any other code the comparison uses "00" plus the country code plus the input,
            // e.g. code 44 and 7700 gives "00447700".
            if (defaultCountryCode.equals(countryLayout.getCountryCode())) {
                if (!AkeyChatUtils.isMobileNumber(phoneInput)) {
                    return false;
                }
                // 如果是用户自己的手机号，则不能发送验证码
                return !checkNotOwnPhone(tv, phoneNum);
            } else {
                phoneNum = "00" + countryLayout.getCountryCode() + phoneInput.getText().toString().trim();
                if (!AkeyChatUtils.isCountryMobileNumber(phoneInput)) {
                    return false;
                }
                // checkNotOwnPhone returns true when the number matches the user's own phone (and
                // shows a toast), so the result is negated: a match blocks the request.
                return !checkNotOwnPhone(phoneInput, phoneNum);
            }
        } else {
            return false;
        }
    }

    // 检查验证码
    private boolean checkCode() {
        // Only presence is checked here; the code's correctness is decided by the server in
        // setSecurityPhone2.
        if (!AkeyChatUtils.isEmpty(codeInput, ResourceUtils.getString(context,R.string.input_binding_code))) {
            return true;
        }
        return false;
    }

    /**
     * Country code used by requestSmsCode; starts from the account's code and is replaced when a
     * country is picked in onActivityResult.
     */
    private String countryCode =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since a window feature cannot be
        // requested after content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);
        // Paired with the unregister in onDestroy; the request and result subscribers below
        // receive nothing until this runs.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SMS worker that holds the countdown timers added after each successful code
        // request.
        smsWorker.destroy();
        EventBus.getDefault().unregister(this);
    }
    private void init() {
        smsWorker = new SmsCodeSender();
        smsWorker.initilize("sms send worker for bind phone");
        titleView = (TextView) findViewById(R.id.tv_title_back);

        titleView.setOnClickListener(v -> onBackClick(v));
        phoneInput = (EditText) findViewById(R.id.binding_phone_input_txt);
        codeInput = (EditText) findViewById(R.id.binding_get_code_txt);
        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        // Falls back from the account's stored country name to the first entry of the country data
        // for this code; when the code is null the label is left as the layout shows it.
        String code = AccountManager2.getInstance().getCountryCode();
        countryCode = code;
        if (code != null) {
            String countryName = "";
            if (!TextUtils.isEmpty(AccountManager2.getInstance().getCountryName())) {
                countryName = AccountManager2.getInstance().getCountryName();
            } else {
                countryName = AKApplication.getCountryDate(code).get(0);
            }
            countryLayout.setmCountryCurrentText(countryName + "(+" + code + ")");
        }
        countryLayout.setOnClickListener(v -> onCountryClick(v));
        getCodeButton = (Button) findViewById(R.id.get_bind_phone_btn);
        setButton = (Button) findViewById(R.id.set_btn);
        // The set button stays disabled until a code request succeeds, because the set IQ needs
        // the reqId from that reply.
        setButton.setEnabled(false);
        setButton.setBackgroundResource(R.drawable.green_button_frame_can_not_presse);
        // 给获取验证码按钮添加点击事件
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 如果当前输入法是打开的，则关闭
                View view = getCurrentFocus();
                // The keyboard is only hidden when some view has focus, since getCurrentFocus can
                // return null.
                if (view != null) {
                    hideKeyboard(view.getWindowToken());
                }
                // 判断输入是否合法
                if (!checkPhone()) {
                    return;
                }
                // 显示等待框
                progressDialog = new ProgressDialog(context);
                String alertMessage = ResourceUtils.getString(context,R.string.get_smscode_for_securityPhone);
                progressDialog.setTitle(alertMessage + "");
                // Not cancelable, so the dialog stays until the SendCodeResult subscriber
                // dismisses it.
                progressDialog.setCancelable(false);
                if (context instanceof Activity) {
                    AutoSizeUtils2.cancelAutoSize((Activity) context);
                }
                progressDialog.show();
                // The request is handled by onEventAsync(SendCodeRequest) on a background thread,
                // keeping the blocking IQ wait off the main thread.
                EventBus.getDefault().post(new SendCodeRequest());
            }
        });

        // 给设置按钮添加事件
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 如果当前输入法是打开的，则关闭
                View view1 = getCurrentFocus();
                if (view1 != null) {
                    hideKeyboard(view1.getWindowToken());
                }
                // 判断输入是否合法
                String smsCode = codeInput.getText().toString().trim();
                Log.d(TAG, "start verification Code task");
                // Built from the country layout's current code, while requestSmsCode built
                // wholePhone from the countryCode field.
                String phoneStr = AkeyChatUtils.getWholePhone(countryLayout.getCountryCode(), phoneInput.getText().toString().trim());
                Log.d(TAG,"reqId :" + securityPhone.getReqId());
                // Null means no code request has reached requestSmsCode yet.
                if(wholePhone == null){
                    Log.d(TAG ,"phone num is null");
                    return;
                }

                // Rejects the set request when the number was edited after the code was sent, so
                // the code is only submitted for the number it was sent to.
                if(!wholePhone.equals(phoneStr)){
                    getIBaseActivity().showToast(R.string.phone_num_not_same);
                    return;
                }
                Log.d(TAG,"phone num douable check is OK");
                // All three conditions must hold: a valid non-own number, a non-empty code and a
                // reqId from a successful code request.
                if (checkPhone() && checkCode() && securityPhone.getReqId() != null ) {

                    progressDialog = new ProgressDialog(context);

                    String message  = ResourceUtils.getString(context, R.string.set_securityPhone_by_smsCode);

                    progressDialog.setTitle(message + "");

                    progressDialog.setCancelable(false);

                    if(context instanceof Activity){
                        AutoSizeUtils2.cancelAutoSize((Activity) context);
                    }
                    progressDialog.show();
                    // The reqId is read here on the main thread and carried in the event to
                    // onEventAsync(SetPhoneRequest).
                    EventBus.getDefault().post(new SetPhoneRequest(smsCode,securityPhone.getReqId()));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of request code 25 that carries data updates the country; any
        // other result leaves countryCode and the label unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 25 && data != null) {
            String country = data.getStringExtra("countryName");
            String newCountryCode = data.getStringExtra("countryNumber");
            // Updates the field that requestSmsCode reads, so the next code request uses the
            // picked country.
            countryCode = newCountryCode;
            countryLayout.setmCountryCurrentText(ResourceUtils.
                    getString(context, R.string.country_code_format, country, newCountryCode));
        }
    }
    //获取验证码结果
    public class SendCodeResult {
        private String result;

        /**
         * Holds the return value of requestSmsCode and follows the same three-way rule as
         * SUCCESS_STRING.
         */
        public SendCodeResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }
    //设置用户绑定手机号结果
    public class SetPhoneResult {
        private String result;

        public SetPhoneResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }
    //设置手机号请求
    public class SetPhoneRequest{
        private String reqId;
        String smsCode;
        /**
         * Carries the SMS code and reqId from the main thread to the async subscriber, so the
         * background IQ does not read the input fields.
         */
        public SetPhoneRequest(String smsCode,String reqId){
            this.smsCode = smsCode;
            this.reqId = reqId;
        }

        public String getReqId() {
            return reqId;
        }

        public String getSmsCode(){
            return smsCode;
        }
    }
    // 设置用户绑定手机号
    private String setSecurityPhone2(String smsCode, String reqId) {
        SecurityPhoneIQ request = null;
        //创建请求包
        request = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), wholePhone,
                smsCode, reqId, false);
        //获取连接
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        // Returns null here, so the result subscriber shows the generic set-failed toast.
        if (conn == null) {
            Log.w(TAG, "connection is null set security phone failed");
            return null;
        }
        // 根据请求包的ID注册监听器
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        // 发送请求包
        try {
            // The collector is created before sending so a reply that arrives quickly is not
            // missed; on a send error it is cancelled and a network error text is returned for the
            // toast.
            conn.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  set security phone");
            collector.cancel();
            return ResourceUtils.getString(BroadcastHelper.getResource(), R.string.net_err_op_failed);
        }

        Stanza packet = null;
        SecurityPhoneIQ response = null;
        // 接收回复
        try {
            // Blocks up to Smack's default reply timeout; a null packet means the timeout elapsed
            // and gives the generic failure.
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (packet == null) {
                Log.w(TAG, "packet is null");
                return null;
            }
            // A reply that is not a SecurityPhoneIQ, such as an error IQ, throws
            // ClassCastException here and is handled in the catch block.
            response = (SecurityPhoneIQ) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // For an error IQ, the child element XML is run through ErrorParser and then parsed as
            // JSON, and its "description" becomes the toast text; if either step fails, the IQ's
            // error condition text is returned.
            if (e instanceof ClassCastException) {
                IQ errorPacket = (IQ) packet;
                String errorString = null;
                if (errorPacket.getType() == IQ.Type.error) {
                    try {
                        String errorTxt = errorPacket.getChildElementXML().toString();
                        errorString = ErrorParser.parseErrorText(errorTxt);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Log.w(TAG, "set security phone error text:" + errorString);
                    try {
                        JSONObject tmpObj = JSON.parseObject(errorString);
                        return tmpObj.getString("description");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                String errorTxt = errorPacket.getError().getConditionText();
                Log.w(TAG, "set security phone error text:" + errorTxt);
                return errorTxt;
            }
            Log.w(TAG, "encounter excp(fail) when set security phone result");
            return null;
        } finally {
            // Runs on every exit from the try, so the collector filter is removed on timeout, cast
            // failure and success alike.
            collector.cancel();
        }

        SecurityPhoneIQ cResponse = response;
        boolean suc = cResponse.isSuccess();
        if (!suc) {// 设置失败
            return null;
        }
        // Stores the phone number from the object returned by the code request, then updates the
        // sync version for "my_private_info" from the reply.
        ManagerRegistry.Companion.getInstance().setSecurityPhone(securityPhone.getmPhoneNum());
        //更新版本号
        SyncManager.getSingleton().updateSyncInfo("my_private_info",cResponse.getVersionCode());
        return SUCCESS_STRING;
    }
    //获取验证码请求
    public class SendCodeRequest{

    }

    /**
     * ASYNC delivery runs the blocking code request on a background thread; the result is always
     * posted back, including null, so the dialog is always dismissed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SendCodeRequest event) {
        String errorMessage = requestSmsCode();
        if(errorMessage == null){
            Log.d(TAG ,"get failed ...");
        }else if(errorMessage.equals(SUCCESS_STRING)){
            Log.d(TAG,"success , reqId :" + securityPhone.getReqId());
        }else {
            Log.d(TAG,"error happen :" + errorMessage);
        }
        EventBus.getDefault().post(new SendCodeResult(errorMessage));
    }

    /**
     * Runs on the main thread because it touches the dialog, toasts and the activity result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetPhoneResult result) {
        // 关闭等待框
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        String errorMessage = result.getResult();
        if (errorMessage == null) {
            getIBaseActivity().showToast(R.string.set_security_phone_failed);
        } else if (SUCCESS_STRING.equals(errorMessage)) {
            getIBaseActivity().showToast(R.string.set_security_phone_success);
            // 设置绑定手机号成功后，返回结果并关闭页面
            Intent intent = new Intent();
            // Returns the number the code was requested for under the "SecurityPhone" extra with
            // RESULT_OK before closing.
            intent.putExtra("SecurityPhone", wholePhone);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            getIBaseActivity().showToast(result.getResult());
        }
    }
    //获取验证码结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendCodeResult result) {
        // 关闭等待框
        String errorMessage = result.getResult();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // Null gives a generic retry toast; any other non-success string is the server's
        // description and is shown as is.
        if (errorMessage == null) {
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);
        } else if (SUCCESS_STRING.equals(errorMessage)) {
            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            // 通过sms code获取验证码成功，按钮变灰，等待60s
            startCountdown();
            // Only a successful code request enables the set button, since only then does
            // securityPhone hold a reqId.
            setButton.setEnabled(true);
            setButton.setBackgroundResource(R.drawable.btn_positive_selector);
            // 60s计时器线程
            CountdownTimer cMainTimer = new CountdownTimer(60, new CountdownListener() {

                @Override
                public void onEnd() {
                    onCountdownEnd();
                }

                @Override
                public void onTick(int millisUntilFinished) {
                    onCountdownTick(millisUntilFinished);
                }

                @Override
                public void onCancel() {
                }
            });
            // The timer's tick and end callbacks reach the button through the handler messages 1
            // and 2.
            smsWorker.addHandler(cMainTimer);
        } else {
            getIBaseActivity().showToast(result.getResult());
        }
    }
    private String requestSmsCode() {

        // Stored before sending so the set step can later check that the number was not changed.
        wholePhone = AkeyChatUtils.getWholePhone(countryCode,phoneInput.getText().toString().trim());

        SecurityPhoneIQ request = null;

        // The trailing true and the null code and reqId mark this IQ as a code request; the set
        // step sends the same IQ type with false.
        request = new SecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), wholePhone,null,null,true);

        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();

        // Returns null so the result subscriber shows the generic SMS failure toast.
        if(conn == null){
            Log.w(TAG,"connection is null get sms code failed");
            return null;
        }
        StanzaFilter filter = new StanzaIdFilter(request.getStanzaId());
        StanzaCollector collector = conn.createStanzaCollector(filter);
        try {
            conn.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG,"encounter excp(fail) when  get sms code");
            collector.cancel();
            return ResourceUtils.getString(BroadcastHelper.getResource(), R.string.net_err_op_failed);
        }

        Stanza packet = null;
        SecurityPhoneIQ response = null;
        try {
            // On timeout the packet is null and the cast yields a null response, which is caught
            // by the null check after this block.
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());

            response = (SecurityPhoneIQ) packet;

            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike setSecurityPhone2, any failure while parsing the error text returns null
            // here, giving the generic toast.
            if (e instanceof ClassCastException) {
                IQ errorPacket = (IQ) packet;

                String errorString = null;

                try {
                    String errorTxt = errorPacket.getChildElementXML().toString();

                    errorString = ErrorParser.parseErrorText(errorTxt);
                    Log.w(TAG, "get sms code error text:" + errorString);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return  null;
                }
                try {
                    JSONObject tmpObj = JSON.parseObject(errorString);
                    return tmpObj.getString("description");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
            Log.w(TAG, "encounter excp(fail) when get sms code result");
            return null;
        } finally {
            collector.cancel();
        }
        SecurityPhoneIQ cResponse = response;
        if (cResponse == null) {
            Log.w(TAG, "response is null when  get sms code");
            return null;
        }
        boolean suc = cResponse.isSuccess();
        if (suc) {
            // Keeps the server's SecurityPhone, whose reqId the set step requires.
            securityPhone = cResponse.getSecurityPhone();
            return SUCCESS_STRING;
        } else {
            return null;
        }
    }


    /**
     * 判断输入的手机号是否与自己手机号一样
     * @param message 输入框
     * @param phoneNum 待验证的手机号
     * @return true 是用户自己的手机号；false 不是用户自己的手机号
     */
    private boolean checkNotOwnPhone(TextView message, String phoneNum) {
        // Compares the given string with the user's phone exactly, so the caller decides whether a
        // country prefix is included.
        String myPhone = UserManager.getInstance().getUserMe().getPhone();
        if (phoneNum.equals(myPhone)) {
            getIBaseActivity().showToast(ResourceUtils.getString(BroadcastHelper.get(),R.string.phone_number_not_me));
            return true;
        }
        return false;
    }

    // 点击back按钮返回
    private void onBackClick(View v) {
        finish();
    }

    /**
     * 点击国家按钮
     */
    private void onCountryClick(View v) {
        // The picked country comes back through onActivityResult.
        AkeyChatUtils.startSelectCountry(BindIngPhoneActivity.this);
    }

    // 验证码倒计时开始，按钮变灰
    private void startCountdown() {
        // Locks both the button and the phone field during the countdown, so the number cannot
        // change while the sent code is pending.
        getCodeButton.setFocusable(false);
        getCodeButton.setTextColor(Color.parseColor("#a4a4a4"));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setText("60" + ResourceUtils.getString(context, R.string.x_seconds_send_again_resetpassed));
        getCodeButton.setClickable(false);
        phoneInput.setEnabled(false);
        phoneInput.setFocusable(false);
        phoneInput.setFocusableInTouchMode(false);
    }
    // 倒计时结束，恢复按钮
    private void onCountdownEnd() {
        // Message 2 makes the handler call resetGetCodeButton.
        Handler handler = BindIngPhoneActivity.this.handler;
        handler.sendMessage(handler.obtainMessage(2));
    }

    // 定时器到时间，刷新按钮的显示
    private void onCountdownTick(int arg1) {
        Handler handler = BindIngPhoneActivity.this.handler;
        // The tick value travels as arg1 of message 1 for the handler to display.
        Message msg = handler.obtainMessage(1, arg1, 0);
        handler.sendMessage(msg);
    }

    private void updateTitleTheme() {
        View titleBar;
        titleBar = findViewById(R.id.main_head_binding_phone);
        // Picks the title bar colour and back-button background from whether AKeyManager reports
        // the secure state.
        if(AKeyManager.isSecurity()){
            titleBar.setBackgroundColor(this.getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleBar.setBackgroundColor(this.getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Repaints the title when the key-status broadcast arrives; other actions are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                updateTitleTheme();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is in the foreground.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        // The title is also refreshed right away, because a status change during the pause was not
        // received.
        AkeyChatUtils.registerNewReceiver(this, receiver, intentFilter);
        updateTitleTheme();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SetPhoneRequest request) {
        // Same three-way result as the code request; the result is posted even when null so the
        // waiting dialog closes.
        String errorMessage = setSecurityPhone2(request.getSmsCode(),request.getReqId());
        if(errorMessage == null){
            Log.d(TAG,"set failed ...");
        }else if(errorMessage.equals(SUCCESS_STRING)){
            Log.d(TAG,"set security phone success");
        }else {
            Log.d(TAG,"error happen :" + errorMessage);
        }
        EventBus.getDefault().post(new SetPhoneResult(errorMessage));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityPhoneChangedEvent e) {
        User user = UserManager.getInstance().getUserMe();
        // Closes the screen when a security phone change leaves the user with a non-blank security
        // phone, whatever the source of the change.
        if (user != null && user.getSecurityPhone() != null
                && !user.getSecurityPhone().trim().isEmpty()) {
            finish();
        }
    }

    private void hideKeyboard(IBinder windowToken){
        // A null token leaves the keyboard as it is.
        if(windowToken !=null){
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
