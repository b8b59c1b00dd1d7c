/*
 * Displays red packet theme thumbnails from a list that addData replaces as a whole, drawing a
 * border on the one at selectedPosition. Every row shares one click listener and carries its theme
 * as the view tag, so the listener reads the clicked theme from the view; setThemeSelected moves
 * the border by matching a theme against the list.
 */
package ak.im.ui.adapter

import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.RoundImageView
import ak.im.R

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.redpacket.RedPackageTheme

class RedPackageThemeAdapter(private val context: Context):RecyclerView.Adapter<RedPackageThemeAdapter.ThemeViewHolder>(){
    class ThemeViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)


    private var itemClickListener:View.OnClickListener ?= null
    /**
     * Starts at 0, so the first theme is bordered until setThemeSelected finds a match.
     */
    private var selectedPosition = 0

    private val themes = mutableListOf<RedPackageTheme>()

    fun addData(redPackageThemeList:List<RedPackageTheme>){
        themes.clear()
        themes.addAll(redPackageThemeList)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onCLickListener:View.OnClickListener){
        itemClickListener = onCLickListener
    }

    /**
     * Matches by equals; on null or no match, the selection and the views stay unchanged. A match
     * refreshes the whole list so the old border is redrawn without it.
     */
    fun setThemeSelected(redPackageTheme: RedPackageTheme?){
        themes.forEachIndexed { index, item ->
            if(item == redPackageTheme) {
                selectedPosition = index
                notifyDataSetChanged()
            }
        }
    }

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        holder.itemView.setOnClickListener(itemClickListener)
        GlideImageManager.getInstance().displayImage(themes[position].url.x0,R.drawable.ic_default_red_packet_thumb,
            holder.itemView.findViewById<RoundImageView>(R.id.mIVReadPackageThumb)
        )
        // Set on every bind so a reused view drops the border from its previous position.
        holder.itemView.findViewById<RoundImageView>(R.id.mIVReadPackageThumb).mBorderExist = position == selectedPosition
        holder.itemView.tag = themes[position]
    }

    override fun getItemCount(): Int {
        return themes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        return ThemeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_redpackage_theme,parent,false))
    }


}
