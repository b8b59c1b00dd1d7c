/*
 * Collects the nickname and password for the last sign-up step and submits the account. Both
 * inputs share one TextWatcher that enables the continue button and clears the password-error
 * highlight. register runs local checks, then a server nickname check, then doRealSignUp, and
 * handles the result on the main thread. State flows through the shared AccountManager2
 * reqSignUpResult: validatePassword writes the password into it, and register writes the nickname
 * and reads the request id, user name and phone from it. On success the password is saved, other
 * activities are closed and an auto-login event is posted.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.SignUpBuilder
import ak.im.event.LoginType
import ak.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.uitls.AKCCheckPoint.AKCSLSLogTopic
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import com.alibaba.fastjson.JSONArray
import ak.im.utils.Md5Util
import app.network.NetworkUtils
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class BoxTalkRegisterPwdActivity : SlideBaseActivity() {
    private val tag = "BoxTalkRegisterPwdActivity"
    /**
     * True while the password-error hint shows in the error colour; validatePassword sets it and
     * the next text change in either input clears it.
     */
    private var red = false
    /**
     * Upper limit on nickname characters, used in the hint text, the limit toast and the nickname
     * input filter.
     */
    val nickNameLength = 128

    var isRed: Boolean
        get() = red
        set(red) {
            this.red = red
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView adds the layout, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_register_pwd)
        initView()
    }

    fun initView() {
        // Links the password input with the switch that shows or hides its text.
        AKTools.addClickListenerForPasswordSwitch(findViewById(R.id.codeInput), findViewById(R.id.displayHideSwitch))
        findViewById<View>(R.id.back).setOnClickListener {
            // Back asks for confirmation through a dialog instead of leaving directly.
            showGiveUpDialog()
        }
        val listener = object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                if (s != null) {
                    // Continue is enabled only when the password has at least 8 characters and the
                    // nickname is not empty; a 7-character password keeps it disabled.
                    findViewById<CustomTextView>(R.id.sign_continue).isEnabled = findViewById<ClearEditText>(R.id.codeInput).getText().length > 0 && findViewById<ClearEditText>(R.id.codeInput).getText().length > 7 && findViewById<ClearEditText>(R.id.nickNameInput).getText().length > 0
                }
                // Any edit after a failed check restores the hint to gray_c7, so the error
                // highlight lasts only until the user types again.
                if (red) {
                    red = false
                    findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(ContextCompat.getColor(this@BoxTalkRegisterPwdActivity, R.color.gray_c7))

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(listener)
        findViewById<ClearEditText>(R.id.nickNameInput).hint = ResourceUtils.getString(context, R.string.boxtalk_input_name, nickNameLength)
        findViewById<ClearEditText>(R.id.nickNameInput).addTextChangedListener(listener)
        // Caps the nickname at nickNameLength by measuring the whole current text. At 128
        // characters the insert is dropped with a toast; otherwise an insert that would reach the
        // cap is cut, so with 120 present a 10-character paste gives 130 >= 128 and keeps only the
        // first 8.
        findViewById<ClearEditText>(R.id.nickNameInput).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (source.isNotEmpty()) {
                if (findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length >= nickNameLength) {
                    iBaseActivity.showToast(ResourceUtils.getString(context, R.string.code_login_11, nickNameLength))
                    return@InputFilter ""
                }
                if (findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length + source.length >= nickNameLength) {
                    return@InputFilter source.subSequence(0, nickNameLength - findViewById<ClearEditText>(R.id.nickNameInput).text.toString().length).toString()
                }
            }
            source
        })
        findViewById<CustomTextView>(R.id.sign_continue).setOnClickListener {
            register()
        }
        // Trims whitespace from each inserted chunk, so a typed space, or the spaces around pasted
        // text, never enter the password.
        findViewById<ClearEditText>(R.id.codeInput).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val filtered: CharSequence
            filtered = source.trim()
            filtered
        })
    }


    /**
     * Fails when AKTools.checkAKPwd returns a positive string resource id: it logs that message,
     * paints the hint in the error colour, sets red and returns false. On success it stores the
     * trimmed password in the pending sign-up result, if one exists, for register to send.
     */
    private fun validatePassword(): Boolean {
        val password = findViewById<ClearEditText>(R.id.codeInput).text.toString().trim()
        val resId = AKTools.checkAKPwd(password)
        if (resId > 0) {
            Log.w(tag, "check password filed:" + getString(resId))
            findViewById<CustomTextView>(R.id.pwd_error_hint).setTextColor(Color.parseColor("#F44C4C"))
            red = true
            return false
        }
        val result = AccountManager2.getInstance().reqSignUpResult
        result?.password = password
        return true
    }

    /**
     * show give up and do not sign up dialog.
     */
    private fun showGiveUpDialog() {
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.bonchat_create_give_up_title),
                ResourceUtils.getString(context, R.string.know),
                ResourceUtils.getString(context, R.string.cancel),
                View.OnClickListener { view ->
                    iBaseActivity.dismissAlertDialog()
                    finish()
                },
                View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                }
        )
    }

    /**
     * Runs the local checks in order (empty nickname, banned nickname, network, password rule),
     * each showing its own dialog and stopping, so nothing is sent to the server unless all of
     * them pass.
     */
    @SuppressLint("CheckResult")
    fun register() {
        val nickName = findViewById<ClearEditText>(R.id.nickNameInput).text.toString().trim()
        if (nickName.isEmpty()) {
            val errorMsg = ResourceUtils.getString(context, R.string.nickname_not_null)
            showErrorDialog(errorMsg)
            return
        }
        if (AKCAppConfiguration.isNickBan(nickName)) {
            iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive), ResourceUtils.getString(context, R.string.ensure),
                    View.OnClickListener {
                        iBaseActivity.dismissAlertDialog()
                    },
                    true)
            return
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.please_check_your_network_configure),
                    View.OnClickListener {
                        iBaseActivity.dismissAlertDialog()
                    })
            return
        }
        if (!validatePassword()) {
            return
        }
        //check user nick name
        val jsonArray = JSONArray()
        jsonArray.add(nickName)
        // Asks the server to check the nickname under mx_userNickname; when the callback gets
        // true, only a dialog is shown and sign-up stops.
        AkeyChatUtils.checkNickName(bindAutoDispose(), bindAutoDispose(), jsonArray,
                "mx_userNickname", null, true) { hasSS ->
            if (hasSS)
                iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.check_string_name), View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                })
            else {
                // The nickname input is read again here and sent as the WeChat nickname, while the
                // value trimmed at the start of register becomes the account nickname.
                val chatNickName = this.findViewById<EditText>(R.id.nickNameInput)?.text.toString().trim()
                var isCancelTimer = false
                iBaseActivity.showPGDialog(R.string.please_wait)
                // The pending sign-up result carries the request id, user name and phone from
                // earlier steps; sign-up only proceeds when it is present.
                val result = AccountManager2.getInstance().reqSignUpResult

                if (result != null) {
                    result.nickname = nickName
                    AccountManager2.getInstance().phone = result.phone
                    // The binding data supplies key data at index 0 and the serial number at index
                    // 1.
                    val data = AKeyManager.getInstance().bindingAkeyWhenSignUp()
                    AccountManager2.getInstance().doRealSignUp(SignUpBuilder().setReqId(result.reqId).setPassword(result.password)
                            .setUserName(result.userName).setNickname(result.nickname).setKeydata(data[0]).setSn(data[1]).setEmailAddress("").setWeChatNickName(chatNickName).setBdsId("").setThurayaId("").setWhatsAppId(""))
                            .map { client ->
                                if (client.returnCode == 0) {
                                    // This map sits before observeOn, so the account manager
                                    // already holds the user name and phone when the main-thread
                                    // consumer runs.
                                    val signUpResult = AccountManager2.getInstance().reqSignUpResult
                                    if (signUpResult != null) {
                                        AccountManager2.getInstance().username = signUpResult.userName
                                        AccountManager2.getInstance().phone = signUpResult.phone
                                    }
                                }
                                client
                            }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose())
                            .subscribe(
                                    Consumer {
                                        isCancelTimer = true
                                        iBaseActivity.dismissPGDialog()
                                        // finish() only schedules the activity to close, so the
                                        // saving and event posting below still run.
                                        if (it.returnCode == 0) {
                                            finish()
                                            val result2 = AccountManager2.getInstance().reqSignUpResult
                                            if (result2 != null) {
                                                // Saves both an MD5 digest and a
                                                // public-key-encrypted copy of the password, sets
                                                // the phone as the login key, closes the other
                                                // sign-up activities and posts an event asking for
                                                // automatic login.
                                                val pwdMD5 = Md5Util.MD5Encode(result2.password)
                                                val pwd = AKeyManager.getInstance().encryptPasswordByPublicKey(result2.password)
                                                AccountManager2.getInstance().savePassword(pwdMD5, pwd)
                                                AccountManager2.getInstance().loginKey = result2.phone
                                                AccountManager2.getInstance().loginCategory = 1
                                                AKApplication.closeChooseEnterpriseActivity()
                                                AKApplication.closeBoxTalkActivitedActivity()
                                                EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))
                                            }
                                        } else {
                                            Log.w(tag, "check error:" + it.description)
                                            // Falls back to the generic failure text when the
                                            // server gives no description.
                                            if (it.description == null || it.description.isEmpty()) {
                                                val errorMsg = ResourceUtils.getString(context, R.string.net_err_op_failed)
                                                showErrorDialog(errorMsg)
                                            } else {
                                                showErrorDialog(it.description)
                                            }
                                            // Reports the server's return code and description to
                                            // the checkpoint log.
                                            val map = HashMap<String, String?>()
                                            map["e"] = "4"
                                            map["res"] = it.returnCode.toString()
                                            map["tex"] = it.description

                                            AKCCheckPoint.aliyunLog(map, AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                                        }
                                    },
                                    Consumer { t ->
                                        iBaseActivity.dismissPGDialog()
                                        isCancelTimer = true
                                        Log.w(tag, "check error message:" + t.message)
                                        AkeyChatUtils.logException(t)
                                        var errorMsg = ResourceUtils.getString(context, R.string.net_err_op_failed)
                                        showErrorDialog(errorMsg)
                                        val map = HashMap<String, String?>()
                                        map["e"] = "4"
                                        map["res"] = "0"
                                        map["tex"] = t.message.toString()

                                        AKCCheckPoint.aliyunLog(map, AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value)
                                    })
                }

            }
            ""
        }

    }

    /**
     * Shows the message with a single acknowledge button that only closes the dialog.
     */
    fun showErrorDialog(error: String) {
        iBaseActivity.showAlertDialog(error, ResourceUtils.getString(context, R.string.know),
                View.OnClickListener {
                    iBaseActivity.dismissAlertDialog()
                }, true)
    }
}
