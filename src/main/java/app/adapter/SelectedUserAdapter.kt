/*
 * Shows picked users as avatars in a RecyclerView capped at maxCount, followed by an add slot
 * while there is room. The users list belongs to the caller and is changed in place by the add and
 * delete methods, and each of those methods notifies the adapter. The delete and info listeners
 * find their user through the view tags set on bind. editingMode and forbiddenFirstBeDeleted
 * decide whether the minus icons show.
 */
package app.adapter

import ak.im.module.User
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils

class SelectedUserAdapter(private val context: Context, private val users: MutableList<User>, private val maxCount: Int,private val showName:Boolean = false)
    : RecyclerView.Adapter<SelectedUserAdapter.UserViewHolder>() {

    private var deleteClick: View.OnClickListener? = null
    private var addClick: View.OnClickListener? = null
    var checkInfo: View.OnClickListener? = null
    /**
     * 禁止删除选中列表中第一个用户的name的flag，这个flag表示在这个类的内部不能删除列表中的第一个成员，只能在外部修改成员的时候发生
     */
    var forbiddenFirstBeDeleted:Boolean = false

    /**
     * 当前是否是编辑状态flag
     */
    var editingMode:Boolean = true

    /**
     * Read-only view of the same users list, not a copy, so it reflects every later add or delete.
     */
    val mList: List<User>
        get() = users

    /**
     * Users past maxCount are dropped without notice; for example, maxCount 5 with 3 users and 4
     * incoming keeps only the first 2 incoming.
     */
    fun addSomeUsers(users: List<User>) {
        for (user in users) {
            if (this.users.size < maxCount) {
                this.users.add(user)
            }
        }
        notifyDataSetChanged()
    }

    fun setAddClick(l: View.OnClickListener) { addClick = l }

    fun setDeleteClick(l: View.OnClickListener) { deleteClick = l }

    /**
     * Same effect as deleteAllUser: empties the caller's list and redraws everything, leaving only
     * the add slot.
     */
    fun clearAllData() {
        users.clear()
        notifyDataSetChanged()
    }
    fun deleteAllUser() {
        users.clear()
        notifyDataSetChanged()
    }

    /**
     * Removes the first entry equal to u; an unknown user changes nothing apart from the possible
     * full refresh below.
     */
    fun deleteItemByPosition(u :User) {
        val indexOf = users.indexOf(u)
        if (indexOf>= 0) {
            users.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
        if(forbiddenFirstBeDeleted && users.size<=2) {
            /*
            * 如果用户只剩下两个了，并且禁止了删除列表中第一个成员，所以需要全部更新一下，
            * 因为第一个成员的减号已经消失了
            * */
            notifyDataSetChanged()
        }
    }

    /**
     * Names in list order, stopping once maxCount names have been collected.
     */
    val currentUserNameList: ArrayList<String> get() {
        val result = ArrayList<String>()
        for (user in users) {
            result.add(user.name)
            if (maxCount == result.size) {
                break
            }
        }
        return result
    }

    /**
     * One extra row for the add slot while below the cap: maxCount 5 with 3 users gives 4 rows,
     * and with 5 users gives 5 rows and no add slot.
     */
    override fun getItemCount(): Int {
        return if (users.size < maxCount) {
            users.size + 1
        } else {
            maxCount
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // The row just past the last user is the add slot; it reuses the same layout, so the minus
        // and name are hidden here and the avatar is made visible again.
        if (maxCount > users.size && position == users.size) {
            GlideImageManager.getInstance().displayResourceImage(holder.iv, R.drawable.ic_workflow_add_user)
            ViewUtils.gone(holder.minus)
            ViewUtils.gone(holder.tvName)
            holder.iv.setOnClickListener(addClick)
            ViewUtils.visible(holder.iv)

        } else {
            val user = users[position]
            GlideImageManager.getInstance().displayUserAvatar(user, holder.iv)
            if(showName) {
                ViewUtils.visible(holder.tvName)
                holder.tvName.text = user.nickName
            }
            // The tags carry the bound User so the shared listeners know which avatar or minus was
            // tapped.
            if(editingMode) {
                ViewUtils.visible(holder.minus)
                holder.minus.setOnClickListener(deleteClick)
                holder.minus.tag = user
                holder.iv.setOnClickListener(checkInfo)
                holder.iv.tag = user
            }
            else {//不是编辑状态则不显示减号
                ViewUtils.gone(holder.minus)
                holder.minus.setOnClickListener(null)
                holder.iv.setOnClickListener(null)
            }
            if(users.size == 1 && forbiddenFirstBeDeleted) {
                //禁止删除第一个元素的话，只剩一项就不显示挂号了
                ViewUtils.gone(holder.minus)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.user_single_item, parent, false)
        return UserViewHolder(view)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.iv)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val minus: ImageView = itemView.findViewById(R.id.iv_minus)
    }
}
