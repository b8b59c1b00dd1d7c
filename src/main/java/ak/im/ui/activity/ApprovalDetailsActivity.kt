/*
 * Shows the details of one approval workflow and lets the viewer accept, reject, cancel or
 * expedite it, or open its PDF to sign, view or export signatures. onCreate reads the workflow id
 * and type from the intent and creates an ApprovalPresenterImpl with this activity as its view;
 * the presenter then fills the screen through the ApprovalDetailView callbacks. handleAttach calls
 * initWorkflow, which picks the document-signature or plain attachment layout, creates the
 * attachment presenter held in `adapter`, and registers kvHandler with IPCTaskManager. The
 * separate PDF viewer then sends signature data and export requests back to kvHandler as key/value
 * messages. onDestroy removes that handler, clears the timers and unregisters from EventBus.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.comm.IPCTaskManager
import ak.im.module.ApprovalDetailsBean
import ak.im.module.TransmissionBean
import ak.im.module.User
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.ManagerRegistry
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.view.ApprovalDetailsAdapter
import ak.im.ui.view.ApprovalStepAdapter
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.AkeyChatUtils
import ak.im.utils.AutoSizeUtils2
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.signature.PDFPreviewActivity
import ak.view.CircleImageView
import app.adapter.UserCcAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import ak.im.utils.ValueConvertUtils
import ak.im.listener.KvCallback
import ak.im.utils.Md5Util
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.internal.LinkedTreeMap
import com.jakewharton.rxbinding2.view.RxView
import app.presenter.view.ApprovalDetailView
import app.presenter.view.AttachmentHost
import ak.im.event.RefreshApprovalStatus
import ak.im.utils.gone
import ak.im.utils.inflateLayout
import ak.im.utils.visible
import app.presenter.AttachmentDownloadPresenterImpl
import app.presenter.ApprovalPresenterImpl
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ak.im.net.ApiObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.presenter.contract.ApprovalPresenter
import app.presenter.contract.AttachmentDownloadPresenter
import ak.im.R
import java.io.File
import java.util.concurrent.TimeUnit

class ApprovalDetailsActivity : SlideBaseActivity(), ApprovalDetailView, AttachmentHost {
    /**
     * Read from the EXTRA_APPROVAL_TYPE extra in init and returned by getType; it stays empty when
     * the extra is missing.
     */
    private var approvalType: String = ""

    /**
     * Read from the workflowidBundleKey extra. It is used for approval operations, the opinion
     * screen and the lookup of stored attachment paths.
     */
    private var workFlowId: String = ""
    /**
     * Created in init. Until then, every call written with ?. on it is skipped.
     */
    private var presenter: ApprovalPresenter? = null
    private var detailsAdapter: ApprovalDetailsAdapter? = null
    /**
     * Holds the attachment download presenter, not a RecyclerView adapter. It is created in
     * initWorkflow, so each click handler and callback that uses adapter!! depends on initWorkflow
     * having run first.
     */
    private var adapter: AttachmentDownloadPresenter? = null

    /**
     * 审批人
     */
    private val operators = ArrayList<String>()
    /**
     * Holds the operator-list subscription and the 2-second dialog timers. It is cleared in
     * onDestroy so that a pending timer cannot dismiss a dialog after the page has gone.
     */
    private val disposables = CompositeDisposable()

    //获取审批类型
    override fun getType(): String {
        return approvalType
    }

    override fun getWorkFlowId(): String {
        return workFlowId
    }

    /**
     * opinionType is "accept" or "reject", depending on which button was tapped. The opinion
     * screen gets the workflow id and the operators list along with it.
     */
    private fun startOpinityActivity(opinionType: String) {
        Exception("check invole").printStackTrace()
        val intent = Intent(this, ApprovalOpinionActivity::class.java)
        intent.putExtra("EXTRA_OPERATOR_TYPE", opinionType)
        intent.putExtra("workflowidBundleKey", workFlowId)
        intent.putStringArrayListExtra("EXTRA_TURN_OVER_BLOCK", operators)
        startActivity(intent)
    }

    /**
     * Picks the viewer's "purpose" from workflow completion first and then from role. The when
     * branches are checked in order, so a user who is both creator and approver takes the creator
     * branch. In a completed workflow, the creator gets export_signature and approvers and CC
     * users get check_signature. In an unfinished workflow, an approver who has not signed gets
     * do_signature, but only with step-by-step permission or in parallel mode; otherwise a
     * do_sign_later toast is shown. Any other user, or a blocked approver, returns without opening
     * anything.
     */
    private fun openPdf(pdfFilePath: String) {
        // This check runs before any intent is built, so on x86 the method only shows a toast.
        if (AKApplication.isX86()) {
            iBaseActivity.showToast("this feature is not supported on x86 platform")
            return
        }
        // Set only in the do_signature branch, so the server permission check below runs only when
        // a parallel approver is about to sign.
        var isParallel = false
        presenter?.apply {
            val pdfFile = File(pdfFilePath)
            // The intent starts as ACTION_VIEW on a FileProvider URI. startPdfPreview later gives
            // it an explicit class name, so it always opens PDFPreviewActivity.
            val uri = AkeyChatUtils.getUriByFileProvider(context, pdfFile)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (checkIsDocApprovalAndSignatureComplete()) {//审批流程完成了
                when {
                    checkIsCreator() -> {//申请人 导出PDF
                        intent.putExtra("purpose", "export_signature")
                    }
                    checkIsInApprover() -> {//审批人 查看签章
                        intent.putExtra("purpose", "check_signature")
                        intent.putExtra("signature_info_range_key", "signature_info_all")
                    }
                    checkIsInCC() -> {//抄送人
                        intent.putExtra("purpose", "check_signature")
                        intent.putExtra("signature_info_range_key", "signature_info_all")
                    }
                    else -> {
                        Log.w(TAG, "other type return")
                        return
                    }
                }
            } else {
                when {
                    checkIsCreator() -> {//申请人 查看签章
                        intent.putExtra("purpose", "check_signature")
                        intent.putExtra("signature_info_range_key", "signature_info_all")
                    }
                    checkIsInApprover() -> {//审批人
                        if (checkHadDoSignature()) {//## 如果已经签过章了，查看签章
                            intent.putExtra("purpose", "check_signature")
                            intent.putExtra("signature_info_range_key", "signature_info_all")
                        } else {
                            // Example: an approver who has not signed, has no step-by-step
                            // permission and is in a parallel workflow gets isParallel = true and
                            // purpose do_signature, with the signature area info from the
                            // presenter attached.
                            if (checkPermissionForStepByStep() || this.checkIsParallel()) {//签章
                                isParallel = this.checkIsParallel()
                                intent.putExtra("purpose", "do_signature")
                                intent.putExtra("area_info_key", presenter?.getSignatureAreaInfo())
                            } else {
                                iBaseActivity.showToast(R.string.do_sign_later)
                                return
                            }
                        }
                    }
                    checkIsInCC() -> {//抄送人
                        intent.putExtra("purpose", "check_signature")
                        intent.putExtra("signature_info_range_key", "signature_info_all")
                    }
                    else -> {
                        Log.w(TAG, "other type do not continue")
                        return
                    }
                }
            }
            //## 当并行审批 且没审批时  申请签章时先判断能否签字盖章
            if (isParallel) {
                // The check runs on an IO thread and its result is handled on the main thread. A
                // returnCode of 0 opens the preview; any other code shows the returned
                // description. A stream error is only logged, so nothing opens and no toast
                // appears.
                checkSignPermission().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.returnCode != 0) {
                                iBaseActivity.showToast(it.description)
                            } else {
                                startPdfPreview(intent, pdfFilePath)
                            }
                        }, {
                            AkeyChatUtils.logException(it)
                        })
            } else {
                startPdfPreview(intent, pdfFilePath)
            }
        }
    }

    /**
     * Registered with IPCTaskManager in initWorkflow and removed in onDestroy. Only three keys are
     * handled here, and any other key is ignored.
     */
    val kvHandler: KvCallback = object : KvCallback {
        override fun handleKV(k: String, v: String) {
            Log.i(ApprovalDetailsActivity.TAG, "check k:" + k)
            when {
                "submit_signature_info" == k -> {//## v 是签名数据文件路径
                    Log.i(ApprovalDetailsActivity.TAG, "check upload:" + v)
                    // v is the path of a JSON file. The whole file is read, parsed with fastjson,
                    // and its annotationList array is taken out.
                    val json1 = JSON.parseObject(FileUtil.readFile(File(v)))
                    val json2 = json1.getJSONArray("annotationList")
                    // The full annotation list goes to the presenter before any handwritten
                    // signature upload starts.
                    presenter?.handleSignatureData(json2)
                    var containWriteSignature = false
                    for (i in json2) {
                        val jsonObject = (i as JSONObject)
                        val type = jsonObject.getString("type")
                        Log.i(ApprovalDetailsActivity.TAG, "handle type:" + type + ",size:" + Thread.currentThread().name)
                        // Each handwritten annotation uploads its own annotContent. For example, a
                        // list with two handle_write_signature entries makes two uploadSignature
                        // calls.
                        if ("handle_write_signature" == type) {//## 手写签名
                            val annotation = jsonObject.getJSONObject("annotation")
                            val sInfo = annotation.getString("annotContent")
                            presenter?.uploadSignature(sInfo)
                            containWriteSignature = true
                        }
                    }
                    // When a handwritten signature was found, this handler does not call
                    // submitSignatureInfoToServer itself.
                    if (!containWriteSignature) {//## 如果不包含手写签名，则进行提交数据操作
                        presenter?.submitSignatureInfoToServer(null)
                    }
                }
                "signature_info_send_key" == k -> {//## pdf阅读器请求签名数据
                    // Only the value signature_info_all gets an answer. If obtaining the info
                    // throws, an empty string is still sent on the same result key, so the viewer
                    // always gets a reply.
                    if ("signature_info_all" == v) {
                        try {
                            IPCTaskManager.getInstance().serverTalkToClient("signature_info_send_result_key",
                                    presenter!!.obtainSignatureInfo())
                        } catch (e: Exception) {
                            AkeyChatUtils.logException(e)
                            IPCTaskManager.getInstance().serverTalkToClient("signature_info_send_result_key", "")
                        }

                    }
                }
                "export_pdf_file" == k -> {
                    // v is the exported file's path. The progress dialog is posted with
                    // runOnUiThread and the result is observed on the main thread, so this branch
                    // does not depend on the thread that delivers the message.
                    if (FileUtil.checkPathValid(v)) {
                        runOnUiThread { iBaseActivity.showPGDialog(R.string.please_wait) }
                        Flowable.just("after export").map {
                            // The file message is built on an IO thread with the "never_burn"
                            // argument. On the main thread it is then marked to skip the existence
                            // check and handed to the transmit flow. The progress dialog is
                            // dismissed on both success and error.
                            MessageManager.getInstance().generateOneFileMessage(v, null,
                                    null, "never_burn",
                                    "", null, false, false)
                        }.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    iBaseActivity.dismissPGDialog()
                                    it.setNeedCheckWhetherMsgExist(false)
                                    AkeyChatUtils.prepareTransmitMsg(it, iBaseActivity.activity)
                                }, {
                                    AkeyChatUtils.logException(it)
                                    iBaseActivity.dismissPGDialog()
                                })
                    } else {
                        Log.w(TAG, "path is invalid:" + v)
                    }
                }
            }
        }
    }

    /**
     * Extras are read before the views and the presenter are set up, because the presenter's
     * callbacks use workFlowId and getType. EventBus is registered before the details load starts.
     */
    private fun init() {
        workFlowId = intent.getStringExtra("workflowidBundleKey") ?: ""
        approvalType = intent.getStringExtra("EXTRA_APPROVAL_TYPE") ?: ""
        initHeader()
        initView()
        EventBus.getDefault().register(this)
        presenter = ApprovalPresenterImpl(this)
        presenter?.getApprovalDetails()
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        // For workflows where is61Suo() is true, the operation goes straight to WorkflowManager
        // without the opinion screen. All other workflows open the opinion screen with "accept".
        findViewById<LanButton>(R.id.btnAgree).setOnClickListener {
            val workflowBean = presenter?.obtainBaseWorkflow()
            Log.i(TAG, "check temp type:" + workflowBean?.templateType)
            if (workflowBean != null && workflowBean.is61Suo()) {
                WorkflowManager.getInstance().doOperateForApproval(workFlowId, "accept", iBaseActivity, true)
            } else {
                startOpinityActivity("accept")
            }
        }

        findViewById<LanButton>(R.id.btnReject).setOnClickListener {
            val workflowBean = presenter?.obtainBaseWorkflow()
            if (workflowBean != null && workflowBean.is61Suo()) {
                WorkflowManager.getInstance().doOperateForApproval(workFlowId, "reject", iBaseActivity, true)
            } else {
                startOpinityActivity("reject")
            }
        }

        // throttleFirst passes the first tap and ignores any further taps in the next 2 seconds.
        // Cancelling also needs a tap on the confirmation dialog.
        RxView.clicks(findViewById<CustomTextView>(R.id.mBtnUndo)).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.confirm_cancel)) {
                presenter?.expediteApproval("cancel", null)
                iBaseActivity.dismissAlertDialog()
            }
        }

        RxView.clicks(findViewById<CustomTextView>(R.id.mBtnExpedite)).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            // Expedites without naming anyone. onActivityResult sends the same request with a list
            // of mentioned users instead.
            presenter?.expediteApproval("notify", null)
        }

        findViewById<RecyclerView>(R.id.mRVDetailsContent).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRvOperatorStep).layoutManager = LinearLayoutManager(this)
        // The CC avatars are laid out as a grid of five per row.
        findViewById<RecyclerView>(R.id.mRvCc).layoutManager = GridLayoutManager(this, 5)
        findViewById<RecyclerView>(R.id.mRvCc).isFocusable = false
    }

    /**
     * Called only from openPdf, after the purpose extras are set. It adds the package name, server
     * data, PDF path, license info, stamp file and current user, then starts the viewer in a new
     * task.
     */
    private fun startPdfPreview(intent: Intent, pdfFilePath: String) {
        intent.setClassName(context, PDFPreviewActivity::class.java.canonicalName)
        intent.putExtra("pkg_name_key", AKApplication.getAsimPackageName())
        intent.putExtra("server_info_key", AccountManager2.getInstance().server.severData)
        intent.putExtra("pdf_file_key", pdfFilePath)
        intent.putExtra("k_g_license_key", AccountManager2.getInstance().getKingGridLicenseInfo())
        intent.putExtra("stamp_file_key", ManagerRegistry.getInstance().signatureInfo)
        intent.putExtra("aim_user", UserManager.getInstance().getUserMe())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun initHeader() {
        findViewById<CustomTextView>(R.id.mainHeadBack).setOnClickListener {
            finish()
        }

    }

    override fun closePage() {
        finish()
    }

    /**
     * initWorkflow runs first so that `adapter` exists before inflateTransmissionData is called
     * below. With no attachments, the attachment RecyclerView is replaced by a text view tagged
     * "nothing". The tag lookup keeps repeated calls from adding a second one.
     */
    override fun handleAttach(id: String, attachList: List<LinkedTreeMap<String, Any>>?) {
        initWorkflow(id)
        if (attachList == null || attachList.isEmpty()) {
            if (findViewById<LinearLayout>(R.id.llAttach)
                    .findViewWithTag<TextView>("nothing") == null) {
                findViewById<LinearLayout>(R.id.llAttach).removeView(findViewById(R.id.mRvDetailAttachments))
                val tv = TextView(this)
                tv.tag = "nothing"
                tv.textSize = 14f
                tv.setTextColor(ContextCompat.getColor(this, R.color.zhf_black_3))
                tv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                tv.gravity = Gravity.START
                tv.text = ResourceUtils.getString(this, R.string.nothing_attach)
                findViewById<LinearLayout>(R.id.llAttach).addView(tv)
            }
        } else {
            val tempList = ArrayList<TransmissionBean>()
            for (item in attachList) {
                val bean = TransmissionBean()
                bean.name = item["name"] as? String
                bean.fileKey = item["filekey"] as? String
                bean.thumbKey = item["thumbkey"] as? String
                // Numbers parsed by Gson into a LinkedTreeMap arrive as Double, so the size is
                // cast to Double and then converted to Long.
                bean.fileSize = (item["size"] as? Double)!!.toLong()
                // This starting status is recomputed below once the local path is known.
                bean.status = 7
                //## 控制文件名大小
                val oName = bean.name
                var destName = oName
                // Example: a 60-character name whose final dot is at index 56 keeps its first 50
                // characters plus ".pdf", giving 54 characters. A long name with no dot, or with
                // its only dot at index 0, is kept as it is.
                if (oName.length > 50) {
                    val index = oName.lastIndexOf(".")
                    if (index > 0) {
                        val ext = oName.substring(index)
                        val temp = oName.substring(0, Math.min(index, 50))
                        destName = temp + ext
                    }
                }
                Log.i(TAG, "check filename:" + destName)
                bean.name = destName
                // The MD5 of fileKey names the cache subdirectory and is the fallback file name.
                // The resolved URL also serves as the bean id.
                bean.urlMd5 = Md5Util.MD5Encode(bean.fileKey)
                bean.url = GlideImageManager.getInstance().getRealUrl(bean.fileKey)
                bean.id = bean.url
                tempList.add(bean)
            }
            // Runs on an IO thread. Stored paths are matched to attachments by position, and only
            // when both lists have the same length. Example: 3 attachments and 2 stored paths
            // means every attachment uses the cache path.
            Observable.just(tempList).map {
                var index = 0
                val localPathContainer = MessageManager.getAttachPathList(workFlowId)
                for (bean in tempList) {
                    val pathValue: String
                    if (localPathContainer != null && tempList.size == localPathContainer.size) {
                        pathValue = localPathContainer.getString(index++)
                    } else {
                        pathValue = ""
                    }
                    //路径为空或无效
                    if (TextUtils.isEmpty(pathValue) || !FileUtil.checkPathValid(pathValue)) {
                        //拼接 localPath
                        bean.localPath = FileUtil.getGlobalCachePath() + bean.urlMd5 + File.separator + localFileName(bean.name, bean.urlMd5)
                    } else {//本地文件已存在时将传入过来的路径赋值给bean.localPath
                        bean.localPath = pathValue
                    }
                    // The status is set to 5 when no file exists at localPath and to 7 when one
                    // does.
                    if (!FileUtil.checkPathValid(bean.localPath)) {
                        bean.status = 5
                    } else {
                        bean.status = 7
                    }
                }
                return@map it
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiObserver<ArrayList<TransmissionBean>>() {
                        override fun onNext(t: ArrayList<TransmissionBean>) {
                            adapter!!.inflateTransmissionData(t)
                        }
                    })
        }
    }

    /**
     * File(name).name keeps only the last path segment, so "../x/report.pdf" becomes "report.pdf".
     * An empty name, ".", or ".." falls back to the given fallback, or to "attachment" when that
     * is null too.
     */
    private fun localFileName(name: String?, fallback: String?): String {
        val baseName = File(name ?: "").name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") (fallback ?: "attachment") else baseName
    }

    /**
     * Document-signature workflows use signatureAttachRV, and all others use mRvDetailAttachments.
     * Nothing is set while presenter is null.
     */
    override fun inflateRecyclerView(adapter: RecyclerView.Adapter<*>) {
        presenter?.apply {
            if (isDocApprovalAndSignature()) {
                findViewById<RecyclerView>(R.id.signatureAttachRV).adapter = adapter
                findViewById<RecyclerView>(R.id.signatureAttachRV).layoutManager = LinearLayoutManager(this@ApprovalDetailsActivity)
            } else {
                findViewById<RecyclerView>(R.id.mRvDetailAttachments).adapter = adapter
                findViewById<RecyclerView>(R.id.mRvDetailAttachments).layoutManager = LinearLayoutManager(this@ApprovalDetailsActivity)
            }
        }
    }

    /**
     * Configures the screen for the workflow's kind. Type 3 for document-signature workflows and 2
     * otherwise is passed to AttachmentDownloadPresenterImpl. It also installs the IPC and signature upload
     * callbacks.
     */
    @SuppressLint("CheckResult")
    override fun initWorkflow(id: String) {
        val bean = WorkflowManager.getInstance().getBaseWorkflowById(id)!!
        var type: Int
        if (bean.isDocApprovalAndSignature()) {
            findViewById<LinearLayout>(R.id.signatureAttach).visible()
            findViewById<LinearLayout>(R.id.llAttach).gone()
            findViewById<LanButton>(R.id.btnReject).gone()

            // A viewer who has already signed gets no agree button and no PDF click listener.
            if (presenter!!.checkHadDoSignature()) {//1.如果已经签名则不用设置监听
                findViewById<LanButton>(R.id.btnAgree).gone()
            } else {//2.未签名
                val btnDocApproval = findViewById<LanButton>(R.id.btnAgree)
                // The approval layout is shown for an approver or the creator, unless the workflow
                // status is "canceled".
                if (presenter!!.checkIsInApprover() || presenter!!.checkIsCreator()) {//这里判断后设置右侧审批是否显示
                    val cWorkflow = presenter!!.getCurrentWorkflowBean()!!
                    if (cWorkflow.status != "canceled") {
                        showApprovalLayout()
                    }
                }

                //按钮内容区别申请人与审批人
                if (presenter!!.checkIsCreator()) {//申请人判断
                    if (presenter!!.checkIsDocApprovalAndSignatureComplete()) {//审批完毕后，导出
                        btnDocApproval.text = getString(R.string.export)
                    } else {//审批中，查看签名或者点击签名
                        btnDocApproval.text = getString(R.string.click_for_signature)
                    }
                } else {//2.审批人判断
                    btnDocApproval.text = getString(R.string.click_for_signature)
                }
                //优化按钮样式
                val params = btnDocApproval.layoutParams as LinearLayout.LayoutParams
                params.width = LinearLayout.LayoutParams.MATCH_PARENT
                params.marginStart = ValueConvertUtils.dipToPX(this, 22f)
                params.marginEnd = params.marginStart
                btnDocApproval.layoutParams = params

                btnDocApproval?.setOnClickListener {
                    // The PDF path comes from the attachment presenter, so the file must already
                    // be downloaded; otherwise a toast asks the user to download it first.
                    val pdfFilePath = adapter!!.getPDFFilePath()
                    if (FileUtil.checkPathValid(pdfFilePath)) {
                        openPdf(pdfFilePath)
                    } else {
                        iBaseActivity.showToast(R.string.file_dot_download)
                    }
                }
            }
            // The label above the signature attachments is the name of the workflow's
            // "attachments" field followed by a colon.
            val fields = bean.getFields()!!
            val descBean = fields["attachments"]
            val tv = findViewById<CustomTextView>(R.id.signatureAttachDes)
            tv.text = descBean!!.name + ":"
            type = 3
        } else {
            findViewById<LinearLayout>(R.id.signatureAttach).gone()
            findViewById<LinearLayout>(R.id.llAttach).visible()
            type = 2
        }
        // The handler is registered on every initWorkflow call, and onDestroy removes it.
        IPCTaskManager.getInstance().configKVHandler(kvHandler)
        presenter?.configSignatureUploadFailedHandler(object: KvCallback{
            override fun handleKV(k: String, v: String) {
                IPCTaskManager.getInstance().serverTalkToClient("submit_signature_result",
                        "submit_signature_fail")
            }
        })
        //## 签名数据上传成功后通知客户端并关闭页面
        presenter?.configSignatureUploadSuccessHandler(object: KvCallback{
            override fun handleKV(k: String, v: String) {
                Log.i(TAG,"check in success k:" + k + ",v:" + v)
                IPCTaskManager.getInstance().serverTalkToClient("submit_signature_result",
                        "submit_signature_success")
                finish()
            }
        })


        // Each call creates a new attachment presenter and replaces the one held before.
        adapter = AttachmentDownloadPresenterImpl(this, iBaseActivity, type)

        // The attachment presenter passes a PDF path as v, and it goes straight to openPdf.
        adapter!!.configDocApprovalAndSignatureHandler(object : KvCallback{
            override fun handleKV(k: String, v: String) {
                openPdf(v)
            }
        })
        // The progress dialog stays up while signature info loads on an IO thread, and it is
        // dismissed on both success and error.
        iBaseActivity.showPGDialog(R.string.please_wait)
        ManagerRegistry.getInstance().loadSignatureInfo()
                .subscribeOn(Schedulers.io())
                .map {
                    ManagerRegistry.getInstance().checkSignatureData(this)
                }.subscribe({
                    iBaseActivity.dismissPGDialog()
                }, {
                    iBaseActivity.dismissPGDialog()
                })

    }

    /**
     * Request code 18 returns the users selected for mention. Each entry keeps only the part
     * before "@", so "u1@host" becomes "u1". A null result sends nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            18 -> {//- 催办 @成员
                if (data == null) {
                    return
                }
                val mentionList = ArrayList<String>()
                val selectUserList = data.getStringArrayListExtra("aim_user_list")
                selectUserList?.forEach {
                    mentionList.add(it.split("@")[0])
                }
                presenter?.expediteApproval("notify", mentionList)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_detail)
        init()
        initView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is told first, and then timers, the IPC handler and the EventBus
        // registration from init are released.
        presenter?.onDestroy()
        disposables.clear()
        IPCTaskManager.getInstance().removeKVHandler(kvHandler)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshApprovalStatus) {
        finish()
    }

    /**
     * Returns the same RecyclerView that inflateRecyclerView chose, or null while presenter is
     * null.
     */
    override fun recyclerView(): RecyclerView? {
        presenter?.apply {
            if (isDocApprovalAndSignature()) {
                return findViewById(R.id.signatureAttachRV)
            } else {
                return findViewById(R.id.mRvDetailAttachments)
            }
        }
        return null
    }

    override fun setStatusText(status: String) {
        findViewById<CustomTextView>(R.id.mTVApprovalStatus).text = status
    }

    override fun showApprovalLayout() {
        findViewById<RelativeLayout>(R.id.mBottomContainer).visible()
        findViewById<LinearLayout>(R.id.layoutApproval).visible()
    }

    override fun showCC(workflowBean: ApprovalDetailsBean.WorkflowBean<*>) {
        // Only the "cc" key of the workflow data is used, cast to a list of user strings. When it
        // is missing or empty, the CC section keeps its layout default.
        val datas = workflowBean.data as LinkedTreeMap<String, *>
        var ccList = java.util.ArrayList<String>()
        datas.keys.forEach {
            if ("cc" == it) {
                ccList = datas["cc"] as java.util.ArrayList<String>
            }
        }
        if (ccList.size > 0) {
            findViewById<LinearLayout>(R.id.mLayoutCc).visible()
            val ccAdapter = UserCcAdapter(this, ccList, true)
            findViewById<RecyclerView>(R.id.mRvCc).adapter = ccAdapter
            ccAdapter.notifyDataSetChanged()
            ccAdapter.setAvatarOnClickListener { view ->
                val user = view.tag as? User
                AkeyChatUtils.startUserInfoActivity(this, user?.jid)
            }
        }
    }

    /**
     * Fills the author, title, status, id, detail fields and operation steps. It then hides the
     * empty view and shows the scroll view.
     */
    override fun showCustomView(workflowBean: ApprovalDetailsBean.WorkflowBean<*>) {
        GlideImageManager.getInstance()
                .displayUserAvatar(workflowBean.author, findViewById<CircleImageView>(R.id.mIVAuthorAvatar))
        findViewById<CircleImageView>(R.id.mIVAuthorAvatar).setOnClickListener {
            val user = UserManager.getInstance().getUserInfoByName(workflowBean.author)
            AkeyChatUtils.startUserInfoActivity(this, user?.jid)
        }
        findViewById<CustomTextView>(R.id.mTVApprovalName).text = workflowBean.approvalTitle

        findViewById<CustomTextView>(R.id.mTVApprovalStatus).text = workflowBean.status
        findViewById<CustomTextView>(R.id.mTVWorkFlowID).text = workflowBean.workflowid

        val workflowDataMap = workflowBean.data as LinkedTreeMap<String, Any>
        detailsAdapter = ApprovalDetailsAdapter(this, workflowDataMap,
                workflowBean.workflowdefineid)
        findViewById<RecyclerView>(R.id.mRVDetailsContent).adapter = detailsAdapter
        detailsAdapter?.notifyDataSetChanged()
        val records = workflowBean.opRecord
        if (records != null) {
            val opAdapter = ApprovalStepAdapter(this, records, presenter!!.isDocApprovalAndSignature())
            findViewById<RecyclerView>(R.id.mRvOperatorStep).adapter = opAdapter

            // The step list's comment button opens the PDF under the same downloaded-file check as
            // the agree button.
            opAdapter.initCommentCheckListener(View.OnClickListener {
                val pdfFilePath = adapter!!.getPDFFilePath()

                if (FileUtil.checkPathValid(pdfFilePath)) {
                    openPdf(pdfFilePath)
                } else {
                    iBaseActivity.showToast(R.string.file_dot_download)
                }
            })
            opAdapter.notifyDataSetChanged()
            opAdapter.setAvatarOnClickListenter { view ->
                val record = view.tag as? ApprovalDetailsBean.WorkflowBean.OpRecordBean
                val user = UserManager.getInstance().getUserInfoByName(record?.operator)
                AkeyChatUtils.startUserInfoActivity(this, user?.jid)
            }
            // fromIterable with no scheduler emits synchronously, so every record's operator is
            // added before the current user's name, which always ends up last.
            val disposable = Observable.fromIterable(records).subscribe {
                operators.add(it.operator)
            }
            operators.add(UserManager.getInstance().getUserMe().name)
            disposables.add(disposable)
        }

        findViewById<CustomTextView>(R.id.mEmptyView).gone()
        findViewById<NestedScrollView>(R.id.mRootScrollView).visible()
    }

    override fun showEmptyView() {
        findViewById<CustomTextView>(R.id.mEmptyView).visible()
    }

    override fun showExpediteError(errorHint: String) {
        // The dialog closes itself after 2 seconds. The timer is observed on the main thread and
        // tracked in disposables.
        val contentView = findViewById<RelativeLayout>(R.id.mRootView).inflateLayout(R.layout.dialog_error_expedite)
        contentView.findViewById<CustomTextView>(R.id.tvErrorHint).text = errorHint
        val dialog = AlertDialog.Builder(this).setView(contentView).create()
        AutoSizeUtils2.cancelAutoSize(this)
        dialog.show()

        val timerDispose = Observable.timer(2, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    dialog.dismiss()
                }
        disposables.add(timerDispose)
    }

    override fun showNotifySuccess() {
        val builder = AlertDialog.Builder(this)
        AutoSizeUtils2.cancelAutoSize(this)
        val dialog = builder.setView(R.layout.dialog_show_status).create()
        dialog.show()
        // The window is fixed at 280 by 180 dp after show, and a 2-second timer dismisses it, as
        // in showExpediteError.
        dialog.window?.setLayout(ValueConvertUtils.dipToPX(this, 280f), ValueConvertUtils.dipToPX(this, 180f))

        val timerDispose = Observable.timer(2, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    dialog.dismiss()
                }
        disposables.add(timerDispose)
    }

    override fun showProposerLayout() {
        findViewById<RelativeLayout>(R.id.mBottomContainer).visible()
        findViewById<LinearLayout>(R.id.mLayoutProser).visible()
    }

    override fun showStatusImage(resId: Int) {
        findViewById<ImageView>(R.id.mStatusImg).visible()
        findViewById<ImageView>(R.id.mStatusImg).setImageResource(resId)
    }

    companion object {
        private val TAG = "ApprovalDetailsActivity"
    }

}
