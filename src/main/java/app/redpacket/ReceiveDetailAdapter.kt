package app.redpacket

import ak.im.R
import ak.im.ui.view.CustomTextView
import ak.im.utils.DateUtils
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.extensions.LayoutContainer
import ak.im.utils.UserNameUtils

/**
 * 红包领取记录适配器
 **/
class ReceiveDetailAdapter(private val mContext:Context,private val mGroup:String?): androidx.recyclerview.widget.RecyclerView.Adapter<ReceiveDetailAdapter.ReceiveDetailViewHolder>() {

    /**
     * Created on first access. It holds the rows shown, replaced wholesale by addAll.
     */
    private val items by lazy { arrayListOf<RedPacketOpenRecord>() }

    /**
     * A null or empty list is ignored, so the previous rows stay visible. Any other list replaces
     * all rows.
     */
    fun addAll(list: List<RedPacketOpenRecord>?) {
        if(list == null || list.isEmpty()) return
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ReceiveDetailViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ReceiveDetailViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param i The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: ReceiveDetailViewHolder, i: Int) {
        holder.bindingItem(items,i,mGroup)
    }


    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiveDetailViewHolder {
        return ReceiveDetailViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_receive_detail,parent,false))
    }


    /**
     * The row view also serves as the LayoutContainer container.
     */
    class ReceiveDetailViewHolder(itemView: View):
            androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView),LayoutContainer{

        override val containerView: View?
            get() = itemView

        /**
         * 拿到红包记录
         * @param list 全部红包记录
         * @param index 当前 index ，用来利用全部取对应的UI
         * @param group 所属群id，也就是 username，可能值 为空
         */
        fun bindingItem(list:List<RedPacketOpenRecord>,index:Int,group:String? = null){
            val temp = list[index]
            var name:String
            name = if(group.isNullOrEmpty()){
                ResourceUtils.getString(itemView.context, R.string.ylt_red_packet_opened)
            }else{
                UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(temp.userName, group)
            }
            itemView.findViewById<CustomTextView>(R.id.mTVShowName).text = name
            // updateTime must match "yyyy-MM-dd HH:mm:ss"; it is shown as "MM-dd HH:mm".
            itemView.findViewById<CustomTextView>(R.id.mTVTime).text = DateUtils.getDate(DateUtils.str2Long(temp.updateTime,"yyyy-MM-dd HH:mm:ss"),"MM-dd HH:mm")
            // The amount is converted to Float for the x_yuan format string.
            itemView.findViewById<CustomTextView>(R.id.mTVMoney).text = ResourceUtils.getString(itemView.context, R.string.x_yuan,temp.money.toFloat())
        }

    }
}
