/*
 * Lists organisation and duty entries in a RecyclerView. addData replaces the data wholesale, and
 * each row looks up its organisation names through EnterpriseManager when it is bound. Row clicks
 * go to an external OnItemActionListener, which can read the row position from the view's tag.
 */
package app.adapter

import ak.im.module.OrgDepBean
import ak.im.R
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.view.CustomTextView
import ak.im.utils.StringUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class OrgDepAdapter(private val context: Context, private val showOperator: Boolean) :
    RecyclerView.Adapter<OrgDepAdapter.OrgDepViewHolder>() {


    private var orgList: MutableList<OrgDepBean> = ArrayList()
    /**
     * 用给定列表替换adapter中的数据,为null时不做处理
     * @param list List<OrgDepBean> 新的列表
     */
    fun addData(list: List<OrgDepBean>?) {
        // Clears before adding, so the new list replaces the old one; an empty list empties the
        // rows, while null leaves them untouched.
        if (list != null) {
            orgList.clear()
            orgList.addAll(list)
            notifyDataSetChanged()
        }
    }

    var onViewClickListener: OnItemActionListener? = null

    override fun getItemCount(): Int {
        return orgList.size
    }

    override fun onBindViewHolder(holder: OrgDepViewHolder, i: Int) {
        val bean = orgList[i]
        // Looks organisations up by the bean's id as a string and joins the result with "-"; the
        // lookup runs again on every bind.
        val organizationListById = EnterpriseManager.getInstance()
            .getOrganizationListById(bean.id.toString())
        holder.itemView.findViewById<CustomTextView>(R.id.tv_org).text =
            StringUtils.generateListString(organizationListById, "-")
        holder.itemView.findViewById<CustomTextView>(R.id.tv_dep).text = bean.duty
        // The position is stored so itemClick can read it from the view's tag.
        holder.itemView.tag = i
        holder.itemView.findViewById<ImageView>(R.id.iv_org_dep_pre)
            .visibility = if (showOperator) View.VISIBLE else View.GONE

        // The listener field is read at click time, not at bind time, so setting
        // onViewClickListener later still reaches rows already bound.
        holder.itemView.setOnClickListener { v -> onViewClickListener?.itemClick(v) }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgDepViewHolder {
        val inflater = LayoutInflater.from(context)
        val inflate = inflater.inflate(R.layout.item_org_dep, parent, false)
        return OrgDepViewHolder(inflate)
    }

    /**
     * Holds no view references; rows find their views by id on every bind.
     */
    class OrgDepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * 外面监听数据的回调接口
     */
    interface OnItemActionListener {
        fun itemClick(view: View)
        fun deleteClick(view: View)
    }
}
