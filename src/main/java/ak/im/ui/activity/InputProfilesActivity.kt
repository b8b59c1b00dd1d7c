/*
 * Collects a nickname and optional contact IDs, then finishes a pending sign-up by sending them to
 * the account manager along with key data taken from the bound AKey. A click on the sign-up button
 * checks the input and network, then disables the form and shows a spinner. It builds a
 * SignUpBuilder from the stored sign-up request and runs the call through RxJava with
 * auto-dispose. A success opens the success screen and posts a sign-up event, while any failure
 * restores the form and shows the error inline. Keyboard actions on the name field and the terms
 * links feed into the same button and web-view screen.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.R
import ak.im.module.SignUpBuilder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.annotation.CheckResult
import androidx.core.content.ContextCompat
import com.github.ybq.android.spinkit.SpinKitView
import com.jakewharton.rxbinding2.widget.RxTextView
import ak.im.event.SignUpSuccessEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_input_name.*
import app.network.NetworkUtils
import java.util.concurrent.TimeUnit

/**
 * Error text goes to an inline hint view rather than a dialog, because showErrorMessage and
 * hintError are both overridden here.
 */
class InputProfilesActivity : BaseInputActivity() {


    private lateinit var mNameEt: ClearEditText
    var titleBack: View? = null
    private lateinit var mSignUpBtn: Button
    private lateinit var mSignUpAnim: SpinKitView
    private lateinit var mHintTV: TextView

    /**
     * The list is built on first access, which is the first disableViews call at click time, so
     * the side effects in createEnableViewList run only once.
     */
    private val mEnableViewList: List<View?> by lazy { createEnableViewList() }

    private fun setupSignUpButton() {
        with(mNameEt) {

            mSignUpBtn.setOnClickListener {
                // The nickname is trimmed, so input made only of spaces is rejected as empty even
                // though the button was enabled.
                val nickname = text.toString().trim()
                if (nickname.isEmpty()) {
                    this@InputProfilesActivity.showErrorMessage(R.string.nickname_not_null)
                    return@setOnClickListener
                }
                // The network check runs before any view is disabled, so a failed check leaves the
                // form usable.
                if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                    this@InputProfilesActivity.showErrorMessage(R.string.have_not_accessiable_network)
                    return@setOnClickListener
                }
                val wechat = mWeChatET?.text.toString().trim()
                val email = mEmailET?.text.toString().trim()
                val bds = mBDSIDET?.text.toString().trim()
                val thuraya = mThurayaET?.text.toString().trim()
                val whatsApp = mWhtasAppET?.text.toString().trim()


                // Views are disabled before the stored request is checked, so the null branch at
                // the end must re-enable them.
                this@InputProfilesActivity.disableViews()
                visible(mSignUpAnim)
                // The request holds the reqId, password, userName and phone from earlier sign-up
                // steps, and the nickname is written back into it before it is used.
                val reqSignUpResult = AccountManager2.getInstance().reqSignUpResult
                reqSignUpResult?.let {
                    it.nickname = nickname
                    AccountManager2.getInstance().phone = it.phone
                    AccountManager2.getInstance()
                        .doRealSignUp(
                            SignUpBuilder().apply {
                                reqId = it.reqId
                                password = it.password
                                userName = it.userName
                                this.nickname = it.nickname
                                // key data and serial number of the bound AKey
                                val data = AKeyManager.getInstance().bindingAkeyWhenSignUp()
                                keydata = data[0]
                                sn = data[1]
                                emailAddress = email
                                weChatNickName = wechat
                                bdsId = bds
                                thurayaId = thuraya
                                whatsAppId = whatsApp
                            }
                        )
                        .map { baseData ->
                            if (baseData.returnCode == 0) {
                                AccountManager2.getInstance().reqSignUpResult?.let {
                                    AccountManager2.getInstance().username = it.userName
                                    AccountManager2.getInstance().phone = it.phone
                                }
                            }
                            baseData
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe({ returnData ->
                            this@InputProfilesActivity.enableViews()
                            gone(mSignUpAnim)

                            when {
                                // The success screen is started before SignUpSuccessEvent is
                                // posted, so listeners for the event can react while that screen
                                // is coming up.
                                returnData.returnCode == 0 -> {
                                    startActivity(
                                        Intent(this@InputProfilesActivity, SignUpSuccessActivity::class.java)
                                    )
                                    EventBusUtils.sendEvent(SignUpSuccessEvent())
                                }
                                else -> {
                                    gone(mSignUpAnim)
                                    Log.w("InputNameActivity", "check error:" + returnData.description)
                                    // The server's description is shown as it was sent, with no
                                    // mapping to a local string.
                                    this@InputProfilesActivity.hintError(returnData.description)
                                }
                            }

                        }, { throwable ->
                            gone(mSignUpAnim)
                            this@InputProfilesActivity.enableViews()
                            Log.w("InputNameActivity", "check error message:" + throwable.message)
                            AkeyChatUtils.logException(throwable)
                            // If the throwable has no message, its toString() is shown, so the
                            // hint is never given null.
                            this@InputProfilesActivity.hintError(throwable.message ?: throwable.toString())
                        })
                } ?: run {
                    // No sign-up request is stored, so the click only undoes the earlier disable
                    // and spinner with no message.
                    gone(mSignUpAnim)
                    this@InputProfilesActivity.enableViews()
                }

            }
        }
    }


