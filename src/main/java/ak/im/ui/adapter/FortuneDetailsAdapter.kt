/*
 * Shows a paged list of red packet records followed by one footer row whose text reflects the
 * loading state. Records come in through resetAllItems, which replaces the list, or addNewPage,
 * which appends to it. getItemCount adds the footer only when there are records, and
 * getItemViewType marks the position equal to items.size as the footer (type 2), with every other
 * position as a record (type 1). notifyLoading and notifyLoadComplete only change the status
 * field, so the footer text changes the next time the footer is bound.
 */
package ak.im.ui.adapter

import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.redpacket.RedPacketRecord
import ak.im.R

class FortuneDetailsAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<RedPacketRecord>
    private val inflater: LayoutInflater
    private val context: Context
    /**
     * The status starts as COMPLETE and is read only when the footer row is bound.
     */
    private var status: Status
    private var clickListener: View.OnClickListener? = null

    init {
        context = mContext
        items = ArrayList()
        inflater = LayoutInflater.from(mContext)
        status = Status.COMPLETE
    }

    /**
     * An empty page is ignored. The new rows are notified as one range. For example, 20 existing
     * rows plus 10 new ones gives notifyItemRangeInserted(20, 10).
     */
    fun addNewPage(items: ArrayList<RedPacketRecord>) {
        if (items.size > 0) {
            this.items.addAll(items)
            this.notifyItemRangeInserted(this.items.size - items.size, items.size)
        }
    }

    override fun getItemCount(): Int {
        var count = items.size
        // one extra row for the loading footer
        if (count > 0) {
            ++count
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 records, positions 0 to 4 are type 1 and position 5 is the footer, type 2.
        return if (position == items.size) 2 else 1
    }

    /**
     * No notify call is made here, so the caller must refresh the footer row for the new text to
     * appear.
     */
    fun notifyLoadComplete() {
        status = Status.COMPLETE
    }

    fun notifyLoading() {
        status = Status.LOADING
    }

    /**
     * Record type 2 is shown as a green "+" amount with the open text, and type 1 as a red "-"
     * amount with the send text. Any other type falls to the green "+" return text. The status
     * line checks type 3 before spanTime, so a type 3 record always reads as not all opened.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is ItemViewHolder) {
            val item = items[i]

            var txt: String?
            when (item.type) {
                2 -> {
                    holder.money.setTextColor(ContextCompat.getColor(context, R.color.red_packet_green))
                    // The amount is formatted through the x_yuan string with item.money, and the
                    // sign is placed in front of the whole formatted string.
                    holder.money.text = "+" + ResourceUtils.getString(context, R.string.x_yuan, item.money)
                    txt = ResourceUtils.getString(holder.date.context, R.string.open_red_packet)
                }
                1 -> {
                    holder.money.setTextColor(ContextCompat.getColor(context, R.color.red_packet_red))
                    holder.money.text = "-" + ResourceUtils.getString(context, R.string.x_yuan, item.money)

                    txt = ResourceUtils.getString(holder.date.context, R.string.send_red_packet)
                }
                else -> {
                    holder.money.setTextColor(ContextCompat.getColor(context, R.color.red_packet_green))
                    holder.money.text = "+" + ResourceUtils.getString(context, R.string.x_yuan, item.money)
                    txt = ResourceUtils.getString(holder.date.context, R.string.return_red_packet)
                }
            }
            holder.name.text = txt
            holder.date.text = item.time
            when {
                item.type == 3 -> holder.status.text = ResourceUtils.getString(holder.status.context, R.string.not_all_open)
                item.spanTime > 0.0 -> holder.status.text = ResourceUtils.getString(holder.status.context, R.string.total_x_all_open, item.num)
                else -> holder.status.text = ResourceUtils.getString(holder.status.context, R.string.total_x_not_all_open, item.num)
            }
        } else {
            (holder as LoadingViewHolder).status.setText(if (status == Status.LOADING) R.string.loading else R.string.load_complete)
        }
    }

    /**
     * Only view type 1 gets a record holder. Any other type gets the loading footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 1) {
            val view = inflater.inflate(R.layout.fortune_details_item, parent, false)
            holder = ItemViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.bottom_loading_txt, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    /**
     * The list is replaced in place and the whole adapter is refreshed, so the row count,
     * including the footer, is recomputed.
     */
    fun resetAllItems(items: ArrayList<RedPacketRecord>) {
        this.items.clear()
        this.items.addAll(items)
        this.notifyDataSetChanged()
    }

    fun setClickListener(l: View.OnClickListener) {
        clickListener = l
    }

    /**
     * The four text views are looked up once per inflated record row.
     */
    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v: View
        val name: TextView
        val date: TextView
        val money: TextView
        val status: TextView

        init {
            this.v = v
            name = v.findViewById(R.id.nameTV) as TextView
            date = this.v.findViewById(R.id.dateTV) as TextView
            money = this.v.findViewById(R.id.moneyTV) as TextView
            status = this.v.findViewById(R.id.statusTV) as TextView
        }
    }

    /**
     * The footer holder keeps only the text view that shows either the loading or the
     * load-complete string.
     */
    class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var v: View
        val status: TextView

        init {
            this.v = v
            status = v.findViewById(R.id.tv) as TextView
        }
    }

    enum class Status {
        EMPTY,
        LOADING,
        COMPLETE
    }

    companion object
}
