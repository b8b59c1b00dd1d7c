/*
 * Renders feedback sessions as RecyclerView rows and sends a tap either to a chat screen or back
 * to the activity as a picked session. The isChoose flag switches between the two modes: in
 * picking mode each row blanks its message preview and time, and a tap passes a one-element list
 * holding that session's `with` value to chooseFinish. In normal mode a tap opens a chat with that
 * session's `with` value, tagged "feedback". The unread dot's colour depends on the global AI
 * reply switch, the session's auto-reply flag and bot support, all read again on every bind.
 */
package app.adapter

import ak.im.module.AKSessionBean
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.FeedSessionListActivity
import ak.im.ui.view.EmojiconTextView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ak.im.R

class FeedbackSessionAdapter(private val content: FeedSessionListActivity,private val list:ArrayList<AKSessionBean>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows already on screen keep their blanked or filled text until rebound, but the click
     * handler reads this flag at tap time.
     */
    var isChoose = false

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val session = list[position].feedbackSession
        // 公众号回复开关状态
        val aiReplySwitch =AccountManager2.getInstance().isAiReply
        // 是否是智能回复的会话
        val isAiReply = aiReplySwitch && session.isIs_auto_reply && AccountManager2.isSupportBot()

        val sessionHolder = holder as SessionViewHolder
        // Names longer than 6 characters are cut, so "Alexander" shows as "Alexan..."; null, empty
        // or short names are shown as they are.
        sessionHolder.nameView.text = if (session.nickName.isNullOrEmpty()||session.nickName.length<=6) session.nickName else session.nickName.substring(0,6)+"..."
        // Same rule with a limit of 8, so "1234567890" shows as "12345678...".
        sessionHolder.akeyView.text = if (session.akeyId.isNullOrEmpty()||session.akeyId.length<=8) session.akeyId else session.akeyId.substring(0,8)+"..."
        sessionHolder.contentView.text = if(isChoose) "" else session.content
        sessionHolder.timeView.text = if(isChoose) "" else DateUtils.getDisplayTime(content,list[position].premierTime.toString())
        // The listener captures the position as it was at bind time and uses it to index the list
        // when tapped.
        sessionHolder.item.setOnClickListener {
            if(isChoose){
                val chosen = ArrayList<String>()
                chosen.add(list[position].with)
                content.chooseFinish(chosen)
            }else{
                AkeyChatUtils.startChatActivity(content,list[position].with,null,"feedback",null)
            }
        }
        // Grey marks a session answered by auto-reply, red any other session.
        sessionHolder.popView.setImageDrawable(ColorDrawable(content.resources.getColor(if (isAiReply) R.color.feedback_gray else R.color.red)))
        // The dot only appears when the unread count is above zero.
        sessionHolder.popView.visibility = if (list[position].unread>0) View.VISIBLE else View.GONE
        GlideImageManager.getInstance().displayAccountAvatar(session.photo_original_key,sessionHolder.headView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(content).inflate(R.layout.feedback_session_item,parent,false)
            return SessionViewHolder(view)
    }

    inner class SessionViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val headView = itemView.findViewById<ImageView>(R.id.head_img)
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val akeyView = itemView.findViewById<TextView>(R.id.akey)
        val contentView = itemView.findViewById<EmojiconTextView>(R.id.content)
        val timeView = itemView.findViewById<TextView>(R.id.time)
        val popView = itemView.findViewById<ImageView>(R.id.pop)
        val item = itemView.findViewById<View>(R.id.item)
    }

    /**
     * A single row type, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }


}