    private fun initView() {
        titleBack = findViewById(R.id.tv_title_back)

        mNameEt = findViewById(R.id.nameInput)
        mSignUpBtn = findViewById(R.id.signUp)
        mSignUpAnim = findViewById(R.id.signUpAnim)
        mHintTV = findViewById(R.id.hintTV)
        with(mNameEt) {
            // Nicknames are limited to 15 characters as they are typed.
            filters = arrayOf(InputFilter.LengthFilter(15))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                // Every edit clears the inline error. The button is enabled only while the field
                // holds at least one character, so an empty field can't submit.
                override fun afterTextChanged(s: Editable?) {
                    this@InputProfilesActivity.hintError("")
                    s?.let {
                        mSignUpBtn.isEnabled = it.isNotEmpty()
                    }
                }
            })
        }


        setupSignUpButton()

        // The IME Next action acts as a sign-up click. throttleFirst lets only the first action in
        // each default click window through, so a quick double press submits once.
        RxTextView.editorActionEvents(mNameEt).throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe{
                if (it.actionId() == EditorInfo.IME_ACTION_NEXT) mSignUpBtn. performClick()
            }

        setupProtocolHint()

        // This is a second, separate subscription for the Done action. Each keyboard action
        // matches at most one of the two.
        RxTextView.editorActionEvents(mNameEt).throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread()).`as`(bindAutoDispose()).subscribe{
                if (it.actionId() == EditorInfo.IME_ACTION_DONE) mSignUpBtn. performClick()
            }
        // One Intent is shared by both links. putExtra overwrites "purpose" on each click, so the
        // screen that opens gets the value of the link that was tapped.
        val intent = Intent(context, WebViewActivity::class.java)
        tv_policy.setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }
        tv_privacy.setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }
    }

    private fun disableViews() {
        mEnableViewList.forEach { it?.isEnabled = false }
    }

    private fun enableViews() {
        mEnableViewList.forEach { it?.isEnabled = true }
    }

    @CheckResult
    private fun layoutId(): Int = R.layout.activity_input_name

    private fun setupProtocolHint() {
        val activity = this
        val clickSpan = object : ClickableSpan() {
            @SuppressLint("CheckResult")
            override fun onClick(widget: View) {
                // Without a selected server the click only shows a toast and never opens the terms
                // page.
                if (AccountManager2.getInstance().server == null) {
                    iBaseActivity.showToast(R.string.pls_choose_a_server)
                    return
                }
                // Discovery for the current serverId runs first, and the terms page opens for each
                // value the observable emits.
                val observable =
                    AccountManager2.getInstance().startDiscover(AccountManager2.getInstance().serverId, true, true)
                observable!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("purpose", "62c151646774c20e")
                        activity.startActivity(intent)
                    }


            }

            override fun updateDrawState(ds: TextPaint) {
                // The underline is turned off so the clickable text looks like plain coloured
                // text.
                ds.isUnderlineText = false
            }
        }
        val start = ResourceUtils.getString(context, R.string.tos)
        // The app name is placed into the terms string's format pattern.
        val end = String.format(start, AKApplication.getAppName())

        val ss = SpannableString(end)
        // The click span and the colour span both cover the whole string, from 0 to its length, so
        // any tap on the text triggers onClick.
        ss.setSpan(clickSpan, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val color = ContextCompat.getColor(this, R.color.user_protocol_hint_txt_color)
        ss.setSpan(ForegroundColorSpan(color), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Views that are toggled while a sign-up request is running
    private fun createEnableViewList(): List<View?> {
        // These three views start disabled when the list is first built. disableViews then
        // disables every entry in the list anyway.
        titleBack?.isEnabled = false
        mSignUpBtn.isEnabled = false
        mNameEt.isEnabled = false
        // Entries can be null (titleBack and the inputs from the base class), so callers use ?.
        // for each one.
        return listOf(
            titleBack,
            mSignUpBtn,
            mNameEt,
            mEmailET,
            mWeChatET,
            mBDSIDET,
            mThurayaET,
            mWhtasAppET
        )
    }

    override fun showErrorMessage(messageId: Int) {
        // The resource is resolved to text and sent through hintError, so every error uses the
        // same inline view.
        hintError(ResourceUtils.getString(this, messageId))
    }

    override fun hintError(str: String) {
        mHintTV.text = str
        // The hint view is made visible even for an empty string, so clearing an error empties the
        // text but leaves the view showing.
        visible(mHintTV)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initView()
    }


    override fun onResume() {
        super.onResume()
        // Any error left from a previous visit is cleared when the screen returns to the front.
        hintError("")
    }

    companion object {
    }
}
