/*
 * Runs the settings and help screen: initData builds the main list, and the version row's label
 * follows the update LiveData in UpdateManager. The label shows either the plain version or a
 * new-version text with a dot. Tapping the version row starts a check and sets manualCheck, so the
 * next update result opens updateDialog. The screen switches between the main list and a secondary
 * panel, which can hold a language picker. The title's back action is rebound on each switch so
 * that it closes the innermost view first. A HideVersionEvent from EventBus resets the label to
 * the plain version.
 */
package ak.im

import ak.application.AKApplication
import ak.im.event.HideVersionEvent
import ak.im.module.AKCDiscoverInstance
import ak.im.module.UpdateBean
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.ChangeLanguageActivity
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.activity.WebViewActivity
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.EventBusUtils
import ak.im.utils.LocaleHelper
import ak.im.utils.ResourceUtils
import ak.im.utils.ValueConvertUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.config.FlavorConfig
import com.jakewharton.rxbinding2.view.RxView
import ak.im.utils.gone
import ak.im.utils.visible
import ak.im.net.ApiObserver
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class BeepSettingActivity : SlideBaseActivity() {

    /**
     * Marks a check the user started by tapping the version row. The observer then shows an update
     * even when needHideUpdatePop would hide it, opens the dialog and clears this flag.
     */
    private var manualCheck = false

    /**
     * Built on first use. Because onDestroy calls dismissAll, the dialog is created at destroy
     * time if it was never shown.
     */
    private val updateDialog: UpdateDialog by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    {
        UpdateDialog(iBaseActivity)
    }

    /**
     * Restores the main list. The back label must be rebound to finish() here, because
     * showCurrencyPanel replaced that listener.
     */
    private fun showMainSettings(){
        val tvTitleBack:CustomTextView=findViewById(R.id.tv_title_back)
        tvTitleBack.text=ResourceUtils.getString(context,R.string.setting_and_help)
        findViewById<LinearLayout>(R.id.content).visible()
        findViewById<CustomTextView>(R.id.code_hint).visible()
        findViewById<LinearLayout>(R.id.content_currency).gone()
        tvTitleBack.setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.about_boxtalk).visible()
        updateAboutState()
    }

    private fun showCurrencyPanel(){
        val tvTitleBack:CustomTextView=findViewById(R.id.tv_title_back)
        tvTitleBack.text=ResourceUtils.getString(context,R.string.setting_and_help)
        findViewById<LinearLayout>(R.id.content).gone()
        findViewById<CustomTextView>(R.id.code_hint).gone()
        findViewById<LinearLayout>(R.id.content_currency).visible()
        // Back steps out one level: it closes the language list if it is open, otherwise it
        // returns to the main list.
        tvTitleBack.setOnClickListener {
            if (findViewById<View>(R.id.lan_layout).visibility == View.VISIBLE){
                switchLanguagePanel(false)
            }else {
                showMainSettings()
            }
        }
        findViewById<CustomTextView>(R.id.about_boxtalk).gone()
    }

    /**
     * true shows the language list with a save button and hides the clear, language-setting and
     * language-button rows. false reverses this and restores the settings title.
     */
    private fun switchLanguagePanel(b: Boolean) {
        if (b){
            //显示语言布局panel
            findViewById<CustomTextView>(R.id.clear).gone()
            findViewById<CustomTextView>(R.id.lan_save).visible()
            findViewById<CustomTextView>(R.id.lan_setting).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lan_btn).gone()
            findViewById<View>(R.id.lan_layout).visible()
            // Rebinds the row listeners and check icons, starting from the stored choice.
            setupLanguageOptions(currentChoose)
            findViewById<CustomTextView>(R.id.tv_title_back).text = ResourceUtils.getString(context,R.string.multilingual_title)
        }else{
            findViewById<CustomTextView>(R.id.clear).visible()
            findViewById<CustomTextView>(R.id.tv_title_back).text = ResourceUtils.getString(context,R.string.setting_and_help)
            findViewById<View>(R.id.lan_layout).gone()
            findViewById<CustomTextView>(R.id.lan_save).gone()
            findViewById<CustomTextView>(R.id.lan_setting).visible()
            findViewById<RelativeLayout>(R.id.lan_btn).visible()
        }
    }
    @SuppressLint("CutPasteId")
    private fun setupLanguageOptions(current: Int) {
        val system: ImageView = findViewById(R.id.lan_system_icon)
        val chinese: ImageView = findViewById(R.id.lan_cn_icon)
        val taiwanese: ImageView = findViewById(R.id.lan_hk_icon)
        val english: ImageView = findViewById(R.id.lan_en_icon)
        val vietNamese: ImageView = findViewById(R.id.lan_vn_icon)
        val options = arrayOf(system, chinese, taiwanese, english,vietNamese)
        currentChoose = current

        findViewById<View>(R.id.lan_system).setOnClickListener {
            options[currentChoose].visibility = View.GONE
            options[0].visibility = View.VISIBLE
            currentChoose = 0
        }
        findViewById<View>(R.id.lan_cn).setOnClickListener {
            options[currentChoose].visibility = View.GONE
            options[1].visibility = View.VISIBLE
            currentChoose = 1
        }
        findViewById<View>(R.id.lan_hk).setOnClickListener {
            options[currentChoose].visibility = View.GONE
            options[2].visibility = View.VISIBLE
            currentChoose = 2
        }
        findViewById<View>(R.id.lan_en).setOnClickListener {
            options[currentChoose].visibility = View.GONE
            options[3].visibility = View.VISIBLE
            currentChoose = 3
        }
        val vietNamese2:View= findViewById(R.id.lan_vn)
        // The Vietnamese row is offered only in the "enterprise" flavor. Its index 4 stays valid
        // either way.
        if (FlavorConfig.isFlavor("enterprise")){
            vietNamese2.visible()
        }else{
            vietNamese2.gone()
        }
        vietNamese2.setOnClickListener {
            options[currentChoose].visibility = View.GONE
            options[4].visibility = View.VISIBLE
            currentChoose = 4
        }
        options[current].visibility = View.VISIBLE

        // Saving stores the index in AccountManager2 and LocaleHelper and runs
        // FileUtil.changeLan(). It then recreates every activity in AKApplication's list so they
        // reload with the new locale.
        findViewById<CustomTextView>(R.id.lan_save).setOnClickListener {
            with(AccountManager2.getInstance()){
                this.setChooseLan(currentChoose)
            }
            LocaleHelper.getInstance(context).setCurrentLanguage(currentChoose)
            FileUtil.changeLan()
            AKApplication.getActivityList().forEach { it.get()!!.recreate() }
        }
        // Leaves exactly one check icon visible, the one at currentChoose.
        for (i in options.indices) {
            options[i].visibility = if (currentChoose == i) View.VISIBLE else View.GONE
        }
    }


    /**
     * Index into the language options of setupLanguageOptions. The default 0 selects the system
     * row.
     */
    var currentChoose = 0

    private fun updateAboutState(){
    }
    private fun onLanguageReady() {

    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_setting)
        initData()
        // Registered after initData, so the version view and its observer exist before any
        // HideVersionEvent is handled.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        updateDialog.dismissAll()
    }

    /**
     * Starts with the plain version and no drawable. The observer bound to this activity's
     * lifecycle then replaces it whenever UpdateManager publishes a result.
     */
    fun initData() {
        val version = AccountManager2.getInstance().bigVersion
        findViewById<CustomTextView>(R.id.version).text = version
        findViewById<CustomTextView>(R.id.version)
            .setCompoundDrawables(null, null, null, null)
        UpdateManager.getInstance().updateBeanLiveData.observe(this, Observer<UpdateBean> {
            val it2: UpdateBean? = it
            // The plain version is kept when there is no result, when upgrade is 0, or when the
            // popup-hiding rule applies to an automatic check.
            if (it2 == null || it2.upgrade == 0 || (AccountManager2.getInstance().needHideUpdatePop(it2) && !manualCheck)) {
                findViewById<CustomTextView>(R.id.version).text = version
                findViewById<CustomTextView>(R.id.version)
                    .setCompoundDrawables(null, null, null, null)
            } else {
                findViewById<TextView>(R.id.version).text = String.format(ResourceUtils.getString(context,R.string.settings_asim_new_version),UpdateManager.getInstance().getBigVersion(it2.targetVersion))
                val dot = resources.getDrawable(R.drawable.shape_update_dot)
                // setCompoundDrawables draws nothing without bounds, so the dot is sized to its
                // minimum dimensions first.
                dot.setBounds(0, 0, dot.minimumWidth, dot.minimumHeight)
                findViewById<CustomTextView>(R.id.version)
                    .compoundDrawablePadding = ValueConvertUtils.dip2px((8.0f))
                findViewById<CustomTextView>(R.id.version).setCompoundDrawables(dot, null, null, null)
                if (manualCheck){
                    // For a manual check the dialog opens here. Clearing the flag makes later
                    // automatic results follow the hiding rule again, and hasShownAuto is set in
                    // UpdateManager.
                    updateDialog.init(true,true)
                    manualCheck = false
                    UpdateManager.getInstance().hasShownAuto = true
                }
            }
        })

        findViewById<RelativeLayout>(R.id.ll_version).setOnClickListener {
            updateDialog.startCheckVersion(true,"")
            manualCheck = true
        }

        // One Intent is shared by both links. Each click overwrites "purpose" before starting, so
        // every launch carries the value of the row tapped.
        val intent = Intent(this, WebViewActivity::class.java)
        findViewById<CustomTextView>(R.id.agreement).setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.privacy).setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener {
            finish()
        }
        findViewById<CustomTextView>(R.id.share).setOnClickListener {
        }

        findViewById<CustomTextView>(R.id.currency).setOnClickListener {
            showCurrencyPanel()
        }

        val clickSync = object : ApiObserver<Any>() {
            override fun onNext(o: Any) {
                AkeyChatUtils.handleExitProgress(
                    this@BeepSettingActivity, iBaseActivity,
                    ResourceUtils.getString(context,R.string.sync_account_data_reminder), true
                )
            }

        }
        // throttleFirst passes the first tap and drops further taps within 500 ms. A quick double
        // tap therefore triggers the sync prompt once.
        RxView.clicks(findViewById<CustomTextView>(R.id.clear)).throttleFirst(500L, TimeUnit.MILLISECONDS)
            .subscribe(clickSync)

        findViewById<CustomTextView>(R.id.feedback).setOnClickListener {

            val intent = Intent(this@BeepSettingActivity, FeedBackActivity::class.java)
            startActivity(intent)

        }
        findViewById<CustomTextView>(R.id.about_boxtalk).apply {
            this.visible()
            this.setOnClickListener {
                val intent = Intent()
                // Opens the page through ACTION_VIEW, so any installed app that handles the link
                // can show it.
                intent.action = "android.intent.action.VIEW"
                intent.data =
                    Uri.parse("http://public-pages.example/what-is-box.html")//指定要访问的URL
                startActivity(intent)
            }
        }
        updateAboutState()
        val serverNetDebug = findViewById<View>(R.id.serverNetDebug)
        // The server network debug row exists only when AKCAppConfiguration allows access info to
        // be shown.
        if (AKCAppConfiguration.canShowAccessInfo()) {
            serverNetDebug.visibility = View.VISIBLE
            serverNetDebug.setOnClickListener {
                // If no discover instance matches the current server id, the tap does nothing.
                // Otherwise the server_net_info entry at bestAccessServerNetInfo is sent as text
                // to DebugActivity.
                AKCDiscoverInstance.queryDiscoverInstanceBy(AccountManager2.getInstance().serverId)
                    ?.also { info ->
                        val intent = Intent(this, DebugActivity::class.java)
                        intent.putExtra(
                            "text",
                            info.server_net_info[info.bestAccessServerNetInfo].toString()
                        )
                        startActivity(intent)
                    }
            }
        } else {
            serverNetDebug.visibility = View.GONE
        }



        // Opens the web page whose address is the uri_for_sms string resource.
        findViewById<CustomTextView>(R.id.code_hint).setOnClickListener { AkeyChatUtils.startWebActivity(ResourceUtils.getString(context,R.string.uri_for_sms),this) }

        findViewById<CustomTextView>(R.id.lan_setting).setOnClickListener {
            val intent = Intent(this, ChangeLanguageActivity::class.java)
            startActivity(intent)
        }
        findViewById<CustomTextView>(R.id.lan_save).setOnClickListener {


            with(AccountManager2.getInstance()){
                this.setChooseLan(currentChoose)
            }
            LocaleHelper.getInstance(context).setCurrentLanguage(currentChoose)
            FileUtil.changeLan()
            AKApplication.getActivityList().forEach { it.get()!!.recreate() }

        }
        // Starts with the language list hidden and the clear and language-setting rows shown.
        switchLanguagePanel(false)
        onLanguageReady()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(hideVersionEvent: HideVersionEvent) {
        val version = AccountManager2.getInstance().bigVersion
        // Returns early if the version view is not found, so the handler does nothing without it.
        findViewById<CustomTextView>(R.id.version) ?: return
        findViewById<CustomTextView>(R.id.version).text = version
        findViewById<CustomTextView>(R.id.version)
            .setCompoundDrawables(null, null, null, null)
    }
}
