/*
 * Drives the enterprise-selection screen: it takes a typed enterprise id, runs a server lookup
 * through AKCDiscoverManager and turns the result into a success view, a failure message or one of
 * several modal dialogs. Certain inputs are caught first as debug commands and never reach the
 * lookup. A successful lookup or a loaded server string stores the parsed EnterpriseInfo, which
 * chooseEnterprise later hands to EnterpriseManager. Each manual lookup is timed with an
 * AKCCheckPoint that is started before the request and ended in the callback, and most failure
 * paths also post a "search_failed" ReasonNoticeEvent.
 */
package ak.presenter.impl

import ak.application.AKApplication
import ak.im.DebugActivity
import ak.im.module.AKCDiscoverInstance
import ak.im.module.AKCDiscoverNode
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.EnterpriseInfo
import ak.im.module.Server
import ak.im.module.ServerErr
import ak.im.module.ServerInvalid
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.EnterpriseManager
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.view.AKeyDialog
import ak.im.event.ReasonNoticeEvent
import app.network.FileDownloader
import ak.im.res.BroadcastHelper
import ak.im.R
import app.presenter.view.ChooseEnterpriseView
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import ak.presenter.ChooseEnterprisePresenter
import java.io.File
import java.util.Locale

/**
 * Presenter for ChooseEnterpriseView; every UI effect goes through the view or its getIBase()
 * screen.
 */
class ChooseEnterprisePresenterImpl : ChooseEnterprisePresenter {
    private val view: ChooseEnterpriseView
    /**
     * Null until loadServer or a successful lookup parses a server; it is then replaced on each
     * later success and never cleared.
     */
    private var enterpriseInfo: EnterpriseInfo? = null

    constructor(mView: ChooseEnterpriseView) {
        view = mView
    }

