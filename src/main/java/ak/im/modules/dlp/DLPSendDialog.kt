/*
 * Shows a modal DLP send popup as soon as it is constructed and ties it to DLPManger's shared
 * state. The init path builds a centered, dimmed popup that ignores outside touches and fills in
 * file name, size, thumbnail and target. It then switches DLPManger to CONFIG_MODE with the
 * group's simple name. EventBus registration starts when the popup reports its measured size and
 * ends on dismissal. In between, a DlpInfoHolder event records its DLP info for every path, clears
 * the current config and calls the listener set through setConfirmSendListener.
 */
package ak.im.modules.dlp

import ak.im.module.CurrentDLPExtraInfo
import ak.im.module.Group
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import kotlin.jvm.functions.Function0
import com.zyyoona7.popup.EasyPopup
import ak.im.event.DlpInfoHolder
import kotlinx.android.extensions.LayoutContainer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.zyyoona7.popup.BasePopup
import ak.im.R
import ak.im.utils.ViewUtils
import java.io.File

/**
 * Desc: 发送dlp消息框
 *
 */
class DLPSendDialog private constructor(
    private val activity: Activity,
    private val targetName: String,
    private val filePathList: List<String>,
    private val isFileType: Boolean,
    private val group: Group?
) : DLPSendDialogView, LayoutContainer {

    /**
     * Invoked only from onEventMainThread; if it is unset, the event still updates DLPManger but
     * no callback runs.
     */
    private var confirmToSendListener: Function0<Unit>? = null
    private var popup: EasyPopup? = null
    private var contentView: View? = null

    init {
        setupPopup()
    }

    /**
     * init popup
     */
    private fun setupPopup() {
        val width = ViewUtils.dp2px(288f, activity)
        val height = ViewUtils.dp2px(163f, activity)
        val color = ContextCompat.getColor(activity, R.color.black_33)

        popup = EasyPopup.create(activity)
                .setContentView(R.layout.pop_dlp)
                .setSize(width, height)
                .setOutsideTouchable(false)
                .setFocusAndOutsideEnable(false)
                .setBackgroundDimEnable(true)
                .setDimColor(color)
                .setDimValue(0.5f)
                .setOnRealWHAlreadyListener { p, contentWidth, contentHeight, contentViewWidth, contentViewHeight ->
                    onPopupShown(p, contentWidth, contentHeight, contentViewWidth, contentViewHeight)
                }
                .setOnDismissListener { onPopupDismissed() }
                .apply()

        // Must follow popup creation because it reads the popup's content view;
        // setSendDirectlyListener later relies on the contentView set here.
        bindFileInfo()

        val parent = activity.window.decorView.rootView
        popup?.showAtLocation(parent, Gravity.CENTER, 0, 0)

        // Runs after the popup is shown, so every constructed dialog puts DLPManger into
        // CONFIG_MODE.
        updateDLPManagerConfig()
    }

    private fun onPopupShown(p: BasePopup, contentWidth: Int, contentHeight: Int, contentViewWidth: Int,
                             contentViewHeight: Int) {
        EventBusUtils.register(this)
    }

    private fun bindFileInfo() {
        contentView = popup?.contentView

        loadThumbnail()

        val count = filePathList.size
        // File.length gives 0 for a missing path; files of 1,000 and 2,000 bytes give 3,000 bytes,
        // formatted for the activity's locale.
        val groupSize = filePathList.sumOf { File(it).length() }
        val formatFileSize = Formatter.formatFileSize(activity, groupSize)
        // Several files show a count-based title and the total size, while one file shows its own
        // name. filePathList must hold at least one path, since index 0 is read here, in
        // loadThumbnail and in ensureDLPConfigExtraInfo.
        if (count > 1) {
            contentView?.findViewById<CustomTextView>(R.id.tvFileName)!!.text = ResourceUtils.getString(contentView?.context, R.string.dlp_dlp_dialog_tile, count)
            contentView?.findViewById<CustomTextView>(R.id.tvFileSize)?.text = ResourceUtils.getString(contentView?.context, R.string.dlp_dlp_dialog_file_size, formatFileSize)
        } else {
            contentView?.findViewById<CustomTextView>(R.id.tvFileName)!!.text = File(filePathList[0]).name
            contentView?.findViewById<CustomTextView>(R.id.tvFileSize)?.text = formatFileSize
        }
        contentView?.findViewById<CustomTextView>(R.id.tvDLPSendTarget)?.text = targetName
        contentView?.findViewById<CustomTextView>(R.id.tvDLPCancel)?.setOnClickListener { onCancelClick(it) }
        contentView?.findViewById<CustomTextView>(R.id.tvDLPSetting)?.setOnClickListener { onSettingClick(it) }
    }

    private fun onCancelClick(view: View) {
        // Unlike dismiss(), this leaves DLPManger's group simple name in place.
        popup?.dismiss()
    }

    private fun onSettingClick(view: View) {
        ensureDLPConfigExtraInfo()
        DLPSettingActivity.start(activity)
    }

    /**
     * Makes sure the settings page has a DLP config to edit.
     */
    private fun ensureDLPConfigExtraInfo() {
        // With isSaveCurrentDLPConfig false, any existing config is replaced; with it true, a
        // non-null config is kept.
        val currentDLPConfigExtraInfo = if (isSaveCurrentDLPConfig) DLPManger.instance.mDLPConfigExtraInfo else null
        if (currentDLPConfigExtraInfo == null) {
            val itemList = listOf<String>()
            val appropriateInfo = DLPManger.transformDLPNullValue2Default(DLPManger.getNullValueDLPInfo())
            // The default config is keyed to the first file path only.
            DLPManger.instance.mDLPConfigExtraInfo = CurrentDLPExtraInfo(filePathList[0], appropriateInfo)
        }
    }


    private fun updateDLPManagerConfig() {
        DLPManger.instance.mCurrentMode = DLPModeEnum.CONFIG_MODE
        // Without a group, an empty simple name is stored.
        DLPManger.instance.mGroupSimpleName = group?.simpleName ?: ""
    }

    private fun onPopupDismissed() {
        EventBusUtils.unregister(this)
    }

    private fun loadThumbnail() {
        // A file type gets an icon chosen from the first path's file type; otherwise the first
        // path is loaded as an image with a default placeholder.
        if (isFileType) {
            GlideImageManager.getInstance()
                .displayResourceImage(contentView?.findViewById<ImageView>(R.id.ivFileThumb),
                    FileUtil.getImageResId(FileUtil.getFileType(filePathList[0], false)))
        } else {
            GlideImageManager.getInstance()
                .displayImage(filePathList[0], R.drawable.ic_default_app, contentView?.findViewById<ImageView>(R.id.ivFileThumb))
        }
    }

    override fun setConfirmSendListener(confirmToSend: Function0<Unit>) {
        confirmToSendListener = confirmToSend
    }

    override fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener) {
        // Binds to the direct-send button inside the content view captured in bindFileInfo.
        contentView?.findViewById<CustomTextView>(R.id.tvDLPDirectSend)?.setOnClickListener(sendDirectlyListener)
    }

    override fun dismiss() {
        popup?.dismiss()
        // Resets the group simple name that updateDLPManagerConfig set.
        DLPManger.instance.mGroupSimpleName = ""
    }

    companion object Factory {
        @JvmStatic
        @JvmOverloads
        fun newInstance(activity: Activity, targetName: String, filePatList: List<String>,
                        isFileType: Boolean = false, group: Group? = null): DLPSendDialog =
            DLPSendDialog(activity, targetName, filePatList, isFileType, group)

        /**
         * Whether an already chosen DLP config is reused when the settings page is opened.
         */
        @JvmStatic
        var isSaveCurrentDLPConfig = false
            set(value) {
                field = value
            }
    }

    override val containerView: View?
        get() = popup?.contentView

    /**
     * Delivered on the main thread, and only while registered, between the size callback and
     * dismissal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DlpInfoHolder) {
        filePathList.forEach {
            // Every file in this dialog gets the same DLPInfo object.
            DLPManger.instance.mDLPInfoMap[it] = event.dlpInfo
        }
        // NOTE: DLPManger.instance.mDLPConfigExtraInfo would be nullable.
        DLPManger.instance.mDLPConfigExtraInfo = null
        confirmToSendListener?.invoke()
    }
}
