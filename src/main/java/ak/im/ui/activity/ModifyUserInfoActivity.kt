/*
 * Edits one profile field of the current user and hands the result back to the caller instead of
 * saving it. The int extra user_jid picks the mode: 58 signature, 57 nickname, 26 email; any other
 * value closes the screen at once. Each mode prefills the shared edit box from the user's record
 * and binds the confirm button to its own handler. Handlers validate locally; nickname and
 * signature then wait for a remote verdict through checkRemoteValue, and only an accepted value is
 * returned with RESULT_OK as trimmed text.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.Window
import com.alibaba.fastjson.JSONArray

class ModifyUserInfoActivity : SlideBaseActivity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getIBaseActivity().requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        doNotRefreshTitle = true
        setContentView(R.layout.modify_user_info_layout)

        // With no extra the value is -1, which falls to the closing branch.
        val type = intent.getIntExtra("user_jid", -1)
        val me = UserManager.getInstance().getUserMe()

        if (58 == type) {
            findViewById<CustomTextView>(R.id.title_name).text =
                ResourceUtils.getString(context, R.string.signature)
            findViewById<ClearEditText>(R.id.edit_btn).hint =
                ResourceUtils.getString(context, R.string.please_input_signature)
            findViewById<ClearEditText>(R.id.edit_btn).setText(me?.remark)
            findViewById<CustomTextView>(R.id.confirm_btn).setOnClickListener(::onSignatureConfirm)
        } else if (57 == type) {
            findViewById<CustomTextView>(R.id.title_name).text =
                ResourceUtils.getString(context, R.string.nickname)
            findViewById<ClearEditText>(R.id.edit_btn).setText(me?.nickName)

            findViewById<ClearEditText>(R.id.edit_btn).hint =
                ResourceUtils.getString(context, R.string.boxtalk_input_name, 128)
            findViewById<CustomTextView>(R.id.confirm_btn).setOnClickListener(::onNicknameConfirm)
        } else if (26 == type) {
            findViewById<CustomTextView>(R.id.title_name).text =
                ResourceUtils.getString(context, R.string.title_email)
            findViewById<ClearEditText>(R.id.edit_btn).setText(me?.emailAddress)

            findViewById<ClearEditText>(R.id.edit_btn).hint =
                ResourceUtils.getString(context, R.string.please_input_email, 100)
            findViewById<CustomTextView>(R.id.confirm_btn).setOnClickListener(::onEmailConfirm)
        } else {
            // The return skips binding the back button for an unknown mode.
            finish()
            return
        }

        findViewById<CustomTextView>(R.id.back).setOnClickListener(::onBackClicked)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, gain or loss, and each time moves focus to the confirm
        // button.
        findViewById<CustomTextView>(R.id.confirm_btn).requestFocus()
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * Returned under extra_default_content after trimming; an empty field passes validateEmail and
     * comes back as an empty string.
     */
    private fun onEmailConfirm(v: View) {
        if (!validateEmail()) {
            return
        }

        val resultData = Intent()
        resultData.putExtra("extra_default_content", findViewById<ClearEditText>(R.id.edit_btn).text.toString().trim { it <= ' ' })
        setResult(Activity.RESULT_OK, resultData)
        finish()
    }

    /**
     * The callback gets the remote verdict: false accepts and returns the trimmed name under
     * nickname, true shows check_string_name and keeps the screen open. Its String result is
     * always empty.
     */
    private fun onNicknameConfirm(v: View) {
        if(!validateNickname()){
            return
        }
        val entities = JSONArray()
        val nick = findViewById<ClearEditText>(R.id.edit_btn).text
        entities.add(nick)
        checkRemoteValue(
            entities,
            "mx_userNickname"
        ) {
            if (!it) {
                val resultData = Intent()
                resultData.putExtra("nickname", findViewById<ClearEditText>(R.id.edit_btn).text.toString().trim { it <= ' ' })
                setResult(Activity.RESULT_OK, resultData)
                finish()
            }else{
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_name))
            }
            ""
        }
    }

    private fun onSignatureConfirm(v: View) {
        // Only an upper bound on trimmed length applies; unlike the nickname, an empty signature
        // still goes to the remote check.
        if (findViewById<ClearEditText>(R.id.edit_btn).text.toString().trim { it <= ' ' }.length > 200) {
            getIBaseActivity().showToast(
                resources.getString(
                    R.string.signature_invalid,
                    200
                )
            )
            return
        }

        val entities = JSONArray()
        val sign = findViewById<ClearEditText>(R.id.edit_btn).text
        entities.add(sign)
        checkRemoteValue(
            entities,
            "mx_userSignature"
        ) {
            // Same verdict rule as the nickname, with the trimmed text returned under remark.
            if (!it) {
                val resultData = Intent()
                resultData.putExtra("remark", findViewById<ClearEditText>(R.id.edit_btn).text.toString().trim { it <= ' ' })
                setResult(Activity.RESULT_OK, resultData)
                finish()
            }else{
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_string_sign))
            }
            ""
        }
    }

    /**
     * False when AkeyChatUtils.isEmpty reports the field empty, when the untrimmed length exceeds
     * 128, or when isNickBan flags it, the last shown as an alert rather than a toast. Spaces
     * count here but are trimmed from the returned name, so 128 letters plus a trailing space is
     * refused.
     */
    private fun validateNickname(): Boolean {
        var valid = true
        if (!AkeyChatUtils.isEmpty(findViewById<ClearEditText>(R.id.edit_btn), ResourceUtils.getString(context, R.string.nickname))) {
            if (findViewById<ClearEditText>(R.id.edit_btn).text.toString().length > 128) {
                getIBaseActivity().showToast(
                    resources.getString(
                        R.string.nickname_invalid,
                        128
                    )
                )
                valid = false
            } else if (AKCAppConfiguration.isNickBan(findViewById<ClearEditText>(R.id.edit_btn).text.toString())) {
                getIBaseActivity().showAlertDialog(
                    ResourceUtils.getString(context, R.string.lng_nickname_contain_sensitive),
                    ResourceUtils.getString(context, R.string.ensure),
                    ::dismissSensitiveDialog,
                    true
                )
                valid = false
            }
        } else {
            valid = false
        }
        return valid
    }
    private fun dismissSensitiveDialog(v: View) {
        getIBaseActivity().dismissAlertDialog()
    }
    /**
     * Passes the entities, the url key (mx_userNickname or mx_userSignature), the current user,
     * false and handler on to AkeyChatUtils.checkNickName along with two bindAutoDispose results.
     */
    private fun checkRemoteValue(
        entities: JSONArray,
        url: String,
        handler: (Boolean) -> String
    ) {

        AkeyChatUtils.checkNickName(
            bindAutoDispose(),
            bindAutoDispose(),
            entities,
            url,
            UserManager.getInstance().getUserMe(),
            false,
            handler
        )
    }


    /**
     * Both checks run even after the first fails, so an over-long malformed address shows two
     * toasts.
     */
    private fun validateEmail(): Boolean {
        var valid = true
        var message: CharSequence?

        // 邮箱字数检查
        if (findViewById<ClearEditText>(R.id.edit_btn).text.toString().length > 100) {
            message = getString(R.string.toast_et_limit, findViewById<ClearEditText>(R.id.edit_btn).text.toString(), 100)
            getIBaseActivity().showToast(message)
            valid = false
        }

        // 邮箱格式检查
        message = findViewById<ClearEditText>(R.id.edit_btn).text
        message = message.toString().trim { it <= ' ' }

        val email = message.toString()
        val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        val ok = !TextUtils.isEmpty(message) && isEmailValid || TextUtils.isEmpty(message)
        if (!ok) {
            message = ResourceUtils.getString(context, R.string.toast_et_email)
            getIBaseActivity().showToast(message)
            valid = false
        }
        return valid
    }
}
