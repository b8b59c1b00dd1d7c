/*
 * Collects a name, phone, ID number and PIN for a certificate and validates them before
 * installing. init looks up the views, sets length and character filters on the four fields, and
 * makes the PIN field's done or Enter action call install. install reads the trimmed field values
 * and passes them to validateInputs, which shows only the first problem it finds in the error hint
 * view. update and revoke return early with a warning while caData is null. onCreate wraps setup
 * in a try, so an exception from the layout or from init is printed rather than thrown.
 */
package ak.im.ui.activity

import ak.im.module.AKTextInputFilter
import ak.im.module.CAData
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import ak.im.utils.IdCardUtils
import ak.im.R
import ak.im.utils.ViewUtils

class CertManageActivity : SlideBaseActivity() {
    companion object {
        private const val TAG = "CertManageActivity"
    }

    private var resumed = false


    /**
     * Null until assigned. update and revoke stop early and log while it is null.
     */
    private var caData: CAData? = null

    /**
     * Assigned in init from ll_install. Reading it before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var installLayout: View
    private var moreOpView: View? = null

    private var headView: View? = null

    private var titleBackView: TextView? = null
    private fun init() {
        titleBackView = find<TextView>(R.id.tv_title_back)
        titleBackView?.text = ResourceUtils.getString(context, R.string.my_ca)

        headView = findViewById(R.id.main_head)

        // The !! depends on the lookup just above having found tv_title_back in the layout.
        titleBackView!!.setOnClickListener { view -> onBackClicked(view) }

        // also stores the view in moreOpView before hiding it, so the field still refers to the
        // hidden icon.
        ViewUtils.gone(findViewById<View>(R.id.iv_other_op).also { moreOpView = it })

        // Phone allows up to 11 digits, name up to 4 characters passing chineseWordFilter, ID up
        // to 18 characters passing idNumberFilter, and PIN up to 10 letters or digits.
        find<EditText>(R.id.et_phone).filters = arrayOf(InputFilter.LengthFilter(11), AKTextInputFilter.numberFilter())
        find<EditText>(R.id.et_name).filters = arrayOf(InputFilter.LengthFilter(4), AKTextInputFilter.chineseWordFilter())
        find<EditText>(R.id.et_id_no).filters = arrayOf(InputFilter.LengthFilter(18), AKTextInputFilter.idNumberFilter())
        find<EditText>(R.id.et_pin).filters = arrayOf(InputFilter.LengthFilter(10), AKTextInputFilter.numberAlphaBetFilter())
        installLayout = find(R.id.ll_install)
        caInfoLayout = find(R.id.ll_ca_info)
        // The keyboard action on the PIN field is the trigger that starts install.
        find<EditText>(R.id.et_pin).setOnEditorActionListener { view, i, keyEvent -> onEditorAction(view, i, keyEvent) }
        applyVisibility(true)
    }

    private fun applyVisibility(toInstall: Boolean) {}
    /**
     * Declared below init but assigned inside it, like installLayout.
     */
    private lateinit var caInfoLayout: View

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Accepts either the IME done action or a hardware Enter key-down. The null check is
        // needed because event may be null for soft-keyboard actions. Returning true consumes the
        // action.
        if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            view.install()
            return true
        }
        return false
    }


    /**
     * Each getter reads the field afresh and trims it, so input made only of spaces counts as
     * empty in validateInputs.
     */
    private fun getID() = find<EditText>(R.id.et_id_no).text.toString().trim()

    private fun getName() = find<EditText>(R.id.et_name).text.toString().trim()
    private fun getPhone() = find<EditText>(R.id.et_phone).text.toString().trim()
    private fun getPin() = find<EditText>(R.id.et_pin).text.toString().trim()

    /**
     * Checks run in a fixed order: name, phone, id, pin, then the ID format through IdCardUtils.
     * For example, with a name filled in and both phone and id empty, only the phone hint appears.
     * It returns true only when every check passes, and in that case it clears and hides the hint.
     */
    private fun validateInputs(name: String, phone: String, id: String, pin: String): Boolean {
        find<TextView>(R.id.tv_error_hint).apply {
            when {
                name.isEmpty() -> {
                    text = ResourceUtils.getString(this@CertManageActivity.context, R.string.name_code_empty_hint)
                    visible()
                }
                phone.isEmpty() -> {
                    text = ResourceUtils.getString(this@CertManageActivity.context, R.string.phone_code_empty_hint)
                    visible()
                }
                id.isEmpty() -> {
                    text = ResourceUtils.getString(this@CertManageActivity.context, R.string.id_code_empty_hint)
                    visible()
                }
                pin.isEmpty() -> {
                    text = ResourceUtils.getString(this@CertManageActivity.context, R.string.pin_code_empty_hint)
                    visible()
                }
                !IdCardUtils.checkIDNo(id) -> {
                    text = ResourceUtils.getString(this@CertManageActivity.context, R.string.id_code_error_hint)
                    visible()
                }
                else -> {
                    text = ""
                    gone()
                    // This return leaves validateInputs itself, because apply is inline.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Declared as a View extension so the editor listener can call it on the PIN view. The
     * receiver is not used inside, and invalid input only produces a warning log.
     */
    fun View.install() {
        if (!validateInputs(getName(), getPhone(), getID(), getPin()))
            Log.w(TAG, "illegal data do not continue")
    }

    fun View.gotoRepeatPin() {
        // this@CertManageActivity is needed here, because a plain this would be the View receiver.
        startActivity(Intent(this@CertManageActivity, ResetPinActivity::class.java))
    }

    fun View.update() {
        // The run block's return exits update itself when caData is null.
        caData ?: run {
            Log.w(TAG, "ca data is null")
            return
        }
    }

    fun View.revoke() {
        caData ?: run {
            Log.w(TAG, "ca data is null")
            return
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup is inside the try, so a failure in findViewById lookups or the filters leaves the
        // activity open with a printed stack trace.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_cert_manage)

            init()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }
}
