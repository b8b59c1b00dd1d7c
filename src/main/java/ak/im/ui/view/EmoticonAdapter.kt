/*
 * Feeds a list of Emoticon items to an AdapterView, one row per list entry, reusing recycled row
 * views through a ViewHolder kept in each view's tag and handing each row's image view to
 * GlideImageManager for loading.
 */
package ak.im.ui.view

import ak.im.module.Emoticon
import ak.im.res.DrawableRes2
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import java.util.ArrayList

class EmoticonAdapter// 数据集
(
        //adapter中的数据集合

        var list: ArrayList<Emoticon>,
        // 上下文
        var context: Context) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    // The item id is the position itself, so an item's id changes whenever the list is reordered.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Inflates a new row only when convertView is null and caches its image view in the tag; a
    // recycled row reuses the cached holder, and the image is reloaded for the new position every
    // time either way.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val emoticon = list[position]
        val viewHolder: ViewHolder
        val view: View
        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.emoticon_adapter_layout, null)
            viewHolder.delete =  view.findViewById(R.id.img)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        GlideImageManager.getInstance().displayEmoticon(emoticon, viewHolder.delete, false, DrawableRes2.emoticon_place)

        return view
    }

    // 用于显示表情的控件
    inner class ViewHolder {
        /**
         * Holds the image view from R.id.img that displayEmoticon fills for this row.
         */
        var delete: ImageView? = null
    }
}
