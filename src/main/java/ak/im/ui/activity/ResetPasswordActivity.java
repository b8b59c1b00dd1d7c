/*
 * Resets a forgotten account password in two server round trips driven by this screen. First an
 * SMS request asks the server for a request id, then sends it with the phone number to trigger a
 * code, and on success starts a visible resend countdown. The submit button then checks the phone,
 * code and password fields and posts the request id, code and new password. Background work runs
 * in two AsyncTasks and an Rx countdown that share the reqId and resultCode fields and one lazily
 * built dialog whose content view is swapped between a progress view and a message view.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.event.ToastEvent;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.ui.view.ClearEditText;
import ak.im.ui.view.CountryRelativeLayout;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.im.R;
import ak.view.AKeyDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.listener.NoDoubleClickListener;
import ak.im.listener.AccountTextWatcher;

import ak.im.net.ApiObserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResetPasswordActivity extends SlideBaseActivity {

    /**
     * Starts as a literal but is replaced by the full class name in onCreate, so log lines after
     * creation use that name.
     */
    private String logTag = "ResetPasswordActivity";
    //layout views
    private ClearEditText usernameEdit;
    private ClearEditText verifyCodeEdit;
    private ClearEditText passwordEdit;
    private ClearEditText passwordAgainEdit;
    private Button submitButton = null;
    private TextView getSmsCodeText;
    //国家
    private CountryRelativeLayout countryLayout;
    /**
     * Request id returned by the first SMS call; it is written on the background thread and must
     * be non-empty before submit is allowed.
     */
    private String reqId = null;
    private Context activityContext;
    private String phoneNumber;
    /**
     * Starting value of the resend countdown; startCountdown also uses it to decide when to close
     * the progress dialog.
     */
    private int countdownSeconds = 60;//Seconds of countdown
    //dialogs
    private AKeyDialog alertDialog;
    private View progressView;
    private View clearCacheView;
    private TextView progressTitle;
    private ImageView dialogImage;
    private TextView dialogTotal;
    /**
     * Return code of the last SMS send request, written by RequestSmsCodeTask and read by
     * isSmsCodeValid; -1 until a request has been parsed.
     */
    private int resultCode = -1;
    /**
     * Held so onDestroy can dispose the countdown and end its loop.
     */
    private Disposable countdownDisposable;

    /**
     * 检查输入的用户名、手机号等信息是否格式正确
     *
     * @return 当且仅当格式全部正确时返回true，否则返回false
     */
    private boolean isUsernameValid() {
        // Strips all whitespace and caches the result in the field, so requestSmsCode must call
        // this before reading phoneNumber; for example "138 0000 0000" becomes "13800000000".
        phoneNumber = usernameEdit.getText().toString().replaceAll("\\s*", "");
        // Country code "86" uses the domestic mobile check, and any other code uses the
        // international one.
        if ("86".equals(countryLayout.getCountryCode())) {
            return AkeyChatUtils.isMobileNumber(usernameEdit);
        } else {
            return AkeyChatUtils.isCountryMobileNumber(usernameEdit);
        }
    }

    /**
     * 检查密码等格式是否正确
     *
     * @return 当且仅当格式全部正确时返回true，否则返回false
     */
    private boolean isPasswordValid() {
        String password = passwordEdit.getText().toString();
        String passwordAgain = passwordAgainEdit.getText().toString();
        // A mismatch moves focus to the second field and shows the error there, so checkAKPwd only
        // runs once both entries are equal.
        if (!password.equals(passwordAgain)) {
            passwordAgainEdit.setFocusable(true);
            passwordAgainEdit.requestFocus();
            passwordAgainEdit.setError(ResourceUtils.getString(context, R.string.twice_password_is_different));
            return false;
        }
        return AkeyChatUtils.checkAKPwd(password);
    }

    /**
     * 检查短信验证码信息是否填写完整或者格式正确
     *
     * @return 当且仅当格式全部正确时返回true，否则返回false
     */
    private boolean isSmsCodeValid() {
        // When the SMS service is not supported the method falls through and returns false, so
        // submit can never proceed.
        if (AccountManager2.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                showCodeError(StringUtils.getStrByResId(R.string.pls_get_sms_ver_code));
                return false;
            }
            // A 65544 code from the last SMS request puts the error on the username field instead
            // of the code field.
            if (resultCode == 65544) {//用户名不正确
                usernameEdit.setFocusable(true);
                usernameEdit.requestFocus();
                usernameEdit.setError(StringUtils.getStrByResId(R.string.pls_check_your_username));
                return false;
            }
            String smsCode = verifyCodeEdit.getText().toString();
            if (TextUtils.isEmpty(smsCode)) {
                showCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_not_null));
                return false;
            }
            // Counts the raw text, spaces included, while submit trims it; a three-character code
            // is rejected here.
            if (verifyCodeEdit.getText().toString().length() < 4) {//验证码格式不正确
                showCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_is_illegal));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the shared dialog and both content views once; getAlertDialog also calls this if the
     * dialog is still null.
     */
    private void initDialogs() {
        alertDialog = new AKeyDialog(ResetPasswordActivity.this);
        alertDialog.setCanceledOnTouchOutside(true);
        progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar_hor, null);
        progressTitle = (TextView) progressView.findViewById(R.id.progressbar_title);
        clearCacheView = LayoutInflater.from(context).inflate(R.layout.dialog_clearcache, null);
        dialogImage = (ImageView) clearCacheView.findViewById(R.id.dialog_img);
        dialogTotal = (TextView) clearCacheView.findViewById(R.id.dialog_total);
    }

    /**
     * Posts the final reset form; params[0] is the URL and params[1] is the urlencoded body built
     * in the submit click handler.
     */
    private class SubmitResetTask extends AsyncTask<String, String, String> {

        /**
         * Runs on the calling main thread, so the progress view is set before onPreExecute shows
         * the dialog.
         */
        SubmitResetTask() {
            getAlertDialog().setView(progressView);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when the response cannot be parsed, which onPostExecute turns into the
            // generic server error message.
            String rsd = "";
            int retCode = -1;
            try {
                Log.i(logTag, "before send modify step 3");
                String result = HttpURLTools.sendHttpsPost(params[0], params[1]);
                Log.i(logTag, "after send modify step 3,result:" + result);
                // The "conn_excp" marker from HttpURLTools becomes the check-connection text,
                // which is later shown as a toast.
                if (result != null && result.equals("conn_excp")) {
                    return ResourceUtils.getString(context, R.string.check_connection);
                }
                JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();
                retCode = jso.getInt("return_code");
                rsd = jso.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A return_code of 0 replaces the server description with the sentinel "ok" that
            // onPostExecute tests for; any other code passes the description through as the toast
            // text.
            if (retCode == 0) {
                rsd = "ok";
            }
            return rsd;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null || s.equals("")) {
                s = ResourceUtils.getString(context, R.string.server_error_try_later);
            }
            Log.i(logTag, "reset password result:");
            // On success the stored server is marked not effective, so a later RequestSmsCodeTask
            // runs discovery again before building URLs.
            if (s.equals("ok")) {
                getAlertDialog().setView(clearCacheView);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.password_reset_success));
                AccountManager2.getInstance().getServer().setEffective(false);
                finish();
            } else {
                getAlertDialog().dismiss();
                getIBaseActivity().showToast(s);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
    }


    /**
     * Returns 0 when the code was sent, 2 on connection failure and 3 on an empty send response;
     * otherwise it returns the server's return_code, or -1 when discovery, access or parsing
     * fails.
     */
    private class RequestSmsCodeTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Server text from whichever response was parsed last; onPostExecute reads it after the
         * background work ends.
         */
        String description = null;

        /**
         * Like SubmitResetTask, it prepares the progress view on the main thread before the dialog
         * is shown.
         */
        private RequestSmsCodeTask() {
            progressTitle.setText(ResourceUtils.getString(context, R.string.load_group_ing));
            getAlertDialog().setView(progressView);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String result = null;
            Server server = AccountManager2.getInstance().getServer();
            // Discovery runs only when no server is known or it is no longer effective, for
            // example right after a successful reset.
            if (server == null || !server.isEffective()) {
                Observable<?> discoverResult = AccountManager2.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP, true,true);
                if (discoverResult == null) {
                    description = ResourceUtils.getString(context, R.string.server_cant_access);
                    return -1;
                } else {
                    // Subscribing starts the discovery; its emissions and errors are not observed
                    // here.
                    discoverResult.subscribe();
                }
            }
            String url = getReqIdUrl();
            Log.i(logTag, "send http resqust socket:" + url + ",params[0]:" + params[0]);
            // getReqIdUrl always builds an https address, so the request id is fetched here with
            // 5000 and the current access token as arguments.
            if (url.startsWith("https")) {
                byte[] rs = HttpURLTools.getBytesFromHttpsUrl(url, 5000, AccountManager2.getInstance().getAccessToken(), null);
                if (rs == null) {
                    description = ResourceUtils.getString(context, R.string.server_cant_access);
                    return -1;
                }
                result = new String(rs);
            }
            Log.i(logTag, "get request id result:" + result);
            JSONTokener jsonParser = new JSONTokener(result);
            JSONObject person = null;
            int retCode = -1;
            try {
                person = (JSONObject) jsonParser.nextValue();
                retCode = person.getInt("return_code");
                reqId = person.getString("reqid");
                description = person.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A return_code of 0 moves on to the second call, which asks the server to text the
            // code for the returned reqId.
            if (retCode == 0) {//注册id成功
                // params[0] is the phone string built in requestSmsCode, for example "13800000000"
                // or "0044" followed by a foreign number.
                String rqStr = "reqid=" + reqId + "&" + "phonenumber=" + params[0];
                String host = AccountManager2.getInstance().getServer().getAppSrvHost();
                int port = AccountManager2.getInstance().getServer().getAppSrvPort();
                String postUrl = AccountManager2.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/app/reset_pwd_req";

                try {
                    Log.i(logTag, "send request id and user name:" + rqStr + " url :" + postUrl);
                    result = HttpURLTools.sendHttpsPost(postUrl, rqStr);
                    // An empty reply and the "conn_excp" marker return early, so resultCode keeps
                    // its old value in those cases.
                    if (TextUtils.isEmpty(result)) {//验证码发送失败
                        return 3;
                    }
                    if (result.equals("conn_excp")) {//连接失败
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "exception";
                }
                Log.i(logTag, "send request id and user name, result:" + result);

            } else if (retCode == 1) {//注册失败
                // Toasts must be shown from the main thread
                runOnUiThread(() -> Toast.makeText(activityContext,
                        ResourceUtils.getString(context, R.string.server_error_try_later), Toast.LENGTH_SHORT).show());
            }
            // Parses the send response when one was made, or otherwise parses the request-id
            // response a second time, so its code becomes the result.
            JSONTokener jsonParser1 = new JSONTokener(result);
            // Reset first so a parse failure yields -1 rather than the code of an earlier request.
            resultCode = -1;
            try {
                person = (JSONObject) jsonParser1.nextValue();
                resultCode = person.getInt("return_code");
                description = person.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Success keeps the dialog open with the sent message; the countdown observer closes
            // it one tick later.
            if (integer == 0) {//验证码发送成功
                dialogTotal.setText(ResourceUtils.getString(context, R.string.sms_verification_code_send_success));
                getAlertDialog().setView(clearCacheView);
                startCountdown();
            } else {
                // Every failure closes the dialog before the toast is chosen.
                getAlertDialog().dismiss();
                if (integer == 1) {//注册失败
                    if (description == null) {
                        Log.i(logTag, "send fail,description is null");
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.server_error_try_later));
                        return;
                    } else {
                        Log.i(logTag, "send fail,description is:" + description);
                        if (description.contains("user is not registered")) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.user_do_not_register));
                        } else {
                            getIBaseActivity().showToast(description);
                        }
                    }
                } else if (integer == 2) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_connection));
                } else if (integer == 3) {//验证码发送失败
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.varified_verf_code_fail));
                } else {
                    // An empty description gets the generic message, and a null description shows
                    // no toast at all.
                    if (description != null && description.equals("")) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.server_error_try_later));
                    } else {
                        if (description != null && description.contains("user is not registered")) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.user_do_not_register));
                        } else if (!TextUtils.isEmpty(description)){
                            getIBaseActivity().showToast(description);
                        }
                    }
                }
            }
            Log.i(logTag, "send request id result:" + integer);
            // Runs for every outcome and undoes the locking done in requestSmsCode, so the user
            // can edit the number and retry.
            submitButton.setBackgroundResource(R.drawable.btn_positive_unpress);
            submitButton.setClickable(true);
            usernameEdit.setEnabled(true);
            super.onPostExecute(integer);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
    }

    /**
     * 选择国家
     */
    private void selectCountry(View view) {
        AkeyChatUtils.startSelectCountry(this);
    }

    /**
     * 单击后退按钮时的事件响应
     */
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Blocks for about one second per value, so it must run off the main thread;
     * subscribeOn(Schedulers.io()) in startCountdown provides that.
     */
    private void countDown(ObservableEmitter<Integer> e) throws Exception {
        // With 60 it emits 60, 59 and so on down to 0, which is 61 values, and stops early once
        // the subscription is disposed.
        for (int i = countdownSeconds; i >= 0 && !e.isDisposed(); i--) {
            e.onNext(i);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        e.onComplete();
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode() {
        // Invalid input leaves the field errors from the validators and sends nothing.
        if (isUsernameValid()) {
            // Without a current enterprise entry the discovery address in RequestSmsCodeTask is
            // not available, so the user is asked to choose a server.
            if (AccountManager2.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.pls_choose_a_server)));
                return;
            }
            String country = countryLayout.getCountryCode();
            String ret = phoneNumber;
            // Non-domestic numbers get the "00" prefix plus the country code; for example code
            // "44" and number "12345" give "004412345".
            if (!"86".equals(country)) {
                ret = "00" + country + phoneNumber;
            }
            // The task runs asynchronously, while the button and username field are locked right
            // away until onPostExecute unlocks them.
            new RequestSmsCodeTask().execute(ret);
            submitButton.setBackgroundResource(R.drawable.btn_positive_pressed);
            submitButton.setClickable(false);
            usernameEdit.setEnabled(false);
            usernameEdit.setClearDrawableVisible(false);
        }
    }

    /**
     * 显示验证码错误信息提示
     */
    private void showCodeError(String error) {
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        verifyCodeEdit.setError(error);
    }

    /**
     * Delivers countdown values on the main thread so the resend text can be updated, and stores
     * the disposable through doOnSubscribe.
     */
    private void startCountdown() {
        ApiObserver<Integer> apiObserver = new ApiObserver<Integer>() {
            @Override
            public void onNext(Integer ret) {
                // With 60 seconds, the value 59 arrives about one second after the first, which is
                // when the success dialog is closed.
                if (ret == countdownSeconds - 1) {
                    getAlertDialog().dismiss();
                }
                updateGetSmsCodeText(ret);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        Observable.<Integer>create(e -> countDown(e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(d -> countdownDisposable = d)
                .subscribe(apiObserver);

    }

    /**
     * Builds the dialog on first use, so the tasks' constructors can call it even before init has
     * set it up.
     */
    private AKeyDialog getAlertDialog() {
        if (alertDialog == null) {
            initDialogs();
        }
        return alertDialog;
    }

    /**
     * 按秒数更新“获取短信验证码”按钮的提示文字，为0时显示默认文字。
     *
     * @param leftTime 剩余秒数，若为0则显示默认文字，否则显示带秒数的文字
     */
    private void updateGetSmsCodeText(int leftTime) {
        // Positive values show the remaining seconds and disable the link at 60% opacity; 0, the
        // last value the countdown emits, restores the default text and enables it.
        if (leftTime > 0) {
            getSmsCodeText.setText(String.format(ResourceUtils.getString(context, R.string.x_s_resend), leftTime));
            getSmsCodeText.setEnabled(false);
            getSmsCodeText.setAlpha(0.6f);
        } else {
            getSmsCodeText.setText(ResourceUtils.getString(context, R.string.get_verify_code));
            getSmsCodeText.setEnabled(true);
            getSmsCodeText.setAlpha(1f);
        }
    }

    /**
     * Same host, port and path as the send request, but the scheme is fixed to https and does not
     * use getSvrUrltype.
     */
    public String getReqIdUrl() {
        return "https"
                + "://"
                + AccountManager2.getInstance().getServer().getAppSrvHost()
                + ":"
                + AccountManager2.getInstance().getServer().getAppSrvPort()
                + "/app/reset_pwd_req";
    }

    /**
     * Binds the views, pre-fills the phone and country from the stored account, and wires the
     * click handlers.
     */
    protected void init() {
        initDialogs();
        usernameEdit = (ClearEditText) findViewById(R.id.reset_user_name);
        verifyCodeEdit = (ClearEditText) findViewById(R.id.verify_code_edit_text);
        passwordEdit = (ClearEditText) findViewById(R.id.pwd_txt);
        passwordAgainEdit = (ClearEditText) findViewById(R.id.pwd_txt_again);
        submitButton = (Button) findViewById(R.id.ensure_reset_psd_btn);
        getSmsCodeText = (TextView) findViewById(R.id.get_sms_code_txt);
        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        usernameEdit.addTextChangedListener(new AccountTextWatcher(usernameEdit));
        // This local copy hides the phoneNumber field, which init leaves untouched.
        String phoneNumber = AccountManager2.getInstance().getUsername();
        String txt = null;
        // The phone is pre-filled only for country code "86"; other countries leave the field
        // empty but still set the country label.
        if (phoneNumber != null && AccountManager2.getInstance().getCountryCode() != null) {
            if ("86".equals(AccountManager2.getInstance().getCountryCode())) {
                txt = AccountManager2.getInstance().getPhone();
            }
            String countryCode = AccountManager2.getInstance().getCountryCode();
            if (countryCode != null) {
                String countryName;
                if(!TextUtils.isEmpty(AccountManager2.getInstance().getCountryName())) {
                    countryName = AccountManager2.getInstance().getCountryName();
                }else {
                    // With no stored country name, the first entry from
                    // AKApplication.getCountryDate for the code is used as the label.
                    countryName = AKApplication.getCountryDate(countryCode).get(0);
                }
                countryLayout.setmCountryCurrentText(countryName + "(+" + countryCode + ")");
            }
        }
        // A null txt leaves the username field empty.
        usernameEdit.setText(txt);
        getSmsCodeText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                verifyCodeEdit.requestFocus();
                requestSmsCode();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit order means only the first failing check marks its field, and the
                // username check also refreshes phoneNumber.
                if (isUsernameValid() && isSmsCodeValid() && isPasswordValid()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("reqid=");
                    sb.append(reqId);
                    sb.append("&");
                    sb.append("smscode=");
                    sb.append(verifyCodeEdit.getText().toString().trim());
                    sb.append("&");
                    try {
                        // Only the password is URL-encoded, so characters such as "&" cannot split
                        // the form; for example "a&b" is sent as "a%26b".
                        sb.append("password=" + URLEncoder.encode(passwordEdit.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.i(logTag, "modify password data");
                    String ip = AccountManager2.getInstance().getServer().getAppSrvHost();
                    int port = AccountManager2.getInstance().getServer().getAppSrvPort();
                    // Built with the server's URL type, unlike getReqIdUrl, and posted with the
                    // body to the submit path.
                    String postUrl = AccountManager2.getInstance().getServer().getSvrUrltype() + ip + ":" + port + "/app/reset_pwd_submit";
                    new SubmitResetTask().execute(postUrl, sb.toString());
                }
            }
        });
        // Opening the country picker hands the choice back through onActivityResult.
        countryLayout.setOnClickListener(this::selectCountry);
        findViewById(R.id.tv_title_back).setOnClickListener(this::onBackClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to request code 0 with RESULT_OK and non-null data.
        if (resultCode == RESULT_OK && requestCode == 0 && data != null) {
            String countryName = data.getStringExtra("countryName");
            String countryNumber = data.getStringExtra("countryNumber");
            // The returned countryNumber goes inside the parentheses as is, while init adds "+" in
            // front of the stored code.
            countryLayout.setmCountryCurrentText(countryName + "(" + countryNumber + ")");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.reset_password_layout);
        // From here on logs use the runtime class name.
        logTag = getClass().getName();
        init();
    }

    @Override
    protected void onDestroy() {
        getAlertDialog().dismiss();
        // Disposing ends the countdown loop at its next isDisposed check, so it stops updating
        // views of a destroyed screen.
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
