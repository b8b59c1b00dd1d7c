/*
 * Lets the user pick the server (enterprise) the app connects to, by typed address, QR scan, a
 * code passed in the intent, or the current enterprise's saved info. Lookups go through
 * ChooseEnterprisePresenter, which calls back into the ChooseEnterpriseView methods here to show
 * progress, hints, and either the search layout or the server-info layout. Confirming copies the
 * temporary server from EnterpriseManager into the login config, resets session and connection
 * state, and finishes. EventBus events can close the screen (TextEvent) or start an update check
 * for a server id (IdEvent), so the activity registers in onCreate and unregisters in onDestroy.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.DatabaseHelper
import ak.im.DiscoverActivity
import ak.im.event.IdEvent
import ak.im.event.InputEvent
import ak.im.event.TextEvent
import ak.im.module.EnterpriseInfo
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.ui.view.RoundImageView
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.presenter.impl.ChooseEnterprisePresenterImpl
import app.presenter.view.ChooseEnterpriseView
import ak.presenter.ChooseEnterprisePresenter

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.regex.Pattern

class ChooseEnterpriseActivity : SlideBaseActivity(), ChooseEnterpriseView {

    private lateinit var presenter: ChooseEnterprisePresenter

    private var purpose : String ?= null

    private var clickCount = 0

    /**
     * Reads the input field and either handles the operations-center command or asks the presenter
     * to query the entered server.
     */
    private fun queryEnteredServer() {
        val ed = findViewById<ClearEditText>(R.id.input)
        val input = ed!!.text.toString()
        // Input starting with "osscenter:" sets the test operations center host
        if(input.indexOf("osscenter:") == 0){
            // The prefix is 10 characters long, so "osscenter:cancel" yields "cancel", which gets
            // its own toast; any other remainder is stored as the host.
            val center = input.substring(10)
            AccountManager2.getInstance().ossCenterHost = center
            if("cancel" == center)
                iBaseActivity.showToast("取消测试运维中心")
            else iBaseActivity.showToast(ResourceUtils.getString(context, R.string.set_test_oss_center_success))
            return
        }
        // Clears any earlier hint before a new query, and also when the input is empty.
        findViewById<CustomTextView>(R.id.hintTV).text = ""
        if (StringUtils.isEmptyString(input))
            return
        try{
            // Trims every leading and trailing character at or below the space code, so input made
            // only of spaces or control characters is not queried.
            val handledInput = input.trim({ it <= ' ' })
            if (handledInput.length > 0) {
                presenter.queryEnterprise(handledInput, false)
            }
        }catch (e: IllegalArgumentException) {
            dismissQueryDialog()

            findViewById<CustomTextView>(R.id.hintTV).text = ResourceUtils.getString(context, R.string.please_check_your_network_configure)
        }

    }

    override fun displaySelectView() {
        findViewById<LinearLayout>(R.id.searchLayout).visible()
    }

    /**
     * Closes the soft keyboard and swaps the search layout for the server-info layout. The logo
     * falls back to the default server drawable.
     */
    override fun displayServerInfoView(info: EnterpriseInfo) {
        iBaseActivity.closeInput()
        findViewById<LinearLayout>(R.id.serverInfoLayout).visible()
        findViewById<LinearLayout>(R.id.searchLayout).gone()

        GlideImageManager.getInstance().displayImage(info.enterpriseLogoUrl, R.drawable.ic_default_server,
                findViewById<RoundImageView>(R.id.serverLogo))
        if(EnterpriseManager.getInstance().mTmpServer!=null && !EnterpriseManager.getInstance().mTmpServer.userInput.isNullOrEmpty()){
            EnterpriseManager.getInstance().mTmpServer.userInput
        }
        findViewById<CustomTextView>(R.id.serverNameTV)!!.text = info.enterpriseName
    }

    override fun getIBase(): IBaseActivity = iBaseActivity

    override fun hideSelectView() {
        findViewById<LinearLayout>(R.id.searchLayout).gone()
    }

    override fun hideServerInfoView() {
        findViewById<LinearLayout>(R.id.serverInfoLayout).gone()
    }

    override fun hint(hint: String) {
        findViewById<CustomTextView>(R.id.hintTV).text = hint
    }

    /**
     * Wires the back button, the Enter key and the search button to the same query path, filters
     * the input text, and sets up server confirmation and reselection.
     */
    override fun initView() {
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { finish() }
        // Only ACTION_DOWN of Enter is consumed; returning false lets every other key reach the
        // field.
        findViewById<ClearEditText>(R.id.input).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    queryEnteredServer()
                    return@setOnKeyListener true
                }
            }
            false
        }

        findViewById<ClearEditText>(R.id.input).addTextChangedListener(object : TextWatcher {
            var oldContent: String = ""
            // Chinese characters are rejected by restoring the previous text
            override fun afterTextChanged(s: Editable?) {
                val p = Pattern.compile("[\u4e00-\u9fa5]")
                val m = p.matcher(s.toString())
                // The restored text was itself accepted earlier, so the watcher call caused by
                // setText should find no match and stop there. The cursor is then moved to the
                // end.
                if (m.find()) {
                    findViewById<ClearEditText>(R.id.input).setText(oldContent)
                    findViewById<ClearEditText>(R.id.input).setSelection(findViewById<ClearEditText>(R.id.input).text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldContent = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })


        findViewById<CustomTextView>(R.id.tvTrialServer).text = presenter.getTrailServerSpannableString()

        // Once logged in, this only closes the screen. Otherwise the database helper and session
        // are torn down before the new server is applied, so no state from the old server carries
        // over.
        findViewById<CustomTextView>(R.id.selectServerTV).setOnClickListener {
            if(AKApplication.isAppHadLogin()){
                finish()
                return@setOnClickListener
            }
            DatabaseHelper.destroy()
            SessionManager.getInstance().destroy()
            val server = EnterpriseManager.getInstance().tmpServer
            val text = findViewById<ClearEditText>(R.id.input).text.toString()
            // Empty input keeps the server's existing userInput and turns null into ""; typed text
            // replaces it. This means InputEvent always carries a non-null string.
            if (text.isEmpty()) {
                val userInput = server.userInput
                if (userInput == null || userInput.isEmpty()) {
                    server.userInput = ""
                }
            } else
                server.userInput = text

            AccountManager2.getInstance().getmLoginCfg().setServer(server)
            EventBusUtils.sendEvent(InputEvent(server.userInput))
            presenter.chooseEnterprise(true)
            XMPPConnectionManager.getInstance().resetConnection()
            // For sign-up, registration is started only if the account manager allows user
            // registration; otherwise a toast says to log in directly. Either way, an update check
            // runs and the screen finishes.
            if ("for_sign_up" == intent.getStringExtra("purpose")) {
                if (!AccountManager2.isSupportRegisterUser()) {
                    iBase.showToast(R.string.signup_is_forbidden_login_derectly)
                } else {
                    AkeyChatUtils.startInputPhoneActivity(iBaseActivity, "for_sign_up")
                }
            }
            UpdateManager.UpdateManagerHolder.getInstance().checkUpdate(false, null)
            finish()
        }

        findViewById<LanButton>(R.id.ensureSearch).setOnClickListener {
            queryEnteredServer()
        }

        if (AKApplication.isAppHadLogin()) {
            findViewById<CustomTextView>(R.id.reselectServer).gone()
        }
        // Hidden when already logged in; otherwise it hands back to the presenter to choose again.
        findViewById<CustomTextView>(R.id.reselectServer).setOnClickListener {
            presenter.chooseEnterpriseAgain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_enterprise_layout)
        // Every sixth tap opens the discover screen
        findViewById<CustomTextView>(R.id.discover_ip).setOnClickListener {
            if (clickCount>4){
                clickCount = 0
                startActivity(Intent(this,DiscoverActivity::class.java))
            } else clickCount++

        }
        // Runs before EventBus registration, so events posted during setup are not received here.
        refreshView()
        EventBusUtils.register(this)
    }

    /**
     * Reads the purpose extra and builds the presenter. Then it either loads a server from the
     * "ak-data" code or, if the current enterprise has a discoverServerIP, reuses the account's
     * server as the temporary one and shows its info directly.
     */
    private fun refreshView() {
        purpose = intent.getStringExtra("purpose")
        // The presenter is assigned before init() so that any view method reached from it, such as
        // initView, which reads presenter, finds the lateinit set.
        presenter = ChooseEnterprisePresenterImpl(this)
        presenter.init()
        val code = intent.getStringExtra("ak-data")
        if (code != null) {
            presenter.loadServer(code)
        } else {
            val enterpriseInfo = EnterpriseManager.getInstance().currentEnterpriseInfo
            if (enterpriseInfo != null) {
                if (!enterpriseInfo.discoverServerIP.isNullOrEmpty()) {
                    EnterpriseManager.getInstance().mTmpServer = AccountManager2.getInstance().server
                    this.queryEnterpriseSuccess(enterpriseInfo)
                }
            }
        }
    }

    override fun checkUpdate() {
        val cached = UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.value
        val updateDialog = UpdateDialog(iBaseActivity)
        updateDialog.startCheckVersion(true)
        // Each call replaces the observer of the call before, and the answer held from an earlier
        // check is not shown. The dialog is initialised only for a bean with a nonzero upgrade.
        UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.observe(this,
            Observer { bean -> if (null != bean && bean !== cached && bean.upgrade != 0) {
                updateDialog.init()
                UpdateManager.UpdateManagerHolder.getInstance().hasShownAuto = true
            } })
    }

    /**
     * Same flow as checkUpdate, but the version check is made for the given server id. Because the
     * observers are replaced first, only the most recent id's answer can open the dialog.
     */
    public fun checkUpdateForId(id : String){
        val cached = UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.value
        val updateDialog = UpdateDialog(iBaseActivity)
        updateDialog.startCheckVersion(true,id)
        UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.UpdateManagerHolder.getInstance().updateBeanLiveData.observe(this,
            Observer { bean -> if (null != bean && bean !== cached && bean.upgrade != 0) {
                updateDialog.init()
                UpdateManager.UpdateManagerHolder.getInstance().hasShownAuto = true
            } })
    }

    override fun clearSearchInput() {
        findViewById<ClearEditText>(R.id.input).setText("")
    }

    fun clickScan(v: View) {
        // A null purpose is passed through as null, and an empty one becomes "scan_server".
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity, purpose?.let { if (it.isEmpty()) "scan_server" else it })
    }

    /**
     * Empty body; onDestroy still calls it before unregistering from EventBus.
     */
    override fun destroy() {}

    override fun dismissQueryDialog() {
        iBaseActivity.dismissPGDialog()
    }

    override fun onDestroy() {
        destroy()
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Any TextEvent closes this screen, whatever its content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: TextEvent) {
        finish()
    }

    /**
     * Shows the presenter's message in the hint view, makes the hint visible, and closes the
     * keyboard.
     */
    override fun queryEnterpriseFail(des: String) {
        dismissQueryDialog()
        findViewById<CustomTextView>(R.id.hintTV).text = des
        findViewById<CustomTextView>(R.id.hintTV).visible()
        iBaseActivity.closeInput()
    }

    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        dismissQueryDialog()
        displayServerInfoView(info)
    }

    override fun showQueryDialog() {
        iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.querying_pls_wait))
    }

    /**
     * LinkMovementMethod makes the clickable spans from getTrailServerSpannableString respond to
     * taps, and the transparent highlight color hides the tap highlight.
     */
    override fun showTrialServer() {
        findViewById<CustomTextView>(R.id.tvTrialServer).visible()
        findViewById<CustomTextView>(R.id.tvTrialServer).movementMethod = LinkMovementMethod.getInstance()
        findViewById<CustomTextView>(R.id.tvTrialServer).highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

    /**
     * Last server id that started an update check. For IdEvents with ids "a", "a", "b", only "a"
     * and then "b" trigger checks.
     */
    var tempServerId = ""

    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEventMainThread(event: IdEvent) {
        // Empty ids and repeats of the previous id are ignored.
        if (event.id.isNotEmpty() && event.id != tempServerId) {
            tempServerId = event.id
            checkUpdateForId(tempServerId)
        }
    }

    companion object {
        private val TAG = "ChooseEnterpriseActivity"
    }

}
