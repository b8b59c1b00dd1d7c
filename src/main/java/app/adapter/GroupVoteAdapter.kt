/*
 * Shows a group's votes as list rows, each with the initiator's name and avatar, the subject, open
 * or closed status, up to three options and optional tallies. The adapter keeps its own copy of
 * the vote list. refreshData replaces that copy wholesale and deleteOneItem trims it by vote id,
 * each with the matching RecyclerView notification. Every bind stores the vote as the tag of the
 * check view and the three option views, and attaches one shared listener to them. onItemClick
 * then reads the tag and view id to open either the vote info screen or, for the initiator only,
 * the voter list of the chosen option.
 */
package app.adapter

import ak.im.module.Group
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.VoteDetailActivity
import ak.im.ui.activity.VoteInfoActivity
import ak.im.utils.ResourceUtils
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import ak.im.R
import ak.im.utils.UserNameUtils
import ak.im.utils.ViewUtils

class GroupVoteAdapter(mContext: Context, private val mGroup:Group, l:List<Akeychat.MucVoteInfo>) :RecyclerView.Adapter<GroupVoteAdapter.VoteViewHolder>(){
    private val context = mContext
    /**
     * One listener instance serves every row; the row is told apart by the tapped view's id and
     * tag.
     */
    private val clickListener = View.OnClickListener {
        onItemClick(it)
    }
    /**
     * Returns true when the vote's visibility setting keeps tallies from the current user. That
     * happens for ONESELF when the user is not the originator, and for MUCOWNER_AND_ADMINISTRATOR
     * when the user is neither owner nor manager of mGroup. Any other setting returns false, and
     * onBindViewHolder shows counts only when this returns false.
     */
    private fun isVoteVisible(data: Akeychat.MucVoteInfo):Boolean{
        val originator = data.originator
        val me = AccountManager2.getInstance().username
        val visiblePer = data.visiblePersonnel
        val isOwnerOrAdmin = mGroup.isOwnerOrManager(me)
        val isOperator = me == originator
        var canSee = -1
        when(visiblePer){
            Akeychat.VisiblePersonnel.ONESELF ->{
                canSee = 1
            }
            Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR->{
                canSee = 2
            }else->{
            }
        }
        if (canSee == 1)
            return !isOperator
        else if (canSee == 2)
            return !isOwnerOrAdmin
        return false
    }
    /**
     * Routes a tap by view id. The check view opens VoteInfoActivity for the tagged vote, while
     * the three option views map to indices 0 to 2 and open VoteDetailActivity for that option's
     * voters. Taps whose tag is not a MucVoteInfo do nothing.
     */
    private fun onItemClick(view:View){
        val tag = view.tag
        val id = view.id
        if(id == R.id.tv_check_vote_status){
            if(tag is Akeychat.MucVoteInfo){
                val starter = Intent(context, VoteInfoActivity::class.java)
                starter.putExtra("vote_id",tag.mucVoteId)
                starter.putExtra("aim_group",mGroup.simpleName)
                context.startActivity(starter)
            }
        }else if(tag is Akeychat.MucVoteInfo){
            var optionIndex = -1
            when(id){
                R.id.tv_vote_op1 ->{
                    optionIndex = 0
                }
                R.id.tv_vote_op2 ->{
                    optionIndex = 1
                }
                R.id.tv_vote_op3 ->{
                    optionIndex = 2
                }
            }
            // Any other view id leaves -1 and the tap is ignored.
            if(optionIndex!=-1){
                if(AccountManager2.getInstance().username == tag.originator){//只有发起本群投票的人才可以看见
                    val starter = Intent(context, VoteDetailActivity::class.java)
                    starter.putExtra("vote_op_index",optionIndex)
                    starter.putExtra("purpose","view_option_voter")
                    starter.putExtra("aim_group",mGroup.simpleName)
                    starter.putExtra("vote_id",tag.mucVoteId)
                    context.startActivity(starter)
                }

            }
        }
    }
    /**
     * Copies the constructor list, so later changes to the caller's list do not reach the rows
     * until refreshData is called; it is never null despite its type.
     */
    private val voteList: ArrayList<Akeychat.MucVoteInfo>? = arrayListOf<Akeychat.MucVoteInfo>().apply {
        addAll(l)
    }

