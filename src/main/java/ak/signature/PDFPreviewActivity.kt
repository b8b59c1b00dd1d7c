/*
 * Shows a PDF in an annotating viewer and runs one of four flows picked by the "purpose" intent
 * extra: placing one fixed-size signature area per user, signing, checking existing signatures, or
 * exporting a copy. Touches on a page become either a user's area, which is stored in areaSet
 * keyed by user name, or the position for a handwritten signature or stamp. Annotations the viewer
 * holds for the local user are read back as JSON into the annotations list, tagged by type, and
 * submitted to the host process over a key/value IPC channel. Existing signatures arrive from the
 * host through kvHandler as a file path and are inserted with their ids kept in otherPeopleIdSet,
 * so the local lists skip them. The request for those signatures is sent only once both the first
 * page load and the IPC bind have happened, whichever comes second, which pdfLoaded and ipcBound
 * track.
 */
package ak.signature

import ak.comm.IPCTaskManager
import ak.comm.SignatureAreaConfig
import ak.im.R
import ak.im.module.Server
import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.ActivityHost
import ak.im.ui.activity.IBaseActivityImpl
import ak.im.ui.view.CustomTextView
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ImageUtil
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.kinggrid.iapppdf.emdev.ui.AbstractActionActivity
import com.kinggrid.iapppdf.ui.viewer.IAppPDFActivity
import com.kinggrid.iapppdf.ui.viewer.PDFHandWriteView
import com.kinggrid.pdfservice.SignaturePosition
import ak.im.utils.ValueConvertUtils
import ak.signature.FilledAnnotation
import ak.im.utils.HexUtil
import ak.im.listener.KvCallback
import ak.im.utils.Md5Util
import ak.signature.FilledAnnotationJson
import io.reactivex.Flowable
import ak.im.utils.gone
import ak.im.utils.visible
import me.jessyan.autosize.internal.CancelAdapt
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.pen.setting.SignaturePanel
import app.pen.setting.PenSettingController
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.random.Random
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class PDFPreviewActivity : IAppPDFActivity(), ActivityHost, CancelAdapt {

    /**
     * When true, onResumeImpl skips refreshing the title and status bar.
     */
    var doNotRefreshTitle = false
    /**
     * Selects the flow; onCreateImpl, onPageTouch, hasPendingChanges and showExitConfirm compare
     * it against the literals "add_signature_area", "do_signature", "check_signature" and
     * "export_signature".
     */
    var purpose: String? = ""
    /**
     * Page, x, y and size where the next signature, stamp or area image goes; set by a page touch
     * or by the "area_info_key" extra, and reset to null after an area is placed or restored.
     */
    private var signaturePosition: SignaturePosition? = null
    /**
     * User whose area is being placed in area mode, or the signer in sign mode; while it is null
     * fetchAnnotationJson returns null, so no annotation loader collects anything.
     */
    private var currentPickUser: User? = null
    /**
     * Area built by the last touch or restore; loadAreaAnnotations fills in its annotation id and
     * data and stores it in areaSet.
     */
    private var currentAreaConfig: SignatureAreaConfig? = null
    private var userListView: RecyclerView? = null
    private var users: ArrayList<User>? = null//for user config
    private var userAdapter: UserAdapter? = null
    /**
     * This session's own annotations, each tagged "comment", "handle_write_signature" or "stamp";
     * the delete helpers remove entries by tag, and submitSignatureInfo sends all of them.
     */
    private var annotations = ArrayList<FilledAnnotation>()
    private lateinit var pdfFilePath: String
    private var stampFilePath: String? = null//透传进来的印章图片从此传入
    /**
     * Set by the first page-load callback; together with ipcBound it decides which of the two
     * callbacks sends the signature info request.
     */
    private var pdfLoaded: Boolean = false
    /**
     * Set by any message from the IPC bind callback, before its key is checked.
     */
    private var ipcBound: Boolean = false
    private var hasAreaInfo: Boolean = false
    /**
     * Stamp image path returned by StampActivity; while it is null, a page touch in sign mode
     * places no stamp.
     */
    private var handwriteImagePath: String? = null

    var bit: Bitmap? = null

    private var popupView: View? = null
    /**
     * Created lazily by showAreaPopup or showStampPopup and reused on later calls; onDestroyImpl
     * dismisses it.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Full-window signing panel opened by startSignature.
     */
    var areaSignWindow: SignaturePanel? = null
    /**
     * Value sent with "signature_info_send_key" in check mode, in place of "signature_info_all".
     */
    private var signatureInfoRange: String? = null

    /**
     * Delegate that handles dialogs, toasts, the IPC service and lifecycle hooks; getIBaseActivity
     * returns it.
     */
    val iBase = IBaseActivityImpl(this)
    /**
     * Used as a set (key equals value): ids of annotations inserted from received signature info,
     * which the comment, handwriting and stamp loaders skip so only this user's work is submitted.
     */
    var otherPeopleIdSet: HashMap<String, String> = HashMap()//存其他人的批注id，本次不加载它们的批注

    /**
     * One entry per user name, so placing a second area for the same name replaces the first;
     * values are read with !! throughout.
     */
    var areaSet: HashMap<String, SignatureAreaConfig?> = HashMap()

    /*===================json字符串的批注=======================*/
    var data: String? = null


    /**
     * Asks for confirmation only when hasPendingChanges reports unsaved areas or signatures;
     * otherwise closes at once.
     */
    override fun onBackPressed() {
        if (hasPendingChanges()) {
            showExitConfirm()
        } else {
            finish()
        }
    }


    /**
     * Registers kvHandler before anything else so host replies are handled, then configures the
     * viewer and wires the buttons for the chosen purpose, and finally binds the IPC service.
     */
    @SuppressLint("CheckResult")
    override fun onCreateImpl(savedInstanceState: Bundle?) {
        super.onCreateImpl(savedInstanceState)
        signatureInfoRange = intent.getStringExtra("signature_info_range_key")
        IPCTaskManager.getInstance().configKVHandler(kvHandler)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_pdf_preview_layout)
        purpose = intent.getStringExtra("purpose")
        // The annotation author name is the MD5 of the "aim_user" name; all fetches and inserts
        // use it, and a missing "aim_user" extra makes the !! throw.
        IAppPDFActivity.userName = Md5Util.MD5Encode((intent.getParcelableExtra<Parcelable>("aim_user")!! as User).name)
        // Temporary files (name images, received signature images, submitted info, exports) are
        // all written under this cache path.
        IAppPDFActivity.signaturePath = FileUtil.getAKCachePath(this)
        stampFilePath = intent.getStringExtra("stamp_file_key")
        pdfFilePath = intent.getStringExtra("pdf_file_key") ?: ""
        val licenseKey = intent.getStringExtra("k_g_license_key")
        // Uses the license passed in the intent when non-empty, otherwise the built-in value.
        copyRight = if (licenseKey.isNullOrEmpty()) {
            "SxD/phFsuhBWZSmMVtSjKZmm/c/3zSMrkV2Bbj5tznSkEVZmTwJv0wwMmH/+p6wLiUHbjadYueX9v51H9GgnjUhmNW1xPkB++KQqSv/VKLDsR8V6RvNmv0xyTLOrQoGzAT81iKFYb1SZ/Zera1cjGwQSq79AcI/N/6DgBIfpnlwiEiP2am/4w4+38lfUELaNFry8HbpbpTqV4sqXN1WpeJ7CHHwcDBnMVj8djMthFaapMFm/i6swvGEQ2JoygFU38558QhLaX/Jr1koWwK15kEmTvMG/nhvTilibTVNrCtS1VzVwUlmsSQF90/OYTdIhuI7ZTJqU764j1aPQnpiJKCoW/T3lHnHSqUG9ekm19Ty6lZhbc0wZsYY7F8fGE4DHZs4YOxNd7fnxKM4Dd4Klf1+OBmeDcECRDSxKMJbBZX2hOjA9xBaBPEEybxot0XBztGIYfNWOY83ltjqKjeToDSIzRqZYYUbAtzuYjy8C+3Ix04ev8Hm/as8N+FyWSdRWDRk0QFLuqgyKytzjbVWa9W3+KjjXk4eWYscdbEPDzss="
        } else {
            licenseKey
        }
        initPDFView(findViewById<ViewGroup>(R.id.book_frame))
        isEbenT9 = true
        IAppPDFActivity.isFieldEdit = false
        setLoadingText(R.string.msg_loading_tip)

        val backTV = findViewById<TextView>(R.id.tv_title_back)
        backTV.text = FileUtil.getFileName(pdfFilePath)
        backTV.setOnClickListener { onBackClick(this, it) }

        findViewById<LinearLayout>(R.id.signatureLayout).setOnClickListener { onSignatureLayoutClick(this, it) }
        findViewById<LinearLayout>(R.id.stampLayout).setOnClickListener { onStampClick(this, it) }
        findViewById<LinearLayout>(R.id.postilLayout).setOnClickListener { onPostilClick(this, it) }

        val feature = HashMap<String, String>()

        Log.i("PDFPreviewActivity", "check purpose:$purpose")
        // Area mode: hides the signing toolbar and export button and shows the user strip used to
        // pick whose area to place.
        if (purpose == "add_signature_area") {
            val rightTV = findViewById<TextView>(R.id.tv_right)
            rightTV.text = getString(R.string.complete)
            rightTV.setOnClickListener { submitAreaConfigs(this, it) }
            findViewById<LinearLayout>(R.id.toolbar).gone()
            findViewById<CustomTextView>(R.id.exportTV).gone()
            findViewById<LinearLayout>(R.id.userConfigLayout).visible()

            userListView = findViewById(R.id.rv)
            // The server description from the intent is parsed and kept in memory for later
            // account lookups.
            var server = Server.loads(intent.getStringExtra("server_info_key"))
            AccountManager2.getInstance().saveServerIntoRAM(server)
            val usersMp = intent.getSerializableExtra("users_key")
            if (usersMp != null) {
                // Unchecked cast; the extra is expected to hold an ArrayList of User.
                users = usersMp as ArrayList<User>

                userListView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                userAdapter = UserAdapter(users!!, View.OnClickListener { onUserItemClick(this, it) })
                userListView?.adapter = userAdapter!!
                val areaInfos = intent.getStringExtra("picked_area_info_array_key")
                // Previously chosen areas can only be drawn once the document has loaded, so
                // restoring waits for the first page-load callback.
                if (areaInfos != null) {
                    controller.setLoadPageFinishedListener {
                        restoreAreasAfterLoad(this, areaInfos)
                    }
                }
            }
            updateAreaCountText()
        } else if (purpose == "do_signature") {
            // The feature map is handed to bindIPCService and carries the purpose to the host.
            feature[purpose!!] = purpose!!
            val rightTV = findViewById<TextView>(R.id.tv_right)
            rightTV.text = getString(R.string.submit)
            rightTV.setOnClickListener { submitSignatureInfo(this, it) }
            currentPickUser = intent.getParcelableExtra("aim_user")
            findViewById<LinearLayout>(R.id.toolbar).visible()
            findViewById<LinearLayout>(R.id.userConfigLayout).gone()
            findViewById<CustomTextView>(R.id.exportTV).gone()
            val areaInfo = intent.getStringExtra("area_info_key")
            // With a host-supplied area the signature position is fixed in advance; without one
            // the signature button is hidden, since startSignature needs a position.
            if (areaInfo != null) {
                hasAreaInfo = true
                val anArea = SignatureAreaConfig.loadsDataAsAreaConfig(areaInfo)

                val signature = SignaturePosition().apply {
                    setSignature_page_num(anArea.index.toString())
                    setSignature_x(anArea.x)
                    setSignature_y(anArea.y)
                    setSignature_width(anArea.width.toFloat())
                    setSignature_height(anArea.height.toFloat())

                }
                this.signaturePosition = signature
            } else {
                findViewById<LinearLayout>(R.id.signatureLayout).gone()
            }

            registerRemoveLoad()
        } else if (purpose == "check_signature") {
            val rightTV = findViewById<TextView>(R.id.tv_right)
            rightTV.gone()
            feature["check_signature"] = "check_signature"
            findViewById<FrameLayout>(R.id.rl).gone()
            findViewById<ImageView>(R.id.divider).gone()
            findViewById<CustomTextView>(R.id.exportTV).gone()

            // The listener clears itself so it runs once; if IPC is already bound it requests the
            // ranged signature info, otherwise the "ipc_bind" message in the bind callback does.
            controller.setLoadPageFinishedListener {
                controller.setLoadPageFinishedListener(null)
                pdfLoaded = true
                if (ipcBound) {
                    iBase.showPGDialog(R.string.msg_loading_tip)
                    Log.i("PDFPreviewActivity", "ipc bind success first")
                    iBase.getIPCService()?.communicateKV("signature_info_send_key", signatureInfoRange)
                }
            }
        } else if (purpose == "export_signature") {
            // Export mode shows only the export button; existing signatures are still requested so
            // they appear in the exported file.
            feature[purpose!!] = purpose!!
            val rightTV = findViewById<TextView>(R.id.tv_right)
            rightTV.gone()
            findViewById<ImageView>(R.id.divider).gone()
            findViewById<CustomTextView>(R.id.exportTV).visible()
            findViewById<CustomTextView>(R.id.exportTV).setOnClickListener { onExportClick(this, it) }
            findViewById<LinearLayout>(R.id.toolbar).gone()
            findViewById<LinearLayout>(R.id.userConfigLayout).gone()

            registerRemoveLoad()
        } else {
            iBase.showToast("unknown purpose,check code pls")
        }
        // Every annotation touch on a page is routed to onPageTouch with the page coordinates.
        setOnViewTouchAddAnnotListener { x, y ->
            onPageTouch(this, x, y)
        }


        // Whichever of bind and first load finishes second sends the request: "ipc_bind" asks for
        // signatureInfoRange, "export_signature" or "do_signature" asks for all; any other key
        // only marks the service bound.
        iBase.bindIPCService(intent.getStringExtra("pkg_name_key"), object : KvCallback {
            override fun handleKV(k: String, v: String) {
                ipcBound = true
                Log.i("PDFPreviewActivity", "ipc bind success start call-k:$k,v:$v")
                when (k) {
                    "ipc_bind" -> {
                        Log.i("PDFPreviewActivity", "check checkRange:$signatureInfoRange")
                        if (pdfLoaded) {
                            Log.i("PDFPreviewActivity", "pdf load success first")
                            iBase.getIPCService()?.communicateKV("signature_info_send_key", signatureInfoRange)
                        }
                    }
                    "export_signature",
                    "do_signature" -> {
                        if (pdfLoaded) {
                            Log.i("PDFPreviewActivity", "pdf load success first in check or do sign")
                            iBase.getIPCService()?.communicateKV("signature_info_send_key", "signature_info_all")
                        }
                    }
                }
            }
        }, feature, "cb_pdf_preview")
        iBase.create()
        // Chains a handler on the main thread that prints the stack trace and then passes the
        // error to the thread's previous handler, or the default one if there was none.
        val previousHandler = Looper.getMainLooper().thread.uncaughtExceptionHandler
            ?: Thread.getDefaultUncaughtExceptionHandler()
        Looper.getMainLooper().thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
            e.printStackTrace()
            previousHandler?.uncaughtException(t, e)
        }
    }

    /**
     * Same decision as onBackPressed, used by the title back button.
     */
    private fun onBackClick(activity: PDFPreviewActivity, view: View) {
        if (activity.hasPendingChanges()) {
            activity.showExitConfirm()
        } else {
            activity.finish()
        }
    }

    /**
     * Opens a full-screen handwriting layer for comments, swaps the main header for the top bar
     * and hides the toolbar; the cancel, delete, clear and save buttons act on that layer, and any
     * exception while setting it up is only printed.
     */
    private fun onPostilClick(
        activity: PDFPreviewActivity,
        view: View,
    ) {
        try {
            activity.findViewById<RelativeLayout>(R.id.main_head).gone()
            activity.findViewById<RelativeLayout>(R.id.topBarLayout).visible()
            activity.findViewById<LinearLayout>(R.id.toolbar).gone()
            val view = LayoutInflater.from(activity).inflate(R.layout.full_screen_mark_layout, null, false)
            val handWriteKGView = view.findViewById<PDFHandWriteView>(R.id.handWriteKGView)

            // Cancel asks for confirmation only when the pen view has unsaved strokes; either way
            // the handwriting is closed and the layer removed.
            activity.findViewById<ImageView>(R.id.cancelIV).setOnClickListener {
                if (handWriteKGView.canSave()) {
                    activity.showConfirmDialog(R.string.comment_will_be_clear, {
                        activity.doCloseHandwriteInfo(view, handWriteKGView)
                        activity.removeHandwriteView(view)
                        activity.getIBaseActivity().dismissAlertDialog()
                    }, null)
                } else {
                    activity.doCloseHandwriteInfo(view, handWriteKGView)
                    activity.removeHandwriteView(view)
                }
            }
            // Clears only the unsaved strokes on the pen view; saved comment annotations stay.
            activity.findViewById<ImageView>(R.id.deleteIV).setOnClickListener { handWriteKGView.doClearHandwriteInfo() }
            activity.findViewById<ImageView>(R.id.clearIV).setOnClickListener {
                activity.showClearAllConfirm(
                    activity,
                    handWriteKGView, view, it
                )
            }
            // Saving runs off the main thread; loadCommentAnnotations must come after
            // doSaveHandwriteInfo so the newly saved comments are in the viewer's list when it
            // reads them back.
            activity.findViewById<ImageView>(R.id.saveIV).setOnClickListener {
                activity.getIBaseActivity().showPGDialog(R.string.please_wait)
                activity.doAsync {
                    activity.doSaveHandwriteInfo(true, false, handWriteKGView)
                    activity.loadCommentAnnotations()
                    uiThread {
                        activity.getIBaseActivity().dismissPGDialog()
                        activity.removeHandwriteView(view)
                    }
                }
            }
            activity.openHandwriteAnnotation(view, handWriteKGView)
            PenSettingController(activity.getIBaseActivity()).initLayout(view, handWriteKGView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The row's tag is the bound User, set in onBindViewHolder; the popup offers adding an area
     * when the user has none and deleting it otherwise.
     */
    private fun onUserItemClick(activity: PDFPreviewActivity, it: View) {
        val u = it.tag as User
        activity.showAreaPopup(it, !activity.isConfiguredAreaForUser(u), u)
    }

    /**
     * Sends the JSON of every configured area under "submit_signature_area" and closes; the
     * placeholder area images are deleted from the document first so they are not left in the
     * file.
     */
    private fun submitAreaConfigs(activity: PDFPreviewActivity, it: View) {
        if (activity.isAreaSubmittable()) {
            val areaList = JSONArray()

            for (mp in areaSet) {
                areaList.add(mp.value!!.generateAreaConfigJson())
            }
            val aimJson = JSONObject()
            aimJson["annotationList"] = areaList
            aimJson["filePath"] = pdfFilePath
            activity.deleteAllAreaAnnots()
            val ipcService = activity.getIBaseActivity().getIPCService()
            ipcService?.communicateKV("submit_signature_area",
                areaList.toJSONString())
            activity.finish()
        }
    }

    // Area submission has no extra precondition at the moment.
    private fun isAreaSubmittable(): Boolean {
        return true
    }

    /**
     * Clears the load listener so restoring runs once; the zero-delay timer on the io scheduler,
     * observed on the main thread, defers the work until after the current load callback has
     * returned.
     */
    private fun restoreAreasAfterLoad(activity: PDFPreviewActivity, areaInfos: String) {
        activity.controller.setLoadPageFinishedListener(null)
        Flowable.timer(0L, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each config whose name matches a user gets a name image and is then bound by
                // loadAreaAnnotations; configs with no matching user are skipped. For example,
                // after the first insert the viewer holds annotation A, which is bound to user
                // one; after the second it holds A and B, A is already in areaSet, so only B goes
                // to user two.
                for (config in SignatureAreaConfig.loadsDataAsList(areaInfos)) {
                    Log.i("PDFPreviewActivity", "check area:$config")
                    val position = SignaturePosition()
                    position.setSignature_page_num(config.index.toString())
                    position.setSignature_x(config.x)
                    position.setSignature_y(config.y)
                    position.setSignature_width(config.width)
                    position.setSignature_height(config.height)
                    activity.signaturePosition = position
                    val user = activity.findUserByName(config.name!!, activity.users!!)
                    if (user != null) {
                        activity.currentPickUser = user
                        activity.currentAreaConfig = config
                        Log.i("PDFPreviewActivity", "find user ${user.name} add add area for him")
                        activity.insertSignatureImage(
                            config.index, File(activity.generateNameBitmap(user)),
                            activity.signaturePosition, 0
                        )
                        activity.loadAreaAnnotations()
                    }
                }
                // After restoring, the strip alpha and count are refreshed, and the pick state is
                // cleared so the next touch needs a new user selection.
                activity.userAdapter?.notifyDataSetChanged()
                activity.updateAreaCountText()
                activity.currentPickUser = null
                activity.signaturePosition = null
            }
    }

    /**
     * Needs at least one annotation; otherwise it only shows a toast. The JSON goes to a file
     * whose name is the MD5 of 32 random bytes, only the path is sent, and the progress dialog
     * stays until "submit_signature_result" arrives in kvHandler.
     */
    private fun submitSignatureInfo(activity: PDFPreviewActivity, it: View) {
        if (activity.annotations.isEmpty()) {
            Log.w("PDFPreviewActivity", "signature is null")
            activity.getIBaseActivity().showToast(R.string.do_sign_first)
            return
        }
        val signatureJson = JSONObject()
        signatureJson["filePath"] = activity.pdfFilePath
        val annotationArray = JSONArray()
        for (annotation in activity.annotations) {
            annotationArray.add(annotation.convertFiledToJson())
        }
        signatureJson["annotationList"] = annotationArray
        activity.getIBaseActivity().showPGDialog(R.string.please_wait)
        val randomBytes = ByteArray(32)
        Random(System.nanoTime()).nextBytes(randomBytes)
        val infoPath = IAppPDFActivity.signaturePath + Md5Util.MD5Encode(randomBytes)
        FileUtil.write(infoPath, signatureJson.toJSONString())
        activity.getIBaseActivity().getIPCService()?.communicateKV("submit_signature_info", infoPath)
    }

    /**
     * Holds the avatar and nickname views of one user row.
     */
    class UserViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val avatarImg: ImageView = item.findViewById(R.id.iv)
        val nickTV: TextView = item.findViewById(R.id.tv)
    }

    /**
     * Horizontal user strip for area mode: rows for users with a configured area are fully opaque,
     * the others are drawn at alpha 0.2.
     */
    inner class UserAdapter(private val userList: ArrayList<User>, private val userClickListener: View.OnClickListener?) :
        RecyclerView.Adapter<UserViewHolder>() {
        override fun getItemCount(): Int {
            return userList.size
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.itemView.setOnClickListener(userClickListener)
            val user = userList[position]
            val alpha = if (isConfiguredAreaForUser(user)) {
                1.0f
            } else {
                0.2f
            }
            holder.nickTV.alpha = alpha
            holder.avatarImg.alpha = alpha
            holder.itemView.tag = user
            holder.nickTV.text = user.nickName
            GlideImageManager.getInstance().displayUserAvatar(user, holder.avatarImg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.king_grid_user_item, parent, false)
            return UserViewHolder(view)
        }


        /**
         * Rebinds one row after its area changes; indexOf relies on User equality and a user not
         * in the list is ignored.
         */
        fun notifyUserInfoChanged(u: User) {
            val indexOf = userList.indexOf(u)
            if (indexOf >= 0) {
                notifyItemChanged(indexOf)
            }
        }

    }


    /**
     * True when any stored area is bound to the given annotation id; loadAreaAnnotations uses it
     * to avoid giving one annotation to two users.
     */
    private fun isAreaSetContainsAnnot(id: String): Boolean {
        return areaSet.any { it.value!!.annotId == id }
    }

    /**
     * Only area mode (any area placed) and sign mode (any annotation collected) can have unsaved
     * work; every other purpose exits without asking.
     */
    private fun hasPendingChanges(): Boolean {
        return when (purpose) {
            "add_signature_area" -> areaSet.size > 0
            "do_signature" -> annotations.size > 0
            else -> {
                false
            }
        }
    }

    /**
     * Areas are a fixed 192 by 96 in page coordinates, so the top-left point must leave that much
     * room: with page bounds right 595 and bottom 842, x above 403 or y above 746 is rejected.
     * Each corner of the new box is then tested with isVertexInArea; a corner inside an area on
     * the same page is allowed only when the iterated area's name equals the name passed in,
     * otherwise an overlap toast is shown. With no stored areas it returns true.
     */
    private fun canPlaceArea(nickName: String, x: Float, y: Float, rectF: RectF, index: Int): Boolean {
        if (x > ((rectF.right - 192)) || (y > (rectF.bottom - 96))) {
            iBase.showToast(R.string.area_over_bound_hint)
            return false
        }
        for (area in areaSet) {
            val config = area.value!!
            val vertexs = arrayListOf(
                PointF(x, y),
                PointF(x + 192, y),
                PointF(x, y + 96),
                PointF(x + 192, y + 96)
            )

            for (vertex in vertexs) {
                Log.i("PDFPreviewActivity", "check current vertex:$vertex")
                if (isVertexInArea(vertex.x, vertex.y, index)) {
                    if (nickName == config.name) {
                        continue
                    } else {
                        iBase.showToast(R.string.area_coincide_hint)
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Bounds are inclusive and only areas on the given page count; returns true for the first area
     * containing the point.
     */
    private fun isVertexInArea(x: Float, y: Float, index: Int): Boolean {
        for (item in areaSet) {
            val config = item.value!!
            if (x < config.x || x > config.x + 192 || config.index != index) {
                continue
            }
            if (y < config.y || y > config.y + 96 || config.index != index) {
                continue
            }
            return true
        }
        return false

    }

    /**
     * One popup both adds and deletes: adding remembers the user and calls openTextAnnotation so
     * the next page touch places the area; deleting removes the annotation and the map entry, then
     * refreshes the row, the count and the document.
     */
    private fun showAreaPopup(v: View, add: Boolean, u: User) {
        if (popupWindow == null) {
            popupView = layoutInflater.inflate(R.layout.set_area_pop_layout, null, false)
            ViewCompat.setElevation(popupView!!, 15f)
            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            popupWindow?.setBackgroundDrawable(BitmapDrawable(resources))
            popupWindow?.elevation = 15f
        }
        popupView?.findViewById<TextView>(R.id.tv_op)?.apply {
            setText(if (add) {
                R.string.add_area
            } else {
                R.string.delete_area
            })
            setOnClickListener {
                if (add) {
                    iBase.showToast(getString(R.string.pick_area_for_xx, u.nickName))
                    currentPickUser = u
                    openTextAnnotation()
                    dismissPopup()
                } else {
                    dismissPopup()
                    val area = areaSet[u.name]!!
                    deleteAnnotWithId(area.annotId)
                    areaSet.remove(u.name)
                    userAdapter?.notifyUserInfoChanged(u)
                    updateAreaCountText()
                    refreshDocument()
                }
            }
        }


        // Horizontal offset of 13dp from the row's centre for the popup's anchor.
        val x = ValueConvertUtils.dipToPX(this, 13f)

        // Negative offset lifts the popup above the strip: the list height plus the popup height,
        // less 5dp of overlap.
        val offsetY = (-findViewById<RecyclerView>(R.id.rv).height - resources.getDimensionPixelSize(R.dimen.set_signature_area_popup_h) + ValueConvertUtils.dipToPX(
            this,
            5f))
        Log.i("PDFPreviewActivity",
            "check left:${v.left},right:${v.right},height:${popupWindow!!.height},width:${v.width}")
        popupWindow?.showAsDropDown(v, v.width / 2 - x, offsetY)
        popupWindow?.animationStyle = 0
    }

    /**
     * Keyed by user name, matching the key used in areaSet.
     */
    fun isConfiguredAreaForUser(u: User) = areaSet.containsKey(u.name)

    /**
     * Does nothing unless a user list was supplied, so only area mode with the "users_key" extra
     * shows the count.
     */
    private fun updateAreaCountText() {
        users?.let {
            findViewById<CustomTextView>(R.id.tvAreaSetCount).text =
                getString(R.string.set_area_x_x, areaSet.size, it.size)
        }
    }

    /**
     * Removes the handwriting layer from book_frame and restores the header and toolbar hidden by
     * onPostilClick.
     */
    fun removeHandwriteView(view: View) {
        findViewById<FrameLayout>(R.id.book_frame).removeView(view)
        findViewById<LinearLayout>(R.id.toolbar).visible()
        findViewById<RelativeLayout>(R.id.main_head).visible()
        findViewById<RelativeLayout>(R.id.topBarLayout).gone()
    }

    /**
     * Needs a signature position, from the host area or a page touch. The screen stays locked
     * while the panel is open and is unlocked on both close and save.
     */
    private fun startSignature() {
        if (signaturePosition == null) {
            iBase.showToast(R.string.no_signature2)
            return
        }
        lockScreen()
        areaSignWindow = SignaturePanel(getIBaseActivity(), copyRight, false)
        getIBaseActivity().showFullWindowDialog(areaSignWindow?.get())
        isLocked = true
        areaSignWindow?.setSignatureListener(object : SignaturePanel.SignatureListener {
            override fun onSignatureClose() {
                getIBaseActivity().dismissFullWindowDialog()
                closeAreaHandwrite()
                isLocked = false
                unLockScreen()
            }

            // Earlier handwritten signatures are deleted first, so a session keeps one; the new
            // one is saved at the stored position, the panel is cleared and the saved annotations
            // are read back into the list.
            override fun onSignatureSave(handWriteView: PDFHandWriteView, withConfirm: Boolean, editText: EditText?) {
                getIBaseActivity().dismissFullWindowDialog()
                deleteHandwriteAnnots()
                val strings = arrayListOf<SignaturePosition>()
                strings.add(signaturePosition!!)

                doSaveSignByPosition(handWriteView, strings, 0.18f)
                handWriteView.doClearHandwriteInfo()
                loadHandwriteAnnotations()
                isLocked = false
                unLockScreen()
            }
        })
    }

    /**
     * The iterator's remove avoids changing the list during the loop; the document is refreshed
     * once, and only if something was deleted.
     */
    private fun deleteCommentAnnots() {
        var delIt = false
        val iterator = annotations.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.type == "comment") {
                deleteAnnotWithId(next.id)
                delIt = true
                iterator.remove()
            }
        }
        if (delIt) {
            refreshDocument()
        }
    }

    /**
     * Deletes the area images from the document but keeps areaSet itself, since submitAreaConfigs
     * reads it first and then closes.
     */
    private fun deleteAllAreaAnnots() {
        var delIt = false
        for (mp in areaSet) {
            val value = mp.value
            deleteAnnotWithId(value?.annotId)
            delIt = true
        }
        if (delIt){
            refreshDocument()
        }
    }

    /**
     * The message depends on the mode; confirming closes the activity and discards the unsaved
     * work.
     */
    private fun showExitConfirm() {
        showConfirmDialog(if (purpose == "add_signature_area") {
            R.string.area_will_be_clear
        } else {
            R.string.sig_will_be_clear
        }, {
            getIBaseActivity().dismissAlertDialog()
            finish()
        }, null)
    }

    /**
     * Confirming deletes every saved comment annotation and the unsaved strokes, refreshes, and
     * closes the handwriting layer.
     */
    private fun showClearAllConfirm(
        activity: PDFPreviewActivity,
        handWriteKGView: PDFHandWriteView,
        view: View,
        it: View,
    ) {
        activity.showConfirmDialog(R.string.ensure_clear_all_comment, {
            activity.deleteCommentAnnots()
            handWriteKGView.doClearHandwriteInfo()
            activity.refreshDocument()
            activity.getIBaseActivity().dismissAlertDialog()
            activity.removeHandwriteView(view)
        }, activity.getString(R.string.ok))
    }

    /**
     * The button set up as negative runs the given action and is labelled with negativeRightTx, or
     * the exit text when that is null; the one set up as positive is always Cancel and only
     * dismisses.
     */
    private fun showConfirmDialog(
        resId: Int,
        positiveListener: View.OnClickListener,
        negativeRightTx: String?,
    ) {
        val akDialog = getIBaseActivity().generateAlertDialot()
        akDialog.setTip(resId)
        akDialog.setNegativeButton(negativeRightTx ?: getString(R.string.exit_signature), positiveListener)
        akDialog.setViewWidth(236)
        akDialog.setPositiveButton(getString(R.string.cancel)) {
            akDialog.dismiss()
        }
        akDialog.setNegativeTextColor(R.color.gray_99)
        akDialog.setPositiveTextColor(R.color.blue_77aed7)
        akDialog.show()
    }

    override fun onStartImpl() {
        super.onStartImpl()
        iBase.initDecorView()
        iBase.start()
    }

    override fun onStopImpl(activityFinished: Boolean) {
        super.onStopImpl(activityFinished)
        iBase.stop()
    }

    override fun onResumeImpl() {
        super.onResumeImpl()
        if (!doNotRefreshTitle) iBase.refreshTitleAndStatusBar1()
    }


    /**
     * Unbinds IPC before the base teardown, removes kvHandler, and ends by killing its own
     * process, so everything else running in that process ends with it.
     */
    override fun onDestroyImpl(activityFinished: Boolean) {
        iBase.unbindIPCService()
        super.onDestroyImpl(activityFinished)
        iBase.destroy()
        dismissPopup()
        IPCTaskManager.getInstance().removeKVHandler(kvHandler)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun dismissPopup() {
        popupWindow?.dismiss()
    }

    override fun getIBaseActivity(): IBaseActivity {
        return iBase
    }

    /**
     * Returns null when no user is picked. Otherwise it reads this author's annotations from the
     * viewer, converts them to a JSON array, keeps it in data and logs each page and position.
     */
    private fun fetchAnnotationJson(): String? {
        return if (currentPickUser != null) {
            val annotationList = getAnnotationList(IAppPDFActivity.userName, 1)
            data = FilledAnnotationJson(this, IAppPDFActivity.userName).annotationToJson(annotationList)
            val annots = JSON.parseArray(data)
            for (obj in annots) {
                val json = obj as JSONObject
                Log.i("PDFPreviewActivity",
                    "pn:${json.getString("pageNo")},x:${json.getString("X")},y:${json.getString("Y")}")
            }
            return data
        } else null
    }

    /**
     * Adds each returned annotation as a "comment" unless it came from another signer or its id is
     * already listed, so calling it after every save adds only the new ones.
     */
    private fun loadCommentAnnotations() {

        val annotationJsonStr = fetchAnnotationJson()

        if (annotationJsonStr != null) {
            val annots = JSON.parseArray(annotationJsonStr)
            for (obj in annots) {
                val json = obj as JSONObject
                val annotId = json.getString("annotId")

                if (otherPeopleIdSet.containsKey(annotId)) {
                    Log.w("PDFPreviewActivity", "it is other people's annot do not handle it")
                    continue
                }

                if (!containsAnnotId(annotId)) {
                    val signatureAnnot = FilledAnnotation()
                    signatureAnnot.id = annotId
                    signatureAnnot.name = currentPickUser!!.name
                    signatureAnnot.type = "comment"
                    signatureAnnot.annotationData = json.toJSONString()
                    annotations.add(signatureAnnot)
                }
            }
        }


    }

    /**
     * Tags each returned annotation "handle_write_signature". Unlike the comment and stamp loaders
     * it adds every id not in otherPeopleIdSet without checking annotations.
     */
    private fun loadHandwriteAnnotations() {
        val annotationJsonStr = fetchAnnotationJson()
        if (annotationJsonStr != null) {
            val annots = JSON.parseArray(annotationJsonStr)
            for (obj in annots) {
                val json = obj as JSONObject
                val annotId = json.getString("annotId")

                if (otherPeopleIdSet.containsKey(annotId)) {
                    Log.w("PDFPreviewActivity", "it is other people's annot do not handle it")
                    continue
                }
                val signatureAnnot = FilledAnnotation()
                signatureAnnot.id = annotId
                signatureAnnot.name = currentPickUser!!.name
                signatureAnnot.type = "handle_write_signature"
                signatureAnnot.annotationData = json.toJSONString()
                annotations.add(signatureAnnot)
            }
        }
    }

    /**
     * Same as the comment loader but tags new entries "stamp".
     */
    private fun loadStampAnnotations() {
        val annotationJsonStr = fetchAnnotationJson()
        if (annotationJsonStr != null) {
            val annots = JSON.parseArray(annotationJsonStr)
            for (obj in annots) {
                val json = obj as JSONObject
                val annotId = json.getString("annotId")
                if (otherPeopleIdSet.containsKey(annotId)) {
                    Log.w("PDFPreviewActivity", "it is other people's annot do not handle it")
                    continue
                }
                if (!containsAnnotId(annotId)) {
                    val signatureAnnot = FilledAnnotation()
                    signatureAnnot.id = annotId
                    signatureAnnot.name = currentPickUser!!.name
                    signatureAnnot.type = "stamp"
                    signatureAnnot.annotationData = json.toJSONString()
                    annotations.add(signatureAnnot)
                }
            }
        }
    }

    /**
     * Binds each viewer annotation not yet owned by an area to currentAreaConfig under the picked
     * user's name; if several are unbound, the map entry simply ends up holding the last one's id
     * and data.
     */
    private fun loadAreaAnnotations() {
        val annotationJsonStr = fetchAnnotationJson()
        if (annotationJsonStr != null) {
            val annots = JSON.parseArray(annotationJsonStr)
            for (obj in annots) {
                val json = obj as JSONObject
                val annotId = json.getString("annotId")
                if (isAreaSetContainsAnnot(annotId)) {
                    continue
                }
                val pickUser = currentPickUser!!
                val userName = pickUser.name
                val areaConfig = currentAreaConfig
                areaConfig?.annotId = annotId
                areaConfig?.annotData = (json.toJSONString())
                areaSet[userName] = areaConfig
            }
        }
    }


    /**
     * Draws a white card, 86 by 48 dp, with a 1dp red rounded border and the user's nickname in
     * red, saves it as an image and returns its path. Names over four characters are cut to four
     * plus "...", so "Alexander" becomes "Alex...".
     */
    private fun generateNameBitmap(user: User): String {
        val realImageW = ValueConvertUtils.dipToPX(this, 86f)
        val realImageH = ValueConvertUtils.dipToPX(this, 48f)

        val radius = ValueConvertUtils.dipToPX(this, 2f).toFloat()
        val bitmap = Bitmap.createBitmap(realImageW, realImageH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rectF = RectF(0f, 0f, realImageW.toFloat(), realImageH.toFloat())
        val paint = Paint()
        paint.color = Color.parseColor("#f44c4c")
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true

        val textPaint = TextPaint()
        textPaint.textSize = ValueConvertUtils.dipToPX(AbstractActionActivity.context, 14f).toFloat()

        textPaint.color = Color.parseColor("#f44c4c")


        val str = if (user.nickName.length > 4) {
            "${user.nickName.subSequence(0, 4)}..."
        } else {
            user.nickName
        }

        val bounds = Rect()
        textPaint.getTextBounds(str, 0, str.length, bounds)
        paint.strokeWidth = ValueConvertUtils.dipToPX(this, 1.0f).toFloat()

        canvas.drawColor(Color.parseColor("#ffffff"))
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // shr binds looser than minus, so this is (width minus text width) halved: a 258px card
        // and 100px text start at x 79. The baseline is the vertical gap halved plus the text
        // height, which centres the text.
        canvas.drawText(str, (realImageW - bounds.width() shr 1).toFloat(),
            (realImageH - bounds.height() shr 1).toFloat() + bounds.height(), textPaint)
        // The name hash includes the current time, so each call writes a new file.
        val bitPath = IAppPDFActivity.signaturePath + "temp_area_" + Md5Util.MD5Encode(user.name + System.currentTimeMillis())
        ImageUtil.saveImage(bitmap, bitPath, true)
        return bitPath
    }

    /**
     * Returns the first user whose name matches, or null.
     */
    private fun findUserByName(name: String, users: ArrayList<User>): User? {
        for (user in users) {
            if (user.name == name) {
                return user
            }
        }
        return null
    }


    /**
     * Always inserts at 192 by 96 whatever size the position holds; xAdjust moves it horizontally,
     * and a null position inserts nothing.
     */
    private fun insertSignatureImage(index: Int, file: File, position: SignaturePosition?, xAdjust: Int) {
        if (position != null) {
            insertImageByPosWithType(
                index, file,
                position.getSignature_x() + xAdjust,
                position.getSignature_y(),
                192f,
                96f,
                ""
            )
        }
    }

    /**
     * Uses the page and x, y of the current signature position; a path that fails
     * FileUtil.checkPathValid, or an exception while inserting, ends with a toast instead.
     */
    private fun insertStampImage(index: Int, stampImgFilePath: String) {
        if (FileUtil.checkPathValid(stampImgFilePath)) {
            val file = File(stampImgFilePath)
            val sp = signaturePosition
            if (sp != null) {

                val stp = SignaturePosition()
                stp.setSignature_x(sp.getSignature_x() + 0f)
                stp.setSignature_y(sp.getSignature_y() + 0f)
                stp.setSignature_width(sp.getSignature_x())
                stp.setSignature_height(sp.getSignature_x())
                stp.setSignature_page_num(sp.getSignature_page_num())
                try {
                    insertSignatureImage(index, file, stp, 0)
                } catch (e: Exception) {
                    iBase.showToast(R.string.can_not_seal_stamp)
                }
            }
        } else {
            getIBaseActivity().showToast(R.string.stamp_file_not_exits)
        }
    }

    /**
     * Linear scan of this session's annotations by id.
     */
    private fun containsAnnotId(annotId: String): Boolean {
        for (annot in annotations) {
            if (annot.id == annotId) {
                return true
            }
        }
        return false
    }

    /**
     * One-shot load listener for sign and export modes: if IPC is already bound it shows progress
     * and requests all signature info, otherwise the bind callback sends the request once it
     * arrives.
     */
    private fun registerRemoveLoad() {
        controller.setLoadPageFinishedListener {
            pdfLoaded = true
            controller.setLoadPageFinishedListener(null)
            if (ipcBound) {
                iBase.showPGDialog(R.string.msg_loading_tip)
                Log.i("PDFPreviewActivity", "ipc bind success first")
                iBase.getIPCService()?.communicateKV("signature_info_send_key", "signature_info_all")
            }
        }
    }


    /**
     * Registered in onCreateImpl and removed in onDestroyImpl; handles submit results and incoming
     * signature info, and ignores other keys.
     */
    private val kvHandler = object : KvCallback {
        @SuppressLint("CheckResult")
        override fun handleKV(k: String, v: String) {
            Log.i("PDFPreviewActivity", "come from server k:$k,v:$v")
            when (k) {
                "submit_signature_result" -> {
                    runOnUiThread {
                        getIBaseActivity().dismissPGDialog()
                        // Only the exact success string closes the activity; any other value is
                        // shown to the user as the error text.
                        if (v == "submit_signature_success") {
                            clearAnnotations()
                            finish()
                        } else {
                            getIBaseActivity().showToast(v)
                        }
                    }
                }
                "signature_info_send_result_key" -> {
                    // The value is a file path; the file is read on the io scheduler and parsed on
                    // the main thread, and a read or parse failure only dismisses the progress
                    // dialog.
                    Flowable.just(v)
                        .map {
                            val str = FileUtil.readFile(File(it))
                            Log.i("PDFPreviewActivity", "check sign:$str")
                            str
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            try {
                                loadSignatureInfo(it)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                runOnUiThread {
                                    getIBaseActivity().dismissPGDialog()
                                }
                            }
                        }, {
                            iBase.dismissPGDialog()
                        })
                }
            }
        }
    }

    /**
     * Empties the local list and redraws; it deletes nothing from the document.
     */
    private fun clearAnnotations() {
        annotations.clear()
        refreshDocument()
    }


    /**
     * Runs in the background: each array element is itself a JSON string describing one
     * annotation, which is inserted into the viewer; the progress dialog is dismissed on the UI
     * thread even when v is null or empty.
     */
    private fun loadSignatureInfo(v: String?) {
        Log.i("PDFPreviewActivity", "check sig info:$v")
        doAsync {
            if (!v.isNullOrEmpty()) {
                val array = JSON.parseArray(v)
                Log.i("PDFPreviewActivity", "check array size:${array.size}")
                array.forEach {
                    val annots = JSON.parseObject(it as String)
                    Log.i("PDFPreviewActivity", "after parse")
                    val pageNo = annots.getString("pageNo")
                    // curWidth and curHeight hold the X and Y position fields, not a size.
                    val curWidth = annots.getString("X").toFloat()
                    val curHeight = annots.getString("Y").toFloat()
                    val annotWidth = annots.getString("width").toFloat()
                    val annotHeight = annots.getString("height").toFloat()
                    val annotJsonStr = annots.getString("annotSignature")
                    val annotSrc = annots.getString("annotContent")
                    val createTime = annots.getString("createTime")
                    val annotId = annots.getString("annotId")
                    // The id is recorded before inserting so the local loaders never treat this
                    // signature as the user's own.
                    otherPeopleIdSet[annotId] = annotId
                    // Content beginning with "q " is passed to insertVectorAnnotation as text;
                    // anything else is treated as a hex image in annotSignature, written to a file
                    // and inserted as a handwriting image. pageNo is 1-based here, hence the minus
                    // one.
                    if (annotSrc.startsWith("q ")) {
                        insertVectorAnnotation(
                            Integer.parseInt(pageNo) - 1,
                            curWidth, curHeight,
                            annotWidth, annotHeight,
                            annotSrc,
                            IAppPDFActivity.userName, createTime, 1, annotId
                        )
                    } else {
                        val picPath = IAppPDFActivity.signaturePath + System.nanoTime()
                        Log.i("PDFPreviewActivity", "check path:$picPath")
                        ImageUtil.saveFile(HexUtil.hexString2Bytes(annotJsonStr), picPath)
                        Log.i("PDFPreviewActivity",
                            "pn:$pageNo,x:$curWidth,y:$curHeight,w:$annotWidth,h:$annotHeight,p:$picPath,u:${IAppPDFActivity.userName},t:$createTime,id:$annotId,bit:$bit")
                        insertHandWriteAnnotation(
                            Integer.parseInt(pageNo) - 1,
                            curWidth, curHeight,
                            annotWidth, annotHeight,
                            picPath, IAppPDFActivity.userName, createTime, annotId
                        )
                    }
                }
                refreshDocument()
            }
            uiThread {
                getIBaseActivity().dismissPGDialog()
            }
        }

    }


    /**
     * Request code 9 is the StampActivity started from showStampPopup, and its "path" extra
     * becomes the stamp image; any OK result then calls openTextAnnotation, the same call
     * showAreaPopup makes before a placement touch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                val intent = data!!
                handwriteImagePath = intent.getStringExtra("path")
                getIBaseActivity().showToast(R.string.add_stamp_after_click)
            }
            openTextAnnotation()
        }
    }


    /**
     * Ignored until a signature position exists.
     */
    private fun onSignatureLayoutClick(activity: PDFPreviewActivity, it: View) {
        if (activity.signaturePosition != null) {
            activity.startSignature()
        }
    }

    /**
     * Saves a copy next to the cache files and sends its path under "export_pdf_file", then
     * closes. The name keeps the part before the last dot, cut to 50 characters, plus a timestamp
     * and the original extension: "contract.final.pdf" gives "contract.final-<time>.pdf". A name
     * without a dot gets ".pdf".
     */
    private fun onExportClick(activity: PDFPreviewActivity, it: View) {
        activity.getIBaseActivity().showPGDialog(R.string.please_wait)
        val path = activity.pdfFilePath
        Flowable.just(path)
            .map {
                var fileName = FileUtil.getFileName(path)
                var ext = ""
                if (fileName.contains(".")) {
                    val index = fileName.lastIndexOf(".")
                    ext = fileName.substring(index)
                    fileName = fileName.substring(0, min(index, 50))
                } else {
                    ext = ".pdf"
                }
                IAppPDFActivity.signaturePath + "$fileName-${
                    DateUtils.getFormatedTime(System.currentTimeMillis(),
                        "yyyyMMddhhmmss")
                }$ext"
            }
            .map {
                activity.saveAsDocument(it)
                activity.getIBaseActivity().getIPCService()?.communicateKV("export_pdf_file", it)
                it
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                activity.getIBaseActivity().dismissPGDialog()
                activity.finish()
            }, {
                it.printStackTrace()
                activity.getIBaseActivity().dismissPGDialog()
            })
    }

    private fun onStampClick(activity: PDFPreviewActivity, it: View) {
        activity.showStampPopup()
    }

    /**
     * Adding opens StampActivity with the stamp file passed through and result code 9; clearing
     * asks first and then deletes every stamp annotation. The popup is shown above the stamp
     * button, a quarter of its width in and its height plus 100dp up.
     */
    private fun showStampPopup() {
        if (popupWindow == null) {
            popupView = layoutInflater.inflate(R.layout.stamp_pop_layout, null, false)
            ViewCompat.setElevation(popupView!!, 15f)
            popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            popupWindow?.setBackgroundDrawable(BitmapDrawable(resources))
            popupWindow?.elevation = 15f
        }
        popupView?.findViewById<TextView>(R.id.addStampTV)?.setOnClickListener {
            dismissPopup()
            val intent = Intent(this, StampActivity::class.java)
            intent.putExtra("stamp_file_key", this.intent.getStringExtra("stamp_file_key"))
            startActivityForResult(intent, 9)
        }
        popupView?.findViewById<TextView>(R.id.clearStampTV)?.setOnClickListener {
            dismissPopup()
            showConfirmDialog(R.string.ensure_clear_all_stamp, {
                getIBaseActivity().dismissAlertDialog()
                deleteStampAnnots()
            }, getString(R.string.ensure))
        }
        popupWindow?.showAsDropDown(findViewById(R.id.stampLayout),
            findViewById<LinearLayout>(R.id.stampLayout).width / 4,
            -findViewById<LinearLayout>(R.id.stampLayout).height - ValueConvertUtils.dipToPX(this, 100f))
        popupWindow?.animationStyle = 0
    }


    /**
     * Same pattern as deleteCommentAnnots for handwritten signatures; startSignature calls it
     * before saving a new one.
     */
    private fun deleteHandwriteAnnots() {
        var it2 = false
        val iterator = annotations.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.type == "handle_write_signature") {
                deleteAnnotWithId(next.id)
                it2 = true
                iterator.remove()
            }
        }
        if (it2) {
            refreshDocument()
        }
    }

    /**
     * Same pattern for stamps; only reached through the clear-stamp confirmation.
     */
    private fun deleteStampAnnots() {
        var delIt = false
        val iterator = annotations.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.type == "stamp") {
                deleteAnnotWithId(next.id)
                delIt = true
                iterator.remove()
            }
        }
        if (delIt) {
            refreshDocument()
        }
    }

    /**
     * The page is the viewer's insertPageNo, not derived from the touch.
     */
    private fun onPageTouch(activity: PDFPreviewActivity, x: Float, y: Float) {
        val curPageNo = activity.insertPageNo

        Log.i("PDFPreviewActivity", "check current page no:$curPageNo,x:$x,y:$y,bounds:${activity.pdfEditManager.getPageBounds(curPageNo)}")
        //按压一个地方将区域绑定，绑定的时候如果有重合，则吐出
        if (purpose == "add_signature_area") {
            // Area mode expects a user picked from the popup; the area record keeps the touched x
            // while the name image is drawn 10 units further left.
            val name = activity.currentPickUser!!.name
            if (activity.canPlaceArea(name, x, y, activity.pdfEditManager.getPageBounds(
                    curPageNo), curPageNo)) {
                val mSignaturePosition = SignaturePosition()
                mSignaturePosition.setSignature_page_num(curPageNo.toString())
                mSignaturePosition.setSignature_x(x)
                mSignaturePosition.setSignature_y(y)
                mSignaturePosition.setSignature_width(192f)
                mSignaturePosition.setSignature_height(96f)

                signaturePosition = mSignaturePosition
                val areaPick = SignatureAreaConfig()
                areaPick.x = (signaturePosition!!.getSignature_x())
                areaPick.index = (Integer.parseInt(signaturePosition!!.getSignature_page_num()))
                areaPick.y = (signaturePosition!!.getSignature_y())
                areaPick.name = (currentPickUser!!.name)
                areaPick.width = (signaturePosition!!.getSignature_width())
                areaPick.height = (signaturePosition!!.getSignature_height())
                currentAreaConfig = areaPick

                val pickUser = currentPickUser
                val picFilePath = activity.generateNameBitmap(pickUser!!)
                activity.insertSignatureImage(
                    curPageNo, File(picFilePath),
                    signaturePosition,
                    -10
                )

                // The new image is bound to the picked user, the row and count are refreshed, and
                // the pick state is cleared so each further area needs a new pick.
                activity.loadAreaAnnotations()
                currentPickUser?.let {
                    activity.userAdapter?.notifyUserInfoChanged(it)
                }
                activity.setAnnotOpeFalse()
                activity.updateAreaCountText()
                currentPickUser = null
                signaturePosition = null
            }
        } else if (purpose == "do_signature") {
            val mSignaturePosition = SignaturePosition()
            mSignaturePosition.setSignature_page_num(curPageNo.toString())
            // Shifts the position 45 units left, clamped at zero: a touch at x 200 gives 155, at x
            // 30 gives 0.
            mSignaturePosition.setSignature_x(Math.max(0f, x - 45))
            mSignaturePosition.setSignature_y(y)
            mSignaturePosition.setSignature_width(192f)
            mSignaturePosition.setSignature_height(96f)
            signaturePosition = mSignaturePosition
            activity.setAnnotOpeFalse()
            // A stamp is placed only after an image path has been chosen in StampActivity.
            if (handwriteImagePath != null) {
                activity.insertStampImage(curPageNo, handwriteImagePath!!)
                activity.loadStampAnnotations()
            }
        }
    }

    companion object


}
