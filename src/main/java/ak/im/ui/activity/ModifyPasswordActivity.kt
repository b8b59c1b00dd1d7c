/*
 * Lets the user change the account password, or start a reset by SMS code if they have forgotten
 * it. A tap on the modify button runs attemptPasswordChange, which checks the fields locally and
 * then asks AccountManager2 to verify the old password on an io thread. onPasswordChecked then
 * sends the new password through the Smack XMPP AccountManager, and onChangeResult turns the
 * integer code it gets into a toast. The forgot-password link asks for an SMS code and hands the
 * result to onResetCodeResult. A receiver, registered in onResume and unregistered in onPause,
 * repaints the title bar when the security mode changes.
 */
package ak.im.ui.activity

import ak.im.module.IQException
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.asim.protobuf.Akeychat
import io.reactivex.Observable
import ak.im.utils.Md5Util
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.utils.ViewUtils
import ak.im.res.ActionConstants
import ak.im.R
import app.network.NetworkUtils
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.iqregister.AccountManager

class ModifyPasswordActivity : SlideBaseActivity() {

    /**
     * These stay null until init() assigns them. Later handlers dereference them with !!, so they
     * rely on init having run.
     */
    private var oldPasswordInput: EditText? = null
    private var newPasswordInput1: EditText? = null
    private var newPasswordInput2: EditText? = null
    private var modifyButton: Button? = null
    private var titleBackView: TextView? = null

