/*
 * Drives the account-switching list: each stored account becomes a row showing its name, phone,
 * enterprise id and avatar, and any entry without a unit id is drawn as the end row that starts
 * the exit flow. A single deleteMode flag switches every account row between select mode (tap
 * restarts into that account, current one ticked) and delete mode (tap asks the owning activity to
 * confirm removal). The activity passed in supplies the restart helper's base activity and the
 * delete dialog. The backing list is shared with the caller and read by position on every bind.
 */
package app.adapter

import ak.im.module.AccountInfo
import ak.im.R
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ChangeAccountActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.FlavorConfig
import ak.im.utils.gone
import ak.im.utils.visible

/**
 * The list is the caller's own ArrayList, so its contents must match what was last notified; the
 * toggle below clears and refills this same list.
 */
class AccountListAdapter(private val content: ChangeAccountActivity, private val list: ArrayList<AccountInfo>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read on every bind, so changing it only shows once rows are rebound; the no-arg setDelete
     * does that, the Boolean one does not.
     */
    private var deleteMode: Boolean = false
    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // An empty or null unitId marks the end entry (type 0); every real account has one (type
        // 1).
        return if (list[position].unitId.isNullOrEmpty()) 0 else 1
    }

    fun isDelete(): Boolean {
        return deleteMode
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Compared with each row's unitId to find the account that is currently in use.
        val userMe = UserManager.getInstance().userMe
        val accountInfo = list[position]
        when (getItemViewType(position)) {
            0 -> {
                (holder as EndViewHolder).item.setOnClickListener {
                    // The end row only hands off to the restart helper with the exit text and no
                    // account.
                    AkeyChatUtils.handleRestartProgress(content, content.iBaseActivity,
                        ResourceUtils.getString(content, R.string.settings_exit_btn), false, null)
                }
            }
            1 -> {
                (holder as AccountViewHolder)
                Log.d("lwxd",accountInfo.toString())
                holder.topNameView.text = accountInfo.uName
                // Phone accounts are reformatted from the phone plus country name, code and
                // region; other accounts show the raw phone field.
                holder.nameView.text =if (accountInfo.isUserPhone) AkeyChatUtils.newShowPhone(accountInfo.phone,listOf(accountInfo.countryName, accountInfo.countryCode, accountInfo.countryRegion)) else accountInfo.phone
                holder.entNameView.text = accountInfo.ent.enterpriseId
                GlideImageManager.getInstance().displayAccountAvatar(accountInfo.headUrl, holder.head)
                if (deleteMode) {
                    holder.deleteView.visible()
                    // Passes the position and entry captured at bind time, so the list must be
                    // rebound after it changes.
                    holder.item.setOnClickListener { content.showDeleteDialog(position, list[position]) }
                    holder.chooseView.gone()
                } else {
                    holder.deleteView.gone()
                    //if account is chosen before show choose icon
                    if (userMe.name == accountInfo.unitId) holder.chooseView.visible() else holder.chooseView.gone()
                    holder.item.setOnClickListener {
                        // Tapping the account already in use does nothing.
                        if (accountInfo.unitId != userMe.name){
                            // The stored password is cleared and the chosen account set before the
                            // restart helper runs, so it acts on the new selection.
                            AccountManager2.getInstance().setPassword("")
                            AccountManager2.getInstance().setChosenAccount(accountInfo.unitId)
                            AkeyChatUtils.handleRestartProgress(
                                content, content.iBaseActivity,
                                ResourceUtils.getString(content, R.string.settings_change_account), false,
                                accountInfo
                            )
                        }
                    }
                }
                // For this build flavor the enterprise block is hidden but still takes up its
                // space.
                if (FlavorConfig.isFlavor("ansimixin")){
                    holder.layout.visibility = View.INVISIBLE
                }
                holder.img.setImageResource(R.drawable.change_account_icon)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Type 1 gets the account row layout; any other type falls back to the end row.
            1 ->
                LayoutInflater.from(content).inflate(R.layout.account_list_layout, parent, false).let {
                    AccountViewHolder(it)
                }
            else ->
                LayoutInflater.from(content).inflate(R.layout.account_list_end_layout, parent, false).let {
                    EndViewHolder(it)
                }
        }
    }

    /**
     * Only sets the flag; the caller must refresh rows itself for the change to show.
     */
    fun setDelete(delete: Boolean) {
        deleteMode = delete
    }

    /**
     * Flips the mode, refills the list with the same entries in the same order, and redraws every
     * row so each picks up the new mode.
     */
    fun setDelete() {
        deleteMode = !deleteMode
        val tArray = ArrayList<AccountInfo>()
        tArray.addAll(list)
        list.clear()
        list.addAll(tArray)
        notifyDataSetChanged()
    }
    /**
     * Views are looked up once per inflated row and reused when the row is recycled.
     */
    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteView = itemView.findViewById<ImageView>(R.id.delete)
        val chooseView = itemView.findViewById<ImageView>(R.id.choose)
        val topNameView = itemView.findViewById<TextView>(R.id.top)
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val entNameView = itemView.findViewById<TextView>(R.id.ent_name)
        val item = itemView.findViewById<View>(R.id.item)
        val head = itemView.findViewById<ImageView>(R.id.head)
        val layout = itemView.findViewById<LinearLayout>(R.id.enterprise_layout)
        val img = itemView.findViewById<ImageView>(R.id.img_account)
    }

    inner class EndViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item = itemView.findViewById<View>(R.id.new_account)
    }
}