    override fun getItemCount(): Int {
        return if(voteList == null)0 else voteList.size
    }

    /**
     * Replaces all rows with l and rebinds every row, since no per-item difference is computed.
     */
    fun refreshData(l : List<Akeychat.MucVoteInfo>){
        voteList!!.clear()
        voteList.addAll(l)
        notifyDataSetChanged()
    }

    /**
     * Removes every vote with the given id and notifies each removal at its position; for ids [5,
     * 7, 9] and voteId 7, index 1 is removed. The index is read before iterator.remove so that it
     * matches the position the RecyclerView still shows.
     */
    fun deleteOneItem(voteId:Long){
        if(voteList == null || voteList.isEmpty())return
        val iterator = voteList.iterator()
        while (iterator.hasNext()){
            val item = iterator.next()
            if(voteId == item.mucVoteId){
                val index = voteList.indexOf(item)
                iterator.remove()
                notifyItemRemoved(index)
            }
        }
    }
    override fun onBindViewHolder(holder: VoteViewHolder, position: Int) {
        val itemData = voteList!![position]
        val isMine = (AccountManager2.getInstance().username == itemData.originator)
        var hadCheckResult = false
        val initiator = if(isMine) UserManager.getInstance().userMe else UserManager.getInstance().getUserInfoByName(itemData.originator)
        holder.subjectTxtView.text = itemData.subject
        if(itemData.status == Akeychat.TaskStatus.Closed){
            holder.runningTxtView.text=
                ResourceUtils.getString(context,R.string.lng_vote_review_status_closed)
            holder.runningTxtView.setBackgroundColor(context.resources.getColor(R.color.gray_d8))
        }else{
            holder.runningTxtView.text=
                ResourceUtils.getString(context,R.string.lng_vote_review_status_running)
            holder.runningTxtView.setBackgroundColor(context.resources.getColor(R.color.red))
        }
        val result = itemData.result
        var countList:List<Int>? = null
        // Holders are recycled, so check marks left from a previous row are cleared before any are
        // set again.
        holder.tvOp1.setCompoundDrawables(null,null,null,null)
        holder.tvOp2.setCompoundDrawables(null,null,null,null)
        holder.tvOp3.setCompoundDrawables(null,null,null,null)
        // No result yet: the user is prompted to vote, and only the initiator sees a total, fixed
        // at 0.
        if(result == null){
            holder.checkVoteTxtView.text = ResourceUtils.getString(context,R.string.vote_right_now)
            if(isMine){
                holder.totalCountTxtView.text = String.format(ResourceUtils.getString(context,R.string.vote_total_x), 0)
                ViewUtils.visible(holder.totalCountTxtView)
            }else{
                ViewUtils.gone(holder.totalCountTxtView)
            }
        }else{
            if(!result.hasMyVotedResult()){
                if(isMine)
                    ViewUtils.visible(holder.totalCountTxtView)
                else
                    ViewUtils.gone(holder.totalCountTxtView)
                holder.checkVoteTxtView.text = ResourceUtils.getString(context,R.string.vote_right_now)
            }else{
                // Marks each option the user chose, looking at no more than the first three
                // entries and stopping at the first index of 3 or more; indices [0, 2] put a check
                // on the first and third options.
                val opList = result.myVotedResult.optionIndexList
                if(opList!=null){
                    val opSize = opList.size
                    for(i in 0 until Math.min(3,opSize)){
                        val index = opList[i]
                        if(index >= 3)break
                        val drawable = context.resources.getDrawable(R.drawable.ic_had_select,null)
                        drawable.setBounds(0,0,drawable.minimumWidth, drawable.minimumHeight)
                        when(index){
                            0 ->{
                                holder.tvOp1.setCompoundDrawables(null,null,drawable,null)
                            }
                            1 ->{
                                holder.tvOp2.setCompoundDrawables(null,null,drawable,null)
                            }
                            2 ->{
                                holder.tvOp3.setCompoundDrawables(null,null,drawable,null)
                            }
                        }
                    }
                }
                holder.checkVoteTxtView.text = ResourceUtils.getString(context,R.string.had_vote_check_result)
                // Lets the option loop show counts to a user who has voted, as well as to the
                // initiator.
                hadCheckResult = true
            }
            holder.totalCountTxtView.text = String.format(ResourceUtils.getString(context,R.string.vote_total_x), result.totalCount)
            countList = result.optionCountList
        }
        val optionList = itemData.optionListList
        val optionSize = optionList.size

        // Fills at most three option views. With two options the third view is hidden after the
        // second, and with three or more it is shown and the loop stops there. Counts are appended
        // when isVoteVisible is false and the user is the initiator or has voted. A missing count
        // falls back to 0, so counts [3, 5] with three options give the third option 0 tickets.
        for(i in 0 until optionSize){
            var tail = ""
            if(!isVoteVisible(itemData)&&(isMine || hadCheckResult)){
                if(countList!=null&&countList.size > i)
                    tail = String.format(ResourceUtils.getString(context,R.string.x_ticket_x),countList[i])
                else
                    tail = String.format(ResourceUtils.getString(context,R.string.x_ticket_x),0)
            }
            when(i){
                0 ->{
                    holder.tvOp1.text = optionList[i]+tail
                }
                1 ->{
                    holder.tvOp2.text = optionList[i]+tail
                    if(optionSize < 3){
                        ViewUtils.gone(holder.tvOp3)
                        break
                    }
                }
                2 ->{
                    holder.tvOp3.text = optionList[i]+tail
                    ViewUtils.visible(holder.tvOp3)
                    break
                }
            }
        }
        // The tags carry the vote, so onItemClick can build its intents from the tapped view
        // alone.
        holder.checkVoteTxtView.tag = itemData
        holder.tvOp1.tag = itemData
        holder.tvOp2.tag = itemData
        holder.tvOp3.tag = itemData
        holder.checkVoteTxtView.setOnClickListener(clickListener)
        holder.tvOp1.setOnClickListener(clickListener)
        holder.tvOp2.setOnClickListener(clickListener)
        holder.tvOp3.setOnClickListener(clickListener)
        // initiator is the current user's own record when they started the vote, otherwise the
        // cached record for the originator name.
        holder.nicknameTxtView.text = UserNameUtils.getUserDisplayNameWithOrg(initiator)
        //设置头像
        GlideImageManager.getInstance().displayUserAvatar(initiator?.name,holder.avatarImg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoteViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.group_vote_item,parent,false)
        return VoteViewHolder(view)
    }

    /**
     * Looks up the row's views once per inflated layout; the non-null casts throw at creation if
     * the layout lacks any of these ids.
     */
    class VoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val avatarImg = itemView.findViewById<View>(R.id.iv_avatar) as ImageView
        val nicknameTxtView = itemView.findViewById<View>(R.id.tv_nickname) as TextView
        val runningTxtView = itemView.findViewById<View>(R.id.iv_vote_running_status) as TextView
        val subjectTxtView = itemView.findViewById<View>(R.id.tv_vote_subject) as TextView
        val totalCountTxtView = itemView.findViewById<View>(R.id.tv_vote_total) as TextView
        val tvOp1 = itemView.findViewById<View>(R.id.tv_vote_op1) as TextView
        val tvOp2 = itemView.findViewById<View>(R.id.tv_vote_op2) as TextView
        val tvOp3 = itemView.findViewById<View>(R.id.tv_vote_op3) as TextView
        val checkVoteTxtView = itemView.findViewById<View>(R.id.tv_check_vote_status) as TextView
    }
}
