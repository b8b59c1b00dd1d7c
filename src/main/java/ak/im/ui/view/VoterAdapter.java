/*
 * Shows group users as a row of avatars followed by one text cell. The last list entry shows its
 * nickname as text instead of an avatar. Users who signed out or left the group get the default
 * avatar.
 */
package ak.im.ui.view;

import ak.im.module.GroupUser;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ak.im.R;

public class VoterAdapter extends RecyclerView.Adapter<VoterAdapter.VoterViewHolder> {
    private String TAG = "VoterAdapter";
    private List<GroupUser> voters;
    private Context context;
    private LayoutInflater inflater;

    public VoterAdapter(Context context, List<GroupUser> voters) {
        this.context = context;
        this.voters = voters;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return voters == null ? 0 : voters.size();
    }

    @Override
    public void onBindViewHolder(VoterViewHolder holder, int position) {
        GroupUser gu = voters.get(position);
        // the last item shows a text instead of an avatar
        if (position == voters.size() - 1) {
            holder.avatarView.setVisibility(View.GONE);
            holder.votedView.setVisibility(View.VISIBLE);
            holder.votedView.setText(gu.getmNickname());
        } else {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.votedView.setVisibility(View.GONE);
            // Counts as logged in only when the user has not signed out and is still in the group.
            final boolean isLogined = !gu.isSignOut() && gu.isInGroup();

            if (!isLogined) {
                GlideImageManager.getInstance().displayResourceImage(holder.avatarView, R.drawable.ic_user_avatar);
            } else
                GlideImageManager.getInstance().displayUserAvatar(gu.getName(), holder.avatarView);
            // Only avatar cells get their GroupUser as tag.
            holder.root.setTag(gu);
        }

    }

    @Override
    public VoterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the item root's XML layout params are not applied and
        // RecyclerView supplies default ones.
        View root = inflater.inflate(R.layout.voter_item, null);
        return new VoterViewHolder(root);
    }

    public static class VoterViewHolder extends RecyclerView.ViewHolder {

        TextView votedView;
        ImageView avatarView;
        View root;

        public VoterViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            votedView = itemView.findViewById(R.id.tv_had_voted);
            root = itemView;
        }
    }
}
