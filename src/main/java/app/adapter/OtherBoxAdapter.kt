/*
 * Feeds a RecyclerView in AddBoxActivity with a mixed list of ServerInfo rows, where each row's
 * infoType picks a head, box entry or title layout. Binding fills a box entry's name, hint, button
 * and background from its status and layoutType, and attaches click handlers. The head's add
 * button and a click on an entry both go through needGoOpen first: while AccountManager2.boxOpened
 * is false it shows a dialog and stops the action. Otherwise they start DealAddBoxActivity with
 * the row's ServerInfo passed as Gson JSON under "server_info".
 */
package app.adapter

import ak.im.module.ServerInfo
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.AddBoxActivity
import ak.im.ui.activity.DealAddBoxActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.gson.Gson
import ak.im.utils.ViewUtils

class OtherBoxAdapter(private val content: AddBoxActivity, private val list: ArrayList<ServerInfo>) : RecyclerView.Adapter<ViewHolder>(){
    /**
     * Status strings that onBindViewHolder compares against info.status by exact equality. A
     * status matching none of them sets no name, hint or button state, so those views keep their
     * inflated defaults.
     */
    companion object {
        val APPLYING = "applying"
        val PENDING = "pending"
        val DONE = "done"
        val REQUEST = "request"
        val REFUSE = "reject"
    }
    /**
     * Created on the first call to needGoOpen that finds the box closed, then reused by later
     * calls instead of being rebuilt.
     */
    var dialog : AKeyDialog? = null
    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int): Int {
       // The same number reaches onCreateViewHolder as viewType, so the holder classes built there
       // must match the casts in onBindViewHolder. A mismatch throws ClassCastException at bind
       // time.
       return  list[position].infoType
    }

    private fun onPositiveClick(v:View){
        // Opens m5MBase as a URI with the VIEW action, so the system picks which app handles it.
        var intent= Intent()
        intent.action= "android.intent.action.VIEW"
        val uri = Uri.parse(AccountManager2.getInstance().m5MBase)
        intent.data=uri
        content.startActivity(intent)
    }

    private fun onNegativeClick(v:View){
        dialog!!.dismiss()
    }

    // Shows a dialog pointing to the box page while the feature is not open; returns true in that case
    fun   needGoOpen():Boolean{
        if (!AccountManager2.boxOpened) {
            if (dialog== null){
                dialog= AKeyDialog(content)
                dialog!!.setTitle(ResourceUtils.getString(content, R.string.box_content_42))
                dialog!!.setMessage(ResourceUtils.getString(content,R.string.box_content_43,AccountManager2.getInstance().m5MBase))
                dialog!!.setPositiveButton(ResourceUtils.getString(content,R.string.box_content_19)){
                    onPositiveClick(it)
                }
                dialog!!.setNegativeButton(ResourceUtils.getString(content,R.string.cancel)){
                    onNegativeClick(it)
                }
            }
            dialog?.show()
        }
        // The flag is read again after the dialog is shown, and the result tells the callers
        // whether to abort.
        return !AccountManager2.boxOpened
    }

    private  fun onItemClick(info:ServerInfo,v:View){
        if (needGoOpen()) {
            return
        }
        var intent = Intent(content, DealAddBoxActivity::class.java)
        intent.putExtra("server_info", Gson().toJson(info))
        content.startActivity(intent)
    }

    private fun onAddClick(info: ServerInfo,v: View){
        if (needGoOpen()) {
            return
        }
        var intent = Intent(content, DealAddBoxActivity::class.java)
        // This writes to the ServerInfo object held in the list, so the row keeps the REQUEST
        // status after the JSON is built.
        info.status = OtherBoxAdapter.REQUEST
        intent.putExtra("server_info", Gson().toJson(info))
        content.startActivity(intent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = list[position]
        Log.i("OtherBoxAdapter",info.toString())
        // Same value as list[position].infoType, because getItemViewType only reads that field.
        val type = getItemViewType(position)
        // view types: 2 = head, 1 = box entry, anything else = title
        when (type) {
            2 -> {
                var headViewHolder = holder as HeadViewHolder
                headViewHolder.add.setOnClickListener { onAddClick(info,it) }
            }
            1 -> {
                var contentViewHolder = holder as ContentViewHolder
                // Shown by default on each bind; the bottom and no-radius layout types hide it
                // again below.
                ViewUtils.visible(contentViewHolder.line)
                // layout types: 0 = plain, 1 = top, 2 = bottom, 3 = without radius
                when (info.layoutType) {
                    0 -> {
                        contentViewHolder.layout.setBackgroundColor(content.resources.getColor(R.color.white))
                    }
                    1 -> {
                        contentViewHolder.layout.setBackgroundResource(R.drawable.radius_bg_top_white)
                    }
                    2 -> {
                        contentViewHolder.layout.setBackgroundResource(R.drawable.radius_bg_bottom_white)
                        ViewUtils.gone(contentViewHolder.line)
                    }
                    3 -> {
                        contentViewHolder.layout.setBackgroundResource(R.drawable.shape_beep_setting)
                        ViewUtils.gone(contentViewHolder.line)
                    }
                }


                when (info.status) {
                    APPLYING -> {
                        // The server id appears inside the formatted string and is also passed to
                        // addColorToStr, which receives both the full text and the id to
                        // highlight.
                        contentViewHolder.nameView.text = AkeyChatUtils.addColorToStr(ResourceUtils.getString(content,R.string.box_content_8,info.server_id),info.server_id)
                        ViewUtils.visible(contentViewHolder.hint)
                        contentViewHolder.hint.text = ResourceUtils.getString(content,R.string.box_content_28)
                        ViewUtils.gone(contentViewHolder.btn)
                    }
                    PENDING -> {
                        contentViewHolder.nameView.text = AkeyChatUtils.addColorToStr(ResourceUtils.getString(content,R.string.box_content_6,info.server_id),info.server_id)
                        ViewUtils.gone(contentViewHolder.hint)
                        ViewUtils.visible(contentViewHolder.btn)
                    }
                    DONE -> {
                        contentViewHolder.nameView.text = info.server_id
                        ViewUtils.gone(contentViewHolder.btn)
                        ViewUtils.visible(contentViewHolder.hint)
                        // Two flags give four hints: both true gives box_content_11, only
                        // allow_other_add_friend gives box_content_13, only allow_self_add_friend
                        // gives box_content_12, and neither gives box_content_27.
                        contentViewHolder.hint.text = if (info.allow_other_add_friend && info.allow_self_add_friend) ResourceUtils.getString(content,R.string.box_content_11)
                        else if (info.allow_other_add_friend) ResourceUtils.getString(content,R.string.box_content_13)
                        else if (info.allow_self_add_friend) ResourceUtils.getString(content,R.string.box_content_12)
                        else ResourceUtils.getString(content,R.string.box_content_27)
                    }
                    REFUSE -> {
                        contentViewHolder.nameView.text = AkeyChatUtils.addColorToStr(ResourceUtils.getString(content,R.string.box_content_8,info.server_id),info.server_id)
                        ViewUtils.visible(contentViewHolder.hint)
                        contentViewHolder.hint.text = ResourceUtils.getString(content,R.string.passitive_refuse)
                        ViewUtils.gone(contentViewHolder.btn)
                        ViewUtils.gone(contentViewHolder.introduceView)
                    }
                }
                // The click handler captures this row's info, so the detail page receives the
                // entry that was tapped.
                contentViewHolder.layout.setOnClickListener { onItemClick(info, it) }
                // Runs after the status branch, so a non-empty description decides the final
                // visibility of the introduce view for every status.
                if (info.description.isNullOrEmpty()) {
                    ViewUtils.gone(contentViewHolder.introduceView)
                } else {
                    ViewUtils.visible(contentViewHolder.introduceView)
                    contentViewHolder.introduceView.text = info.description
                }

            }
            else -> {
                var titleViewHolder = holder as TitleViewHolder
                // Title rows reuse the description field as their heading text.
                titleViewHolder.title.text = info.description
            }
        }
        // Keeps this holder out of RecyclerView's recycle pool, so the visibility changes made
        // above are not carried to another row.
        holder.setIsRecyclable(false)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var inflater = LayoutInflater.from(content)
        return when (viewType) {
            2 -> HeadViewHolder(inflater.inflate(R.layout.add_other_box_head, parent, false))
            1 -> ContentViewHolder(inflater.inflate(R.layout.add_other_box_content, parent, false))
            else -> TitleViewHolder(inflater.inflate(R.layout.add_other_box_title, parent, false))
        }
    }

    inner class HeadViewHolder(itemView: View) : ViewHolder(itemView) {
        val add = itemView.findViewById<View>(R.id.add_box)
    }

    inner class TitleViewHolder(itemView: View) : ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)
        val delete = itemView.findViewById<View>(R.id.delete)
    }

    inner class ContentViewHolder(itemView: View) : ViewHolder(itemView) {
        val introduceView = itemView.findViewById<TextView>(R.id.introduce)
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val hint = itemView.findViewById<TextView>(R.id.hint)
        val btn = itemView.findViewById<TextView>(R.id.btn)
        val layout = itemView.findViewById<LinearLayout>(R.id.back)
        val line= itemView.findViewById<View>(R.id.line)
    }
}
