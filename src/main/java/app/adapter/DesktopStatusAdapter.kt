/*
 * Shows each desktop status entry as a row in a RecyclerView, picking a rounded background by the
 * row's place so consecutive rows read as one card. The activity passed in is used both as the
 * context for inflating and loading drawables and as the target of click callbacks. Tapping a row
 * calls showDealDialog with that entry, and tapping the other-device link calls toManager. The
 * account's showOtherDevice flag decides whether that link appears, and only on the last row.
 */
package app.adapter

import ak.im.sdk.manager.AccountManager2
import ak.im.ui.activity.DeskTopListActivity
import ak.im.utils.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import ak.im.R
import ak.im.utils.ViewUtils

class DesktopStatusAdapter(
        private val content: DeskTopListActivity,
        private val list: List<Akeychat.DesktopStatusInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = list[position]
        val viewholder = holder as DesktopViewHolder
        Log.d("lwxd", info.toString())
        //如果只有一台则使用完整圆角背景
        if (list.size == 1) {
            // With a single row, that row is also the last one, so it alone decides whether the
            // other-device link shows.
            if (AccountManager2.getInstance().showOtherDevice)
                ViewUtils.visible(viewholder.other_device)
            else
                ViewUtils.gone(viewholder.other_device)
            viewholder.layout.background = AppCompatResources.getDrawable(content, R.drawable.bg_white_12)
        } else {
            // With several rows, the first gets a top-rounded background, the last a
            // bottom-rounded one, and the rest none. For example, with 3 rows, row 0 is top, row 1
            // is plain and row 2 is bottom.
            viewholder.layout.background = if (position == 0) {
                // Each branch sets visibility itself, so a row never keeps a link state from an
                // earlier bind.
                ViewUtils.gone(viewholder.other_device)
                AppCompatResources.getDrawable(content, R.drawable.bg_white_12_top)

            } else if (position == list.size - 1) {
                //其他设备入口只在最后一项按需显示
                if (AccountManager2.getInstance().showOtherDevice)
                    ViewUtils.visible(viewholder.other_device)
                else
                    ViewUtils.gone(viewholder.other_device)

                AppCompatResources.getDrawable(content, R.drawable.bg_white_12_bottom)
            } else {
                ViewUtils.gone(viewholder.other_device)
                AppCompatResources.getDrawable(content, R.drawable.bg_white_12_no)
            }
        }
        viewholder.nameView.text = info.appDeviceName
        viewholder.typeView.text = info.platformVersion
        // Listeners are set again on each bind so they capture this row's entry.
        viewholder.layout.setOnClickListener {
            content.showDealDialog(info)
        }

        viewholder.other_device.setOnClickListener {
            content.toManager()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.desktop_list_layout, parent, false)
        return DesktopViewHolder(view)
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * same position; onCreateViewHolder ignores the type.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class DesktopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val typeView = itemView.findViewById<TextView>(R.id.type)
        val layout = itemView.findViewById<LinearLayout>(R.id.root)
        val other_device = itemView.findViewById<TextView>(R.id.other_device)
    }
}
