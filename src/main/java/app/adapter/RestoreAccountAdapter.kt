/*
 * Lists the restorable accounts as RecyclerView rows, each showing a labelled phone or id line and
 * a server line. All rows share one click listener. Each row's view tag holds its position, so the
 * listener can look up the tapped AccountInfo.
 */
package app.adapter

import ak.im.module.AccountInfo
import ak.im.R
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils

class RestoreAccountAdapter(private val content: Context, private val list: ArrayList<AccountInfo>) : RecyclerView.Adapter<RestoreAccountAdapter.AccountViewHolder>() {

    /**
     * Attached at bind time, so a listener assigned later reaches only rows bound after that.
     */
    var listener: View.OnClickListener? = null

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val info = list[position]
        // The label depends on isUserPhone: if true, the line is the phone_number string, then ":
        // ", then info.phone; if false, the asimid string is used in place of the phone_number
        // label.
        val phone = (if (info.isUserPhone) ResourceUtils.getString(content,R.string.phone_number) else ResourceUtils.getString(content,R.string.asimid))+": "+info.phone
        holder.getNameView().text = phone
        holder.getServerView().text = ResourceUtils.getString(content,R.string.server_qr_code) + ": " + info.serverId
        // The listener receives the clicked view and can read this Int back to index into list.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(listener)
        ViewUtils.visible(holder.getServerView())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val inflater = LayoutInflater.from(content)
        val view= inflater.inflate(R.layout.restore_list_layout,parent,false)
        return AccountViewHolder(view)
    }


    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val server = itemView.findViewById<TextView>(R.id.server)
        private val account = itemView.findViewById<TextView>(R.id.account)
        fun getNameView() = account
        fun getServerView() = server
    }
}
