/*
 * Shows users whose names are in the given list, looking each up through UserManager to show an
 * avatar and a nickname. A shared avatar listener receives the User, which may be null, through
 * the avatar view's tag.
 */
package app.adapter

import ak.im.module.User
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 抄送用户列表
 */
class UserCcAdapter(
    private val context: Context,
    private val userNameList: List<String>,
    val showName: Boolean = true
) : RecyclerView.Adapter<UserCcAdapter.UserViewHolder>() {

    val userManger: UserManager = UserManager.getInstance()
    private var avatarClickListener: View.OnClickListener? = null

    /**
     * Does not refresh the list, so rows already bound keep their previous listener until they are
     * rebound.
     */
    fun setAvatarOnClickListener(onClickListener: View.OnClickListener) {
        avatarClickListener = onClickListener
    }

    override fun getItemCount(): Int {
        return userNameList.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, i: Int) {
        // An unknown name gives a null user, so the nickname text is set to null and the tag read
        // by the listener is null too.
        val user: User? = userManger.getUserInfoByName(userNameList[i])
        GlideImageManager.getInstance().displayUserAvatar(user?.name, holder.ivAvatar)
        holder.tvName.text= user?.nickName
        holder.ivAvatar.tag = user
        holder.ivAvatar.setOnClickListener(avatarClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.item_cc_user, parent, false)
        return UserViewHolder(inflate)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
    }

}
