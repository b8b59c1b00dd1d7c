/*
 * Turns login result codes into view calls, usually a result dialog with the server's description
 * or a string resource as fallback. Code 12 shows an upgrade dialog instead, and code 901 starts a
 * separate conflict activity. The same view field is used by checkLoginStatusAndHintIfNecessary,
 * which reads the connection manager's stored login code. It is also used by destroy, which
 * dismisses the dialog.
 */
package app.presenter;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.utils.StringUtils;
import ak.smack.LoginResultEvent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.presenter.contract.LoginContract;

import ak.im.res.BroadcastHelper;
import ak.im.R;

import app.presenter.view.MainUiCallback;

public class LoginPresenterImpl extends BasePresenter implements LoginContract {
    private String TAG = "ILoginPresenterImpl";

    private MainUiCallback view;
    public LoginPresenterImpl(MainUiCallback v){
        this.view = v;

    }

    @Override
    public void checkLoginStatusAndHintIfNecessary() {
        // Only code 901 produces a hint here; any other stored code shows nothing.
        int loginCode = XMPPConnectionManager.getLoginCode();
        if(loginCode == 901){

            // The manager's conflict hint is preferred, and the generic "logged in on another
            // device" string is used only when the hint is empty.
            String detail = XMPPConnectionManager.Companion.getInstance().getConflictHint();
            if(TextUtils.isEmpty(detail)){
                detail= StringUtils.getStrByResId(R.string.your_account_is_logged_in_other_device);
            }
            view.showLoginResultDialog(detail,loginCode);
        }
    }

    @Override
    public void destroy() {
        this.view.dismissLoginResultDialog();
    }

    @Override
    public boolean handleLoginResult(LoginResultEvent event) {

        int code = event.code;
        String givenMsg = event.description;
        // 账号禁用
        if (403 == code) {
            // A non-empty server description wins over the built-in locked-account text.
            if (!TextUtils.isEmpty(givenMsg)) {
                this.view.showLoginResultDialog(givenMsg,code);
            } else {
                this.view.showLoginResultDialog(StringUtils.getStrByResId(R.string.account_lock),code);
            }
        }
        // 版本过旧
        else if (12 == code) {
            if (!TextUtils.isEmpty(givenMsg)) {
                this.view.showUpgradeHintDialog(givenMsg);
            } else {
                this.view.showUpgradeHintDialog(StringUtils.getStrByResId(R.string.app_too_old));
            }
        }
        else if (902 == code) {
           // Codes 902, 900 and 903 pass the description through as-is, even when it is empty.
           this.view.showLoginResultDialog(givenMsg,code);
        }
        else if (900 == code) {
            this.view.showLoginResultDialog(givenMsg,code);
        }
        else if (903 == code) {
            this.view.showLoginResultDialog(givenMsg,code);
        }
        else if (904 == code) {
            String detail;
            if(!TextUtils.isEmpty(givenMsg)) {
                detail = givenMsg;
            }else{
                detail= StringUtils.getStrByResId(R.string.deleted_user);
            }
            this.view.showLoginResultDialog(detail,code);
        }
        // 用户id在其它地方已登录
        else if (901 == code) {
            Intent intent = new Intent();
            // The callback is cast to Context, so the view passed to the constructor must be an
            // Android Context such as an activity, or this cast throws ClassCastException.
            intent.setClass((Context)view, UserConflictActivity.class);
            intent.putExtra("reason", 901);
            intent.putExtra("description",givenMsg);
            // NEW_TASK is set because the activity is started through BroadcastHelper rather than
            // from the view itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            BroadcastHelper.get().startActivity(intent);
        }
        else if (31 == code || 32 == code || (code >= 64 && code <= 67)) {
            // This branch covers codes 31, 32 and 64 through 67 inclusive, for example 66.
            this.view.showLoginResultDialog(givenMsg,code);
        }
        else if (401 == code) {
            // For 401, an empty description means no dialog is shown at all.
            if(!TextUtils.isEmpty(givenMsg)) {
                this.view.showLoginResultDialog(givenMsg,code);
            }
        }
        else if (4 == code || 8 == code) {
           // Codes 4 and 8 pass event.exception, not the message.
           this.view.showLoginResultDialogHasDetailErrorInfo(event.exception,code);
        }
        else if (65538 == code) {
           this.view.showLoginResultDialog(givenMsg,code);
        }
        else if (441 == code || 814 == code || 815 == code || 816 == code || LoginResultEvent.isLoginNeedMainDev(code)
                || 1001 == code || 28 == code || 1004 == code || 62 == code || LoginResultEvent.isLoginConflictNew(code)) {
           this.view.showLoginResultDialog(givenMsg,code);
        }
        // True is returned for every code, including unmatched ones, which show nothing.
        return true;
    }
}
