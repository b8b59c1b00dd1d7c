/*
 * Presenter for the manual login screen. startLogin stores the account, password and login
 * category in AccountManager2, then asks AKCDiscoverManager for a server; onServerResponse either
 * saves the server and posts the LoginType on the event bus, or shows the discovery error.
 * handleLoginResult maps a LoginResultEvent's code to a toast, dialog or activity, then restores
 * the login view through a bit mask of three steps. XMPPConnectionManager's doLogin flag blocks a
 * second startLogin between the discovery request and its callback. scheduleTimeoutLog shares one
 * timer that uploads the log file after 15 seconds if no login has succeeded, or at once for
 * recorded errors.
 */
package ak.presenter.impl;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.DiscoverExtKt;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.smack.AKLoginException;
import ak.smack.LoginResultEvent;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.presenter.LoginPresenterImpl;

import app.presenter.view.LoginViewCallback;

import ak.im.utils.Md5Util;

import app.config.FlavorConfig;

import io.reactivex.disposables.Disposable;

import ak.im.event.LoginProcessingEvent;
import ak.im.event.LoginStartEvent;
import ak.im.event.LoginType;

import kotlin.Unit;

import ak.presenter.LoginPresenter;

import io.reactivex.Observable;

import ak.im.res.BroadcastHelper;
import ak.im.R;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class IManualLoginPresenterImpl extends LoginPresenterImpl implements LoginPresenter {
    private final String tag = "IManualLoginPresenterImpl";
    private AKeyDialog dialog;
    private IBaseActivity dialogView;
    private LoginViewCallback loginView;
    /**
     * Category 1 makes getLoginKey derive a phone number from the username. Categories 1 and 3
     * make a manual login save the entered key as a phone.
     */
    private int loginCategory = FlavorConfig.getDefaultLoginCategory();
    /**
     * Set by startLogin from the user action, with "one_key_login" stored as "manual_login". It is
     * returned by getLoginType.
     */
    private String loginType;

    int pendingState = 0;
    /**
     * Holds the latest log-upload timer. Timeout calls do not stack while it is pending, and an
     * immediate upload disposes it first.
     */
    Disposable timerDisposable = null;

    /**
     * The three flags are separate bits (0x100, 0x10, 0x1), so defaultResultFlag is 0x111. At the
     * end of handleLoginResult they mean hide the animation, display the login view and enable it;
     * a branch clears a bit to skip that step.
     */
    private final int hideAnimationFlag = 1 << 8;
    private final int displayViewFlag = 1 << 4;
    private final int enableViewFlag = 1 << 0;
    private final int defaultResultFlag = hideAnimationFlag |  displayViewFlag | enableViewFlag;

    public IManualLoginPresenterImpl(LoginViewCallback loginView, IBaseActivity view) {
        super(loginView);
        this.dialogView = view;
        this.loginView = loginView;
    }

    @Override
    public int getLoginCategory() {
        return loginCategory;
    }

    /**
     * Category 1 turns the stored username into a phone number through StringUtils. Every other
     * category returns the stored login key.
     */
    @Override
    public String getLoginKey() {
        if (getLoginCategory() == 1) {
            return StringUtils.getCellphoneByName(AccountManager2.getInstance().getUsername());
        }
        return AccountManager2.getInstance().getLoginKey();
    }

    @Override
    public String getLoginType() {
        return loginType;
    }

    /**
     * Every path returns true. isLoggingIn is cleared before any branch, so it is reset even when
     * a branch returns early.
     */
    @Override
    public boolean handleLoginResult(LoginResultEvent event) {
        AccountManager2.getInstance().isLoggingIn = false;
        final int login_code = event.code;
        String login_des = event.description;
        Log.i(tag, "handle login event:" + login_code + ",des:" + login_des);

        // If the launcher is on top but its hash differs from loginView's, the result reached
        // another screen instance. This case is logged as error 10001, and an immediate log upload
        // is made when configured. Upload errors are caught so that handling the result goes on.
        Activity topActivity = AKApplication.getTopActivity();
        if (topActivity != null) {
            int topActivityHash = topActivity.hashCode();//获取判断当前Activity hash值
            Log.i(tag, "top hash is " + topActivityHash + ",view hash " + loginView.hashCode());
            if (topActivity instanceof AKeyLauncherActivity) {
                //如果正在登录页，判断当前login view hash值是否相同
                if (loginView != null && topActivityHash != loginView.hashCode()) {
                    //如果当前loginView不为空时，判断是否是同一个view
                    HashMap<String,String> map = new HashMap<>();
                    map.put("t","10001");
                    AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.getValue());
                    if (AKCAppConfiguration.INSTANCE.needRecord("10001")) {
                        try {
                            scheduleTimeoutLog(true, "10001");
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }


        // Branches either keep this full mask, clear single bits, set it to 0 so the view stays as
        // the dialog or new login left it, or return early after doing the steps themselves.
        int processMask = defaultResultFlag;

        // Code 1003 shows nothing but still runs the common tail: the view is restored and the
        // update dialog is shown.
        if (1003 == login_code) {
            // nothing to show for this code
        } else if (911 == login_code) {
            Log.i(tag, "discover server unavailable");
            loginView.showToast(login_des);
        } else if (401 == login_code || 24 == login_code || 5 == login_code) {
            Log.i(tag, "check error code for :" + login_des);

            // A 401 keeps its exception on the event. Codes 24 and 5 are wrapped as a 401 with a
            // fallback hint text, but the dialog still receives the original code.
            if (401 == login_code ) {
                AKLoginException akLoginException = new AKLoginException(login_code, login_des);
                event.exception = akLoginException;
                loginView.showLoginResultDialogHasDetailErrorInfo(akLoginException, login_code);
            }else{
                if (TextUtils.isEmpty(login_des)) login_des = ResourceUtils.getString(dialogView.getContext(), R.string.login_error_hint_2);
                AKLoginException akLoginException = new AKLoginException(401, login_des);
                loginView.showLoginResultDialogHasDetailErrorInfo(akLoginException, login_code);
            }

        } else if (403 == login_code) {
            if (!TextUtils.isEmpty(login_des)) {
                loginView.showLoginResultDialog(login_des, login_code);
            } else {
                loginView.showLoginResultDialog(ResourceUtils.getString(dialogView,
                        R.string.account_lock), login_code);
            }
        } else if (12 == login_code) {
            if (!TextUtils.isEmpty(login_des)) {
                loginView.showUpgradeHintDialog(login_des);
            } else {
                loginView.showUpgradeHintDialog(ResourceUtils.getString(dialogView,
                        R.string.app_too_old));
            }
        } else if (902 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (900 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (903 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (1002 == login_code || 1004 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (905 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (904 == login_code) {
            // Deleted-user results fall back to a fixed message when the server sends no
            // description.
            if (TextUtils.isEmpty(login_des)) {
                login_des = StringUtils.getStrByResId(R.string.deleted_user);
            }
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (901 == login_code) {
            // Code 901 opens UserConflictActivity with the reason and description. NEW_TASK lets
            // it start from a non-activity context, and SINGLE_TOP reuses an instance already on
            // top.
            Intent intent = new Intent();
            intent.setClass(dialogView.getContext(), UserConflictActivity.class);
            intent.putExtra("reason", 901);
            intent.putExtra("description", login_des);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogView.getActivity().startActivity(intent);
        } else if (441 == login_code) {
            if (!TextUtils.isEmpty(login_des)) {
                loginView.showToast(login_des);
            }
            loginView.clearPwd();
        } else if (-1 == login_code) {
            loginView.showToast(login_des);
        } else if (913 == login_code) {
            // Code 913 clears only the display bit, so the view refreshed for the network error is
            // not redisplayed. The update dialog at the end is also skipped for this code.
            loginView.refreshViewWhenNetError();
            processMask &= ~displayViewFlag;
        } else if (13 == login_code) {
            Log.i(tag, "empty password");
            AccountManager2.getInstance().clearPwdInSharedPref();
        } else if (301 == login_code) {
            loginView.showToast(login_des);
        } else if (405 == login_code) {
            loginView.showToast(login_des);
        } else if (LoginResultEvent.isLoginNeedMainDev(login_code)) {
            // The bind-device, trust-device (19 and 20), 62 and 925 branches set the mask to 0, so
            // the dialog or restarted login keeps control of the view.
            loginView.showBindDialog(TextUtils.isEmpty(login_des) ? ResourceUtils.getString(dialogView, R.string.dialog_bind_tips) : login_des);
            processMask = 0;
        } else if (62 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
            processMask = 0;
        } else if (19 == login_code) {
            LoginViewCallback cb = loginView;
            AKLoginException e = event.exception;
            // When the exception's original code is 67, the string "feedback" is passed in place
            // of the trust-device tip. The boolean is false here and true for code 20.
            cb.showVerifyDialog(e != null && e.getOrigErrorCode() == 67 ? "feedback" : ResourceUtils.getString(dialogView, R.string.dialog_trust_dev_tips), false, login_des);
            processMask = 0;
        } else if (20 == login_code) {
            loginView.showVerifyDialog(ResourceUtils.getString(dialogView, R.string.dialog_trust_dev_tips), true, login_des);
            processMask = 0;
        } else if (925 == login_code) {
            // Code 925 restarts at once as an auto login. startLogin drops the request if a
            // discovery is still in flight.
            this.startLogin("normal_auto_login");
            processMask = 0;
        } else if (4 == login_code || 32 == login_code || 31 == login_code) {
            //原始错误码为64到66时恢复登录界面并直接返回
            boolean isNeedShowOtherTypeCertError = event.exception.getOrigErrorCode() <= 66
                    && event.exception.getOrigErrorCode() >= 64;
            event.exception.codeInput = loginView.getPassword();
            if (isNeedShowOtherTypeCertError) {
                loginView.hideLoginAnimation();
                loginView.displayLoginView();
                loginView.enableLoginView();
            }
            loginView.showLoginResultDialogHasDetailErrorInfo(event.exception, login_code);
            if (isNeedShowOtherTypeCertError) {
                return true;
            }
        } else if (80 == login_code || 81 == login_code) {
            // Codes 80 and 81 build their own exception, with the original code set to the result
            // code and the entered password attached. They restore the view and return, so the
            // tail does not run.
            AKLoginException e = new AKLoginException(login_code, login_des);
            e.setOrigErrorCode(login_code);
            e.codeInput = loginView.getPassword();
            loginView.hideLoginAnimation();
            loginView.displayLoginView();
            loginView.enableLoginView();
            loginView.showLoginResultDialogHasDetailErrorInfo(e, login_code);
            return true;
        } else if (28 == login_code) {
            Log.i("testForb", "here");
            AccountManager2.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (65538 == login_code) {
            AccountManager2.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (1001 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (41 == login_code || 42 == login_code || 49 == login_code) {

            // Restores the view, then lets the view handle the code request for this result. The
            // early return skips the common tail.
            loginView.hideLoginAnimation();
            loginView.displayLoginView();
            loginView.enableLoginView();
            loginView.showUpdateDialog(true, 12 == login_code);
            loginView.dealGetCodeForLogin(login_code, login_des);
            return true;
        } else if (44 == login_code || 48 == login_code) {
            // Codes 44 and 48 enable the view without calling displayLoginView, and they return
            // before the tail.
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.showLoginResultDialog(login_des, login_code);
            return true;
        } else if (LoginResultEvent.isLoginConflictNew(login_code) || 47 == login_code) {
            Log.i(tag, "CONFLICT_NEW OR AUTHTOKEN_EXPIRED:" + login_code);
            // A conflict or code 47 clears the saved password, so the next login needs it to be
            // entered again.
            AccountManager2.getInstance().clearPwdInSharedPref();
            loginView.showLoginResultDialog(login_des, login_code);
        } else if (LoginResultEvent.isDeleteAccountForReport(login_code)) {
            AKLoginException e = new AKLoginException(login_code, login_des);
            e.setOrigErrorCode(login_code);
            e.codeInput = loginView.getPassword();
            loginView.hideLoginAnimation();
            loginView.displayLoginView();
            loginView.enableLoginView();
            loginView.showReportView(e);
            return true;

        } else if (814 == login_code
                | 815 == login_code
                | 816 == login_code) {
            loginView.showLoginResultDialog(login_des, login_code);
            return true;
        } else if (!TextUtils.isEmpty(login_des) && !LoginResultEvent.isNamingError(login_code)) {
            loginView.showLoginResultDialog(login_des, login_code);
        } else {
            loginView.showToast(login_des);
        }

        // Applies the mask: with the default 0x111 all three steps run, and 913's mask of 0x101
        // skips only displayLoginView.
        if ((processMask & hideAnimationFlag) == hideAnimationFlag) {
            loginView.hideLoginAnimation();
        }
        if ((processMask & displayViewFlag) == displayViewFlag) {
            loginView.displayLoginView();
        }
        if ((processMask & enableViewFlag) == enableViewFlag) {
            loginView.enableLoginView();
        }

        // Every code that reaches the tail except 913 gets the update dialog.
        if (913 != login_code) {
            loginView.showUpdateDialog(true, 12 == login_code);
        }
        return true;
    }

    @Override
    public void onlySetLoginCategory(int loginCategory) {
        // Unlike selectLoginCategory, the view is not told to switch category.
        this.loginCategory = loginCategory;
    }

    @Override
    public void selectLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
        loginView.selectLoginCategory(loginCategory);
    }

    // The feedback code dialog works like the form's code login: a manual login with no code asks
    // the server for one (answered through dealGetCodeForLogin), one with the code's MD5 logs in.
    // The dialog's account is the one in the login form, which startLogin reads.
    @Override
    public void getVerifyCode(String akey) {
        AccountManager2 am = AccountManager2.getInstance();
        // An empty code makes the login ask the server for a code. The request counter goes from 0
        // or less to 1, otherwise up by one, e.g. 2 becomes 3. verifyFeedbackCode resets it to -1.
        am.setLoginCode("");
        am.setGetLoginCodeTimes(am.getGetLoginCodeTimes() > 0 ? am.getGetLoginCodeTimes() + 1 : 1);
        startLogin("manual_login", 0, true);
    }

    @Override
    public void verifyFeedbackCode(String akey, String code) {
        AccountManager2 am = AccountManager2.getInstance();
        // Only the MD5 of the entered code is stored. A counter of -1 marks this login as a code
        // submission rather than a request.
        am.setLoginCode(Md5Util.MD5Encode(code));
        am.setGetLoginCodeTimes(-1);
        startLogin("manual_login", 0, true);
    }

    /**
     * One dialog is created lazily and reused; later failures only replace its message before
     * showing it again.
     */
    public void showFailedDialog(String description) {
        if (dialog == null) {
            dialog = new AKeyDialog(dialogView.getContext());
            dialog.setPositiveButton(ResourceUtils.getString(dialogView,
                    R.string.know),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.setTitle(AKApplication.getAppName());
        }
        dialog.setMessage(description);
        dialog.show();
    }

    @Override
    public void startLogin(String user_action, int needFromD) {
        // The shorter overloads pass needFromD 0, which is turned into 1 below, and isFeedback
        // false.
        this.startLogin(user_action, needFromD, false);
    }

    @Override
    @SuppressLint("CheckResult")
    public void startLogin(String user_action) {
        this.startLogin(user_action, 0);
    }

    @Override
    @SuppressLint("CheckResult")
    public void startLogin(String user_action, int needFromD, boolean isFeedback) {
        Log.i(tag,"startLogin isFeedback " + isFeedback);

        // When already logged in through feedback, nothing else runs. A feedback request opens the
        // feedback screen for the stored feedback user, a manual login asks the view to quit
        // feedback and restart, and other actions are dropped.
        if (AccountManager2.getInstance().isLoginByFeedBack() && AKApplication.isAppHadLogin()) {
            if (isFeedback) {
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), UserManager.getInstance().loadFeedBackUser().getName(), "", null);
            } else {
                if ("manual_login".equals(user_action)) {
                    loginView.quiteFeedbackRestart();
                }
            }
            return;
        }
        // Feedback mode is recorded before the server check, so it persists even when the attempt
        // stops there.
        AccountManager2.getInstance().setFeedbackModel(isFeedback);
        /************************
         * 进行第一系列的条件检查
         ***********************/
        if (!AKApplication.checkPointStarted) {
            AKCCheckPoint.initCheckAction("CHECKPOINT_LOGIN");
        }

        // LoginStartEvent is sent before the server check, so subscribers see a start even when no
        // server is chosen.
        EventBusUtils.sendEvent(new LoginStartEvent());
        String strByResId;
        if (AccountManager2.getInstance().getServer() == null) {
            strByResId = StringUtils.getStrByResId(R.string.pls_choose_a_server);
            dialogView.showToast(strByResId);
            return;
        }

        if ("one_key_login".equals(user_action)) {
            loginType = "manual_login";
        } else {
            loginType = user_action;
        }
        int intLoginCategory = getLoginCategory();
        boolean autoLogin = LoginType.isAutoLogin(user_action);
        String loginName = null;

        if ("manual_login".equals(user_action)) {
            loginName = loginView.getLoginKey();
            String password = loginView.getPassword();
            // Categories 1 and 3 save the key as a phone number; other categories set it as the
            // current key on the view.
            if (intLoginCategory == 1 || intLoginCategory == 3) {
                AccountManager2.getInstance().savePhone(loginName);
            } else {
                loginView.setCurrentAkey(loginName);
            }
            if (loginView.isCodeLoginType()) {
                password = "";
            }

            AccountManager2.getInstance().setLoginCategory(intLoginCategory);
            AccountManager2.getInstance().setLoginKey(loginName);

            // A password equal to the stored MD5 is taken as the saved hash refilled in the field.
            // It is kept as is and encrypted as is. New text is hashed into both the password and
            // the current MD5, while its plain form is encrypted with the public key. An empty
            // password, or a code login, clears both values.
            String old_pwd = AccountManager2.getInstance().getCurrentMd5Pwd();
            if (TextUtils.isEmpty(password)) {
                AccountManager2.getInstance().setPassword("");
                AccountManager2.getInstance().setEncryptedPassword("");
            } else if (!TextUtils.isEmpty(old_pwd) && old_pwd.equals(password)) {
                AccountManager2.getInstance().setPassword(password);
                AccountManager2.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(password));
            } else {
                Log.i(tag, "md5 pwd");
                AccountManager2.getInstance().setPassword(Md5Util.MD5Encode(password));
                AccountManager2.getInstance().setCurrentMd5Pwd(AccountManager2.getInstance().getPassword());
                AccountManager2.getInstance().setEncryptedPassword(AKeyManager.getInstance().encryptPasswordByPublicKey(password));
            }
            AccountManager2.getInstance().setOneKeyLogin(false);


        } else if ("one_key_login".equals(user_action)) {
            AccountManager2.getInstance().setLoginCategory(intLoginCategory);

            AccountManager2.getInstance().setOneKeyLogin(true);
            AccountManager2.getInstance().setPassword("");
        } else if ("AnyOffice".equals(user_action)) {
            // AnyOffice takes the username from the launching intent and leaves the stored
            // password untouched.
            loginName = AccountManager2.getInstance().getmUserNameFromIntent();
        } else {
            // Auto and other actions reuse the stored phone for category 1, or the stored login
            // key otherwise.
            if (intLoginCategory == 1) {
                loginName = AccountManager2.getInstance().getPhone();
                AccountManager2.getInstance().savePhone(loginName);
            } else {
                loginName = AccountManager2.getInstance().getLoginKey();
            }
        }

        loginView.refreshViewWhenStartLogin(autoLogin);

        // Captured before the asynchronous discovery so that the callback posts this attempt's
        // type.
        final LoginType loginResult = new LoginType(loginType);

        try {
            Log.i(tag, "check current data:" + loginName);
            // Starts the 15-second timeout upload; a scheduling failure is logged and the login
            // goes on.
            scheduleTimeoutLog(false, "time_out");
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Selects which discovery is asked: 0 means 1, and the backup server always forces 2. For
        // example, startLogin("normal_auto_login") asks 1, or 2 when the backup is in use.
        if (needFromD == 0) {
            needFromD = 1;
        }
        if (AccountManager2.getInstance().useBackupServer) {
            needFromD = 2;
        }
        final int discoverServer = needFromD;
        if (!AKCoreService.serviceAlive) {
            Log.i(tag, "akcore service not running ,drop");
            return;
        }
        if (XMPPConnectionManager.Companion.getInstance().isDoLogin()) {
            Log.i(tag, "isDoLogin ,drop");
            return;
        }
        // The flag is set only after both checks pass. onServerResponse clears it, and so does the
        // catch below if getServer throws.
        XMPPConnectionManager.Companion.getInstance().setDoLogin(true);
        Log.i(tag, "LOGIN:" + user_action + "serverid:" + AccountManager2.getInstance().getServerId() + ",hash " + loginView.hashCode());
        EventBusUtils.sendEvent(new LoginProcessingEvent());
        try {
            AKCDiscoverManager.Companion.getInstance().getServer(AccountManager2.getInstance().getServerId(), discoverServer, (AKCDiscoverGlobal.DiscoverServerResponse response) -> {
                // The lambda returns null to satisfy the Kotlin Unit-returning callback type.
                onServerResponse(loginResult, response);
                return null;
            }, true, autoLogin);
        } catch (Throwable e) {
            XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
            e.printStackTrace();
            Log.e(tag, "startLogin getServer failed ,error is " + e.getMessage());
        }
    }

    private Unit onServerResponse(final LoginType loginType, AKCDiscoverGlobal.DiscoverServerResponse response) {
        // Cleared first so that a new attempt is allowed whatever the outcome. An error code of -1
        // means success.
        XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
        if (response.getError().getCode() == -1) {
            AccountManager2.getInstance().setAndSaveServerInfo(response.getServer());
            EventBusUtils.sendEvent(loginType);
        } else {
            loginView.hideLoginAnimation();
            loginView.enableLoginView();
            loginView.displayLoginView();
            if (response.getError().getCode() == 600000) {
                // Error 600000 shows only an alert. It returns before the log upload and before
                // the password is cleared.
                this.dialogView.showAlertDialog(response.getError().getDescription(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDismissClick(view);
                    }
                });
                return null;
            }

            try {
                // needRecord uploads at once and cancels the pending 15-second timer.
                scheduleTimeoutLog(true, "" + response.getError().getCode());
            }catch (Exception ex){
                ex.printStackTrace();
            }

            if (!AKApplication.isAppHadLogin()) {
                // Before any successful login, the in-memory password is cleared after a failed
                // discovery.
                AccountManager2.getInstance().setPassword(null);
            }
            String des = response.getError().getDescription();
            if (DiscoverExtKt.ServerInvalid(response.getError().getCode())
                    || DiscoverExtKt.ServerErr(response.getError().getCode())) {
                int errorCode = response.getError().getCode();
                // Error 65545 offers to open the phone's date settings. Error 65400 shows a dialog
                // without clearing the saved password. Other server errors clear it; 65538 keeps
                // its own code, 65539 is shown as code 28, and the rest use the failed dialog.
                if (errorCode == 65545) {
                    this.dialogView.showAlertDialog(des,
                            ResourceUtils.getString(BroadcastHelper.getResource(), R.string.go_setting),
                            ResourceUtils.getString(BroadcastHelper.getResource(), R.string.cancel),
                            view -> onDateSettingClick(view), view -> onDismissClick(view));
                    return null;
                } else if (errorCode == 65400) {
                    loginView.showLoginResultDialog(des, errorCode);
                    return null;
                } else {
                    AccountManager2.getInstance().clearPwdInSharedPref();

                    if (errorCode == 65538) {
                        loginView.showLoginResultDialog(des, errorCode);
                        return null;
                    } else if (errorCode == 65539) {
                        loginView.showLoginResultDialog(des, 28);
                        return null;
                    }
                }
            } else {
                // error code which need detail
                if (des.equals(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.login_failed_hint_17))
                        || des.equals(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.login_failed_hint_8)))
                {
                    loginView.showLoginResultDialog(des, 1001);
                    return null;
                } else if (des.equals(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.certificate_failed))
                        || des.equals(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.certificate_failed_search)))
                {
                    loginView.showLoginResultDialog(des, 1002);
                    return null;
                } else if (des.equals(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.xmpp_certificate_verify_failed)))
                {
                    loginView.showLoginResultDialog(des, 1004);
                    return null;
                }
            }
            // Any error not handled above is shown in the reusable failed dialog.
            showFailedDialog(des);
        }
        return null;
    }

    private void onDateSettingClick(View v) {
        dialogView.dismissAlertDialog();
        AkeyChatUtils.gotoPhoneDateSetting();
    }

    private void onDismissClick(View v) {
        dialogView.dismissAlertDialog();
    }

    //未登录成功时定时器15秒后将日志发送到服务器，needRecord时立即发送
    private void scheduleTimeoutLog(boolean needRecord, final String des) throws Exception{

        // A timeout call starts the 15-second timer only when none is pending, so repeated calls
        // do not restart it. A record call disposes any pending timer and uploads on a zero-delay
        // timer, which runs on RxJava's computation scheduler.
        if (timerDisposable == null || timerDisposable.isDisposed()) {
            if (!needRecord) timerDisposable = Observable.timer(15L, TimeUnit.SECONDS)
                                                        .subscribe(myIgnoredObject -> uploadLogIfNotLoggedIn(des, myIgnoredObject));
        }

        if (needRecord) {
            if (timerDisposable != null && !timerDisposable.isDisposed()) timerDisposable.dispose();
            timerDisposable = Observable.timer(0L,TimeUnit.SECONDS).subscribe(myIgnoredObject -> uploadLogNow(des, myIgnoredObject));
        }
    }

    private static void uploadLogIfNotLoggedIn(String des, Long myIgnoredObject) throws Exception {
        //超时后如果还未登录成功
        if (!AKApplication.isAppHadLogin()) {
            FileUtil.uploadLogFile("auto", des);//上传日志
        }
    }

    private static void uploadLogNow(String des, Long myIgnoredObject) throws Exception {
        //立即上传日志
        FileUtil.uploadLogFile("auto", des);//上传日志
    }
}
