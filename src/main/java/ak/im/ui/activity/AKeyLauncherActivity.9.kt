package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AccountInfo
import ak.im.module.RequestSignUpResult
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.AccountListAdapter
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.smack.AKLoginException
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSON

import app.presenter.view.LoginViewCallback

import ipc.IpcCallback
import res.IdRes2
import ak.im.res.LayoutRes
import res.StringRes
import java.util.ArrayList
import java.util.HashMap

import callback.ActivityCallback

import presenter.LoginPresenter

import util.ViewUtils

@SuppressLint("HandlerLeak")
class AKeyLauncherActivity : OldActivity(),
        LoginViewCallback, ActivityCallback {

    private var popupWindow: PopupWindow? = null
    private var accountListAdapter: AccountListAdapter? = null
    private var loginPresenter: LoginPresenter? = null
    var confirmDialog: AKeyDialog? = null
    private var loadingDialog2: AKeyDialog? = null
    private lateinit var subscriptions: IpcCallback
    private val accountInfos = ArrayList<AccountInfo>()

    companion object {
        var mainActivityCreateTime: Long = 0L
        private val TAG = AKeyLauncherActivity::class.java.simpleName

    }

    /**
     * The account text is captured with all spaces removed when the dialog opens, so "138 0000
     * 0000" reaches the delete handler as "13800000000", even if the field is edited while the
     * dialog is up.
     */
    fun showDialog(adapter: BaseAdapter, position: Int) {
        val data = (findViewById(IdRes2.accountInput) as ClearEditText).text
                .toString()
                .replace(" ", "")

        getIBaseActivity()
                .showAlertDialog(ResourceUtils.getString(activityContext, StringRes.account_delete_dialog)
                        , ResourceUtils.getString(activityContext, StringRes.delete),
                        ResourceUtils.getString(activityContext, StringRes.cancel),
                        { view -> onDeleteAccountClick(position, this, data, adapter, view) },
                        { view -> onDeleteCancelClick(this, view) })

    }

    override fun showLoginResultDialog(res: String, resultCode: Int) {
        // For one-key login every result except 62 clears the one-key token. Results 62 and 1005
        // are never sent to the log.
        if (AccountManager2.getInstance().isOneKeyLogin && 62 != resultCode) {
            if (1005 != resultCode) {
                val map = HashMap<String, String>().apply {
                    put("e", "1")
                    put("res", resultCode.toString())
                    put("tex", res)
                }
                AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
            }
            AccountManager2.getInstance().oneKeyToken = ""
        }
        // Result 44 is shown as an inline hint under the code field and returns before any dialog
        // is built.
        if (44 == resultCode) {
            (findViewById(IdRes2.code_wrong_hint) as CustomTextView).setText(res)
            return
        }
        if (resultCode == 1001) {
            getIBaseActivity().showAlertDialog(res
                    , ResourceUtils.getString(activityContext, StringRes.go_setting),
                    ResourceUtils.getString(activityContext, StringRes.cancel),
                    { view -> onOpenPhoneSettingClick(this, view) },
                    { view -> onDismissAlertClick(this, view) })
        } else if (resultCode == 21) {
            getIBaseActivity().showAlertDialog(res
                    , ResourceUtils.getString(activityContext, StringRes.research),
                    ResourceUtils.getString(activityContext, StringRes.cancel),
                    { view -> onConfirmLoginClick(this, view) },
                    { view -> onCancelDialogClick(this, view) })
        } else if (1004 == resultCode) {
            getIBaseActivity().showAlertDialog(res,
                    ResourceUtils.getString(activityContext, StringRes.search_again),
                    ResourceUtils.getString(activityContext, StringRes.cancel),
                    { view -> onStartLoginClick(this, view) },
                    { view -> onCloseAlertClick(this, view) }
            )
        } else if (62 == resultCode) {
            // The previous dialog is dismissed before the reference is replaced; otherwise it
            // would stay on screen with nothing left to close it.
            confirmDialog?.dismiss()
            confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
            confirmDialog?.setPositiveButton(
                    ResourceUtils.getString(activityContext, StringRes.recover_account)
            ) { view -> onForceLoginConfirmed(this, view) }
            confirmDialog?.setNegativeButton(
                    ResourceUtils.getString(activityContext, StringRes.cancel)
            ) { view -> onOneKeyLoginReset(this, view) }
            confirmDialog?.setTip(res)
            confirmDialog?.show()
        } else {
            var needSearchAgain = false
            if (1005 == resultCode) {
                // For 1005, res must be JSON carrying "reqid" and "username". The check throws
                // IllegalStateException when no phone is stored, before the registration screen is
                // started.
                val jsonObject = JSON.parseObject(res)
                val rsget = RequestSignUpResult()
                check(!TextUtils.isEmpty(AccountManager2.getInstance().phone)) { "check AppConfigManager.getInstance().phone" }
                val reqId = jsonObject.getString("reqid")
                rsget.setReqId(reqId)
                val userName = jsonObject.getString("username")
                rsget.setUserName(userName)
                val phone = AccountManager2.getInstance().phone
                rsget.setPhone(phone)
                AccountManager2.getInstance().setReqSignUpResult(rsget)
                startActivity(Intent(this, BoxTalkRegisterPwdActivity::class.java))
            } else {
                // needSearchAgain is true only for 22 and 23 and is passed to the button handler.
                if (resultCode == 23 || resultCode == 22) {
                    needSearchAgain = true
                }
                if (resultCode == 23) {
                    loadingDialog2?.dismiss()
                }
                // Results 22, 23 and 34 get the "know" label, 48 gets code_login_13 plus a cancel
                // button, and every other code gets "ensure".
                val positiveText = when {
                    resultCode == 22 || resultCode == 23 || resultCode == 34 ->
                        ResourceUtils.getString(activityContext, StringRes.know)
                    resultCode != 48 ->
                        ResourceUtils.getString(activityContext, StringRes.ensure)
                    else ->
                        ResourceUtils.getString(activityContext, StringRes.code_login_13)
                }
                confirmDialog?.dismiss()
                confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
                confirmDialog?.setPositiveButton(positiveText) { view -> onDialogButtonClick(resultCode, this, needSearchAgain, view) }
                if (resultCode == 48) {
                    confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.cancel)) { view -> onDismissDialogClick2(this, view) }
                }
                confirmDialog?.setTitle(AKApplication.getAppName())
                confirmDialog?.setMessage(res)
                confirmDialog?.show()
            }
        }
        // Result 45 also reaches the generic dialog above; after it is shown, the login_2 button
        // is clicked as well.
        if (resultCode == 45) {
            findViewById(IdRes2.login_2_btn).performClick()
        }
    }

    override fun showLoginResultDialogHasDetailErrorInfo(e: AKLoginException, loginErrorCode: Int) {
        if (AccountManager2.getInstance().isOneKeyLogin) {
            val map = HashMap<String, String>().apply {
                put("e", "1")
                put("res", loginErrorCode.toString())
            }
            AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
        }
        // needRetry and willRetry take disjoint codes, so only one of the first two branches can
        // apply.
        val needRetry = 32 == loginErrorCode || 31 == loginErrorCode
        val willRetry = 401 == loginErrorCode || 5 == loginErrorCode || 24 == loginErrorCode
        // loginPresenter must be assigned before this callback runs; the !! throws otherwise.
        val codeType = loginPresenter!!.loginCategory == 4 || loginPresenter!!.loginCategory == 3
        if (needRetry && codeType) {
            resetVerifyCodeButton(findViewById(IdRes2.get_code_btn) as CustomTextView)
        }
        // Every branch configures this dialog; it is shown once at the end unless a branch returns
        // early.
        confirmDialog = AKeyDialog(this@AKeyLauncherActivity).apply { setCanceledOnTouchOutside(false) }
        if (needRetry) {
            if (e.remark.isNullOrEmpty()) {
                confirmDialog?.setTip(e.des)
            } else {
                confirmDialog?.setTitle(e.des)
                confirmDialog?.setMessage(ResourceUtils.getString(activityContext, StringRes.cancel_commit_reason) + ":" + e.remark)
            }
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.know)) { view -> onCloseDialogClick(this@AKeyLauncherActivity, view) }
        } else if (willRetry) {
            confirmDialog?.setTitle(AKApplication.getAppName())
            confirmDialog?.setMessage(e.des)
            confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.cancel)) { view -> onRetryClick(loginErrorCode, this@AKeyLauncherActivity, view) }
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.code_login_8)) { view -> onSwitchLoginClick(this@AKeyLauncherActivity, view) }
        } else if (4 == loginErrorCode) {
            confirmDialog?.setPositiveButton(ResourceUtils.getString(activityContext, StringRes.know)) { view -> onDismissClick(this@AKeyLauncherActivity, view) }
            if (AKLoginException.getStr(e) == null || AKLoginException.getStr(e).isEmpty()) {
                confirmDialog?.setTip(e.des)
            } else {
                confirmDialog?.setTitle(e.des)
                confirmDialog?.setMessage(AKLoginException.getStr(e))
            }
        } else {
            val origErrCode = e.origErrorCode
            if (80 == origErrCode || 81 == origErrCode) {
                // The password is read before it is cleared below. In password mode an empty code
                // field is refilled with it, so the user can retry without retyping.
                val oldPwd = AccountManager2.getInstance().getPassword()
                if (!isCodeLoginType()) {
                    if ((findViewById(IdRes2.codeInput) as ClearEditText).text.isNullOrEmpty()) {
                        (findViewById(IdRes2.codeInput) as ClearEditText).setText(oldPwd)
                    }
                }
                // Both the in-memory password and the one in shared preferences are cleared, so
                // the rejected password is not reused.
                AccountManager2.getInstance().setPassword(null)
                AccountManager2.getInstance().clearPwdInSharedPref()
                confirmDialog?.dismiss()
                confirmDialog = AKeyDialog(this).apply { setCanceledOnTouchOutside(false) }
                confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.cancel)) { view -> onCancelDialogClick2(this, view) }
                // A state of 0 swaps this dialog for the report alert and returns without showing
                // it. A state of 1 labels the button as a report, and any other value labels it as
                // contact.
                val checkReport = checkOpenReportState()
                if (checkReport == 0) {
                    showReportAlert()
                    return
                }
                // Without feedback support the dialog offers only cancel.
                if (AccountManager2.getInstance().supportFeedback()) {
                    confirmDialog?.setPositiveButton(
                            if (checkReport == 1) {
                                ResourceUtils.getString(activityContext, StringRes.lng_report)
                            } else {
                                ResourceUtils.getString(activityContext, StringRes.feedback_contact)
                            }

                    ) { view -> onLoginErrorClick(this, checkReport, e, oldPwd, view) }
                }
                confirmDialog?.setTip(e.des)
                confirmDialog?.show()
            }
        }
        // This block also runs after the chain above and adds its buttons to the same
        // confirmDialog. The range 64..66 is inclusive.
        if (e.origErrorCode in 64..66
                && AccountManager2.getInstance().supportFeedback()) {
            val oldPwd = AccountManager2.getInstance().getPassword()
            if (!isCodeLoginType()) {
                if ((findViewById(IdRes2.codeInput) as ClearEditText).text.isNullOrEmpty()) {
                    (findViewById(IdRes2.codeInput) as ClearEditText).setText(oldPwd)
                }
            }
            AccountManager2.getInstance().setPassword(null)
            AccountManager2.getInstance().clearPwdInSharedPref()
            // Only the code input is logged; the token and password are masked.
            Log.i(TAG, "clear pwd ,one token is ***,old pass ***," + e.codeInput)
            confirmDialog?.setNegativeButton(ResourceUtils.getString(activityContext, StringRes.feedback_know))
            { view -> onDismissPrivacyClick(this, view) }
            val checkReport = checkOpenReportState()
            Log.d(TAG, "checkReport:$checkReport")
            if (checkReport == 0) {
                showReportAlert()
                return
            }
            confirmDialog?.setPositiveButton(
                    if (checkReport == 1) {
                        ResourceUtils.getString(activityContext, StringRes.lng_report)
                    } else {
                        ResourceUtils.getString(activityContext, StringRes.feedback_contact)
                    }
            ) { view -> onLoginErrorRetryClick(this, checkReport, e, oldPwd, view) }

        }
        confirmDialog?.show()
    }

    /**
     * Only login_1 follows show. Buttons 2–4 are made visible first, then type 1, 2 or 3 hides
     * login_2, login_3 or login_4. Any other type hides none of them.
     */
    fun showLoginTypeBtn(type: Int, show: Boolean) {
        if (show) {
            ViewUtils.visible(findViewById(IdRes2.login_1_btn) as RelativeLayout)
        } else {
            ViewUtils.gone(findViewById(IdRes2.login_1_btn) as RelativeLayout)
        }
        ViewUtils.visible(findViewById(IdRes2.login_2_btn) as RelativeLayout)
        ViewUtils.visible(findViewById(IdRes2.login_3_btn) as RelativeLayout)
        ViewUtils.visible(findViewById(IdRes2.login_4_btn) as RelativeLayout)
        when (type) {
            1 -> ViewUtils.gone(findViewById(IdRes2.login_2_btn) as RelativeLayout)
            2 -> ViewUtils.gone(findViewById(IdRes2.login_3_btn) as RelativeLayout)
            3 -> ViewUtils.gone(findViewById(IdRes2.login_4_btn) as RelativeLayout)
        }
        customizedUi()
    }

    fun showNormalLogin() {
        disableLoginView()
        getIBaseActivity().closeInput()
        displayLoginAnimation()
    }

    fun showPopuWindow() {
        // A null field yields "", which prefix-matches every account, so the full filtered list is
        // offered.
        var phone = (findViewById(IdRes2.accountInput) as ClearEditText).text?.let { (findViewById(IdRes2.accountInput) as ClearEditText).text.toString() }
                ?: ""
        val serverId = AccountManager2.getInstance().getServerId()
        // Without a server id no popup is shown and any open one stays up.
        if (serverId.isNullOrEmpty()) return
        popupWindow?.dismiss()
        accountInfos.clear()
        for (info in AccountManager2.getInstance().getAccountInfos()) {
            // The JSON round trip gives a separate copy, so trimming its phone below does not
            // alter the list held by AccountManager2.
            val dup = JSON.parseObject(JSON.toJSONString(info), AccountInfo::class.java)
            if (AccountManager2.getInstance().getServer() != null) {
                if (AccountManager2.getInstance().getServer().getEnterpriseId() == dup.getEnt().getEnterpriseId()) {
                    // Categories 1 and 3 list only phone accounts. Other categories list only
                    // non-phone accounts, and all of them are limited to the current enterprise.
                    if (loginPresenter!!.loginCategory == 1 || loginPresenter!!.loginCategory == 3) {
                        if (dup.isUserPhone) {
                            val countryCode = dup.countryCode
                            if (countryCode != null && !countryCode.isEmpty()) {
                                // For codes other than 86, a leading "00" plus the code is
                                // stripped. With code "44", "0044123" becomes "123" before
                                // matching.
                                if ("86" != dup.countryCode) {
                                    if (dup.phone.startsWith("00" + dup.countryCode)) {
                                        // This local shadows the typed text only inside this
                                        // block; the prefix check below still compares against the
                                        // typed text.
                                        var phone = dup.phone
                                        phone = phone.substring(("00" + dup.countryCode).length)
                                        dup.phone = (phone)
                                    }
                                }
                            }
                            if (dup.phone.startsWith(phone)) accountInfos.add(dup)
                        }
                    } else {
                        if (!dup.isUserPhone) {
                            if (dup.phone.startsWith(phone)) accountInfos.add(dup)
                        }
                    }
                }
            }
        }
        // With no matches the method returns after the old popup was already dismissed, so nothing
        // is shown.
        if (accountInfos.size == 0) {
            return
        }
        // accountInfos is cleared and refilled on every call and is the list the adapter reads.
        val root: View = View.inflate(this, LayoutRes.popu_account, LinearLayout(this))
        accountListAdapter = AccountListAdapter(accountInfos, this)
        ((root.findViewById(IdRes2.account_list) as ListView)).run {
            adapter = accountListAdapter
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onAccountSelected(this@AKeyLauncherActivity, parent, view, position, id)
            }
        }
        // More than 5 entries caps the height at 900 px so the list scrolls. Fewer entries wrap
        // their content, while the width is 274 dp converted to px.
        val rawHeight = if (accountInfos.size > 5) 900 else ViewGroup.LayoutParams.WRAP_CONTENT
        val rawWidth = ViewUtils.dp2px(274f, this)
        popupWindow = PopupWindow(root, rawWidth, rawHeight).apply {
            isTouchable = true
        }
        popupWindow?.run {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            elevation = 20F
            setOnDismissListener { recordStartTime(this@AKeyLauncherActivity) }

            // Errors from showAsDropDown are logged and swallowed, so a failed popup does not end
            // the activity.
            try {
                showAsDropDown(findViewById(IdRes2.popu_line) as LinearLayout,
                        0,
                        0,
                        Gravity.END)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Log.e(TAG, "showAsDropDown failed is ${throwable.message}")
            }
            animationStyle = 0
        }
    }

}
