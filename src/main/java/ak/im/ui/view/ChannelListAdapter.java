/*
 * RecyclerView adapter that shows AKChannel rows with a nick and an avatar loaded through
 * GlideImageManager. It also provides alphabetic section helpers keyed on the first character of
 * each channel's sort letters. Clicks on every row go to one shared listener, which can read the
 * bound channel from the item view's tag. refreshData either adopts a new list or copies its
 * contents into the list already held.
 */
package ak.im.ui.view;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.Log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道列表
 */
public class ChannelListAdapter extends RecyclerView.Adapter {

    private View.OnClickListener clickListener;
    private List<AKChannel> channels;
    private Context context;
    private LayoutInflater inflater;

    public ChannelListAdapter(Context context, ArrayList<AKChannel> channels) {
        this.context = context;
        this.channels = channels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return channels == null ? 0 : channels.size();
    }

    /**
     * Linear scan for the first index whose sort letters start with the section character, or -1
     * if none does. For sort letters "B","C","C" and section 'C' it returns 1. An empty sort
     * string makes charAt(0) throw.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = channels.get(i).getSortLetters();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    public int getSectionForPosition(int position) {
        // Returns the first sort character widened to int, so 'C' gives 67; getPositionForSection
        // compares against the same value.
        return channels.get(position).getSortLetters().charAt(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
        AKChannel channel = channels.get(position);
        viewHolder.nameView.setText(channel.nick);
        GlideImageManager.getInstance().displayChannel(channel.avatarKey,viewHolder.avatarView);
        // Lets the shared click listener tell which channel was tapped.
        viewHolder.itemView.setTag(channel);
        // The listener is read at bind time, so rows bound before setClickListener runs keep a
        // null listener until they are bound again.
        viewHolder.itemView.setOnClickListener(clickListener);

        // The row is the first of its letter group when its position equals the first index found
        // for its section character.
        int section = getSectionForPosition(position);
        int num = getPositionForSection(section);
        //当前位置 == 首次出现的位置，第一个首次出现
        if (position == num) {
            viewHolder.alphabeticLayout.setVisibility(View.GONE);
        } else {
            viewHolder.alphabeticLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null root means the item layout's root layout parameters are not
        // resolved against the RecyclerView.
        return new ChannelViewHolder(inflater.inflate(R.layout.simple_user_item, null));
    }

    public void refreshData(ArrayList<AKChannel> newChannels) {
        // A null update is ignored and the current rows stay on screen.
        if (newChannels == null) {
            Log.w("ChannelListAdapter", "channel is null cancel update");
            return;
        }
        // The first non-null list, or the held list itself, is adopted by reference; other updates copy into it.
        if (channels == null || channels == newChannels) {
            this.channels = newChannels;
        } else {
            // Clearing and refilling changes the list object that was first adopted, so whoever
            // supplied that list sees the new contents too.
            channels.clear();
            channels.addAll(newChannels);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView avatarView;
        View itemView;
        LinearLayout alphabeticLayout;
        TextView alphabeticView;
        public ChannelViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_nick);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            // A default image is shown until displayChannel in onBindViewHolder replaces it.
            avatarView.setImageResource(R.drawable.ic_default_channel);
            alphabeticLayout = (LinearLayout) itemView.findViewById(R.id.ll_alphabetic);
            alphabeticView = (TextView) itemView.findViewById(R.id.tv_alphabetic);
            this.itemView = itemView;
        }
    }
}
