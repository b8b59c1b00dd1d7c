/*
 * Shows a group's sign-in ranking, one row per member, with the nickname, avatar, total and
 * consecutive sign-in counts, and the rank number. The row's style comes from the rank stored in
 * each entry, not from its place in the list. The top three get a crown image and a colour of
 * their own, and every other rank gets a shared colour. Row clicks go to an optional listener,
 * which is given the row view and its adapter position.
 */
package ak.im.ui.view

import ak.im.module.Group
import ak.im.module.UserSignInfo
import ak.im.sdk.manager.GlideImageManager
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
import ak.im.res.DrawableRes2

class SignRankAdapter(private val context: Context, private val items: List<UserSignInfo>, private val group: Group) : RecyclerView.Adapter<SignRankAdapter.SignRankHolder>() {
    private var itemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: SignRankHolder, pos: Int) {
        // The position is captured when the row is bound, so the listener gets the index the row
        // had at that bind.
        holder.itemView.setOnClickListener { this.itemClickListener?.onItemClick(it, pos) }
        val userSignInfo = items[pos]
        val userMucSignInInfo = userSignInfo.userMucSignInInfo
        // The member is looked up by the sign-in record's username, and its nickname is shown as
        // the row name.
        val groupMember = group.getMemberByName(userMucSignInInfo.username)
        holder.nameView?.text = groupMember.userNickname
        holder.allView?.text = String.format(ResourceUtils.getString(context, R.string.rank_list_sign_cumulative), userMucSignInInfo.allSigninCount)
        holder.continueView?.text = String.format(ResourceUtils.getString(context, R.string.rank_list_sign_continu), userMucSignInInfo.continuousSigninCount)
        holder.positionView?.text = userSignInfo.position.toString()
        // Ranks of 3 or below show the crown view, and each of 1, 2 and 3 sets its own image and
        // colour; for example, rank 2 gets crown_two and sign_rank_two.
        if (userSignInfo.position <= 3) {
            ViewUtils.visible(holder.isTopView)
            if (userSignInfo.position == 1) {
                holder.isTopView?.setImageResource(DrawableRes2.crown_one)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_one))
            }
            if (userSignInfo.position == 2) {
                holder.isTopView?.setImageResource(DrawableRes2.crown_two)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_two))
            }
            if (userSignInfo.position == 3) {
                holder.isTopView?.setImageResource(DrawableRes2.crown_three)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_three))
            }
        } else {
            // Every rank above 3 hides the crown and uses the same colour; this also resets rows
            // recycled from a top-three entry.
            ViewUtils.gone(holder.isTopView)
            holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_other))
        }
        try {
            FileUtil.currentLanguageIsChinese(context)
        } catch (e: Throwable) {
        }
        // The avatar is loaded by username, not from the group member object.
        GlideImageManager.getInstance().displayUserAvatar(userMucSignInInfo.username, holder.headImg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignRankHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.sign_rank_layout, parent, false)
        return SignRankHolder(view)
    }

    inner class SignRankHolder(view: View) : RecyclerView.ViewHolder(view) {
        var positionView: TextView? = itemView.findViewById(R.id.rank_positin)
        var headImg: ImageView? = itemView.findViewById(R.id.rank_list_head)
        var nameView: TextView? = itemView.findViewById(R.id.name)
        var continueView: TextView? = itemView.findViewById(R.id.sign_continu_time)
        var allView: TextView? = itemView.findViewById(R.id.sign_cumulative_time)
        var isTopView: ImageView? = itemView.findViewById(R.id.is_top)
    }

    /**
     * Set through setOnItemClickListener; when no listener is set, taps on a row do nothing.
     */
    interface OnItemClickListener {
        fun onItemClick(itemView: View, position: Int)
    }
}
