/*
 * Shows LanItemData rows in a RecyclerView, each with a current name, an optional local name and
 * an icon. Rows whose status is true are drawn in main_green with the icon visible; the others use
 * black and gray text with the icon gone. The LanItemClick passed in supplies the Context used for
 * inflating and for colors, and it receives the clicked position. Every row uses the single view
 * type 0 and LanViewHolder.
 */
package app.adapter

import ak.im.module.LanItemClick
import ak.im.module.LanItemData
import ak.im.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils

class LanItemAdapter(private val content:LanItemClick, private val list:ArrayList<LanItemData>):
        RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    inner class LanViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val lan_local = itemView.findViewById<TextView>(R.id.lan_local)
        val lan_current = itemView.findViewById<TextView>(R.id.lan_current)
        val icon = itemView.findViewById<ImageView>(R.id.lan_system_icon)
        val root = itemView.findViewById<View>(R.id.lan_root)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemData = list[position]
        // The cast holds because onCreateViewHolder only ever creates LanViewHolder.
        val lanViewHolder = holder as LanViewHolder
        lanViewHolder.lan_current.text = itemData.current_name
        lanViewHolder.lan_local.text = itemData.local_name
        // An empty local_name hides the view with gone, so it takes no space. The other branch
        // sets it visible again because recycled holders may come from a row where it was hidden.
        if(itemData.local_name.isEmpty()){
            ViewUtils.gone(lanViewHolder.lan_local)
        }else{
            ViewUtils.visible(lanViewHolder.lan_local)
        }
        if(itemData.status){
            ViewUtils.visible(lanViewHolder.icon)
            lanViewHolder.lan_current.setTextColor(content.getContext().resources.getColor(R.color.main_green))
            lanViewHolder.lan_local.setTextColor(content.getContext().resources.getColor(R.color.main_green))
        } else{
            ViewUtils.gone(lanViewHolder.icon)
            lanViewHolder.lan_current.setTextColor(content.getContext().resources.getColor(
                R.color.bonchat_text_black))
            lanViewHolder.lan_local.setTextColor(content.getContext().resources.getColor(R.color.bonchat_txt_gray))
        }
        // The listener is replaced on each bind and reports the position bound here.
        lanViewHolder.root.setOnClickListener { content.onItemClick(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(content.getContext()).inflate(R.layout.lan_item_layout,parent,false)
        return LanViewHolder(v)
    }

}
