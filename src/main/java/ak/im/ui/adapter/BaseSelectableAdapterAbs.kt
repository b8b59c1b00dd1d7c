package ak.im.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows can be picked by a tap: in SINGLE mode a tap picks that row only, in
 * MULTIPLE mode it adds the row to the picked ones or takes it out. Subclasses call
 * super.onBindViewHolder so the row answers taps, and draw it by isSelected.
 */
abstract class BaseSelectableAdapterAbs<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>(), View.OnClickListener {

    enum class SelectMode { SINGLE, MULTIPLE }

    var selectMode = SelectMode.SINGLE

    /** Positions of the picked rows, in the order they were picked. */
    val selectedPositions = mutableListOf<Int>()

    fun isSelected(position: Int): Boolean = position in selectedPositions

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val position = v.tag as? Int ?: return
        if (selectMode == SelectMode.SINGLE) {
            selectedPositions.clear()
            selectedPositions.add(position)
        } else if (!selectedPositions.remove(position)) {
            selectedPositions.add(position)
        }
        notifyDataSetChanged()
    }
}
