/*
 * Shows a list of text labels in a RecyclerView, one item_labels row each, with a delete icon that
 * shows or hides depending on showDelete. Either addData overload replaces the whole list. The
 * item and delete listeners are attached to every row on bind, and the view tags let one shared
 * listener tell which row was tapped.
 */
package app.adapter

import ak.im.module.LabelInfoBean
import ak.im.R
import ak.im.ui.view.EmojiconTextView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import ak.im.utils.ViewUtils

class LabelAdapter(private val context: Context, private val showDelete:Boolean = false)
    : RecyclerView.Adapter<LabelAdapter.LabelViewHolder>() {

    private var itemClickListener: View.OnClickListener? = null
    private var deleteClickListener: View.OnClickListener? = null

    /**
     * Holds Any because the JSONArray overload adds the array's raw elements; only String elements
     * are shown as text.
     */
    private val labels = mutableListOf<Any>()

    /**
     * A null array leaves the current labels untouched; otherwise the list is replaced as a whole,
     * not appended to.
     */
    fun addData(array: JSONArray?) {
        if(array!=null) {
            labels.clear()
            labels.addAll(array.toMutableList())
            notifyDataSetChanged()
        }
    }

    fun addData(list: List<String>?) {
        if(list!=null) {
            labels.clear()
            labels.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = labels.size

    fun setOnDeleteClickListener(onCLickListener: View.OnClickListener) {
        this.deleteClickListener = onCLickListener
    }

    fun setOnItemClickListener(onCLickListener: View.OnClickListener) {
        this.itemClickListener = onCLickListener
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {

        // A non-String element gives null here, so the row shows no text and its LabelInfoBean
        // carries a null label.
        val label = labels[position] as? String

        holder.itemView.findViewById<EmojiconTextView>(R.id.tvLabel).text = label
        holder.itemView.setOnClickListener(itemClickListener)

        if(showDelete) {
            ViewUtils.visible(holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel))
        }
        else {
            ViewUtils.gone(holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel))
        }
        holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).setOnClickListener(deleteClickListener)
        holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).tag = position /* 标记当前的 item 对应 position */
        // The row tag pairs the label with its position, so the item click listener can read both
        // from the clicked view.
        holder.itemView.tag = LabelInfoBean(label,position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_labels, parent, false)
        return LabelViewHolder(view)
    }

    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
