/*
 * Shows one group review: a header row followed by one row per reviewer result taken from info.
 * Each reviewer row pairs that reviewer's scored items with the review's base item list by
 * position. The name and maximum score come from the base item, and the id and current score from
 * the reviewer. The resulting ReviewIndexItems are shown in a nested ReviewIndexAdapter, so
 * adapter position p maps to results[p - 1].
 */
package app.adapter

import ak.im.module.Group
import ak.im.module.ReviewIndexItem
import ak.im.sdk.manager.GroupManager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat

import ak.im.R

class ReviewDetailAdapter(private val mContext: Context, private var info: Akeychat.MucReviewInfo,
                          val group: Group): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Type 0 is the header at position 0, and type 1 is every reviewer row.
     */
    private var headerViewType = 0
    private val itemViewType = 1
    private val inflater:LayoutInflater = LayoutInflater.from(mContext)
    private var clickListener:View.OnClickListener?=null

    /**
     * With 3 results this returns 4, one header plus 3 rows; with no results it returns 0, so the
     * header is hidden as well.
     */
    override fun getItemCount(): Int { var itemSize = results?.size!!
        if(itemSize>0) itemSize+=1 // plus header
        return itemSize
    }

    override fun getItemViewType(position: Int): Int { return if(position==0) headerViewType else itemViewType }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header has no data to bind.
        if(position==0){  }
        else {
            val arrayList = arrayListOf<ReviewIndexItem>()
            // index advances in step with the reviewer's items, so the i-th scored item takes the
            // name and maxScore of the i-th base item.
            var index = 0; val baseItem = info.mucReviewItemListList
            results?.get(position-1)?.mucReviewItemListList?.forEach {
                val max = baseItem[index].maxScore
                val item_id=it.itemId; val itemName = baseItem[index].name; val current = it.currentScore
                val reviewIndexItem = ReviewIndexItem (item_id,itemName,max,current)
                arrayList.add(reviewIndexItem); index++
            }
            val viewHolder = holder as ReviewItemViewHolder
            // Shows the reviewer's display name in this group, followed by a colon.
            viewHolder.name.text = GroupManager.getInstance().getDisplayNickForGroupMember(group, results?.get(position-1)?.reviewer, viewHolder.name.context)+":"
            viewHolder.reviewIndexCollectionRV.run {
                // A recycled holder keeps its nested adapter, so only the first bind creates one
                // and later binds swap in the new items.
                if(adapter==null) { adapter = ReviewIndexAdapter(mContext,arrayList); layoutManager= LinearLayoutManager(mContext) }
                else (adapter as ReviewIndexAdapter).refreshData(arrayList)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType==headerViewType) {
            val view = inflater.inflate(R.layout.review_details_index_header_layout, parent, false)
            return HeaderViewHolder(view)
        }
        else {
            val view = inflater.inflate(R.layout.review_collection_item, parent, false)
            return ReviewItemViewHolder(view)
        }
    }

    fun setClickListener(l: View.OnClickListener){clickListener = l}

    /**
     * Read once from info when the adapter is built; getItemCount and onBindViewHolder both index
     * into it.
     */
    private var results: List<Akeychat.UserMucReviewResult>? = info.result.userReviewResultListList

    class HeaderViewHolder(internal var v: View):RecyclerView.ViewHolder(v){

    }

    class ReviewItemViewHolder(internal var v: View):RecyclerView.ViewHolder(v){
        var name: TextView = v.findViewById(R.id.tv_name)
        var reviewIndexCollectionRV: RecyclerView = v.findViewById(R.id.rv_review_collection)
    }
}
