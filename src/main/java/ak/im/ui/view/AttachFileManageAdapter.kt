/*
 * Renders a list of chat messages (files, media, text, contact cards, articles and shared web
 * pages) as rows of a file-management list. getView reuses each row through a ViewHolder stored in
 * the row's tag, then fills it in a fixed order: reset progress views, timestamp, the sender line
 * chosen by chat type, type-specific content, the selection marker and finally the shared
 * listeners. Selection lives in the caller's map keyed by message uniqueId, and the per-position
 * state in checkedPositions is handed to each ExpandableTextView. After changing the list, call
 * notifyDataSetChanged so that state covers any new positions.
 */
package ak.im.ui.view

import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.ExpressionUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils

import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import ak.im.utils.ViewUtils
import ak.im.listener.ItemClickListener
import ak.im.R

import com.ms.square.android.expandabletextview.ExpandableTextView

/**
 * The list and the selection map are the caller's own objects, held by reference, so
 * removeMessageByUid and the isNeedShowSelect setter change what the caller sees.
 */
class AttachFileManageAdapter(private val context: Context, private val list: MutableList<ChatMessage>, private val mSelectedChatMsgs: HashMap<String, ChatMessage>) : BaseAdapter() {
    private val logTag = "AttachFileManageAdapter"
    private var showSendTo = false
    /**
     * Per-position state passed to ExpandableTextView.setText, which reads and updates it by row
     * position; the constructor size is only an initial capacity.
     */
    private val checkedPositions = SparseBooleanArray(list.size)
    private val inflater: LayoutInflater
    private var clickListener: ItemClickListener? = null
    private var longClickListener: View.OnLongClickListener? = null
    /**
     * Every assignment clears the shared selection map, even when the value is unchanged, so
     * turning select mode on or off always starts with nothing selected.
     */
    var isNeedShowSelect = false
        set(value) {
            field = value
            mSelectedChatMsgs.clear()
        }

    /**
     * Seeds positions 0 until size with true; an empty list seeds nothing, and
     * notifyDataSetChanged fills in positions as the list grows.
     */
    init {
        for (index in 0 until list.size) {
            checkedPositions.put(index, true)
        }
        inflater = LayoutInflater.from(context)
    }

