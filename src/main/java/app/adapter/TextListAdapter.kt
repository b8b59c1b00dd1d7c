/*
 * Shows a list of strings as uniformly styled, clickable rows. Each bind stores the row's string
 * as the item view's tag. Every row shares the one click listener passed in, so that listener
 * reads the tag to learn which text was tapped.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.EmojiHandler
import ak.im.R

/**
 * 普通文字的列表显示的adapter
 */
class TextListAdapter(mContext:Context, private val mList:List<String>,private var clickListener:View.OnClickListener)
    :RecyclerView.Adapter<TextListAdapter.TextViewHolder>(){
    private val context = mContext
    override fun getItemCount(): Int {
        return mList.size
    }
    /**
     * Returns the same list the adapter was built with, not a copy.
     */
    fun getMList():List<String>{
        return mList
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        // Rows are read straight from the constructor list, so the caller must notify the adapter
        // after changing it.
        val itemStr = mList[position]
        holder.tv1.text = itemStr
        holder.itemView.tag = itemStr
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.txt_item,parent,false)
        return TextViewHolder(view, clickListener)
    }

    class TextViewHolder(itemView: View, clickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView){
        val tv1 = itemView.findViewById<View>(R.id.tv_title) as TextView
        /**
         * Styling and the click listener are applied once per created holder rather than on each
         * bind, since they do not depend on the row's text. The vertical centering applies only
         * when the text view sits in a LinearLayout.
         */
        init {
            itemView.setBackgroundResource(R.drawable.clickable_background)
            itemView.setOnClickListener(clickListener)
            itemView.minimumHeight = itemView.context.resources.getDimensionPixelSize(R.dimen.select_view_min_height)
            tv1.setBackgroundColor(EmojiHandler.getColor(tv1.context,R.color.transparent_absolute))
            tv1.setTextColor(EmojiHandler.getColor(tv1.context,R.color.zhf_black_3))
            val layoutParam = tv1.layoutParams
            if(layoutParam is LinearLayout.LayoutParams)
                layoutParam.gravity = Gravity.CENTER_VERTICAL
            tv1.textSize = 14f
        }
    }
}
