/*
 * Lists review items as rows showing a name, the allowed score range and an editable score, and
 * turns the edited scores back into protobuf MucReviewItems. The score field's tag points at the
 * bound item, and a text watcher copies typed text into that item's curScore.
 * getProtoReviewItemList therefore reflects the user's edits. allowGrade turns editing on,
 * makeItemLRPaddingZero removes side padding, and refreshData replaces the whole list.
 */
package app.adapter

import ak.im.module.ReviewIndexItem
import ak.im.utils.ResourceUtils

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat

import ak.im.R

class ReviewIndexAdapter(private val mContext: Context, l:List<ReviewIndexItem>):RecyclerView.Adapter<ReviewIndexAdapter.IndexViewHolder>(){

    /**
     * Copies the given items, so clearing mList in refreshData leaves the caller's list untouched.
     */
    val mList = arrayListOf<ReviewIndexItem>().apply { addAll(l) }  // clone
    var makeItemLRPaddingZero=false  // item 左右间距是否为0
    var allowGrade=false  // 是否允许评-评分

    /**
     * Set on touch to the item whose score field was touched.
     */
    var mEditIndex:ReviewIndexItem? = null

    override fun getItemCount(): Int = mList.size

    /**
     * Builds one message per row, in list order, carrying the item id and the current score as
     * edited.
     */
    fun getProtoReviewItemList():List<Akeychat.MucReviewItem>{
        val protoReviewItemList = arrayListOf<Akeychat.MucReviewItem>()
        mList.forEach { item->
            val builder = Akeychat.MucReviewItem.newBuilder()
            builder.itemId = item.id; builder.currentScore = item.curScore
            protoReviewItemList.add(builder.build())
        }
        return protoReviewItemList
    }

    fun refreshData(l:List<ReviewIndexItem>) {
        mList.clear(); mList.addAll(l)
        notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: IndexViewHolder, position: Int) {
        val item = mList[position]
        // Only left and right padding are zeroed; top and bottom keep their layout values.
        if(makeItemLRPaddingZero) holder.itemView.setPadding(0,holder.itemView.paddingTop,0,holder.itemView.paddingBottom)
        holder.tv1.text = item.index
        holder.tv2.text = ResourceUtils.getString(mContext,R.string.review_range_x,item.maxScore)
        holder.tv3.isEnabled = allowGrade
        // text
        holder.tv3.tag = null
        // The tag is null at this point, so any watcher on this field finds no item and does not
        // copy the bound text into one; an empty curScore clears the field.
        if(!TextUtils.isEmpty(item.curScore)) holder.tv3.text = item.curScore
        else holder.tv3.text = null
        // touch listener
        holder.tv3.setOnTouchListener { view, _ ->
            mEditIndex = view?.tag as ReviewIndexItem
            // Returns false so the touch is not consumed and the field can still take focus for
            // editing.
            false
        }
        // flag need
        holder.tv3.clearFocus()
        // add text change
        holder.tv3.addTextChangedListener(object : TextWatcher{
            // Writes only while the tag holds an item; a null editable is stored as an empty
            // string.
            override fun afterTextChanged(editable: Editable?) {
                (holder.tv3.tag as? ReviewIndexItem)?.curScore = editable?.toString() ?:""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Setting the tag last means only text changed after binding reaches the item.
        holder.tv3.tag = item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.review_info_index_item,parent,false)

        return IndexViewHolder(view)
    }

    class IndexViewHolder(itemView:View): RecyclerView.ViewHolder(itemView){
        val tv1: TextView = itemView.findViewById<View>(R.id.tv_1) as TextView
        val tv2: TextView = itemView.findViewById<View>(R.id.tv_2) as TextView
        val tv3: TextView = itemView.findViewById<View>(R.id.tv_3) as TextView
        init {
            // Scores are capped at 3 characters, so "100" fits but "1000" cannot be typed.
            tv3.filters= arrayOf(InputFilter.LengthFilter(3))
        }
    }
}
