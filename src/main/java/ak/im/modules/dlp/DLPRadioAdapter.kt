/*
 * Shows a list of strings as radio rows, replaced wholesale by addData, with selection tracked by
 * BaseSelectableAdapterAbs. In show mode, clicks are swallowed, so the selection cannot change.
 */
package ak.im.modules.dlp

import ak.im.ui.adapter.BaseSelectableAdapterAbs
import ak.im.ui.view.CustomTextView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import ak.im.R

class DLPRadioAdapter(private val context: Context, private val inShowMode:Boolean = false) :BaseSelectableAdapterAbs<DLPRadioAdapter.RadioViewHolder>() {
    private var items = mutableListOf<String>()

    fun addData(itemList:List<String>){
        items.clear()
        items.addAll(itemList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int =items.size

    override fun onClick(v: View) {
        if(inShowMode){
            return
        }
        super.onClick(v)
    }

    override fun onBindViewHolder(holder: RadioViewHolder, position: Int) {
        // The base class binding runs before this row's text and icon are set.
        super.onBindViewHolder(holder, position)
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioViewHolder {
        val inflater= LayoutInflater.from(context)
        val view =inflater. inflate(R.layout.item_radio,parent,false)
        return RadioViewHolder(view)
    }

    inner class RadioViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView),
        LayoutContainer {
        override val containerView: View?
            get() = itemView

        fun bind(position: Int) {
            val item= items[position]
            itemView.findViewById<CustomTextView>(R.id.tVTitle).text=item
            if(isSelected(position)){
                itemView.findViewById<ImageView>(R.id.iVRadio).setImageResource(R.drawable.ic_user_selected)
            }else if(!inShowMode)
                itemView.findViewById<ImageView>(R.id.iVRadio).setImageResource(R.drawable.ic_user_unselect)
        }

    }
}
