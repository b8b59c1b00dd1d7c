/*
 * Feeds complaint images to a BaseAdapter host. Each list entry is either an image path or the
 * ComplainSubmitActivity.ADD marker. The marker row starts image selection, and image rows show a
 * delete control that calls back into the activity with the row position. The adapter holds no
 * state beyond the public list it was given, so the activity adds and removes entries through that
 * list.
 */
package app.adapter

import ak.im.res.ActionConstants
import ak.im.res.DrawableRes2
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.ComplainSubmitActivity
import ak.im.utils.AkeyChatUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import ak.im.utils.gone
import ak.im.utils.visible

class ComplainImageAdapter(
    val activity: ComplainSubmitActivity,
    var list: ArrayList<String>,
    var context: Context
) : BaseAdapter() {


    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses convertView and the holder stored in its tag when one is given; otherwise it inflates
     * the layout and stores a new holder in the tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val path = list[position]
        val view: View
        val holder: ImageViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(
                R.layout.complain_adapter_layout,
                parent, false
            )
            holder = ImageViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ImageViewHolder
        }
        holder.img.tag = path
        if (ComplainSubmitActivity.ADD == path) {
            holder.img.setImageResource(DrawableRes2.emoticon_add)
            holder.img.setOnClickListener {
                // Requests 8 - (list.size - 1) images. With the ADD entry plus 3 paths, size 4
                // gives 8 - 3 = 5.
                AkeyChatUtils.startSelectImageActivity(
                    activity.iBaseActivity,
                    ActionConstants.complainPurposeKey,
                    8 - (list.size - 1)
                )
            }
            // Both branches clear or replace the listeners, because the view may be recycled from
            // the other kind of row.
            holder.check.setOnClickListener(null)
            holder.check.gone()
        } else {
            //图片表示
            GlideImageManager.getInstance().displayImage(path, holder.img)
            holder.check.visible()
            holder.img.setOnClickListener(null)
            // The lambda captures position at bind time, so the delete targets the index this row
            // was bound with.
            holder.check.setOnClickListener {
                activity.deleteChoosedImg(position)
            }

        }


        return view
    }


    class ImageViewHolder(var view: View) {
        val img: ImageView
        val check: View

        init {
            img = this.view.findViewById(R.id.img)
            check = this.view.findViewById(R.id.delete)
        }

    }

}
