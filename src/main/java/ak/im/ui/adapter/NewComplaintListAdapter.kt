/*
 * Binds complaint entries owned by the activity into uniform rows, each showing an image, title,
 * content, time, an optional reply, an update marker and a check view that is visible only while
 * showCheck is on. A tap either toggles the row's choice and reports it to the activity, or,
 * outside selection mode, marks the complaint read on the server in the background and opens the
 * details screen at once. Row images are cached on disk under a per-account file name, and the
 * image view's tag records the expected path so a late download is not shown on a recycled row.
 */
package ak.im.ui.adapter

import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.NewComplaintDetailsActivity
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.smack.ComplainSetReadIQ
import ak.im.utils.Md5Util
import ak.im.utils.gone
import ak.im.utils.visible
import ak.im.res.DrawableRes2
import ak.im.R

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NewComplaintListAdapter(private val content:NewComplaintListActivity,
                              private val list:ArrayList<NewComplaintBean>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = "ComplaintListAdapter"


    /**
     * Turns selection mode on: rows show their check view, and taps toggle choice instead of
     * opening details. Changing it only affects rows bound afterwards, so the caller has to
     * refresh the list.
     */
    var showCheck = false



    /**
     * There is only one row type, which is what makes the ComplaintViewHolder cast in
     * onBindViewHolder hold.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        val listItemHolder = holder as ComplaintViewHolder

        val url = item.url
        dealImg(url, listItemHolder.imgView, item.key)

        listItemHolder.titleView.setText(item.title)
        listItemHolder.contentView.setText(item.content)
        listItemHolder.timeView.setText(item.time)
        // Each visibility is set in both branches because holders are reused; a row without a
        // reply would otherwise keep the reply box of an earlier item.
        if (item.reply.length > 0) {
            listItemHolder.replyLayout.visible()
            listItemHolder.replyContentView.text = item.reply
        } else {
            listItemHolder.replyLayout.gone()
        }
        listItemHolder.updateView.visibility = if (item.isUpdate) View.VISIBLE else View.GONE

        listItemHolder.checkView.visibility = if (showCheck) View.VISIBLE else View.GONE

        // Status 3 rows get a different title color, show the recalled label and cannot be chosen:
        // the check view is disabled, deselected and emptied, whatever isChoose holds.
        if (item.status == 3) {
            listItemHolder.titleView.setTextColor(Color.parseColor("#8E9194"))
            listItemHolder.recalledView.visible()
            listItemHolder.checkView.isSelected = false
            listItemHolder.checkView.isEnabled = false
            listItemHolder.checkView.setImageDrawable(null)
        } else {
            listItemHolder.titleView.setTextColor(Color.parseColor("#141517"))
            listItemHolder.recalledView.gone()
            listItemHolder.checkView.isEnabled = true
            listItemHolder.checkView.isSelected = item.isChoose
            listItemHolder.checkView.setImageResource(DrawableRes2.check_complaint)

        }

        // The listener captures this bind's item and position, which onItemClick later uses for
        // the single-row refresh.
        listItemHolder.rootView.setOnClickListener(fun(it:View){

            onItemClick(item,listItemHolder,position,it)

        })

    }





    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.new_complaint_adapter_layout, parent, false)
        return ComplaintViewHolder(view)
    }

    inner class ComplaintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkView: ImageView = itemView.findViewById(R.id.check_btn)
        val imgView: ImageView = itemView.findViewById(R.id.img)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val contentView: TextView = itemView.findViewById(R.id.content)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val replyLayout: LinearLayout = itemView.findViewById(R.id.reply_layout)
        val replyContentView: TextView = itemView.findViewById(R.id.reply_content)
        val recalledView: TextView = itemView.findViewById(R.id.recalled_view)
        val updateView: LinearLayout = itemView.findViewById(R.id.update_img)
        val rootView: LinearLayout = itemView.findViewById(R.id.root)

    }

    /**
     * In selection mode a tap only flips isChoose for rows whose status is not 3, tells the
     * activity, and updates the check view in place without a rebind; it never opens details
     * there.
     */
    private fun onItemClick(complaintBean:NewComplaintBean,listItemHolder:ComplaintViewHolder,pos:Int,view:View){
        if (showCheck) {
            if (complaintBean.status != 3) {
                complaintBean.isChoose = !complaintBean.isChoose
                content.changeChosenBeans(complaintBean)
                listItemHolder.checkView.isSelected = complaintBean.isChoose
            }
            return
        }

        // The read request runs off the main thread while the details screen is started right away
        // below, so navigation never waits for the server's answer.
        doAsync {
            try {
                val iq = ComplainSetReadIQ(listOf(complaintBean.id))
                val response = XMPPConnectionManager.getInstance().sendIQDirectly(iq) as ComplainSetReadIQ
                // A missing response body throws here, and that, like a failed send or cast, ends
                // in the catch block with no change to the item.
                val mResponse = response.mResponse!!
                if (mResponse.result.returnCode == 0) {
                    // Only a return code of 0 updates the shared bean, on the UI thread: status
                    // becomes 2 and the update marker clears, then the activity recounts and just
                    // this row is rebound.
                    uiThread {
                        //活动bean指向不变，修改本地未读消息数量
                        complaintBean.status = 2
                        complaintBean.isUpdate = false
                        content.changeNewComplaintsCount()
                        //刷新页面单个item view
                        notifyItemChanged(pos)
                    }

                } else {
                    Log.e(TAG, "ComplaintSetReadIQ failed ," + mResponse)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        val intent = Intent(content,NewComplaintDetailsActivity::class.java)
        intent.putExtra("id", complaintBean.id)
        // The name passed on is the username, with akeyId appended in parentheses when it is not
        // empty; for example, user and 123 give user(123).
        intent.putExtra("name",complaintBean.username+if(complaintBean.akeyId.isEmpty()) "" else "(${complaintBean.akeyId})")
        content.startActivity(intent)
    }


    /**
     * Shows the image for url, reusing a cached file when one is present and otherwise downloading
     * it first; key appears only in the failure log, and only by its length.
     */
    fun dealImg(url: String, view: ImageView, key: String) {

        // The name joins the current account's username, the MD5 of the url and .jpg, so the same
        // url gets a separate file for each account.
        val fileName = AccountManager2.getInstance().username + "_" + Md5Util.MD5Encode(url) + ".jpg"

        val path: String = FileUtil.getGlobalCachePath() + fileName;
        val file = File(path)

        // The tag records which path this view now expects; the download callback checks it before
        // displaying.
        view.tag = path;
        // A file of 10 bytes or fewer is treated as not cached and is fetched again.
        if (file.exists() && file.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(path, view);
            return
        }
        // not cached yet: fetch the image into the cache, then show it if the view still expects this path
        view.setImageDrawable(null)
        doAsync {
            try {
                // Reads the whole response into memory and writes it over any existing file at
                // path.
                File(path).writeBytes(URL(url).readBytes())
                uiThread {
                    // If the row was rebound to another url in the meantime, its tag differs and
                    // this image is skipped, while the file stays cached for later.
                    if (view.tag == path) {
                        GlideImageManager.getInstance().displayImageForComplaint(path, view)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "load complaint image failed ," + e.message + ", key " + key.length)
            }
        }


    }



}
