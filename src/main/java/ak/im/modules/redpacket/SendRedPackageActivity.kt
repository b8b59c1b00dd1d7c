/*
 * Lets the user send a red packet to a single contact or to a group, after checking that a wallet
 * password exists. On startup the screen reads the target name and session type from the launch
 * intent, wires the inputs, builds a horizontal theme list and asks the presenter for themes. The
 * first theme that arrives fills the title and theme id. Confirm stays disabled until the required
 * fields are non-empty, then checks a minimum amount before passing the sum and count to the
 * presenter. The pay dialog's callback sends the wallet password, count, title, type and theme
 * through the same presenter, and `handleDialog` reports the outcome back to that dialog.
 */
package ak.im.modules.redpacket

import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.FortuneDetailActivity
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.adapter.RedPackageThemeAdapter
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import kotlinx.android.synthetic.main.activity_send_red_package.*
import app.redpacket.PayDialog
import app.redpacket.PayDialogParams
import app.redpacket.RedPacketPayDialog
import app.redpacket.RedPacketView
import app.redpacket.RedPackageTheme
import app.redpacket.RedPackageThemeData
import app.redpacket.SendRedPocketPresenter
import app.redpacket.ThemePresenter
import app.redpacket.WalletPasswordManager
import ak.im.R
import ak.im.utils.RxTransformers
import ak.im.utils.ViewUtils
import java.util.concurrent.TimeUnit

class SendRedPackageActivity : SlideBaseActivity(), RedPacketView {
    private var themeAdapter: RedPackageThemeAdapter? = null
    private var sendPresenter: SendRedPocketPresenter? = null
    private var payDialog: PayDialog? = null
    private var targetName: String? = null
    private var sessionType: String? = null
    private var with: String? = null
    /**
     * Either "random" or "ave"; `onTypeToggleClicked` flips between them and `sendCallback` sends
     * it as the "type" parameter.
     */
    private var packageType: String = "random"
    private var sourceTag = ""
    /**
     * Set either by the first loaded theme or by a theme click; it may stay unset, so it is only
     * read behind an `isInitialized` check.
     */
    private lateinit var themeId: String
    companion object {
        private const val TAG = "SendRedPackageActivity"

        @JvmStatic
        fun start(iBaseActivity: IBaseActivity, name: String, sessionType: String?) {
            val context = iBaseActivity.activity
            val isSetPwd = WalletPasswordManager.newInstance().isSetPWd()
            // A result of 0 from `isSetPWd` means no wallet password exists, so the user is
            // offered the password setup screen instead of this one.
            if (isSetPwd == 0) {
                iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(context, R.string.dialog_set_pwd_first),
                    ResourceUtils.getString(context, R.string.dialog_set_now),
                    ResourceUtils.getString(context, R.string.dialog_set_later),
                    { v: View ->
                        iBaseActivity.dismissAlertDialog()
                        WealedgerSettingPWDActivity.start(context)
                    }) { view: View ->
                    iBaseActivity.dismissAlertDialog()
                }
            } else {
                // The extra keys must match those read in `readIntentExtras`.
                val intent = Intent(context, SendRedPackageActivity::class.java)
                intent.putExtra("name_extra", name)
                intent.putExtra("sessionType_extra", sessionType)
                context.startActivity(intent)
            }
        }

        private fun bothNonEmpty(t1: CharSequence, t2: CharSequence): Boolean {
            return t1.isNotEmpty() && t2.isNotEmpty()
        }

