package app.adapter

import ak.im.module.Emoticon
import ak.im.res.DrawableRes2
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import ak.im.utils.ViewUtils

/**
 * Grid adapter for emoticons. isChoose controls whether check boxes are shown on real emoticons.
 */
class EmoticonAdapter(var list: ArrayList<Emoticon>, var context: Context, var isChoose: Boolean) : BaseAdapter(){
    var restoreCheck= false
    /**
     * restoreCheck is only set to true here and never reset in this class. Every later getView
     * outside selection mode clears the check box.
     */
    fun changeStatus(){
        restoreCheck= true
        isChoose = !isChoose
        notifyDataSetChanged()
    }
    class EmoticonViewHolder(var view: View) {
        var img: ImageView = view.findViewById(R.id.img)
        var check: CheckBox = view.findViewById(R.id.check)
    }
    override fun getCount() = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var data = list[position]
        var view: View
        var viewHolder: EmoticonViewHolder
        // Reused views carry their holder in the tag, so there is no second findViewById.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.emoticon_list_layout, parent, false)
            viewHolder = EmoticonViewHolder(view)
            view.tag = viewHolder
        } else {
            view= convertView
            viewHolder = convertView.tag as EmoticonViewHolder
        }
        val emoticonId = data.id
        // entries without an id are placeholders; the first one is the "add" button
        if (emoticonId.isNullOrEmpty()){
            if (position == 0) {
                viewHolder.img.setImageResource(DrawableRes2.emoticon_add)
            } else {
                viewHolder.img.setImageResource(DrawableRes2.emoticon_place)
            }
            // Placeholders never show a check box, even in selection mode.
            ViewUtils.gone(viewHolder.check)
        } else {
            GlideImageManager.getInstance().displayEmoticon(data, viewHolder.img,false,DrawableRes2.emoticon_place)
            if (isChoose) {
                ViewUtils.visible(viewHolder.check)
            } else {
                ViewUtils.gone(viewHolder.check)
            }
        }
        // Outside selection mode, clears the check state that a reused view may still hold.
        if (restoreCheck && !isChoose){
            viewHolder.check.isChecked = false
        }
        return view
    }
}
