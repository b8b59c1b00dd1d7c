/*
 * Offers the vote type choices for a vote with voteCount options: single choice, a multi-choice
 * entry for each count in between, and unlimited as the last. initItems builds the VoteOption list
 * once in the constructor, and selectOneItem moves the check. onBindViewHolder draws each option
 * and tags its row with it, so the one click listener from setmClick can tell which option was
 * tapped.
 */
package ak.im.ui.view;

import ak.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;

public class VoteTypeAdapter extends RecyclerView.Adapter<VoteTypeAdapter.VoteTypeHolder> {
    private LayoutInflater inflater;
    private ArrayList<VoteOption> items;
    private Context context;
    private int voteType;
    private int voteCount;
    private View.OnClickListener clickListener;

    public VoteTypeAdapter(Context context, int voteCount, int voteType) {
        this.context = context;
        // A count of -1 becomes two options: single and unlimited only.
        if (voteCount == -1) voteCount = 2;
        this.voteCount = voteCount;
        this.voteType = voteType;

        initItems();
    }

    private void initItems() {
        items = new ArrayList<>(voteCount);
        // For voteCount 4 and voteType 2, this loop builds indices 1 to 3 (single, multi 2, multi
        // 3) with index 2 selected. The block below then adds index 4 as unlimited. A count of 1
        // or less yields no options.
        for (int i = 0; i < voteCount - 1; i++) {
            VoteOption item = new VoteOption();
            item.index = i + 1;
            item.selected = voteType - 1 == i;
            item.description = getDescriptionByVoteType(i + 1, voteCount);
            items.add(item);
        }

        // the last option allows an unlimited number of choices
        if (voteCount >= 2) {
            VoteOption item1 = new VoteOption();
            item1.index = voteCount;
            item1.selected = voteType == voteCount;
            item1.description = getDescriptionByVoteType(voteCount, voteCount);
            items.add(item1);
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * Order of checks matters: type 1 is single even when voteCount is also 1, and only after that
     * is the top count read as unlimited.
     */
    public static String getDescriptionByVoteType(int voteType, int voteCount) {
        if (voteType == 1)
            return StringUtils.getStrByResId(R.string.vote_type_single);
        else if (voteType == voteCount)
            return StringUtils.getStrByResId(R.string.vote_type_multi_no_limit);
        else
            return  String.format(StringUtils.getStrByResId(R.string.vote_type_multi_x), voteType);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Checks only the item at position and clears all the others. It does not notify the adapter,
     * so the caller must refresh the list.
     */
    public void selectOneItem(int position) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            items.get(i).selected = i == position;
        }
    }

    @Override
    public VoteTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.vote_type_item, parent, false);
        return new VoteTypeHolder(root);
    }

    public void setmClick(View.OnClickListener mClick) {
        this.clickListener = mClick;
    }

    @Override
    public void onBindViewHolder(VoteTypeHolder holder, int position) {
        VoteOption option = items.get(position);
        // Stores the bound position on the option, so a click handler reading the row tag knows
        // where the option sits.
        option.position = position;
        holder.descriptionView.setText(option.description);
        if (option.selected)
            holder.checkView.setImageResource(R.drawable.content_checkbox_focused);
        else holder.checkView.setImageResource(R.drawable.content_checkbox_empty);
        holder.root.setTag(option);
        holder.root.setOnClickListener(clickListener);
    }

    public static class VoteOption {
        public int index;
        public boolean selected;
        public String description;
        public int position;
    }

    public static class VoteTypeHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        ImageView checkView;
        View root;

        public VoteTypeHolder(View itemView) {
            super(itemView);
            descriptionView = itemView.findViewById(R.id.tv_vote_type_des);
            checkView = itemView.findViewById(R.id.iv_vote_type_select);
            // The ticket label from the shared layout is hidden on every row here.
            itemView.findViewById(R.id.tv_vote_x_ticket).setVisibility(View.GONE);
            root = itemView;
        }
    }
}
