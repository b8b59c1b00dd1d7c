/*
 * Lets the user change a calculator-style passcode kept in the FlutterSharedPreferences file,
 * under a key built from the stored calculator name. onCreate wires the views through init, then
 * caches the current passcode with * turned into x and ÷ into /. The modify button runs
 * validateInput against that cached value and, on success, commits the normalized new passcode and
 * closes. A receiver registered in onResume and removed in onPause recolors the title bar when the
 * key status changes.
 */
package ak.im.ui.activity

import ak.im.res.ActionConstants
import ak.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * 修改计算器式密码
 */
private const val SIZE = 4


class ModifyPwdCalculator : SlideBaseActivity() {

    private var modifyButton: Button? = null
    private var oldPwdInput: EditText? = null
    private var newPwdInput: EditText? = null
    private var newPwdAgainInput: EditText? = null
    private var backView: TextView? = null
    private var activityContext: Context? = null

    private var preferences: SharedPreferences? = null
    private var calculatorName = ""
    private var passcodeKey = ""
    /**
     * Read once in onCreate, so a passcode saved elsewhere while this screen is open is not seen
     * by validateInput.
     */
    private var storedPasscode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pwd_calculator)
        init()

        // The calculator name picks the key: a name of calc gives
        // flutter.axt_calculator_calc_passcode.
        preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        calculatorName = preferences?.getString("flutter.axt_calculator_name", "").toString()
        passcodeKey = "flutter.axt_calculator_${calculatorName}_passcode"
        // Without a saved passcode the default 123456 applies; the same replacements used on input
        // are applied here so both sides compare alike.
        storedPasscode =
            preferences?.getString(passcodeKey, "123456").toString().replace("*", "x").replace("÷", "/")
    }

    override fun onDestroy() {
        getIBaseActivity().dismissPGDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so the receiver only runs while the screen is
        // in the foreground.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction)
        AkeyChatUtils.registerNewReceiver(this, receiver, intentFilter)
        // Also called directly, so the title catches up with any status change broadcast while
        // paused.
        updateTitleBarColor()
    }

    /**
     * Each check stops at its first failure with its own toast; true needs three filled fields
     * and, after normalization, a matching old value, equal new entries, length at least SIZE, a
     * matching pattern and a new value different from the old.
     */
    private fun validateInput(): Boolean {
        return if (!AkeyChatUtils.isEmpty(oldPwdInput!!, ResourceUtils.getString(context, R.string.old_pwd)
            )
            && !AkeyChatUtils.isEmpty(
                newPwdInput!!,
                ResourceUtils.getString(context, R.string.new_pwd)
            )
            && !AkeyChatUtils.isEmpty(
                newPwdAgainInput!!,
                ResourceUtils.getString(context, R.string.input_new_pwd_again)
            )
        ) {
            var oldPwds = oldPwdInput!!.text.toString()
            var newPwd1 = newPwdInput!!.text.toString()
            var newPwd2 = newPwdAgainInput!!.text.toString()

            oldPwds = oldPwds.replace("*", "x")
            oldPwds = oldPwds.replace("÷", "/")

            newPwd1 = newPwd1.replace("*", "x")
            newPwd1 = newPwd1.replace("÷", "/")

            newPwd2 = newPwd2.replace("*", "x")
            newPwd2 = newPwd2.replace("÷", "/")

            if (oldPwds != storedPasscode) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.old_pwd_mismatch))
                return false
            }
            if (newPwd1 != newPwd2) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_pwd_mismatch))
                return false
            }
            // Checked before the pattern, so 12+ (3 characters) stops here while 123+ reaches the
            // regex.
            if (newPwd1.length < SIZE) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.axt_pwd_calculator))
                return false
            }
            // Whole-string match of digits, at most one of + - x / ., then optional digits: 12x34
            // and 1234 pass, 12x3+4 and x12 fail.
            if ("^[0-9]+[+\\-x/.]?\\d*".toRegex().matches(newPwd1).not()) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.axt_pwd_matcher))
                return false
            }

            if (oldPwds == newPwd1) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_pwd_old_same))
                return false
            }
            true
        } else {
            false
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onModifyClicked(v: View) {
        if (validateInput()) {
            // Rebuilt from a fresh read of the calculator name, so the write uses the name stored
            // at click time.
            val passcodeKey =
                "flutter.axt_calculator_${getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.axt_calculator_name", "")}" +
                        "_passcode"

            var pwd = newPwdInput?.text.toString()
            pwd = pwd.replace("*", "x").replace("÷", "/")
            // commit writes synchronously; the screen closes only on success and otherwise stays
            // open for a retry.
            if (preferences!!.edit().putString(passcodeKey, pwd).commit()) {
                AkeyChatUtils.showToast("修改成功")
                finish()
            } else {
                AkeyChatUtils.showToast("修改失败，请重试")
            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ActionConstants.aukeyStatusUpdateAction == action) {
                updateTitleBarColor()
            }
        }
    }

    private fun updateTitleBarColor() {
        val layout: View? =
            (findViewById<View>(R.id.main_head_axt))
        // Any secMode other than running_switch_on, null included, gets the unsec header color and
        // back selector.
        if ("running_switch_on" == AKeyManager.getInstance().secMode) {
            layout?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            backView?.setBackgroundResource(R.drawable.sec_title_selector)
        } else {
            layout?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            backView?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    @SuppressLint("CheckResult")
    private fun init() {
        activityContext = this
        backView = findViewById<View>(R.id.tv_title_back) as TextView
        backView!!.setOnClickListener { v -> onBackClicked(v) }

        modifyButton = findViewById<View>(R.id.modify_btn) as Button
        modifyButton!!.setOnClickListener { v -> onModifyClicked(v) }

        oldPwdInput = findViewById<View>(R.id.old_password_input_txt) as EditText
        newPwdInput = findViewById<View>(R.id.new_pwd_1) as EditText
        newPwdAgainInput = findViewById<View>(R.id.new_pwd_2) as EditText
    }
}
