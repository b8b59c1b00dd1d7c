/*
 * Shows the entries of a folder shared in a chat message as a list, with each row giving its name,
 * icon, size, time and a sender line. The sender line depends on the message: group chats use the
 * group member list, and one-to-one chats use the contact list. A choose mode adds a selection
 * icon to each row. In that mode the caller flips an item's isSelect and then reports it through
 * notifyItemChanged, which keeps selectedCount in step. selectedItems and removeSelectedItems then
 * read or prune the shared items list.
 */
package ak.im.ui.view

import ak.im.module.ChatMessage
import ak.im.module.FolderPreviewItem
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils
import ak.im.R

/**
 * The items list is the caller's own mutable list, so removals made here are seen by the caller
 * too; chatMessage decides how the sender line is worded.
 */
class FolderPreviewAdapter(private val context: Context, private val items: MutableList<FolderPreviewItem>, val chatMessage: ChatMessage) : RecyclerView.Adapter<FolderPreviewAdapter.FolderPreviewHolder>() {
    private var showSenderName = false

    /**
     * Read on every bind; it is changed only through enterChooseMode and exitChooseMode so that
     * all rows are rebound at once.
     */
    var isSelectMode = false

    private var mClickListener: View.OnClickListener? = null

    fun setMClickListener(listener: View.OnClickListener) {
        mClickListener = listener
    }

    /**
     * A running tally rather than a recount: set to zero when choose mode starts or ends, then
     * moved one step per notifyItemChanged call.
     */
    var selectedCount = 0

    fun enterChooseMode() {
        isSelectMode = true
        selectedCount = 0
        notifyDataSetChanged()
    }

    fun exitChooseMode() {
        isSelectMode = false
        selectedCount = 0
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The caller must set item.isSelect before calling, because the count moves by one in the
     * direction of the new flag; selecting two items gives 2, and deselecting one gives 1.
     */
    fun notifyItemChanged(item: FolderPreviewItem) {
        val position = items.indexOf(item)
        if (item.isSelect) {
            selectedCount++
        } else {
            // Clamps the tally at zero, so a deselect reported while the count is already zero
            // leaves it at zero.
            if (selectedCount > 0) {
                selectedCount--
            }
        }
        // indexOf returns -1 for an item not in the list; the count still changes, but no row is
        // rebound.
        if (position >= 0) {
            notifyItemRangeChanged(position, 1)
        }
    }

    /**
     * removeAll matches by equals, and the whole list is rebound because the removed rows need not
     * be next to each other.
     */
    fun removeSelectedItems(willRemove: ArrayList<FolderPreviewItem>) {
        items.removeAll(willRemove)
        notifyDataSetChanged()
    }

    /**
     * Builds a new list in adapter order, so changes to the result do not touch the adapter's
     * items.
     */
    fun selectedItems(): ArrayList<FolderPreviewItem> {
        val items = ArrayList<FolderPreviewItem>()
        this@FolderPreviewAdapter.items.forEach {
            if (it.isSelect) {
                items.add(it)
            }
        }
        return items
    }

    override fun onBindViewHolder(holder: FolderPreviewHolder, i: Int) {
        var item = items[i]
        holder.fileView?.setOnClickListener(this.mClickListener)
        // The row keeps its bound item as its tag, so code holding only the view can get the entry
        // back.
        holder.itemView.tag = item
        holder.fileTime!!.text = DateUtils.getDisplayTime(context, item.timestamp.toString())
        val me = UserManager.getInstance().userMe
        val from = item.from
        // The part before the first "@" is the bare user name; for example, "alice@host" becomes
        // "alice" and is compared with the current user's name.
        val fromName = from.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // In a group, the sender line is always shown; when the group or member cannot be found,
        // the text is blank.
        if ("group" == chatMessage.chatType) {
            ViewUtils.visible(holder.fileFrom)
            holder.fileFrom!!.text = ""
            val group = GroupManager.getInstance()
                .getGroupBySimpleName(chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            if (group != null) {
                if (fromName == me.name) {
                    holder.fileFrom!!.text = ResourceUtils.getString(context, R.string.file_from_me)
                } else {
                    val groupMember = group.getMemberByName(fromName)
                    if (groupMember != null) {
                        holder.fileFrom!!.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), groupMember.displayName)
                    }
                }
            }
        } else {
            // When the chat partner is the current user, the sender line is hidden.
            if (chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] == me.name) {
                ViewUtils.gone(holder.fileFrom)
            } else {
                ViewUtils.visible(holder.fileFrom)
                if (fromName == me.name) {
                    // When on, a file sent by the current user is labelled with the partner's
                    // display name, or blank if the partner is not a contact.
                    if (showSenderName) {
                        val user = UserManager.getInstance().getUserIncontacters(chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                        if (user != null) {
                            val name = user.getDisplayName()
                            holder.fileFrom!!.text = String.format(ResourceUtils.getString(context, R.string.file_send_user), name)
                        } else {
                            holder.fileFrom!!.text = ""
                        }
                    } else {
                        holder.fileFrom!!.text = ResourceUtils.getString(context, R.string.file_from_me)
                    }
                } else {
                    var user = UserManager.getInstance().getUserIncontacters(fromName)
                    if (user != null) {
                        holder.fileFrom!!.text = String.format(ResourceUtils.getString(context, R.string.file_from_user), user.getDisplayName())
                    } else {
                        holder.fileFrom!!.text = ""
                    }
                }
            }
        }
        // Outside choose mode the icon is hidden, so rows rebound after exitChooseMode lose it.
        if (isSelectMode) {
            ViewUtils.visible(holder.select)
            if (item.isSelect) {
                holder.select!!.setImageResource(R.drawable.ic_user_selected)
            } else {
                holder.select!!.setImageResource(R.drawable.ic_user_unselect)
            }
        } else {
            ViewUtils.gone(holder.select)
        }
        // Folders get a fixed folder icon and no visible size; files get an icon chosen from
        // item.type, with the size text shown.
        if (item.isFolder) {
            GlideImageManager.getInstance().displayResourceImage(holder.fileIcon, R.drawable.icon_file_folder)
            holder.fileSize?.text = FileUtil.longSizeToStr(item.size)
            ViewUtils.gone(holder.fileSize)
        } else {
            GlideImageManager.getInstance().displayResourceImage(holder.fileIcon, FileUtil.getImageResId(item.type))
            holder.fileSize?.text = FileUtil.longSizeToStr(item.size)
            ViewUtils.visible(holder.fileSize)
        }
        holder.fileName?.text = item.fileName
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FolderPreviewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.folder_preview_item, viewGroup, false)
        return FolderPreviewHolder(view)
    }

    inner class FolderPreviewHolder(itView: View) : RecyclerView.ViewHolder(itView) {
        var select: ImageView? = itemView.findViewById(R.id.select_img)
        var fileIcon: ImageView? = itemView.findViewById(R.id.file_icon_img)
        var fileName: TextView? = itemView.findViewById(R.id.file_name)
        var fileFrom: TextView? = itemView.findViewById(R.id.file_from)
        var fileSize: TextView? = itemView.findViewById(R.id.file_size)
        var fileTime: TextView? = itemView.findViewById(R.id.file_time)
        var fileView: View? = itemView.findViewById(R.id.file_view)
    }

}
