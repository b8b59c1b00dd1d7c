/*
 * Runs the screen where the user types, scans or restores an enterprise server ID before logging
 * in. onCreate wires the buttons, reads the intent through refreshView, which builds the
 * presenter, and may start a search from saved open-report data. Searches go through the
 * presenter, which reports back through queryEnterpriseSuccess, queryEnterpriseFail and the other
 * ChooseEnterpriseView callbacks. EventBus events hand in server strings, discovery timeouts and
 * IDs; an IdEvent sets tempServerId and needCheckUpdate, which the next failure uses. Restore,
 * scan and search all stop first at checkLoginStatusBeforeChoose, which can restart the whole
 * process.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.AccountInfoUtils
import ak.event.DiscoverTimeOutException
import ak.im.BeepSettingActivity
import ak.im.DiscoverActivity
import ak.im.module.AccountInfo
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.module.isID
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.BadgeManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.presenter.impl.ChooseEnterprisePresenterImpl
import ak.view.AKeyDialog
import app.adapter.RestoreAccountAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import app.config.FlavorConfig
import app.presenter.view.ChooseEnterpriseView
import ak.im.event.EnterpriseRefreshEvent
import ak.im.event.IdEvent
import ak.im.event.InputEvent
import ak.im.event.PendingLoginEvent
import ak.im.event.TextEvent
import ak.im.utils.gone
import ak.im.utils.visible
import kotlinx.android.synthetic.main.activity_new_choose_enterprise.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.presenter.ChooseEnterprisePresenter
import ak.im.R
import java.util.ArrayList
import java.util.regex.Pattern

class NewChooseEnterpriseActivity:OldActivity(), ChooseEnterpriseView{
    private lateinit var mPresenter: ChooseEnterprisePresenter
    private var purpose: String? = null
    var isScan = false
    /**
     * Counts taps on discover_ip; the discovery screen opens on the sixth tap, after which the
     * count starts again.
     */
    private var discoverClickCount = 0
    private var updateDialog: UpdateDialog?=null

    companion object {
        private val TAG = "ChooseEnterpriseActivity"
    }

    /**
     * Cleared by refreshView when the intent requires a search, which blocks the title back button
     * and changes the back key in onKeyDown.
     */
    var canBack = true
    var isCanceledDiscover = false
    /**
     * Set by an IdEvent together with tempServerId; read and then cleared by queryEnterpriseFail.
     */
    var needCheckUpdate=false
    var needShow=true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_choose_enterprise)
        setting_btn.setOnClickListener { startActivity(Intent(this, BeepSettingActivity::class.java)) }
        // Trace: taps one to five raise the count from 0 to 5; on the sixth tap 5 > 4, so the
        // count resets to 0 and DiscoverActivity starts.
        discover_ip.setOnClickListener {
            if(discoverClickCount>4){
                discoverClickCount=0
                startActivity(Intent(this, DiscoverActivity::class.java))
            }else{
                ++discoverClickCount
            }

        }

        about_boxtalk.setOnClickListener {
            val intent = Intent(this@NewChooseEnterpriseActivity, WebViewActivity::class.java)
            intent.putExtra("purpose", "about-box")
            startActivity(intent)
        }
        about_boxtalk.visible()
        // Must run before autoSearchFromOpenReport, because it creates mPresenter, which
        // searchEnterprise uses.
        refreshView()
        EventBusUtils.register(this)
        restoreBtn.setOnClickListener { v:View?-> run{
            // The permission and message depend on the API level: READ_MEDIA_AUDIO from Android 13
            // (TIRAMISU), READ_EXTERNAL_STORAGE below it.
            val result  = AkeyChatUtils.handlePermissionDenied(iBaseActivity, ResourceUtils.getString(
                activityContext,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) R.string.no_history_for_request_audio else R.string.no_history_for_request, AKApplication.getAppName()
            ),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE,true)
            // When the helper returns true, the permissions are requested; requestEach emits one
            // result per permission, and only a granted read permission calls showPopWindowForRestore.
            if(result){
                iBaseActivity.rxPermissions.requestEach(
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { permission ->
                                if (permission.granted && permission.name != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                                    showPopWindowForRestore()
                                }
                }

            }else{
                // Otherwise the popup opens only if the read permission is already held.
                val isReadPermit = AkeyChatUtils.judgeThePermission(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE)
                if (isReadPermit) {
                    showPopWindowForRestore()
                }
            }

            }

}
        // In languages other than Chinese, the restore button is laid out below search_title.
        if (!FileUtil.currentLanguageIsChinese(this)){
            (restoreBtn.layoutParams as  RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.search_title)
        }

        // Recorded at creation so queryEnterpriseSuccess can tell whether the chosen enterprise
        // differs from the current one; empty when no server is set.
        oldServerId=AccountManager2.getInstance().server?.enterpriseId?:""

        autoSearchFromOpenReport()
    }

    private fun autoSearchFromOpenReport(){
        // Runs only when open-report data exists, has not been searched yet, and the app has never
        // logged in, so it happens at most once per saved record.
        val openReportData= AccountManager2.getInstance().openReportData
        Log.d(TAG,"openReportData:"+JSON.toJSONString(openReportData))
        if(openReportData!=null&&!openReportData.hadAutoSearch&&!AKApplication.isAppHadLogin()){
            // Fills the search box with the reported server ID, because searchEnterprise reads its
            // input from this field.
            edit_enterprise_name.setText(openReportData.serverId)
            AccountManager2.getInstance().phone=openReportData.phone
            AccountManager2.getInstance().countryCode=openReportData.ccc
            // The country entry's elements are passed in the order 1, 0, 2, which matches the
            // parameter order setCountryDate expects.
            val dateCountry=AKApplication.getCountryDate(
                openReportData.ccc
            )
            AccountManager2.getInstance().setCountryDate(
                dateCountry[1],
                dateCountry[0],
                dateCountry[2]
            )
            // The flag is saved before the search starts, so the data is not searched again even
            // if this search fails.
            openReportData.hadAutoSearch=true
            AccountManager2.getInstance().setOpenReportData(openReportData,true)
            searchEnterprise()
            EventBusUtils.sendEvent(PendingLoginEvent())
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!notificationManager.areNotificationsEnabled()) {
                // Asks only on Android 13 or later, and only when notifications are currently
                // disabled.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0b1100101)
            }
        }
    }

    private fun handleUpdateDialog2() {
        Log.d("updlog","invoke handleUpdateDialog()")
        val updateDialog = UpdateDialog(iBaseActivity)
        this.updateDialog=updateDialog
        // The observer removes itself on the first value it gets, so this call shows the update
        // dialog at most once; the dialog opens only when upgrade is non-zero.
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
            Log.d("updlog","UpdateBean changed")
            if (it != null) {
                if (it.upgrade != 0) {
                    updateDialog.init()
                    UpdateManager.getInstance().hasShownAuto = true
                }
            }
        }

    }

    /**
     * Dismisses only the dialog kept by handleUpdateDialog2; the dialogs made in checkUpdate and
     * checkUpdateForId are local.
     */
    override fun destroy() {
        updateDialog?.dismissAll()
    }

    override fun hint(hint: String) {
        hintTV.text = hint
    }

    override fun showQueryDialog() {
        iBase.showPGDialog(null, ResourceUtils.getString(activityContext,
            R.string.querying_pls_wait
        ))
    }

    override fun dismissQueryDialog() {
        iBase.dismissPGDialog()
    }

    override fun clearSearchInput() {
        edit_enterprise_name.setText("")
    }

    private fun refreshView() {
        // canBack is false only when the "must_search" extra holds that same string; a missing
        // extra leaves back navigation allowed.
        canBack= "must_search" != intent.getStringExtra(
            "must_search"
        )
        purpose = intent.getStringExtra("purpose")

        mPresenter= ChooseEnterprisePresenterImpl(this)
        mPresenter.init()

    }

    override fun showTrialServer() {}

    override fun queryEnterpriseFail(des: String) {

        // "unUse" opens the activation screen and returns early, so tempServerId and
        // needCheckUpdate stay as they are for this result.
        if("unUse"==des){
            val intent= Intent(this,BoxTalkActivitedActivity::class.java)
            intent.putExtra("isScan",isScan)
            startActivity(intent)
            dismissQueryDialog()
            return
        }
        dismissQueryDialog()
        // Three kinds of message: the boxtalk flavor always gets a plain alert; the
        // login_failed_hint_8 text gets a dialog that opens phone settings; anything else gets a
        // dialog with one "know" button.
        if (FlavorConfig.isFlavor("boxtalk")) {
            iBase.showAlertDialog(des
            ) { iBase.dismissAlertDialog() }
        }else if(des.isNotEmpty()&&(des==ResourceUtils.getString(activityContext,
                R.string.login_failed_hint_8
            ))){
            iBase.showAlertDialog(des, ResourceUtils.getString(activityContext,
                R.string.go_setting
            ), ResourceUtils.getString(activityContext,
                R.string.cancel
            ), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        iBase.dismissAlertDialog()
                        AkeyChatUtils.gotoPhoneSetting()
                    }

                },object : View.OnClickListener {
                override fun onClick(v: View?) {
                    iBase.dismissAlertDialog()
                }

            })
        }else {
            val akeyDialog = AKeyDialog(this)
            akeyDialog.setTip(des)
            akeyDialog.setPositiveButton(ResourceUtils.getString(activityContext,
                R.string.know
            )) { v -> akeyDialog.dismiss() }
            akeyDialog.show()
        }
        // An ID sent by an IdEvent before this failure triggers one version check for that server;
        // both values are then reset, so a later failure does not check again.
        if (tempServerId.isNotEmpty() && needCheckUpdate) {
            checkUpdateForId(tempServerId)
        }
        tempServerId = ""
        needCheckUpdate = false
        iBase.closeInput()
    }

    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        // The server icon is downloaded off the main thread; everything that changes session and
        // UI state runs back on the UI thread after that.
        doAsync {
            AkeyChatUtils.downloadServerIcon(info.enterpriseLogoUrl,info.enterpriseID)
            runOnUiThread {
                // Old account info and sessions are torn down before the new server is installed
                // into the login config.
                AccountInfoUtils.destroy()
                SessionManager.getInstance().destroy()
                val newServer = EnterpriseManager.getInstance().getTmpServer()
                    ?.also { server->
                        AccountManager2.getInstance().getmLoginCfg().setServer(server)
                        // Only the boxtalk flavor copies the scan flag onto the stored server.
                        if (FlavorConfig.isFlavor("boxtalk")) {
                            AccountManager2.getInstance().getmLoginCfg().getServer().isScan = this@NewChooseEnterpriseActivity.isScan
                        }
                    }
                // The flag passed is true when the new enterprise ID differs from the one recorded
                // in onCreate, and also when getTmpServer returned null.
                mPresenter.chooseEnterprise(newServer?.enterpriseId != oldServerId)
                AccountManager2.getInstance().getServer().isEffective = false
                // The server is marked as not yet effective, and the connection is reset so it is
                // rebuilt against the new server.
                XMPPConnectionManager.getInstance().resetConnection()
                AKApplication.removeAndCloseTransitionActivity()
                EventBusUtils.sendEvent(EnterpriseRefreshEvent())
                // Sends the typed search text for a typed search, and an empty string when the
                // result came from a QR scan.
                EventBusUtils.sendEvent(InputEvent(if (!this@NewChooseEnterpriseActivity.isScan) edit_enterprise_name.text.toString() else ""))
                UpdateManager.getInstance().checkUpdate(false, null)
                this@NewChooseEnterpriseActivity.finish()
            }
        }
    }

    var oldServerId=""
    /**
     * Cached restore candidates; the file search runs only while this list is empty, so it is done
     * once per activity.
     */
    var restoreList=ArrayList<JSONObject>()
    /**
     * Loads the restore list in the background, then builds account rows and a popup on the UI
     * thread.
     */
    fun showPopWindowForRestore(){
        // map is cleared on the calling thread before the background work, and then refilled in
        // step with accounts.
        map.clear()
        doAsync{
            try {
                if(restoreList.size==0) {
                    restoreList = FileUtil.searchRestoreFile()
                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
            uiThread {
                // An empty list, whether from no files or a failed search, shows a toast and no
                // popup.
                if (it.restoreList.size==0){
                    iBase.showToast(ResourceUtils.getString(activityContext,
                        R.string.no_history_for_choose
                    ))
                    return@uiThread
                }
                val layout: View = it.layoutInflater.inflate(R.layout.restore_layout, null)
                val rv=layout.findViewById<RecyclerView>(R.id.list)
                val cancel=layout.findViewById<LinearLayout>(R.id.cancel)
                layout.findViewById<TextView>(R.id.title).gone()
                cancel.gone()
                val accounts=ArrayList<AccountInfo>()
                // Each entry either adds to both accounts and map or to neither, so list position
                // i in the adapter always matches map[i].
                for (json in it.restoreList){
                    try {
                        val ai=AccountInfo()
                        ai.phone=json.getString("25924daa3e3520b2d5fd84f72ff05fbb")
                        ai.serverId=Server.loads(json.getString("c3efa684ec28a6ccfc9ca0a1f855c479")).enterpriseId
                        val type=json.getIntValue("4eef1db24e30556f9efc3673b4535ba8")
                        // Login types 3 and 1 are marked as phone logins.
                        val isPhoneLogin=type==3||type==1
                        ai.setUserPhone(isPhoneLogin)
                        // Entries whose login type the helper rejects are skipped; entries that
                        // throw while parsing are also dropped.
                        if(AkeyChatUtils.needClearLoginTypeForCustomized(type)){
                            continue
                        }
                        accounts.add(ai)
                        map.add(json)
                    }catch (e:Throwable){
                        e.printStackTrace()
                    }
                }
                // All entries may be filtered out, so a second empty check is needed.
                if(accounts.size==0){
                    iBase.showToast(ResourceUtils.getString(activityContext,
                        R.string.no_history_for_choose
                    ))
                    return@uiThread
                }
                val ad=RestoreAccountAdapter(this@NewChooseEnterpriseActivity, accounts)
                rv.adapter=ad
                rv.layoutManager=LinearLayoutManager(this@NewChooseEnterpriseActivity)
                rv.addItemDecoration(DividerItemDecoration(this@NewChooseEnterpriseActivity, DividerItemDecoration.VERTICAL))
                // A click does nothing while a login is active, because
                // checkLoginStatusBeforeChoose returns true and shows its restart dialog.
                ad.listener = View.OnClickListener { v->
                    if(checkLoginStatusBeforeChoose())  return@OnClickListener
                    // The view's tag holds the row position, which indexes the parallel map list.
                    val i=v?.tag
                    AccountManager2.getInstance().newRestoreChoosedDate(map[i as Int])
                    // After storing the chosen record, the launcher activity is restarted and this
                    // screen closes.
                    AKApplication.finishLaucherActivity()
                    startActivity(Intent(it, AKeyLauncherActivity::class.java))
                    it.finish()

                }
                ViewCompat.setElevation(layout, 20f)
                val popWindow = PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    if(accounts.size>5) 900 else ViewGroup.LayoutParams.WRAP_CONTENT)
                popWindow.isTouchable = true
                popWindow.isOutsideTouchable = true
                // A background drawable is set so that outside touches can dismiss the popup.
                popWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                popWindow.elevation = 20f
                popWindow.showAsDropDown(it.search_title, 0, 0, Gravity.CENTER_HORIZONTAL)
                popWindow.animationStyle = 0
            }
        }

    }

    /**
     * Returns true when a login is active or was done before; the caller must then stop, and the
     * user gets a dialog that can clear credentials and restart.
     */
    fun checkLoginStatusBeforeChoose():Boolean{
        // A login counts as active if the connection manager is logging in or the app has logged
        // in before.
        val hadLogin=XMPPConnectionManager.getInstance().isDoLogin||AKApplication.isAppHadLogin()
        if(hadLogin){
            iBaseActivity.showAlertDialog(ResourceUtils.getString(activityContext,
                if(AccountManager2.getInstance().isLoginByFeedBack)
                    R.string.feedback_restart
                else R.string.illegal_warning
            ),
                ResourceUtils.getString(activityContext, R.string.ensure), ResourceUtils.getString(
                activityContext, R.string.cancel),{
                    // The password and encrypted password are cleared, the feedback flag is turned
                    // off, and the config is saved before the restart, so the new process does not
                    // log in with old credentials.
                    AccountManager2.getInstance().password=null
                    AccountManager2.getInstance().encryptedPassword=null
                    AccountManager2.getInstance().setLoginByFeedBack(false, true)
                    AccountManager2.getInstance().saveLoginConfig(false)
                    iBase.dismissAlertDialog()
                    // Starts the app's launch intent and then kills this process; when no launch
                    // intent exists, only an error is logged and the process still dies.
                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    } else {
                        Log.e(TAG, "restart failed")
                    }
                    BadgeManager.getSingleton().clearBadge(activityContext)
                    Process.killProcess(Process.myPid())
                },{
                    iBase.dismissAlertDialog()
                })

        }
        // Returns true even while the dialog is still open, so the caller always stops its own
        // action.
        return hadLogin
    }

    /**
     * Raw restore records in the same order as the adapter's accounts; the click listener looks
     * them up by row position.
     */
    val map=ArrayList<JSONObject>()


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Back leaves this flow only when canBack is false: it sets the first-to-show flag,
            // finishes one other activity and this one, and returns false instead of calling the
            // default handler.
            if(!canBack){
                AccountManager2.getInstance().setFirstToShow(true)
                val activities=
                    AKApplication.getActivityList()
                if (activities != null) {
                    // Only the first other activity in the list is finished
                    for (activity in activities) {
                        val activityInList = activity.get()
                        if (activityInList == this) {
                            continue
                        }
                        activityInList!!.finish()
                        break
                    }
                }
                finish()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    private fun hideSoftKeyboard(windowToken: IBinder?) {
        // A null token, as from a detached view, skips the call.
        if (windowToken != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun getIBase(): IBaseActivity = iBaseActivity


    override fun initView(){
        // Only when started from the transition screen: the one-shot update observer is installed
        // and notification permission is requested.
        if (intent.getBooleanExtra("enter_choose_enterprise_from_transition",false)) {
            handleUpdateDialog2()
            requestNotificationPermission()
        }
        tv_title_back.setOnClickListener { view: View? ->
            if (canBack) {
                finish()
            }
        }

        // The Enter key's down event hides the keyboard and searches; it is consumed so the field
        // gets no newline.
        edit_enterprise_name.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                hideSoftKeyboard(v.windowToken)
                searchEnterprise()
                return@setOnKeyListener true
            }
            false
        }

        sure.setOnClickListener { v ->
            isScan = false
            hideSoftKeyboard(v.windowToken)

            val searchKey =
                edit_enterprise_name.text.toString()
            // The debug prefix is 10 characters long, so substring(10) keeps what follows; for
            // example "m5m#debug#host" stores "host". The cancel form is tested first because it
            // starts with the same prefix.
            if (searchKey.startsWith("m5m#debug#")) {
                if (searchKey.startsWith("m5m#debug#cancel")) {
                    AccountManager2.getInstance().setM5MBase("b.service.example")
                    iBase.showToast("取消成功")
                } else {
                    val m5 = searchKey.substring(10)
                    Log.d("m5log", "m5 url is $m5")
                    AccountManager2.getInstance().setM5MBase(m5)
                    iBase.showToast("设置测试M5M成功")
                }
                return@setOnClickListener
            }
            searchEnterprise()
        }
        if (AKCAppConfiguration.hideScan()){
            choose_enterprise_scan.gone()
        }
        choose_enterprise_scan.setOnClickListener { v: View -> this@NewChooseEnterpriseActivity.clickScan(v) }
        // The confirm button starts disabled and turns on only when the field has text.
        sure.isEnabled = false
        changeBtnColor()
        edit_enterprise_name.addTextChangedListener(object : TextWatcher {
            var oldContent = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Keeps the text from before each edit so afterTextChanged can undo it.
                oldContent = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val p = Pattern.compile("[\u4e00-\u9fa5]")
                val m = p.matcher(s.toString())
                if (m.find()) {
                    edit_enterprise_name.setText(oldContent)
                    edit_enterprise_name.setSelection(edit_enterprise_name.text.length)
                }
                sure.isEnabled = edit_enterprise_name.text.length > 0
                changeBtnColor()
            }
        })
    }
    override fun displaySelectView() {
    }

    override fun hideSelectView() {
    }

    override fun displayServerInfoView(info: EnterpriseInfo) {
    }

    override fun hideServerInfoView() {
    }
    fun changeBtnColor() {

    }

    /**
     * A login check comes first; isScan is then set so the success path knows the result came from
     * a scan.
     */
    fun clickScan(v: View){
        if(checkLoginStatusBeforeChoose()) return
        isScan=true
        // Only an empty purpose becomes "scan_server"; a null purpose is passed as null.
        AkeyChatUtils.startQRCodeScanActivity(iBaseActivity, purpose?.ifEmpty { "scan_server" })
    }

    @SuppressLint("CheckResult")
    private fun searchEnterprise() {
        if(checkLoginStatusBeforeChoose()) return
        val serverName: String
        serverName = edit_enterprise_name.text.toString()
        // A leading "osscenter:" (10 characters) sets the test ops-center host instead of
        // searching; for example "osscenter:cancel" stores "cancel" and shows the cancel toast.
        if (serverName.indexOf("osscenter:") == 0) {
            val ossCenter = serverName.substring(10)
            AccountManager2.getInstance().setOssCenterHost(ossCenter)
            if ("cancel" == ossCenter) {
                iBase.showToast("取消测试运维中心")
            } else {
                iBase.showToast(
                    ResourceUtils.getString(activityContext,
                        R.string.set_test_oss_center_success
                    )
                )
            }
            return
        }
        // Clears any earlier hint, then searches only when the trimmed input is not blank; blank
        // input does nothing.
        hint("")
        if (!StringUtils.isEmptyString(serverName) && serverName.trim { it <= ' ' }.isNotEmpty()) {
            try {
                // The input is trimmed and run through toSemiangle before its colons are checked.
                var serverID = StringUtils.toSemiangle(serverName.trim { it <= ' ' })
                if (serverID != null && serverID.isNotEmpty()) {
                    // For an id (no dot) with a half-width colon, or input with a full-width
                    // colon, the part between the first and the second colon is used and written
                    // back into the field; for example "id:abc" gives "abc", while "abc:" has an
                    // empty second part and is kept as it is. An address "host:port" stays whole.
                    if (serverID.contains(":") && serverID.isID()) {
                        val temp = serverID.split(":")
                        if (temp.size > 1 && temp[1].isNotEmpty()) {
                            serverID = temp[1]
                            edit_enterprise_name.setText(serverID)
                        }
                    }else if (serverID.contains("：")) {
                        val temp = serverID.split("：")
                        if (temp.size > 1 && temp[1].isNotEmpty()) {
                            serverID = temp[1]
                            edit_enterprise_name.setText(serverID)
                        }
                    }

                }
                mPresenter.queryEnterprise(serverID, false)
            } catch (e: IllegalArgumentException) {
                var error = ResourceUtils.getString(activityContext,
                    R.string.please_check_your_network_configure
                )
                queryEnterpriseFail(error)
                return
            }
        }
    }

    /**
     * A server string sent by another screen is loaded through the presenter, and listeners are
     * told to refresh the enterprise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: TextEvent) {
        mPresenter.loadServer(enterpriseChooseActivity.s)
        EventBusUtils.sendEvent(EnterpriseRefreshEvent())
    }

    override fun onDestroy() {
        // Dismisses the kept update dialog before leaving the event bus.
        destroy()
        EventBusUtils.unregister(this)
        super.onDestroy()
    }
    /**
     * Server ID from the last IdEvent; it is empty unless an update check is pending for the next
     * failure.
     */
    var tempServerId = ""

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DiscoverTimeOutException) {
        // Only discovery timeouts with a non-empty error reach the failure dialog.
        if (event.getError().isNotEmpty()) {
            queryEnterpriseFail(event.getError().toString())
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: IdEvent) {
        // Empty IDs are ignored; a non-empty ID sets up one update check, which runs when
        // queryEnterpriseFail is next called.
        if (e.id.isNotEmpty()) {
            tempServerId = e.id
            needCheckUpdate = true
        }

    }

    /**
     * Checks the version for one server ID; unlike handleUpdateDialog2, this observer stays
     * attached until the next check replaces it, and the answer held from an earlier check is not
     * shown.
     */
    fun checkUpdateForId(id: String){
        val cached = UpdateManager.getInstance().updateBeanLiveData.value
        val updateDialog = UpdateDialog(iBaseActivity)
        updateDialog.startCheckVersion(true,id)
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            if (it != null && it !== cached) {
                if (it.upgrade != 0) {
                    updateDialog.init()
                    UpdateManager.getInstance().hasShownAuto = true
                }
            }
        }
    }
    /**
     * Same as checkUpdateForId, but without a server ID.
     */
    override fun checkUpdate(){
        val cached = UpdateManager.getInstance().updateBeanLiveData.value
        val updateDialog = UpdateDialog(iBaseActivity)
        updateDialog.startCheckVersion(true)
        UpdateManager.getInstance().updateBeanLiveData.removeObservers(this)
        UpdateManager.getInstance().updateBeanLiveData.observe(this) {
            if (it != null && it !== cached) {
                if (it.upgrade != 0) {
                    updateDialog.init()
                    UpdateManager.getInstance().hasShownAuto = true
                }
            }
        }
    }
}
