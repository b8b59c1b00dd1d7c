/*
 * Shows workflow attachments in a RecyclerView, either in upload mode (isUpload true) or in
 * download mode, and exposes the list to callers through AttachListAdapterApi. Callers change the
 * backing list through addOneItem, removeOneItem and updateProgress, and each of these notifies
 * the RecyclerView. getList and getMList return the same list object the constructor received, so
 * changes made to it from outside bypass those notifications. Click handling comes from outside as
 * listener fields, and each bind puts the TransmissionBean into the tapped view's tag so one
 * shared listener can tell rows apart. In upload mode getItemCount and the i == list.size branch
 * of onBindViewHolder together add a trailing add row.
 */
package app.adapter

import ak.im.module.TransmissionBean
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.utils.FileUtil
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.presenter.view.AttachListAdapterApi
import ak.im.utils.gone
import ak.im.utils.visible
import app.presenter.contract.AttachmentDownloadPresenter
import app.contract.UploadPresenter

/**
 * 工作流附件adapter
 */
class AttachFileAdapter(
    private val context: Context,
    private val list: ArrayList<TransmissionBean>
) : RecyclerView.Adapter<AttachFileAdapter.AttachViewHolder>(),AttachListAdapterApi {
    companion object {
    }

    override fun getList(): List<TransmissionBean> {
        return this.list
    }

    /**
     * Matches by id through indexOfItem, so a different instance with the same id still removes
     * the row; an unknown id changes nothing.
     */
    override fun removeOneItem(bean: TransmissionBean) {
        val index = indexOfItem(bean)
        if (index != -1) {
            list.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Same backing list as getList, but typed as ArrayList, so callers can change it directly
     * without any notify call.
     */
    fun getMList() = list

    /**
     * Refreshes every row instead of inserting one, so the trailing add row is rebound too; its
     * presence can change when an empty list gains its first item.
     */
    override fun addOneItem(bean: TransmissionBean) {
        list.add(bean)
        notifyDataSetChanged()
    }

    /**
     * Counts only real attachments, while getItemCount may add one for the add row.
     */
    override fun getRealCount(): Int {
        return list.size
    }

    /**
     * An empty path returns false at once; otherwise localPath is compared by string equality and
     * the search stops at the first match.
     */
    override fun isAttachInList(path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        list.forEach {
            if (it.localPath == path) {
                return true
            }
        }
        return false
    }


    /**
     * Read by getItemCount and on every bind, so a change reaches rows only after they are
     * rebound.
     */
    var isUpload = true
    /**
     * When true, every file row shows the details button, and in upload mode the add row appears
     * only while the list is empty.
     */
    var needShowDetails = false
    private var removeClickListener: View.OnClickListener? = null
    private var addClickListener: View.OnClickListener? = null
    private var downloadClickListener: View.OnClickListener? = null
    private var fileClickListener: View.OnClickListener? = null
    override fun addRemoveClickListener(l: View.OnClickListener) {
        removeClickListener = l
    }
    override fun addAddFileClickListener(l: View.OnClickListener) {
        addClickListener = l
    }
    override fun setDownloadClick(l: View.OnClickListener) {
        downloadClickListener = l
    }
    override fun addFileClickListener(l: View.OnClickListener) {
        fileClickListener = l
    }
    /**
     * Held for callers, which fetch it through returnUploadPresenter.
     */
    var mUploadPresenter: UploadPresenter? = null
    override fun returnUploadPresenter(): UploadPresenter? {
        return mUploadPresenter
    }
    var mDownloadPresenter: AttachmentDownloadPresenter? = null
    /**
     * 判断该条目之前是否已经存在,没有则返回-1
     * */
    private fun indexOfItem(bean: TransmissionBean): Int {
        // Compares by id rather than by equals, so a fresh bean that carries a known id still
        // finds its row; returns -1 when nothing matches.
        list.forEach {
            if (it.id == bean.id) {
                return list.indexOf(it)
            }
        }
        return -1
    }

    /**
     * 判断条目传输是否在进行中
     * */
    private fun isInProgress(bean: TransmissionBean): Boolean {
        // Only status 2 or 6 with progress below 100 counts; any other status, or progress of 100
        // or more, makes the row show the plain total size.
        if ((bean.status == 2 && bean.progress < 100)
            || (bean.status == 6 && bean.progress < 100)
        ) {
            return true
        }
        return false
    }

    /**
     * 更新项目的进度
     * */
    override fun updateProgress(bean: TransmissionBean) {
        // Moves status 2 to 3 and status 6 to 7 once progress reaches 100, so on the next bind
        // isInProgress is false and the row shows the total size instead of a fraction.
        if (bean.status == 2 && bean.progress >= 100) {
            bean.status = 3
        } else {
            if (bean.status == 6 && bean.progress >= 100) {
                bean.status = 7
            }
        }
        // Unlike removeOneItem, this looks the bean up with equals, so the caller must pass the
        // instance held in the list or an equal one. Otherwise only a warning is logged, but the
        // status change above has still been applied to the bean that was passed.
        if (list.contains(bean)) {
            val index = list.indexOf(bean)
            if (index >= 0)
                notifyItemChanged(index)
        } else {
            Log.w("AttachFiledAdapter", "item doesn't exit")
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: AttachViewHolder, i: Int) {
        // This position exists only when getItemCount added the extra row. The icon and the whole
        // row both fire addClickListener, and the texts are cleared because the holder may be
        // recycled from a file row.
        if (i == list.size) {//加号条目
            holder.iv.setImageResource(R.drawable.ic_workflow_attach_add)//加号图标
            holder.iv.setOnClickListener(addClickListener)
            holder.delete.gone()//隐藏删除按钮
            holder.checkDetails.gone()//隐藏查看详情按钮
            holder.itemView.setOnClickListener(addClickListener)
            holder.tv1.text = null
            holder.tv2.text = null
            return
        }
        val item = list[i]
        holder.apply {
            tv1.text = item.name
            // Clears the icon click a recycled add row may have left behind.
            iv.setOnClickListener(null)
            iv.isClickable = false
            //设置查看详情
            if (needShowDetails) {
                checkDetails.visible()
                // The bean goes into the tag so the shared listener can tell which attachment was
                // tapped.
                checkDetails.tag = item
                if (isUpload) {
                    checkDetails.setOnClickListener(fileClickListener)
                } else {
                    checkDetails.setOnClickListener(downloadClickListener)
                }
            } else {
                checkDetails.gone()
            }
            //设置删除
            if (isUpload) {
                delete.visible()
                delete.setOnClickListener(removeClickListener)
                delete.tag = item
                itemView.setOnClickListener(fileClickListener)
                itemView.tag = item
            } else {
                (holder.iv.layoutParams as RelativeLayout.LayoutParams).leftMargin =
                    0
                // Together with the left margin zeroed just above, download rows drop the delete
                // button, and a row tap goes to downloadClickListener instead of
                // fileClickListener.
                delete.gone()
                itemView.setOnClickListener(downloadClickListener)
                itemView.tag = item
            }
            //正在传输中则显示具体进度,否则显示文件总大小
            if (isInProgress(item)) {
                // Shows transferred/total. For example, progress 40 and fileSize 1000 give 40000 /
                // 100 = 400, so the text is longSizeToStr(400) + "/" + longSizeToStr(1000).
                // Progress is widened to Long and multiplied before dividing, so the product is
                // computed in 64 bits.
                tv2.text =
                    FileUtil.longSizeToStr((item.progress.toLong() * item.fileSize) / 100) + "/" + FileUtil.longSizeToStr(
                        item.fileSize
                    )
            } else {
                tv2.text = FileUtil.longSizeToStr(item.fileSize)
            }
            //加载图片,上传时thumbnailPath有值的话则表示要显示的是图片
            if (isUpload && !TextUtils.isEmpty(item.thumbnailPath))
                // Loads thumbnailPath with icon_file_picture passed as the fallback resource.
                GlideImageManager.getInstance().displayImage(
                    item.thumbnailPath,R.drawable.icon_file_picture,
                iv
                )
            else if (!isUpload && !item.thumbKey.isNullOrEmpty())
                // Download rows take the image from thumbKey instead of thumbnailPath.
                GlideImageManager.getInstance().displayImage(
                    item.thumbKey,R.drawable.icon_file_picture,
                iv
                )
            else {
                // With no thumbnail for the current mode, the icon is chosen from the file type
                // that FileUtil derives from item.name.
                val resId =
                    FileUtil.getImageResId(FileUtil.getFileType(item.name, false))
                GlideImageManager.getInstance().displayResourceImage(iv, resId)
            }
        }
    }

    override fun getItemCount(): Int {
        // Upload without details gives list.size + 1, always including an add row. Upload with
        // details gives 1 for an empty list and list.size otherwise, so 3 files give 3 rows and no
        // add row. Download gives exactly list.size.
        var size = list.size
        if (isUpload) {
            if (needShowDetails) {//需要显示详情时,附件列表为空才显示加号条目
                size = if (list.size == 0) list.size + 1 else list.size
            } else {
                size = list.size + 1
            }
        } else {//下载时最后一条条目不用多占一行
            size = list.size
        }
        return size
    }

    /**
     * viewType is ignored; add rows and file rows share one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): AttachViewHolder {
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.attach_single_item, parent, false)
        return AttachViewHolder(
            inflate
        )
    }

    class AttachViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView
        val delete: ImageView
        val checkDetails: TextView
        val tv1: TextView
        val tv2: TextView

        init {
            // The background is set once, when the holder is created, not on each bind.
            itemView.setBackgroundResource(R.drawable.clickable_background)
            iv = itemView.findViewById(R.id.iv)
            delete = itemView.findViewById(R.id.iv_delete)
            checkDetails = itemView.findViewById(R.id.checkDetailsTV)
            tv1 = itemView.findViewById(R.id.tv_1)
            tv2 = itemView.findViewById(R.id.tv_2)
        }
    }
}