        private fun allNonEmpty(t1: CharSequence, t2: CharSequence, t3: CharSequence): Boolean {
            return t1.isNotEmpty() && t2.isNotEmpty() && t3.isNotEmpty()
        }
    }

    private fun init() {
        initBackButton()
        // Must run before `initView`, because both the group count watcher and
        // `bindConfirmEnabled` branch on `sessionType`.
        readIntentExtras()
        initView()
        // The adapter has to exist before the theme request is made, or `refreshRedPackagesTheme`
        // would find a null adapter and drop the data.
        setupThemeList()
        sendPresenter = ThemePresenter(this)
        sendPresenter?.getPocketTheme()
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // `throttleFirst` drops repeated taps within 500 ms, so a double tap cannot start two
        // checks.
        RxView.clicks(this@SendRedPackageActivity.mBtnConfirm)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe { o -> onConfirmClicked(o) }
        this@SendRedPackageActivity.mETTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Over-long titles only trigger a toast and are not cut; for example, a
                // 21-character title shows the limit message and keeps all 21 characters.
                if ((s?.length ?: -1) > 20) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_red_packet_title_limit, 20))
                }
            }
        })
        mMoreRedPacketRecords.setOnClickListener { it1 -> onRecordsClicked(it1) }
        this@SendRedPackageActivity.mTVRedPackageType.setOnClickListener { v -> onTypeToggleClicked(v) }
        // Only group packets can hold more than one share, so only they get a count limit tied to
        // the group size.
        if (sessionType == "group")
            this@SendRedPackageActivity.mETNum.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val str = s.toString()
                    // Clearing the field below calls this watcher again with empty text, and this
                    // return ends that second pass.
                    if (s.isNullOrEmpty()) return
                    val numberCount = str.trim().toInt()
                    val group = GroupManager.getInstance().getGroupBySimpleName(targetName)
                    var memberCount = 0
                    if(group != null && group.memberMap != null)
                        memberCount = group.memberMap.size
                    // With a 5-member group, typing 6 clears the field and shows a toast. If the
                    // group or its member map is missing, `memberCount` stays 0, so any positive
                    // count is cleared.
                    if(numberCount > memberCount) {
                        this@SendRedPackageActivity.mETNum.setText("")
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_red_packet_number_limit))
                    }
                }
            })
        bindConfirmEnabled()
        updateTypeViews()
    }

    private fun bindConfirmEnabled() {
        // A single-chat packet always has exactly one share, so the count and type rows are hidden
        // and the count is fixed at "1".
        if ("single" == sessionType) {
            ViewUtils.gone(mLLNum)
            ViewUtils.gone(mLLRedPackageType)
            mETNum.setText("1")
            // `textChanges` emits the current text when subscribed, so `combineLatest` sets the
            // button's state at once and then again after each edit.
            Observable.combineLatest(
                    RxTextView.textChanges(mETSum),
                    RxTextView.textChanges(mETTitle),
                    BiFunction<CharSequence, CharSequence, Boolean> { t1, t2 ->
                        bothNonEmpty(t1, t2)
                    })
                    .compose(RxTransformers.applyObservableAsync())
                    .`as`(bindAutoDispose())
                    .subscribe { enabled -> applyConfirmEnabled(enabled) }
        }
        // Unlike a single packet, a group packet also needs a non-empty count before confirm is
        // enabled.
        if ("group" == sessionType) {
            // 群红包, 才显示红包类型
            Observable.combineLatest(
                    RxTextView.textChanges(mETSum),
                    RxTextView.textChanges(mETNum),
                    RxTextView.textChanges(mETTitle),
                    Function3<CharSequence, CharSequence, CharSequence, Boolean> { t1, t2, t3 ->
                        allNonEmpty(t1, t2, t3)
                    })
                    .compose(RxTransformers.applyObservableAsync())
                    .`as`(bindAutoDispose())
                    .subscribe { enabled -> applyGroupConfirmEnabled(enabled) }
        }
    }

    private fun applyConfirmEnabled(enabled: Boolean) {
        mBtnConfirm.isEnabled = enabled
    }

    private fun applyGroupConfirmEnabled(enabled: Boolean) {
        mBtnConfirm.isEnabled = enabled
    }

    private fun setupThemeList() {
        val layoutManager = LinearLayoutManager(this).apply { orientation = LinearLayoutManager.HORIZONTAL }
        mRVTheme.layoutManager = layoutManager
        themeAdapter = RedPackageThemeAdapter(this)
        mRVTheme.adapter = themeAdapter
        themeAdapter?.setOnItemClickListener { v -> onThemeClicked(v) }
    }

    private fun onThemeClicked(v: View) {
        // The adapter is expected to store the `RedPackageTheme` in the clicked view's tag.
        // Selecting a theme overwrites any title the user has typed.
        val theme = v.tag as? RedPackageTheme
        mETTitle.setText(theme?.title)
        themeAdapter?.setThemeSelected(theme)
        themeId = theme?.id.toString()
    }

    private fun initBackButton() {
        mainHeadBack.setOnClickListener { onBackClicked(it) }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onConfirmClicked(o: Any?) {
        val sum = mETSum.text.toString().trim()
        val num = mETNum.text.toString().trim()
        val sumFloat = sum.toFloat()
        val numInt = num.toInt()
        if (sessionType == "group") {
            // Each share must be worth at least 0.01, so 0.05 split into 10 shares fails, because
            // 0.05 < 0.1, while 0.10 into 10 passes.
            if (sumFloat < 0.01f * numInt) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_min_money))
                return
            }
        } else {
            // Outside a group the count is the fixed "1", so only the total is checked against
            // 0.01.
            if (sumFloat < 0.01f) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.toast_min_money))
                return
            }
        }
        // Sum and count are passed on as the trimmed strings the user entered, not as the parsed
        // numbers.
        sendPresenter?.checkRedPocket(sum, num)
    }

    private fun onRecordsClicked(v: View) {
        startActivity(Intent(this, FortuneDetailActivity::class.java))
    }

    private fun onTypeToggleClicked(v: View) {
        // Any value other than "random" switches back to "random".
        packageType = if ("random" == packageType) "ave" else "random"
        updateTypeViews()
    }

    /**
     * Runs with the wallet password from the pay dialog. Title and count are read from the fields
     * at that moment, so edits made while the dialog was open are included.
     */
    private val sendCallback: (String) -> Unit = { walletPwd ->
        val params = LinkedHashMap<String, String>()
        val num = mETNum.text.toString().trim()
        val title = mETTitle.text.toString().trim()
        params["pwd"] = walletPwd
        params["num"] = num
        params["title"] = title
        params["type"] = packageType
        if (::themeId.isInitialized) params["theme"] = themeId
        params["code"] = "0000"
        sendPresenter?.send(params)
    }

    private fun readIntentExtras() {
        targetName = intent.getStringExtra("name_extra")
        sessionType = intent.getStringExtra("sessionType_extra")
    }

    private fun updateTypeViews() {
        // The hint names the current mode, while the toggle's label names the mode it will switch
        // to.
        if ("random" == packageType) {
            mRedPacketTypeHint.text = ResourceUtils.getString(context, R.string.ylt_current_mode_random)
            mTVRedPackageType.text = ResourceUtils.getString(context, R.string.ylt_identical_red_packet)
        } else {
            mRedPacketTypeHint.text = ResourceUtils.getString(context, R.string.ylt_current_mode_identical)
            mTVRedPackageType.text = ResourceUtils.getString(context, R.string.ylt_random_red_packet)
        }
    }

    override fun closePage() {
        finish()
    }

    /**
     * Passing 0 for both animations turns off the exit transition. `closePage` also goes through
     * this override.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun getName(): String {
        return targetName ?: ""
    }

    override fun getSessionType(): String {
        return sessionType ?: ""
    }

    /**
     * Resolves the target on each call and also sets `with` and `sourceTag` as a side effect. A
     * single chat resolves the name to a JID through the contact list, and a group uses the
     * group's name; if either lookup fails, an empty string is returned.
     */
    override fun getWith(): String {
        if ("single" == sessionType) {
            val jid = UserManager.getJidByName(targetName)
            val user = UserManager.getInstance().getUserIncontacters(jid)
            with = user?.jid
            sourceTag = "single_redpocket"
        }
        if ("group" == sessionType) {
            val group = GroupManager.getInstance().getGroupBySimpleName(targetName)
            with = group?.name
            sourceTag = "group_redpocket"
        }
        return with ?: ""
    }

    override fun handleDialog(success: Boolean) {
        // Does nothing if no pay dialog has been created yet.
        payDialog?.handleResult(success)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // `requestWindowFeature` has to be called before `setContentView`, because Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Keeps the keyboard hidden on entry until the user taps a field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_send_red_package)
        init()
    }

    override fun refreshRedPackagesTheme(theme: RedPackageThemeData) {
        themeAdapter?.addData(theme.data.toMutableList())
        // The first theme fills the title and themeId by default; themeId is lateinit and is only
        // sent by sendCallback once it is set here or by a theme click.
        if (theme.data.isNotEmpty()) {
            mETTitle.setText(theme.data.toMutableList()[0].title)
            themeId = theme.data.toMutableList()[0].id.toString()
        }
        // Moves focus from the prefilled title to the amount field, the one the user must fill in
        // next.
        mETTitle.clearFocus()
        mETSum.requestFocus()
    }

    override fun showPayDialog(checkRedPocket: PayDialogParams) {
        val sum = mETSum.text.toString().trim()
        // The dialog is kept in `payDialog` so that `handleDialog` can later report the send
        // result to it.
        val dialog = RedPacketPayDialog.newInstance(this, sum, checkRedPocket, sendCallback)
        this.payDialog = dialog
    }
}