    /**
     * With no avatar URL, a "single" card shows the female default only when the looked-up user's
     * gender is "Female", otherwise the male one, and a "group" card shows the group default. Any
     * other card type leaves the view's current image untouched. With a URL, loading is delegated
     * to GlideImageManager.
     */
    private fun setCardAvatar(info: IMMessage.CardInfo?, view: ImageView?) {
        if (null != view && null != info) {
            if (TextUtils.isEmpty(info.avatarUrl)) {
                if ("single" == info.cardType) {
                    val user = UserManager.getInstance().getUserInfoByName(info.name, true, false)
                    if (user != null && "Female" == user.gender) {
                        view.setImageResource(R.drawable.ic_default_female)
                    } else {
                        view.setImageResource(R.drawable.ic_default_male)
                    }
                } else if ("group" == info.cardType) {
                    view.setImageResource(R.drawable.ic_default_group)
                }
            } else {
                GlideImageManager.getInstance().displayAvatar(info.cardType, info.avatarUrl, view, info.name)
            }
        } else {
            Log.w(logTag, "some var is null set card avatarUrl failed,card:$info")
        }
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Returns the live list and never null, despite the nullable return type.
     */
    fun getList(): MutableList<ChatMessage>? {
        return list
    }

    /**
     * The id is just the position, so ids are not stable across insertions or removals.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every row view is rebuilt on each call because rows are recycled; a value that one branch
     * sets and another branch does not touch carries over from whatever message last used the
     * view.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        var holder: ViewHolder
        var convertView: View? = convertView
        val chatMessage = list[position]
        if (convertView == null) {
            holder = ViewHolder()
            convertView = inflater.inflate(R.layout.attach_file_manage_item, null)
            holder.select = convertView?.findViewById<ImageView>(R.id.select_img)
            holder.fileIcon = convertView.findViewById<ImageView>(R.id.file_icon_img)
            holder.fileName = convertView.findViewById<ExpandableTextView>(R.id.file_name)
            holder.fileFrom = convertView.findViewById<TextView>(R.id.file_from)
            holder.fileDownloadState = convertView.findViewById<TextView>(R.id.file_download_state)
            holder.fileSize = convertView.findViewById<TextView>(R.id.file_size)
            holder.fileReadStatus = convertView.findViewById<TextView>(R.id.only_read_status)
            holder.fileTime = convertView.findViewById<TextView>(R.id.file_time)
            holder.progressBar = convertView.findViewById<ProgressBar>(R.id.download_progress)
            holder.progressShow = convertView.findViewById<TextView>(R.id.download_progress_txt)
            holder.downloadPLayout = convertView.findViewById<View>(R.id.download_progress_layout)
            holder.fileView = convertView.findViewById<View>(R.id.file_view)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        //影藏该隐藏的
        ViewUtils.gone(holder.fileReadStatus)
        // Progress is zeroed and hidden on every bind so a recycled row never shows another
        // message's download progress; nothing here makes them visible again.
        holder.progressBar?.progress = 0
        holder.progressShow?.text = "0"
        ViewUtils.gone(holder.progressBar)
        ViewUtils.gone(holder.progressShow)
        //设置时间戳
        holder.fileTime?.text = DateUtils.getDisplayTime(context, chatMessage.timestamp)
        val userMe = UserManager.getInstance().userMe
        val to = chatMessage.with
        val from = chatMessage.from
        // Keeps the part before the first "@", so "alice@host" gives "alice"; a value without "@"
        // is kept whole.
        val fromName = from.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // In a single chat, the sender line is hidden when the chat partner is the current user.
        // Otherwise, a message from me shows either the recipient's contact name (showSendTo) or
        // the "from me" text, and a received message shows the sender's contact name, or blank if
        // not a contact.
        if ("single" == chatMessage.chatType) {
            val singleChatName = to.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            if (singleChatName == userMe.name) {
                ViewUtils.gone(holder.fileFrom)
            } else {
                ViewUtils.visible(holder.fileFrom)
                if (fromName == userMe.name) {
                    //是我发出的
                    if (showSendTo) {
                        val sender = UserManager.getInstance().getUserIncontacters(singleChatName)
                        if (sender != null) {
                            holder.fileFrom?.text = String.format(ResourceUtils.getString(context, R.string.file_send_user), sender.displayName)
                        } else {
                            holder.fileFrom?.text = ""
                        }
                    } else {
                        holder.fileFrom?.text = ResourceUtils.getString(context, R.string.file_from_me)
                    }
                } else {
                    val user = UserManager.getInstance().getUserIncontacters(fromName)
                    if (user != null) {
                        holder.fileFrom?.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), user.displayName)
                    } else {
                        holder.fileFrom?.text = ""
                    }
                }
            }
        } else if ("group" == chatMessage.chatType) {
            ViewUtils.visible(holder.fileFrom)
            val group = GroupManager.getInstance()
                    .getGroupBySimpleName(to.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            if (group != null) {
                if (fromName == userMe.name) {
                    holder.fileFrom?.text = ResourceUtils.getString(context, R.string.file_from_me)
                } else {
                    val chatGroupmember = group.getMemberByName(fromName)
                    if (chatGroupmember != null) {
                        holder.fileFrom?.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), chatGroupmember.displayName)
                    } else {
                        val userInfo = UserManager.getInstance().getUserInfoByName(fromName)
                        if (userInfo != null) {
                            holder.fileFrom?.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), userInfo.displayName)
                        } else {
                            holder.fileFrom?.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), " ")
                        }
                    }
                }
            } else {
                holder.fileFrom?.text = ""
            }
        } else {
            //如果既不是单聊也不是群聊
            Log.w(logTag, "error.msgType is not single or group.")
        }
        val msgType = chatMessage.type
        val attachment = chatMessage.attachment
        var contentStr: String
        // Any non-text message that carries an attachment takes this branch. The later card,
        // article and web page branches are reached only when the attachment is null.
        if("text" != msgType && attachment != null) {
            if ("video" == msgType) {
                contentStr = ResourceUtils.getString(context, R.string.video_msg_x)
            } else if ("image" == msgType) {
                // The image label is formatted with the attachment's width and height, e.g. 640
                // and 480.
                contentStr = ResourceUtils.getString(context, R.string.img_msg_x, attachment.width, attachment.height)
            } else if ("audio" == msgType) {
                holder.fileIcon?.setImageResource(R.drawable.icon_file_music)
                contentStr = String.format(ResourceUtils.getString(context, R.string.audio_msg_x), attachment.audioLength)
            } else {
                //如果是目录,单独显示
                if (chatMessage.isDirectory) {
                    contentStr = attachment.folderName
                } else {
                    if (!TextUtils.isEmpty(attachment.filename)) {
                        contentStr = attachment.filename
                    } else {
                        contentStr = ResourceUtils.getString(context, R.string.cant_get_file_name)
                    }
                }
            }
            GlideImageManager.getInstance().refreshFileIcon(chatMessage, holder.fileIcon, false)
            holder.fileName?.setText(contentStr, checkedPositions, position)
            // Only the exact statuses "undownload" and "download" show a coloured label; any other
            // status hides it.
            if ("undownload" == attachment.fileStatus) {
                holder.fileDownloadState?.text = ResourceUtils.getString(context, R.string.file_undownload)
                holder.fileDownloadState?.setTextColor(context.resources.getColor(R.color.un_download))
                ViewUtils.visible(holder.fileDownloadState)
            } else if ("download" == attachment.fileStatus) {
                holder.fileDownloadState?.text = ResourceUtils.getString(context, R.string.file_downloaded)
                holder.fileDownloadState?.setTextColor(context.resources.getColor(R.color.had_download))
                ViewUtils.visible(holder.fileDownloadState)
            } else {
                ViewUtils.gone(holder.fileDownloadState)
            }
            ViewUtils.visible(holder.fileSize)
            // Only null triggers the fallback text; an empty size string is shown as is.
            if (null != attachment.fileSize) {
                holder.fileSize?.text = attachment.fileSize
            } else {
                holder.fileSize?.text = ResourceUtils.getString(context, R.string.cant_get_file_size)
            }
            holder.fileReadStatus?.visibility = if (attachment.isReadOnly) View.VISIBLE else View.GONE
        }else if("text" == msgType){
            ViewUtils.gone(holder.fileSize)
            ViewUtils.visible(holder.fileDownloadState)
            holder.fileDownloadState?.text = ResourceUtils.getString(context, R.string.msg_txt)
            holder.fileDownloadState?.setTextColor(context.resources.getColor(R.color.gray))
            holder.fileName?.setText(ExpressionUtils.getExpressionString(viewGroup.context, chatMessage.content, 60), checkedPositions, position)
            holder.fileIcon?.setImageResource(R.drawable.icon_file_docu)
        }else if ("card" == msgType) {
            ViewUtils.gone(holder.fileSize)
            ViewUtils.visible(holder.fileFrom)
            ViewUtils.visible(holder.fileDownloadState)
            holder.fileDownloadState?.text = ResourceUtils.getString(context, R.string.card_msg)//名片
            holder.fileDownloadState?.setTextColor(context.resources.getColor(R.color.gray))
            val cardInfo = chatMessage.cardInfo
            holder.fileName?.setText(cardInfo.nickname, checkedPositions, position)
            if (!StringUtils.isEmptyString(cardInfo.akeyId)) {
                holder.fileFrom?.text = cardInfo.akeyId
            } else {
                ViewUtils.gone(holder.fileFrom)
            }
            setCardAvatar(cardInfo, holder.fileIcon)
        } else if ("articles" == msgType) {//公众号文章
            ViewUtils.gone(holder.fileSize)
            holder.fileName?.setText(chatMessage.articleTitle, checkedPositions, position)
            ViewUtils.visible(holder.fileDownloadState)
            holder.fileDownloadState?.text = ResourceUtils.getString(context, R.string.channel_article)//公众号文章
            holder.fileDownloadState?.setTextColor(context.resources.getColor(R.color.gray))
            GlideImageManager.getInstance().displayImage(chatMessage.articleImg, R.color.image_loading, holder.fileIcon)
        } else if ("webpage" == msgType) {
            //如果是分享网页信息
            val shareInfo = chatMessage.shareInfo
            // For web pages, a null shareInfo gives an empty title and loads no logo, leaving the
            // icon's previous image.
            ViewUtils.gone(holder.fileDownloadState)
            val shareTitle: String
            if (shareInfo != null) {
                shareTitle = shareInfo.title
                GlideImageManager.getInstance().displayImage(shareInfo.webLogoUrl, R.color.image_loading, holder.fileIcon)
            } else {
                shareTitle = StringUtils.getEmptyStr()
            }
            holder.fileName?.setText(shareTitle, checkedPositions, position)
            ViewUtils.visible(holder.fileSize)
            holder.fileSize?.text = ResourceUtils.getString(context, R.string.share_web)
        }
        // Applied after every branch, so icons set by any message type are stretched to fill the
        // view.
        if(holder.fileIcon !=null){
            holder.fileIcon?.scaleType = ImageView.ScaleType.FIT_XY
        }
        // The marker reflects membership of the message's uniqueId in the shared selection map.
        // The map itself is changed outside this adapter, so a change shows only after the row is
        // bound again.
        if (isNeedShowSelect) {
            ViewUtils.visible(holder.select)
            if (mSelectedChatMsgs.containsKey(chatMessage.uniqueId)) {
                holder.select?.setImageResource(R.drawable.ic_user_selected)
            } else {
                holder.select?.setImageResource(R.drawable.ic_user_unselect)
            }
        } else {
            ViewUtils.gone(holder.select)
        }
        // All rows share one click and long-click listener. The position tag and the message under
        // R.id.tag_chat tell them which row fired.
        holder.fileView?.setOnClickListener(clickListener)
        holder.fileView?.setOnLongClickListener(longClickListener)
        // This tag is on fileView, separate from the row's own tag, which holds the ViewHolder.
        holder.fileView?.tag = position
        holder.fileView?.setTag(R.id.tag_chat, chatMessage)
        return convertView
    }

    fun getmSelectedChatMsgs(): HashMap<String, ChatMessage> {
        return mSelectedChatMsgs
    }

    /**
     * The state only grows: going from 3 to 5 items puts true at positions 3 and 4. A shrinking
     * list leaves its extra entries in place, where they go unread until the list grows back.
     */
    override fun notifyDataSetChanged() {
        val oldSize = checkedPositions.size()
        val newSize = list.size
        if (oldSize != newSize) {
            if (oldSize < newSize) {
                for (i in oldSize until newSize) {
                    checkedPositions.put(i, true)
                }
            }
        }
        super.notifyDataSetChanged()
    }

    /**
     * Removes only the first message whose uniqueId matches and returns at once, so iteration
     * never continues over the modified list. It does not refresh the view, so the caller must
     * call notifyDataSetChanged. An empty uid is logged and ignored.
     */
    fun removeMessageByUid(uid: String) {
        if (TextUtils.isEmpty(uid)) {
            Log.w(logTag, "uid is null")
            return
        }
        for (chatMessage in list) {
            if (uid == chatMessage.uniqueId) {
                list.remove(chatMessage)
                return
            }
        }
    }

    /**
     * The listener is attached during getView, so rows already on screen keep the previous one
     * until they are bound again.
     */
    fun setClickListener(clickListener: ItemClickListener) {
        this.clickListener = clickListener
    }

    fun setLongClickListener(l: View.OnLongClickListener) {
        longClickListener = l
    }

    /**
     * Only affects single-chat messages sent by the current user, and only on the next bind.
     */
    fun setShowSendTo(showSendTo: Boolean) {
        this.showSendTo = showSendTo
    }

    /**
     * The fields are looked up once when the row is inflated and then reused for every message
     * bound to that row.
     */
    inner class ViewHolder {
        internal var select: ImageView? = null
        internal var fileIcon: ImageView? = null
        internal var fileName: ExpandableTextView? = null
        internal var fileFrom: TextView? = null
        var fileDownloadState: TextView? = null
            internal set
        internal var fileSize: TextView? = null
        internal var fileTime: TextView? = null
        internal var fileReadStatus: TextView? = null
        var progressBar: ProgressBar? = null
            internal set
        var progressShow: TextView? = null
            internal set
        internal var downloadPLayout: View? = null
        internal var fileView: View? = null
    }
}
