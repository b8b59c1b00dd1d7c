package ak.presenter.impl

import ak.im.listener.DownloadCompleteListener
import ak.im.module.AKCDiscoverNode
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.ActivityHost
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.Log
import java.io.File

/**
 * The end of the debug command "nodes#debug#URL": the downloaded test node list (file) becomes the
 * discovery nodes and the test nodes are marked as in use; then the progress dialog of the screen
 * that asked closes and the user is told the result.
 */
class SetTestNodeCallback private constructor(private val file: File, private val iBase: () -> IBaseActivity) : DownloadCompleteListener {

    constructor(file: File, presenter: ChooseEnterprisePresenterImpl) : this(file, { presenter.getIBase() })

    constructor(file: File, host: ActivityHost) : this(file, { host.iBaseActivity })

    override fun onDownloadComplete(success: Boolean) {
        var taken = false
        if (success) {
            try {
                AKCDiscoverNode.clearNodesCache()
                AKCDiscoverNode.saveNodes(file.readText(), mutableListOf())
                AccountManager2.getInstance().setTestId(true)
                taken = true
            } catch (e: Exception) {
                Log.w("SetTestNodeCallback", "bad test node list, ${e.message}")
            }
        }
        val base = iBase()
        base.mainHandler.post {
            base.dismissPGDialog()
            base.showAlertDialog(if (taken) "已使用测试节点" else "测试节点设置失败") { base.dismissAlertDialog() }
        }
    }
}
