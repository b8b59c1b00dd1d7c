/*
 * Hosts a feedback screen whose text box doubles as a debug console. When the throttled submit
 * button fires, non-empty text is matched against a fixed series of command prefixes and exact
 * strings, and the first match runs and ends the handling. Otherwise a log file is uploaded on a
 * background thread. EventBus then delivers either a UrlEvent or a FeedbackLogUploadFailedEvent
 * back on the main thread. On success, FeedBackPresenter submits the typed text together with a
 * log URL built from the uploaded name. The EventBus registration in onCreate must be paired with
 * the unregister in onDestroy.
 */
package ak.im

import ak.db.KeyValueStore
import ak.im.module.AKCDiscoverNode
import ak.im.module.AKTextLengthInputFilter
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.NewChooseEnterpriseActivity
import ak.im.ui.activity.SlideBaseActivity
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.event.FeedbackLogUploadFailedEvent
import ak.im.event.UrlEvent
import app.network.FeedBackPresenter
import ak.presenter.impl.TestNodeCallback
import ak.presenter.impl.SetTestNodeCallback
import app.network.FileDownloader
import com.jakewharton.rxbinding2.view.RxView

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Window

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_feed_back.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class FeedBackActivity : SlideBaseActivity() {

    /**
     * 本地调试命令
     * 0 关闭测试节点. nodes#debug#cancel
     * 1 开启测试节点. nodes#debug#http://xxx
     * 2. 使用测试配置，config#debug#domain
     * 3. 取消使用测试配置，config#debug#cancel
     *
     */
    private fun handleDebugCommand(s: String): Boolean {
        // Returning true tells the click handler the input was a command, so it stops there and
        // does not upload a log.
        if (s.startsWith("nodes#debug#")) {// nodes#debug#http://xxx or nodes#debug#cancel
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            // replace strips every occurrence, not just the prefix. "nodes#debug#cancel" leaves
            // "cancel"; anything else is treated as the node URL to download.
            val nodeUrl = s.replace("nodes#debug#", "")
            // In the download branch below, this method does not dismiss the progress dialog shown
            // above; only the cancel branch dismisses it.
            if ("cancel".equals(nodeUrl)) {
                AKCDiscoverNode.clearNodesCache()
                getIBaseActivity().dismissPGDialog()
                getIBaseActivity().showAlertDialog("已退出测试节点"){
                    getIBaseActivity().dismissAlertDialog()
                }
                AccountManager2.getInstance().setTestId(false)
            } else {
                val filePath = FileUtil.getTestNodeFilePath()
                val file = File(filePath)
                // The downloaded file goes to the test-node path, and that same File plus this
                // activity are handed to SetTestNodeCallback.
                FileDownloader(nodeUrl,TestNodeCallback()).startDownloadFile(file,SetTestNodeCallback(file,this))
            }

            return true
        } else if (s.startsWith("config#debug#")) {//config#debug#domain, or config#debug#cancel
            // Only the last "#"-separated piece is checked. "config#debug#cancel" splits into
            // [config, debug, cancel] and disables test config; any other tail enables it, and the
            // tail's text is not used here.
            val configkeys = s.split("#")
            if (configkeys.last() == "cancel") {
                getIBaseActivity().showAlertDialog("已取消使用测试配置") {
                    getIBaseActivity().dismissAlertDialog()
                    // The flag is written before initConfig so the re-initialisation reads the new
                    // value. Both happen only when the alert's callback runs.
                    KeyValueStore.KV().putBoolean("configdebug", false)
                    AKCAppConfiguration.initConfig()
                }
            } else {
                getIBaseActivity().showAlertDialog("已使用测试配置") {
                    getIBaseActivity().dismissAlertDialog()
                    KeyValueStore.KV().putBoolean("configdebug", true)
                    AKCAppConfiguration.initConfig()
                }

            }
            return true
        } else if ("#certdebug#" == s) {
            val dintent = Intent(getIBaseActivity().getContext(), DebugActivity::class.java)
            val info = AkeyChatX509PrivateCA.localCertInfo()
            dintent.putExtra("text", info)
            getIBaseActivity().getContext().startActivity(dintent)

            return true
        }
        // Returning false lets the click handler go on to its remaining exact-match checks.
        return false
    }


    private fun sendFeedbackLog(url: String) {
        val presenter = FeedBackPresenter(this)
        // The name returned by the log upload is appended to a fixed base to form the URL the
        // presenter submits.
        val logUrl = "http://applogs.pro.example/" + url
        val text = contentInput.text.toString()
        presenter.queryApplyInfo(if (text.isEmpty()) "" else text,logUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before the content view is set, so this
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_feed_back)

        //最大输入长度为200
        this.contentInput.setFilters(arrayOf<InputFilter>(AKTextLengthInputFilter(200, ResourceUtils.getString(this.context, R.string.code_login_11, 200))))

        // Needed so that UrlEvent and FeedbackLogUploadFailedEvent reach this screen. It is paired with unregister
        // in onDestroy.
        EventBusUtils.register(this)

        back.setOnClickListener { v -> this.finish() }

        // throttleFirst drops taps within one second of an accepted tap, which prevents double
        // uploads. The subscription is auto-disposed with the activity's lifecycle.
        RxView.clicks(btn).throttleFirst(1, TimeUnit.SECONDS).`as`(this.bindAutoDispose()).subscribe { `object` ->
            val editText = contentInput.text
            // Empty input skips every command check and goes straight to the log upload below.
            if (editText != null && editText.isNotEmpty()) {
                val etContent = contentInput.text.toString()
                // The order matters: m5m, osscenter, handleDebugCommand, then the exact strings.
                // The first match returns from the handler.
                if(etContent.startsWith("m5m#debug#")){
                    // This is a prefix test, so "m5m#debug#cancelled" also counts as cancel.
                    if(etContent.startsWith("m5m#debug#cancel")){
                        AccountManager2.getInstance().setM5MBase("b.example")
                        getIBaseActivity().showToast("取消成功")
                    }else{
                        // For example, "m5m#debug#host" yields "host", which is stored unvalidated
                        // as the M5M base.
                        val url = etContent.substring("m5m#debug#".length)
                        Log.d("devlog","m5 url is $url")
                        AccountManager2.getInstance().setM5MBase(url)
                        getIBaseActivity().showToast("设置测试M5M成功")
                    }

                    return@subscribe
                }
                // An indexOf result of 0 is a prefix test. Even "cancel" is stored as the host;
                // only the toast differs.
                if(etContent.indexOf("osscenter:") == 0){
                   val ossHost = etContent.substring("osscenter:".length)
                    AccountManager2.getInstance().setOssCenterHost(ossHost)
                    if("cancel".equals(ossHost)){
                        getIBaseActivity().showToast("取消测试运维中心")
                    }else{
                        getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.set_test_oss_center_success))
                    }
                    return@subscribe
                }
                if (handleDebugCommand(etContent)) {
                    return@subscribe
                }
                // Opens the enterprise chooser and closes this screen, so no feedback is sent.
                if ("#serverdebug#" == etContent) {
                    val iintent = Intent(this,NewChooseEnterpriseActivity::class.java)
                    startActivity(iintent)
                    this@FeedBackActivity.finish()
                    return@subscribe
                }
                if ("#blacklist#" == etContent) {
                    // Builds a text block bracketed by "*-" / "-*" markers: each blacklist entry
                    // on its own line, then the pending-upload list as JSON. The result is shown
                    // in DebugActivity.
                    val builder = StringBuffer()
                    builder.append("黑名单*-\n")
                    for (s in AccountManager2.getInstance().blacklist) {
                        builder.append(s + "\n")
                    }
                    builder.append("-*\n")
                    Log.i("blacklist", "blacklist is $builder")

                    builder.append("异常上报*-\n")
                    val bList = AccountManager2.getInstance().needUploadBlacklist.toJSONString()
                    // An empty JSON string adds nothing between the markers, but the closing
                    // marker is still appended.
                    if (bList.isNotEmpty()) {
                        builder.append(bList)
                    }
                    builder.append("\n-*")

                    val dintent = Intent(this, DebugActivity::class.java)
                    val info = builder.toString()
                    dintent.putExtra("text", info)
                    startActivity(dintent)

                    return@subscribe
                }
                if ("blacklist#debug#cancel" == etContent) {//删除本地黑名单文件
                    contentInput.setText("")
                    // The in-memory list is cleared before saving, so the persisted blacklist
                    // becomes empty as well.
                    AccountManager2.getInstance().blacklist.clear()
                    AccountManager2.getInstance().saveBlackList()
                    getIBaseActivity().showToast("已删除本地黑名单，使用内置黑名单")
                    return@subscribe
                }
                if ("#destroylist#" == etContent) {
                    var bList = AccountManager2.getInstance().needUploadBlacklist.toJSONString()
                    // Keeps at most the first 10 characters; a 25-character JSON string stores
                    // only its first 10. The pending list is then emptied.
                    if (bList.length > 10)
                        bList = bList.substring(0, 10)
                    AccountManager2.getInstance().mmkv.putString("black_list_report", bList)
                    AccountManager2.getInstance().needUploadBlacklist.clear()
                    return@subscribe
                }
            }
            // Reached when the input is empty or matched no command.
            Log.d("FeedBackActivity", "check content")
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            // The text is read on the main thread before doAsync, because the background block
            // must not touch the view.
            val description = contentInput.text.toString()
            // The log goes up first; its name (UrlEvent) or the failure (FeedbackLogUploadFailedEvent) comes back on
            // the main thread.
            doAsync {
                try {
                    // Whatever uploadLogFile returns travels as the event's url. Any exception
                    // becomes the failure event instead.
                    EventBusUtils.sendEvent(UrlEvent(FileUtil.uploadLogFile("feedback", description)))
                } catch (e: Exception) {
                    Log.w("FeedBackActivity", "log upload failed," + e.message)
                    EventBusUtils.sendEvent(FeedbackLogUploadFailedEvent())
                }
            }


        }
    }

    /**
     * Empties the input and shows the given message as a toast.
     */
    fun clear(describe :String){
        contentInput.text.clear()
        getIBaseActivity().showToast(describe)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, EventBus would keep a reference to the destroyed activity and still
        // deliver events to it.
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UrlEvent) {
        // An empty upload name is treated as a completed submission: the presenter is not called,
        // and the screen closes after the success toast.
        if (event.url.isEmpty()) {
            Log.d("FeedBackActivity", "empty")
            getIBaseActivity().dismissPGDialog()
            getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.submit_success))
            finish()
            return
        }
        Log.d("FeedBackActivity", "success")
        try {
            // If sending throws, only the progress dialog is dismissed; the user sees no message
            // and the screen stays open.
            this.sendFeedbackLog(event.url)
        } catch (e: Throwable) {
            getIBaseActivity().dismissPGDialog()
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: FeedbackLogUploadFailedEvent) {
        Log.d("FeedBackActivity", "failed")
        // The screen and the typed text stay in place, so the user can tap submit again.
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showToast(ResourceUtils.getString(this.context, R.string.submit_failed))
    }
}
