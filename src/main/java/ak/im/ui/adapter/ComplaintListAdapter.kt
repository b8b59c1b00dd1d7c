/*
 * Binds complaint records into one shared row layout for the complaint details screen, choosing
 * which sections show from each record's type rather than from the view type. Type 0 rows show
 * only a status header. Type 1 rows show the main complaint with an avatar and a name. Any other
 * type shows supplementary information. Each row can show up to nine attached images, which are
 * read from a per-account cache file or downloaded in the background and then shown through the
 * activity's UI thread.
 */
package ak.im.ui.adapter

import ak.im.module.ComplaintBean
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import ak.im.utils.Md5Util
import ak.im.utils.gone
import ak.im.utils.visible
import java.io.File
import org.jetbrains.anko.doAsync
import ak.im.R

/**
 * The activity supplies the context for strings and inflation, and its runOnUiThread is used after
 * downloads. The list is read directly, so whoever changes it must notify the adapter.
 */
class ComplaintListAdapter(private val content: ComplaintDetailsActivity, private val list: ArrayList<ComplaintBean>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = "ComplaintListAdapter"
    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * Holders are recycled, so the first visibility calls reset a content-row default before the
     * type branches override it. Type 0 returns early after filling the header, which skips the
     * text and image code below. A status other than handled or canceled leaves the header icon
     * and text unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val complaintBean = list[i]
        val itemHolder = holder as ComplaintViewHolder
        itemHolder.topLayout.gone()
        itemHolder.contentLayout.visible()
        itemHolder.divider.visible()
        itemHolder.one.gone()
        // Type 0 shows only the top status header, with the divider and content section hidden.
        if (complaintBean.type == 0) {
            itemHolder.divider.gone()
            itemHolder.topLayout.visible()
            itemHolder.contentLayout.gone()
            val status = complaintBean.status
            when {
                status == Akeychat.ComplainStatus.handled.name -> {
                    //已处理
                    itemHolder.icon.visible()
                    // The result is appended after a full-width colon, so a handled record reads
                    // as the label, the colon, and then complaintBean.result.
                    itemHolder.resulView.text = ResourceUtils.getString(content, R.string.comlaint_list_12) + "\uff1a" + complaintBean.result
                }
                status == Akeychat.ComplainStatus.canceled.name -> {
                    //已撤诉
                    itemHolder.icon.gone()
                    itemHolder.resulView.text = ResourceUtils.getString(content, R.string.lng_complain_item_already_withdraw)
                }
            }
            return
        }
        // Type 1 is the main complaint. A user is looked up locally by name, and a group is looked
        // up by its simple name. A missing group gives an empty avatar URL and a null name.
        if (complaintBean.type == 1) {
            itemHolder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_main)
            itemHolder.two.visible()
            itemHolder.three.gone()
            itemHolder.four.visible()
            itemHolder.five.visible()
            var name: String? = null
            if (complaintBean.isUser) {
                GlideImageManager.getInstance().displayUserAvatar(complaintBean.userName, itemHolder.head)
                val user = UserManager.getInstance().getUserByNameFromLoacl(complaintBean.userName)
                name = user.nickName
            } else {
                val group = GroupManager.getInstance().getGroupBySimpleName(complaintBean.userName)
                GlideImageManager.getInstance().displayGroupAvatar(if (group != null) group.avatarUrl else "", itemHolder.head)
                name = group?.nickName
            }
            // A null or empty nickname falls back to the raw userName, so the name field is never
            // left blank when a user or group lacks a nickname.
            itemHolder.name.text = if (name.isNullOrEmpty()) complaintBean.userName else name
            itemHolder.timeView.text = complaintBean.time
        } else {
            itemHolder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_add) + ":"
            itemHolder.two.gone()
            itemHolder.three.visible()
            itemHolder.four.visible()
            itemHolder.five.gone()
            itemHolder.six.visible()
            itemHolder.addTimeView.text = complaintBean.time
        }
        Log.debug(TAG, "complaintBean.type is " + complaintBean.type)
        // The label was hidden during the reset at the top, so only type 2 rows show it. Type 1
        // sets its text but leaves it hidden.
        if (complaintBean.type == 2) {
            itemHolder.one.visible()
        }
        itemHolder.typeView.text = complaintBean.action
        itemHolder.reasonView.text = complaintBean.description
        // This runs after the type branches, so an empty description hides section six even though
        // the else branch above showed it.
        if (complaintBean.description.isEmpty()) {
            itemHolder.six.gone()
        } else {
            itemHolder.six.visible()
        }
        // There are exactly nine image slots, and any URL after the ninth is ignored. For example,
        // with three URLs, img1 to img3 are shown and img4 to img9 are hidden.
        val imgs = arrayOf(itemHolder.image1, itemHolder.image2, itemHolder.image3,
                itemHolder.image4, itemHolder.image5, itemHolder.image6, itemHolder.image7,
                itemHolder.image8, itemHolder.image9)
        Log.i(TAG, "complaintBean.imgList.size is " + complaintBean.imgList.size + ",type is " + complaintBean.type)
        for (index in imgs.indices) {
            val img = imgs[index]
            Log.debug(TAG, "index is $index,img is " + img.id)
            if (complaintBean.imgList.size > index) {
                img.visible()
                Log.debug(TAG, complaintBean.imgList[index])
                dealImg(complaintBean.imgList[index], img)
            } else {
                img.gone()
            }
        }
    }

    /**
     * The cache file name is the current account's username, an underscore, the MD5 of the URL and
     * ".jpg", inside the global cache path. The same URL therefore maps to the same file for one
     * account. The tag is set before either branch, so a later binding of this view replaces it.
     */
    fun dealImg(url: String, view: ImageView) {

        val name = AccountManager2.getInstance().username + "_" + Md5Util.MD5Encode(url) + ".jpg"
        val localPath = FileUtil.getGlobalCachePath() + name
        val file = File(localPath)
        view.tag = localPath
        // A file of 10 bytes or less is treated as absent and downloaded again.
        if (file.exists() && file.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(localPath, view)
            return
        }
        // The download runs off the main thread, and the image is shown back on the UI thread
        // through the activity. A failed download is only logged, and the view stays empty.
        view.setImageDrawable(null)
        doAsync {
            FileUtil.downloadUseHttpClient(url, localPath, true, object : FileUtil.DownloadResult {
                override fun result(path: String) {
                    Log.debug(TAG, "path is $path")
                    content.runOnUiThread {
                        // The image is shown only if the view's tag still equals this path. If the
                        // view was rebound to another URL while the download ran, the finished
                        // download is not drawn over the new image.
                        if (view.tag == localPath) {
                            GlideImageManager.getInstance().displayImageForComplaint(localPath, view)
                        }
                    }
                }

                override fun errorResult() {
                    Log.e(TAG, "下载失败")
                }

                override fun loadProgress(precent: Int) {
                    Log.i(TAG, "precent is $precent")
                }

            })
        }
    }


    /**
     * Every row inflates the same layout, and sections are hidden or shown during binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(content).inflate(R.layout.complaint_adapter_layout, parent, false)
        return ComplaintViewHolder(v)
    }

    /**
     * Every row reports view type 0, so rows of different types share holders, and
     * onBindViewHolder must reset any state that a previous binding could have left.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * The view references are looked up once per inflated row and reused on every bind.
     */
    inner class ComplaintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val one: TextView = itemView.findViewById(R.id.one)
        val two: LinearLayout = itemView.findViewById(R.id.two)
        val three: LinearLayout = itemView.findViewById(R.id.three)
        val four: LinearLayout = itemView.findViewById(R.id.four)
        val five: LinearLayout = itemView.findViewById(R.id.five)
        val six: LinearLayout = itemView.findViewById(R.id.six)
        val seven: LinearLayout = itemView.findViewById(R.id.seven)
        val head: ImageView = itemView.findViewById(R.id.head_img)
        val name: TextView = itemView.findViewById(R.id.name)
        val addTimeView: TextView = itemView.findViewById(R.id.add_time)
        val typeView: TextView = itemView.findViewById(R.id.type)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val reasonView: TextView = itemView.findViewById(R.id.reason)
        val image1: ImageView = itemView.findViewById(R.id.img1)
        val image2: ImageView = itemView.findViewById(R.id.img2)
        val image3: ImageView = itemView.findViewById(R.id.img3)
        val image4: ImageView = itemView.findViewById(R.id.img4)
        val image5: ImageView = itemView.findViewById(R.id.img5)
        val image6: ImageView = itemView.findViewById(R.id.img6)
        val image7: ImageView = itemView.findViewById(R.id.img7)
        val image8: ImageView = itemView.findViewById(R.id.img8)
        val image9: ImageView = itemView.findViewById(R.id.img9)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val resulView: TextView = itemView.findViewById(R.id.result)
        val topLayout: LinearLayout = itemView.findViewById(R.id.top_layout)
        val contentLayout: LinearLayout = itemView.findViewById(R.id.content_layout)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
