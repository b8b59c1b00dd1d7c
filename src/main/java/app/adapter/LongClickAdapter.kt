/*
 * Adapts a list of MsgLongClickMenuItem to a BaseAdapter, showing each item's content as text
 * beside an icon chosen by its op type. getView reuses convertView together with the
 * LongClickViewHolder stored in its tag, and it inflates a new row only when no view is given.
 * getImgIcon in the companion maps an op type to a drawable resource id, and it can be called
 * without an adapter instance.
 */
package app.adapter

import ak.im.module.MsgLongClickMenuItem
import ak.im.R
import ak.im.res.DrawableRes2
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * 长按消息菜单的适配器，每项显示图标和文字
 */
class LongClickAdapter : BaseAdapter {
    var list:ArrayList<MsgLongClickMenuItem>
    var context:Context
    constructor(list : ArrayList<MsgLongClickMenuItem> ,context: Context) : super() {
        this.list = list
        this.context = context
    }
    override fun getCount(): Int {
       return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var item = list[position]
        lateinit var viewHolder: LongClickViewHolder
        var rootView: View
        if (convertView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.new_long_click_adapter_layout, parent, false)
            viewHolder = LongClickViewHolder(rootView)
            // Storing the holder in the tag lets the reuse branch below skip findViewById. Any
            // convertView passed back is expected to carry this tag.
            rootView.tag = viewHolder
        } else {
            rootView = convertView
            viewHolder = convertView.getTag() as LongClickViewHolder
        }
        viewHolder.txt.text = item.content
        val content = item.content
        // Because content is item.content, the type 1 comparison in getImgIcon is always true
        // here, so such items get long_click_icon_8.
        val imgId =LongClickAdapter. getImgIcon(item,content)
        viewHolder.img.setImageResource(imgId)
        return rootView

    }

    class LongClickViewHolder(var view:View) {
        val img: ImageView = view.findViewById(R.id.img)
        val txt: TextView = view.findViewById(R.id.txt)
    }
    companion object {
         /**
          * Maps e.getmOpType() to an icon id. Types 19 and 20 share icon_4, 16 and 17 share
          * icon_5, and unlisted types return 0. Type 1 picks icon_8 when content equals e.content
          * and icon_2 otherwise.
          */
         fun getImgIcon(e:MsgLongClickMenuItem,content:String): Int {
            return when (e.getmOpType()) {
                0 -> DrawableRes2.long_click_icon_9
                1 -> if (content == e.content) DrawableRes2.long_click_icon_8 else DrawableRes2.long_click_icon_2
                2 -> DrawableRes2.long_click_icon_10
                10 -> DrawableRes2.long_click_icon_3
                11 -> DrawableRes2.long_click_icon_12
                13 -> DrawableRes2.long_click_icon_1
                6 -> DrawableRes2.long_click_icon_11
                5 -> DrawableRes2.long_click_icon_13
                19 -> DrawableRes2.long_click_icon_4
                20 -> DrawableRes2.long_click_icon_4
                7 -> DrawableRes2.long_click_icon_16
                18 -> DrawableRes2.long_click_icon_7
                16 -> DrawableRes2.long_click_icon_5
                17 -> DrawableRes2.long_click_icon_5
                8 -> DrawableRes2.long_click_icon_14
                14 -> DrawableRes2.long_click_icon_15
                9 -> DrawableRes2.long_click_icon_6
                21 -> DrawableRes2.long_click_icon_17
                // Type 22's icon comes from R.drawable, not DrawableRes2.
                22 -> R.drawable.long_click_icon_19
                else -> 0
            }


        }
    }
}