    /**
     * 处理调试指令
     */
    private fun handleDebugCommand(command: String): Boolean {
        //设置测试nodes
        if(command.startsWith("nodes#debug#")){
            // The progress dialog opens for both sub-commands, but only the "cancel" path
            // dismisses it here.
            view.getIBase()
                .showPGDialog(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.waiting))
            val urlString = command.replace("nodes#debug#","")
            if("cancel" == urlString){
                AKCDiscoverNode.clearNodesCache()
                //展示通知
                view.getIBase().dismissPGDialog()
                view.getIBase().showAlertDialog("已退出测试节点"){
                        v -> dismissTestNodeAlert(v)
                }
            }else {
                // Any other remainder is treated as a download URL, and the file is written to the
                // fixed test-node path; the presenter is passed to SetTestNodeCallback so it can
                // reach this screen.
                var file = File(FileUtil.getTestNodeFilePath())
                var fileDownloader = FileDownloader(urlString, TestNodeCallback())
                fileDownloader.startDownloadFile(file, SetTestNodeCallback(file,this))
            }
            // Returning true stops queryEnterprise before any lookup or checkpoint starts.
            return true
        }
        //查看证书相关信息
        if ("#certdebug#" == command) {
            val s = Intent(view.getIBase().context, DebugActivity::class.java)
            s.putExtra("text", AkeyChatX509PrivateCA.localCertInfo())
            view.getIBase().context.startActivity(s)
            return true
        }
        return false
    }

    /** The screen that the debug commands report to. */
    fun getIBase() = view.getIBase()

    private fun dismissTestNodeAlert(v:View){
        view.getIBase().dismissAlertDialog()
    }

    private fun initTrialServer() {
        val trialServer = ""
        if (!trialServer.isEmpty()) view.showTrialServer()
    }

    /**
     * enterpriseInfo is forwarded as is, so it is null if no server has been parsed yet.
     */
    override fun chooseEnterprise(isNewEnterpriseServer: Boolean) {
        EnterpriseManager.getInstance().chooseEnterprise(enterpriseInfo, isNewEnterpriseServer)
    }

    override fun chooseEnterpriseAgain() {
        view.hideServerInfoView()
        view.displaySelectView()
    }

    /**
     * Only the leading click text gets the click and colour spans: if it is 10 characters, both
     * spans cover 0 to 10 and the space plus trial text stay plain.
     */
    override fun getTrailServerSpannableString(): SpannableString {
        val clickStr = ResourceUtils.getString(view.getIBase().activity, R.string.tv_click_here)
        val msg = clickStr + " "+ ResourceUtils.getString(view.getIBase().activity, R.string.tv_trial_server)
        val mSpannableString = SpannableString(msg)
        val span = ForegroundColorSpan(ContextCompat.getColor(view.getIBase().context, R.color.green_68))

        TextPaint().isUnderlineText = false
        mSpannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // An empty id is not a debug command, so this runs a normal lookup with an empty
                // domain.
                queryEnterprise("", false)
            }
        }, 0, clickStr.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mSpannableString.setSpan(
            span, 0, clickStr.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return mSpannableString
    }

    /**
     * Sets up the view first, then shows the selection view with the server info hidden.
     */
    override fun init() {
        view.initView()
        view.hideServerInfoView()
        view.displaySelectView()
        initTrialServer()
    }

    /**
     * Empty input or an unparsable string only logs a warning and leaves enterpriseInfo and the
     * view unchanged.
     */
    override fun loadServer(serverData: String) {
        if (TextUtils.isEmpty(serverData)) {
            Log.w("ChooseEnterprisePresenterImpl","server data is null")
            return
        }
        val server = Server.loads(serverData) ?: run {
            Log.w("ChooseEnterprisePresenterImpl","server is null")
            return
        }
        enterpriseInfo = EnterpriseManager.getInstance().parseEnterpriseInfo(server)
        view.queryEnterpriseSuccess(enterpriseInfo!!)
    }

    /**
     * The isHeightVersion flag is only passed on when the retry dialog calls this method again.
     */
    override fun queryEnterprise(id: String, isHeightVersion: Boolean) {
        if (handleDebugCommand(id)) return

        view.showQueryDialog()

        // localdomain is the converted id, and it is used for the cache update, the lookup,
        // userInput and logging.
        var localdomain = StringUtils.toSemiangle(id)
        val discoverInstance = AKCDiscoverInstance.queryDiscoverInstanceBy(localdomain)
        // When a cached discover instance exists, each of its server net entries is reset with the
        // new domain and saved before the request starts.
        discoverInstance?.let {
            val infoSetSize = discoverInstance.getServer_net_info().size
            for(i in 0 until infoSetSize){
                discoverInstance.getServer_net_info()[i].reSet(localdomain)
            }
            discoverInstance.save()
        }
        // Paired with endCheckActionSinglePoint in the callback; a retry starts a new checkpoint.
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP")

        AKApplication.X = localdomain
        AKCDiscoverManager.getInstance().getServer(
            localdomain,
            1,
            {
                // The duration record is written only if the checkpoint returns a value: on
                // success it logs the total as "tt" with "t" set to "0", and on failure it logs
                // the error code as "t" with no "tt".
                val last = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_MANUAL_IDP")
                var isNeedSendFailedEvent = true
                last?.also { checkPoint ->
                    if(it.error.code == -1){
                        AKCCheckPoint.aliyunLog(
                            mapOf(
                                Pair("id",localdomain.lowercase(Locale.ROOT)),
                                Pair("tt",checkPoint.total1().toString()),
                                Pair("t","0")
                            ),
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.value
                        )
                    }else{
                        AKCCheckPoint.aliyunLog(
                            mapOf(
                                Pair("id",localdomain.lowercase(Locale.ROOT)),
                                Pair("t",it.error.code.toString())
                            ),
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.value
                        )
                    }
                }
                // Code -1 is the success path, and it re-reads the instance by lastServerSearchKey
                // rather than localdomain.
                if(it.error.code == -1){
                    val instance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)!!
                    if(!instance.isBoxUse){
                        // Returning from the lambda skips the failure event at the end, even
                        // though this branch reports a failure.
                        view.queryEnterpriseFail("unUse")
                        return@getServer
                    }
                    // userInput is set before the save, so the stored server records the converted
                    // input.
                    it.server?.userInput = localdomain
                    AccountManager2.getInstance().setAndSaveServerInfo(it.server)
                    enterpriseInfo = EnterpriseManager.getInstance().parseEnterpriseInfo(it.server)
                    view.queryEnterpriseSuccess(enterpriseInfo!!)
                    return@getServer
                }
                // From here on the branches are checked in order and only the first match runs;
                // this code and every ServerInvalid/ServerErr code turn off the failure event.
                if (it.error.code == 600000) {
                    view.queryEnterpriseFail(it.error.description)
                    isNeedSendFailedEvent = false
                }else if(it.error.code.ServerInvalid() || it.error.code.ServerErr()){
                    if (it.error.code == 65545) {
                        val dialog = AKeyDialog(view.getIBase().context)
                        val tipStr = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.know)
                        dialog.setPositiveButton(tipStr) {
                            dialog.dismiss()
                            view.clearSearchInput()
                            view.dismissQueryDialog()
                        }
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setTip(it.error.description)
                        dialog.show()
                    } else if (it.error.code == 65400) {
                        val dialog = AKeyDialog(view.getIBase().context)
                        val tipStr = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.know)
                        dialog.setPositiveButton(tipStr) {
                            dialog.dismiss()
                            view.clearSearchInput()
                            view.dismissQueryDialog()
                            view.checkUpdate()
                        }
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setTip(it.error.description)
                        dialog.show()
                    } else if(it.error.code == 65538){
                        val dialog = AKeyDialog(view.getIBase().context)
                        val tipStr = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.search_again)
                        dialog.setPositiveButton(tipStr) {
                            dialog.dismiss()
                            view.clearSearchInput()
                            view.dismissQueryDialog()
                        }
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setTip(it.error.description)
                        dialog.show()
                    } else {
                        view.queryEnterpriseFail(it.error.description)
                    }
                    isNeedSendFailedEvent = false
                }else if(ResourceUtils.getString(view.getIBase().context, R.string.login_failed_hint_19).equals(it.error.description)){
                    val dialog = AKeyDialog(view.getIBase().context)
                    val tipStr = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.retry)
                    dialog.setPositiveButton(tipStr) {
                        dialog.dismiss()
                        // The retry passes the original id, not localdomain, so it goes through
                        // the debug check, cache reset and checkpoint again.
                        queryEnterprise(id,isHeightVersion)
                    }
                    val negativeStr = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.cancel)
                    dialog.setNegativeButton(negativeStr) {
                        dialog.dismiss()
                        view.dismissQueryDialog()
                    }
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setTip(it.error.description)
                    dialog.show()
                    isNeedSendFailedEvent = false
                }else if (ResourceUtils.getString(view.getIBase().context, R.string.certificate_failed).equals(it.error.description) || ResourceUtils.getString(view.getIBase().context, R.string.certificate_failed_search).equals(it.error.description)){
                    // Two error texts share this dialog; only the "search" variant clears the
                    // input and labels the button "search again", and the failure event is still
                    // sent.
                    val isContinueSearch = ResourceUtils.getString(view.getIBase().context, R.string.certificate_failed_search).equals(it.error.description)
                    val dialog = AKeyDialog(view.getIBase().context)
                    val tipStr = ResourceUtils.getString(
                        view.getIBase().context,
                        if(isContinueSearch) R.string.search_again else R.string.confirm
                    )
                    dialog.setPositiveButton(tipStr) {
                        dialog.dismiss()
                        if(isContinueSearch){
                            view.clearSearchInput()
                        }
                        view.dismissQueryDialog()
                    }
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setTip(it.error.description)
                    dialog.show()
                }else {
                    view.queryEnterpriseFail(it.error.description)
                }
                // Sent only for the certificate dialog and the generic failure branch, since every
                // other failure branch turns the flag off.
                if(isNeedSendFailedEvent) EventBusUtils.sendEvent(ReasonNoticeEvent("search_failed"))
            },
            true
        )
    }

    companion object {
    }

}