    /**
     * Reacts only to aukeyStatusUpdateAction. It is live only between onResume and onPause.
     */
    private val resetStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ActionConstants.aukeyStatusUpdateAction == action) {
                updateTitleColors()
            }
        }
    }

    /**
     * Replaces each inserted chunk with its trimmed text. Pasting " ab " inserts "ab", and a
     * single typed space trims to "", so no space can be entered at either end of a chunk.
     */
    val trimInputFilter = InputFilter { source, _, _, _, _, _ -> source.trim() }

    @SuppressLint("CheckResult")
    private fun init() {
        // Every lookup here needs the layout set by setContentView, so onCreate must call init
        // after it.
        titleBackView = findViewById<View>(R.id.tv_title_back) as TextView
        titleBackView!!.setOnClickListener { v -> onTitleBackClicked(v) }
        modifyButton = findViewById<View>(R.id.modify_btn) as Button
        modifyButton!!.setOnClickListener { view -> onModifyClicked(view) }
        oldPasswordInput = findViewById<EditText>(R.id.old_password_input_txt)
        newPasswordInput1 = findViewById<EditText>(R.id.new_pwd_1)
        newPasswordInput2 = findViewById<EditText>(R.id.new_pwd_2)

        val inputWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Puts back the grey hint colour that validateInputs turns red when the strength check
            // fails.
            override fun afterTextChanged(s: Editable?) {
                //输入重置结束后密码提示的字体颜色变为正常灰色。
                findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(resources.getColor(R.color.lightgray))
            }
        }
        newPasswordInput1?.addTextChangedListener(inputWatcher)
        newPasswordInput2?.addTextChangedListener(inputWatcher)

        val forgetPwd = findViewById<View>(R.id.forgetPassword) as TextView
        ViewUtils.visible(forgetPwd)
        forgetPwd.setOnClickListener { onForgetPasswordClicked(it) }
    }

    /**
     * Returns true only when all three fields are non-empty, both new entries are equal, the MD5
     * of the new password differs from the MD5 of the old one, and checkAKPwd accepts the new one.
     * Equal strings hash alike, so reusing the old password is rejected.
     */
    private fun validateInputs(): Boolean {
        //输入不为空时返回 ture。
        if (!AkeyChatUtils.isEmpty(oldPasswordInput!!, ResourceUtils.getString(context, R.string.old_pwd)) && !AkeyChatUtils.isEmpty(newPasswordInput1!!, ResourceUtils.getString(context, R.string.new_pwd)) && !AkeyChatUtils.isEmpty(newPasswordInput2!!, ResourceUtils.getString(context, R.string.input_new_pwd_again))) {

            val old_sst = oldPasswordInput!!.text.toString()
            val new_sst = newPasswordInput1!!.text.toString()
            val new2_sst = newPasswordInput2!!.text.toString()
            if (new_sst != new2_sst) {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_mismatch))
                return false
            }

            if (Md5Util.MD5Encode(new_sst) == Md5Util.MD5Encode(old_sst)) {
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.new_pwd_old_same))
                return false
            }
            // A failed strength check shows no toast; it only paints the hint red.
            val checkRet = AkeyChatUtils.checkAKPwd(new_sst)
            if (!checkRet) {
                findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(resources.getColor(R.color.red))
            }
            return checkRet
        } else {
            return false
        }
    }

    private fun onHintDismissed(view: View) {
        iBaseActivity.dismissAlertDialog()
    }

    private fun onTitleBackClicked(view: View) {
        finish()
    }

    private fun onModifyClicked(view: View) {
        attemptPasswordChange()
    }

    /**
     * Runs only when AccountManager2 holds a non-empty phone; otherwise the tap does nothing and
     * no dialog appears.
     */
    private fun onForgetPasswordClicked(v: View) {
        //发送短信给服务器请求验证码。
        val aManager = AccountManager2.getInstance()
        val phone = aManager.phone
        if (phone != null && phone.isNotEmpty()) {
            // Both onResetCodeResult and onResetCodeError dismiss this progress dialog.
            iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            aManager.getRequestAndSMSCodeForResetPwd(phone, 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ this.onResetCodeResult(it) }, { this.onResetCodeError(it) })
        }
    }

    /**
     * Code 0 stores the reset data in AccountManager2 before opening the SMS input screen with
     * "for_reset_pwd". Code 1 shows the server's description or a fallback, 2 and 3 show fixed
     * messages, and any other code shows the description unless it is empty.
     */
    private fun onResetCodeResult(data: ResetPwdData) {
        iBaseActivity.dismissPGDialog()
        if (data.returnCode == 0) {
            val accoutnManager = AccountManager2.getInstance()
            accoutnManager.setmReqsetPwdData(data)
            AkeyChatUtils.startInputSMSCodeActivity(iBaseActivity, "for_reset_pwd")
        } else if (data.returnCode == 1) {
            val des = data.description
            if (des != null) {
                hintError(des)
            } else {
                hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
            }
        } else if (data.returnCode == 2) {
            hintError(ResourceUtils.getString(context, R.string.check_connection))
        } else if (data.returnCode == 3) {
            hintError(ResourceUtils.getString(context, R.string.varified_verf_code_fail))
        } else {
            val des = data.description
            if (des.isEmpty()) {
                hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
            } else {
                hintError(des)
            }
        }
    }

    private fun onResetCodeError(e: Throwable) {
        e.printStackTrace()
        iBaseActivity.dismissPGDialog()
        // Picks the message by whether the device has a physical network: with one the server is
        // blamed, without one the user is told to check the connection.
        if (NetworkUtils.isNetWorkAvailableInPhysical()){
            hintError(ResourceUtils.getString(context, R.string.server_error_try_later))
        }else{
            hintError(ResourceUtils.getString(context, R.string.check_connection))
        }
        Log.i(TAG, "getRequestAndSMSCodeForResetPwd failed .reason is " + e.message)
    }

    @SuppressLint("CheckResult")
    private fun attemptPasswordChange() {
        //输入不为空时返回 ture。
        if (!(!AkeyChatUtils.isEmpty(oldPasswordInput!!, ResourceUtils.getString(context, R.string.old_pwd)) && !AkeyChatUtils.isEmpty(newPasswordInput1!!, ResourceUtils.getString(context, R.string.new_pwd)) && !AkeyChatUtils.isEmpty(newPasswordInput2!!, ResourceUtils.getString(context, R.string.input_new_pwd_again)))) {
            return
        }

        if(!validateInputs())
            return

        // onPasswordChecked or handleCheckPasswordError dismisses this dialog once the
        // old-password check returns on the main thread.
        iBaseActivity.showPGDialog(R.string.verifying_password)
        AccountManager2.getInstance().checkPassword(oldPasswordInput!!.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onPasswordChecked(it) }, { handleCheckPasswordError(it) })
    }

    /**
     * IQException goes to AkeyChatUtils.handleIQException. Any other error shows its message, or a
     * generic text when the message is null.
     */
    private fun handleCheckPasswordError(throwable: Throwable) {
        iBaseActivity.dismissPGDialog()
        if(throwable is IQException)
            AkeyChatUtils.handleIQException(throwable)
        else
            iBaseActivity.showToast(throwable.message ?: ResourceUtils.getString(context, R.string.unrecoverable_error))
    }

    /**
     * Return code 0 means the old password was accepted. The first new-password field is then
     * stripped of leading and trailing chars at or below ' '. For "\tab " start moves to 1, end
     * drops to 2, and "ab" is sent; an all-blank entry ends with start past end and yields "".
     */
    private fun onPasswordChecked(response: Akeychat.PasswordCheckResponse) {
        iBaseActivity.dismissPGDialog()
        val result = response.result
        if(result.returnCode == 0) {
            val msg = ResourceUtils.getString(context, R.string.please_wait)
            val oldPwd = newPasswordInput1!!.text.toString()
            var start = 0
            var end = oldPwd.length - 1
            var isContinue = true
            while (start <= end) {
                if (isContinue) {
                    if (oldPwd[start] > ' ') {
                        isContinue = false
                    } else {
                        start++
                    }
                } else {
                    if (oldPwd[end] <= ' ') {
                        end--
                    } else {
                        break
                    }
                }
            }
            val newPwd = oldPwd.subSequence(start, end + 1).toString()
            // The XMPP call runs inside map on an io thread. changePasswordOnServer turns
            // exceptions into codes, so a server failure normally arrives at onChangeResult, not
            // onChangeError.
            Observable.just(newPwd)
                    .map { this.changePasswordOnServer(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ this.onChangeResult(it) }, { this.onChangeError(it) })
            // This dialog is shown after subscribe. Results are delivered through the main thread,
            // so their dismiss cannot run before this line.
            iBaseActivity.showPGDialog(msg, ResourceUtils.getString(context, R.string.in_modify_pwd))
        } else {
            // Any other code shows the server's own description.
            iBaseActivity.showToast(result.description)
        }
    }

    private fun onChangeError(e: Throwable) {
        e.printStackTrace()
        Log.d("www", e.message)
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(R.string.unrecoverable_error)
    }

    /**
     * Returns 0 on success, 6 when an XMPPException is thrown and 7 for any other Exception. It
     * uses the connection currently held by XMPPConnectionManager.
     */
    private fun changePasswordOnServer(inputPwd: String): Int {
        val flag: Int
        try {
            AccountManager.getInstance(XMPPConnectionManager.getInstance().connection).changePassword(inputPwd)
            flag = 0
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, e.message)
            return if (e is XMPPException)
                6
            else
                7
        }
        return flag
    }

    /**
     * Code 0 toasts success and closes the screen, 5 or 6 report the server as unavailable, and 7
     * reports an unrecoverable error. Null or any other code only dismisses the dialog.
     */
    private fun onChangeResult(integer: Int?) {
        iBaseActivity.dismissPGDialog()
        if (integer != null && integer == 0) {
            iBaseActivity.showToast(R.string.password_alter_success)
            finish()
        } else if (integer == 5 || integer == 6) {
            iBaseActivity.showToast(R.string.message_server_unavailable)
        } else if (integer != null && integer == 7) {
            iBaseActivity.showToast(R.string.unrecoverable_error)
        }
    }

    /**
     * The alert's button closes it through onHintDismissed.
     */
    fun hintError(des: String) {
        iBaseActivity.showAlertDialog(des) { onHintDismissed(it) }
    }

    override fun onCreate(bundle: Bundle?) {
        requestWindowFeature(1)
        super.onCreate(bundle)
        setContentView(R.layout.modify_password_layout)

        init()

        // Assigning filters replaces any filters the layout set on these three fields with just
        // the trim filter.
        val inputFilters = arrayOf(trimInputFilter)
        findViewById<ClearEditText>(R.id.old_password_input_txt).filters = inputFilters
        findViewById<ClearEditText>(R.id.new_pwd_1).filters = inputFilters
        findViewById<ClearEditText>(R.id.new_pwd_2).filters = inputFilters
    }

    /**
     * Takes down any progress dialog still showing when the screen is destroyed.
     */
    override fun onDestroy() {
        iBaseActivity.dismissPGDialog()
        super.onDestroy()
    }

    /**
     * Pairs with the registration in onResume; unregistering a receiver that was never registered
     * would throw.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(resetStateReceiver)
    }

    override fun onResume() {
        super.onResume()
        //增加广播接受者。
        val filter = IntentFilter()
        filter.addAction(ActionConstants.aukeyStatusUpdateAction)
        AkeyChatUtils.registerNewReceiver(this, resetStateReceiver, filter)
        // Broadcasts sent while paused are missed, so the colours are refreshed on every resume.
        updateTitleColors()
    }

    /**
     * A secMode equal to "running_switch_on" selects the secure colours and selector; any other
     * value, including null, selects the unsecure ones.
     */
    private fun updateTitleColors() {
        val headerTxt = findViewById<View>(R.id.main_head)
        val aStatus = AKeyManager.getInstance().secMode
        if ("running_switch_on" == aStatus) {
            headerTxt?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            titleBackView?.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            headerTxt?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            titleBackView?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    companion object {
        private val TAG = "ModifyPasswordActivity"
    }
}
