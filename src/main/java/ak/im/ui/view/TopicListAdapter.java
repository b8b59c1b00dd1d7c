/*
 * Shows topics as single text rows in a RecyclerView, each carrying its AKTopic as tag and all
 * sharing one click listener. refreshTopics replaces the content in place and notifies, so the
 * list object passed to the constructor is the one that changes.
 */
package ak.im.ui.view;

import ak.im.module.AKTopic;
import ak.im.utils.AkeyChatUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;

public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.TopicViewHolder> {

    private ArrayList<AKTopic> topics;
    private LayoutInflater inflater;

    private View.OnClickListener clickListener;

    public TopicListAdapter(Context ctx, ArrayList<AKTopic> topics) {
        this.topics = topics;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicViewHolder(inflater.inflate(R.layout.text_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        AKTopic topic = topics.get(position);
        holder.topicView.setText(topic.topic);
        // The listener is read at bind time, so setClickListener reaches only rows bound after it
        // is called.
        holder.topicView.setOnClickListener(clickListener);
        holder.topicView.setTag(topic);

        holder.topicView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void refreshTopics(ArrayList<AKTopic> newTopics) {
        // When there is no list yet, a copy is taken.
        if (topics == null) {
            topics = new ArrayList<AKTopic>(newTopics);
        } else {
            // Copying before clear keeps the data when newTopics is the same list as topics;
            // clearing first would empty both.
            ArrayList<AKTopic> copy = new ArrayList<AKTopic>(newTopics);
            topics.clear();
            topics.addAll(copy);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    protected static class TopicViewHolder extends RecyclerView.ViewHolder {
        TextView topicView;


        private TopicViewHolder(View itemView) {
            super(itemView);
            topicView = (TextView) itemView.findViewById(R.id.tv_op_item);

            // Width is forced to match the parent, so the text view that holds the click listener
            // spans the whole row.
            ViewGroup.LayoutParams layoutParams = topicView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topicView.setLayoutParams(layoutParams);

            AkeyChatUtils.setTextColor(topicView, R.color.topic_color);
            // The one-argument setTextSize uses sp units, so 16 follows the system font scale.
            topicView.setTextSize(16);
        }
    }
}
