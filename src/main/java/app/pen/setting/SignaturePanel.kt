package app.pen.setting

import ak.im.R
import ak.im.ui.activity.IBaseActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.kinggrid.iapppdf.ui.viewer.PDFHandWriteView
import ak.im.utils.ViewUtils

/**
 * 手写签字的面板
 */
class SignaturePanel(iBase: IBaseActivity, copy_right: String, isShowEdit: Boolean) {
    /**
     * Hides the host's full-window dialog, then saves the pen data. It needs get() to have run
     * first, because penSettingUtil is lateinit and would throw otherwise.
     */
    fun dismiss() {
        host.dismissFullWindowDialog()
        penSettingUtil.savePenData()
    }

    interface SignatureListener {
        fun onSignatureSave(handWriteView: PDFHandWriteView, isshowEdit: Boolean, popupWindow: EditText?)
        fun onSignatureClose()
    }

    private var listener: SignatureListener? = null
    private lateinit var penSettingUtil: PenSettingController
    private var handWriteView: PDFHandWriteView? = null
    private val host: IBaseActivity = iBase
    private val copyRight = copy_right
    /**
     * Passed to onSignatureSave and set to false after a close or save that reaches a listener. So
     * only the first such event after construction carries the constructor's value.
     */
    private var showEdit: Boolean = isShowEdit
    /**
     * The !! makes construction throw if the host returns no context or activity.
     */
    private val context = host.getContext()!!
    private val activity = host.getActivity()!!
    private fun initViews(view: View?) {
        handWriteView = view?.findViewById(R.id.handwrite_kgview)
        handWriteView?.setCopyRight(activity, copyRight)
        // Close clears the strokes even with no listener. showEdit is reset only when a listener
        // is notified.
        view?.findViewById<ImageView>(R.id.closePanel)?.setOnClickListener { v ->
            handWriteView!!.doClearHandwriteInfo()
            if (this.listener != null) {
                this.listener!!.onSignatureClose()
                showEdit = false
            }
        }
        view?.findViewById<ImageView>(R.id.clearSignature)?.setOnClickListener { v ->

            handWriteView!!.doClearHandwriteInfo()
        }
        // An empty canvas only shows a toast. Otherwise the listener gets the view, the current
        // showEdit and a null EditText.
        view?.findViewById<ImageView>(R.id.saveSignature)?.setOnClickListener { v ->

            if (!handWriteView!!.canSave()) {
                Toast.makeText(context, "没有签批内容，无需保存！", Toast.LENGTH_SHORT).show()
            } else if (this.listener != null) {
                this.listener!!.onSignatureSave(handWriteView!!, showEdit, null)
                showEdit = false
            }
        }

        // On a first get() this runs a second time for the same view, after the call made in
        // get().
        penSettingUtil.initLayout(view, this.handWriteView)
    }

    /**
     * Builds the controller and inflates the layout only on the first call. Every call re-shows
     * the pen settings, rebinds the click handlers and returns the same layout.
     */
    fun get(): View? {
        if (!this::penSettingUtil.isInitialized) {
            penSettingUtil = PenSettingController(host)
            val bindingUnread: View = LayoutInflater.from(context).inflate(R.layout.area_annot_layout, null)
            penSettingUtil.initLayout(bindingUnread, bindingUnread.findViewById(R.id.handwrite_kgview))
        }

        val ll_penSetting = penSettingUtil.returnPenSettingLayout()?.findViewById<View>(R.id.penSetting)
        ViewUtils.visible(ll_penSetting)

        initViews(penSettingUtil.returnPenSettingLayout())
        return penSettingUtil.returnPenSettingLayout()
    }

    /**
     * Replaces any earlier listener. Until one is set, close and save do not notify anyone.
     */
    fun setSignatureListener(signatureListener: SignatureListener) {
        this.listener = signatureListener
    }

    companion object {

    }
}
