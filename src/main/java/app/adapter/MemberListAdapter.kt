/*
 * Displays a group's member list: each row shows the member's name, owner or manager badge, mute
 * marker, optional role badge and avatar. The group, the viewer's membership flag and the host
 * activity are fixed when the adapter is built, and every bind reads them to decide what to show.
 * Tapping a row, which works only for members, opens either the viewer's own profile or another
 * user's info screen. For a user who is not a contact, that user is fetched first and cached
 * before the screen opens. The more button always hands the member to the activity's menu.
 */
package app.adapter

import ak.im.module.Group
import ak.im.module.GroupUser
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.NewGroupMemberListActivity
import ak.im.ui.activity.NewUserInfoActivity
import ak.im.ui.activity.ProfileActivity
import ak.im.utils.Log
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.utils.gone
import ak.im.utils.visible
import io.reactivex.functions.Consumer
import ak.im.utils.UserNameUtils
import io.reactivex.schedulers.Schedulers

/**
 * isMember is fixed per adapter, so either every row gets a tap handler or none does.
 */
class MemberListAdapter(
    private val content: NewGroupMemberListActivity,
    private val list: ArrayList<GroupUser>,
    private val mGroup: Group,
    private val isMember: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        //update UI data
        val groupUser = list[position]
        (holder as MemberViewHolder).apply {
            val user = groupUser.user
            // The display name comes from the group-aware helper, which is also given the group
            // object.
            nameV.text = UserNameUtils.getUserDisplayNameWithGroupProhibit(
                groupUser,
                mGroup
            )
            // A member is marked muted when their name is in the group's banned-speaker set;
            // non-members then hide the mark regardless.
            banV.visibility = if (mGroup.banSpeakMembers.contains(groupUser.name)) View.VISIBLE else View.GONE
            //非成员不显示禁言标记
            if (!isMember) banV.gone()
            // The owner test runs first, so the owner-or-manager branch only badges the members
            // left over; each branch sets both badges because rows are recycled.
            when {
                mGroup.isOwner(groupUser.jid) -> {
                    ownerV.visible()
                    managerV.gone()
                }
                mGroup.isOwnerOrManager(groupUser.jid) -> {
                    ownerV.gone()
                    managerV.visible()
                }
                else -> { managerV.gone()
                        ownerV.gone()
                }
            }

            // A role id of 0 means no role; a role that is missing or has identification turned
            // off also hides the badge.
            if (user.user_role_id != 0) {
                val role = RoleManager.getInstance().getRoleByIdFromDam(user.user_role_id)
                if (role != null) {
                    if (RoleManager.getInstance().isOpenIdentification(role)) {
                        GlideImageManager.getInstance().displayUserIdentification(role, identification_img)
                        // A null or empty head_shot_name shows as an empty label next to the icon.
                        identification_txt.text = if (role.head_shot_name.isNullOrEmpty()) "" else role.head_shot_name
                        identification_txt.visible()
                        identification_img.visible()
                    } else {
                        // INVISIBLE rather than GONE keeps the badge space, so rows with and
                        // without a badge line up.
                        identification_txt.visibility = View.INVISIBLE
                        identification_img.visibility = View.INVISIBLE
                    }
                } else {
                    identification_txt.visibility = View.INVISIBLE
                    identification_img.visibility = View.INVISIBLE
                }
            } else {
                identification_txt.visibility = View.INVISIBLE
                identification_img.visibility = View.INVISIBLE
            }

            GlideImageManager.getInstance().displayUserAvatar(user, headV)
            // The more button works for members and non-members alike.
            moreV.setOnClickListener {
                content.showMore(groupUser)
            }

            if (isMember) {
                item.setOnClickListener {
                    val intent = Intent()
                    val fromID = user.jid
                    // When the group forbids viewing member info, only the owner or a manager of
                    // the current account may open it; other taps are logged and ignored.
                    if (mGroup.isForbiddenCheckMemInfo && !mGroup.isOwnerOrManager(
                            AccountManager2.getInstance().username
                        )
                    ) {
                        Log.w("MemberListAdapter", "forbidden check member info and you is not owner or manager")
                        return@setOnClickListener
                    }
                    val myself = UserManager.getInstance().userMe
                    // Tapping your own row opens your profile instead of the user info screen.
                    if (myself != null && myself.jid == fromID) {
                        intent.setClass(content, ProfileActivity::class.java)
                    } else {
                        intent.putExtra("aim_user", user.jid)
                        intent.setClass(content, NewUserInfoActivity::class.java)
                        // Contacts are shown straight away; anyone else is fetched first so the
                        // info screen has data for them.
                        val isContacter = UserManager.getInstance().contactersContainsKey(user.name)
                        if (!isContacter) {
                            val names = ArrayList<String>()
                            names.add(user.name)
                            intent.putExtra("group_name_key", mGroup.name)
                            content.iBaseActivity.showPGDialog(R.string.please_wait)
                            // The lookup runs on the IO scheduler and reports on the main thread,
                            // bound to the activity so it is dropped if the activity goes away; a
                            // wait dialog covers the gap.
                            UserManager.getInstance().queryStrangerUser(names).subscribeOn(Schedulers.io()).observeOn(
                                AndroidSchedulers.mainThread()
                            )
                                .`as`(content.bindAutoDispose())
                                .subscribe(Consumer {
                                content.iBaseActivity.dismissPGDialog()
                                // On success the first result is cached in memory before the info
                                // screen opens.
                                UserManager.getInstance().addOneStrangerIntoRam(it[0])
                                content.startActivity(intent)
                            }, Consumer {
                                content.iBaseActivity.dismissPGDialog()
                                content.startActivity(intent)
                            })
                            // Returns so the shared startActivity below does not open the screen a
                            // second time.
                            return@setOnClickListener
                        } else {
                            Log.d("MemberListAdapter", "contact list user jid:${user.jid}")
                        }

                    }
                    // Reached for your own profile and for contacts.
                    content.startActivity(intent)
                }
            }
        }
    }

    /**
     * There is only one row kind, the member row.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LayoutInflater.from(content).inflate(
            R.layout.member_list_item,
            parent, false
        ).let {
            MemberViewHolder(it)
        }
    }

    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headV = itemView.findViewById<ImageView>(R.id.head)
        val nameV = itemView.findViewById<TextView>(R.id.name_txt)
        val ownerV = itemView.findViewById<TextView>(R.id.owner_img)
        val managerV = itemView.findViewById<TextView>(R.id.manager_img)
        val item = itemView.findViewById<View>(R.id.item)
        val banV = itemView.findViewById<ImageView>(R.id.ban_img)
        val moreV = itemView.findViewById<ImageView>(R.id.more_btn)
        val identification_txt = itemView.findViewById<TextView>(R.id.identification_txt)
        val identification_img = itemView.findViewById<ImageView>(R.id.identification_icon)
    }

    companion object
}
