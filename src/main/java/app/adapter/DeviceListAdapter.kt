/*
 * Lists devices under two title rows, with the master device first and then the authorized
 * devices. Position 0 holds the master title, position 1 holds list[0], position 2 holds the
 * authorized title, and positions 3 onward hold list[1] onward. getItemCount, getItemViewType and
 * onBindViewHolder all assume this layout. Device rows store their list index in the row tag for
 * the shared click listener, and their arrow opens DeviceDetailActivity.
 */
package app.adapter

import ak.im.DeviceDetailActivity
import ak.im.module.DeviceBean
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ak.im.R
import ak.im.utils.ViewUtils

class DeviceListAdapter(private val content: Context, private val list: ArrayList<DeviceBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This listener is shared by every device row; it tells rows apart by the index stored in the
     * row tag.
     */
    var onClickListener: View.OnClickListener? = null

    override fun getItemCount(): Int {
        // Two or more devices need both title rows, one device needs only the master title, and an
        // empty list shows nothing. For example, 3 devices give 5 rows, and 1 device gives 2 rows.
        return if (list.size > 1) {
            list.size + 2
        } else if(list.size>0) {
            list.size + 1
        } else
            0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 1) {
            //减去前面标题行的数量
            val index = when {
                // Rows from position 3 on sit below both titles, and position 1 sits below one.
                // For example, position 4 maps to list[2] and position 1 maps to list[0].
                position >= 3 -> {
                    position - 2
                }
                else -> {
                    position - 1
                }
            }
            val bean = list[index]
            val viewHolder = (holder as DeviceViewHolder)
            viewHolder.bindData(bean)
            // The index is stored in the tag so onClickListener can find the bean for the tapped
            // row.
            viewHolder.itemView.tag = index
            viewHolder.itemView.setOnClickListener(onClickListener)
            viewHolder.arrow.setOnClickListener {
                val intent = Intent(content, DeviceDetailActivity::class.java)
                intent.putExtra("deviceBean", bean)
                content.startActivity(intent)
            }
        } else {
            (holder as TitleViewHolder).title.setText(
                    when (position) {
                        // Position 0 is the master title, and the only other title position is 2.
                        0 -> {
                            ResourceUtils.getString(content, R.string.master_device)
                        }
                        else -> {
                            ResourceUtils.getString(content, R.string.authorized_device)
                        }
                    }
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(content).inflate(R.layout.device_list, parent, false)
                DeviceViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(content).inflate(R.layout.device_list_title, parent, false)
                TitleViewHolder(view)
            }
        }
    }

    fun setOnItemClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }

    /**
     * Type 0 is a title row and type 1 is a device row; positions 0 and 2 are the titles.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            2 -> 0
            else -> 1
        }
    }


    inner class TitleViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title:TextView = itemView.findViewById(R.id.title)
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var time:TextView = itemView.findViewById(R.id.time)
        var ip:TextView = itemView.findViewById(R.id.ip)
        var name:TextView = itemView.findViewById(R.id.name)
        var arrow:ImageView = itemView.findViewById(R.id.arrow)
        var version:TextView = itemView.findViewById(R.id.version)
        var online:TextView = itemView.findViewById(R.id.online)

        fun bindData(bean: DeviceBean) {
            time.text = bean.deviceTime
            ip.text = bean.deviceIp
            name.text = bean.deviceName
            Log.i("DeviceListAdapter", "version is ${bean.appVersion}")
            //格式化一下version，只保留前三位以.分割的字符
            version.text = if(bean.appVersion.isNotEmpty() && bean.appVersion.contains("."))bean.appVersion.split(".").let {
                if (it.size > 2) {
                    "${it[0]}.${it[1]}.${it[2]}"
                } else {
                    bean.appVersion
                }
            } else bean.appVersion
            // The online marker shows only for online devices.
            if (bean.isOnline) {
                ViewUtils.visible(online)
            } else {
                ViewUtils.gone(online)
            }
        }
    }

}
