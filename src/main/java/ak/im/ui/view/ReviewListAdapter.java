/*
 * Shows a group's review list in a RecyclerView from a private copy of the given reviews. Each
 * bound row resolves the originator's display name through the group's member list, falling back
 * to the raw name, and loads the avatar through GlideImageManager. Tapping a row starts
 * ReviewInfoActivity with the review id and the group's simple name. deleteOneItem removes a
 * review from the copy and tells the adapter, so the list animates the removal.
 */
package ak.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.ui.activity.ReviewInfoActivity;
import ak.im.utils.ResourceUtils;
import ak.im.utils.UserNameUtils;

/**
 * The reviews of a group: per row the subject, who started it (avatar and name) and whether it is
 * still running. A tap opens the review.
 */
public class ReviewListAdapter extends RecyclerView.Adapter<ReviewListAdapter.ReviewHolder> {
    private final List<Akeychat.MucReviewInfo> reviews;
    private final Activity activity;
    private final Group group;

    public ReviewListAdapter(List<Akeychat.MucReviewInfo> reviews, Activity activity, Group group) {
        // Copied, so later removals leave the caller's list untouched and the caller's changes do
        // not reach the adapter.
        this.reviews = new ArrayList<>(reviews);
        this.activity = activity;
        this.group = group;
    }

    /** Drops the review with this id, if it is listed. */
    public void deleteOneItem(long reviewId) {
        // Stops at the first matching id; an unknown id changes nothing.
        for (int i = 0; i < reviews.size(); i++) {
            if (reviews.get(i).getMucReviewId() == reviewId) {
                reviews.remove(i);
                // Tells the RecyclerView which row went, so it animates that row rather than
                // rebinding every row.
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public ReviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReviewHolder(LayoutInflater.from(activity).inflate(R.layout.review_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewHolder holder, int position) {
        Akeychat.MucReviewInfo info = reviews.get(position);
        holder.subjectView.setText(info.getSubject());
        String originator = info.getOriginator();
        GroupUser member = group.getMemberByName(originator);
        // A non-member or departed originator shows the raw originator string in place of a
        // display name.
        holder.launcherView.setText(member != null ? UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(member) : originator);
        GlideImageManager.getInstance().displayUserAvatar(originator, holder.avatarView);
        // Any status but Running counts as closed and gets the gray badge.
        boolean running = info.getStatus() == Akeychat.TaskStatus.Running;
        holder.statusView.setText(ResourceUtils.getString(activity, running ? R.string.lng_vote_review_status_running
                : R.string.lng_vote_review_status_closed));
        holder.statusView.setBackgroundColor(activity.getResources().getColor(running ? R.color.red : R.color.gray_99));
        // The listener is set on each bind, so a recycled row opens the review it shows now.
        holder.itemView.setOnClickListener(v -> openReview(info));
    }

    private void openReview(Akeychat.MucReviewInfo info) {
        Intent intent = new Intent(activity, ReviewInfoActivity.class);
        // The detail screen receives the review id and the group's simple name under these extra
        // keys.
        intent.putExtra("review_id", info.getMucReviewId());
        intent.putExtra("aim_group", group.getSimpleName());
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    static final class ReviewHolder extends RecyclerView.ViewHolder {
        final TextView subjectView;
        final TextView launcherView;
        final ImageView avatarView;
        final TextView statusView;

        ReviewHolder(View itemView) {
            super(itemView);
            subjectView = itemView.findViewById(R.id.tv_review_subject);
            launcherView = itemView.findViewById(R.id.tv_review_launcher);
            avatarView = itemView.findViewById(R.id.iv_review_launcher);
            statusView = itemView.findViewById(R.id.tv_review_running_status);
        }
    }
}
