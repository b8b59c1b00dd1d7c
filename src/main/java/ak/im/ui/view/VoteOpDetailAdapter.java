/*
 * Lists the users who picked a vote option, followed by the feedback entries given with it, in one
 * RecyclerView. Positions below users.size() are user rows (type 1). Later positions are feedback
 * rows (type 2), read at position minus users.size(). Only the first feedback row shows a 48dp
 * hint above it, which acts as a header for the feedback section. The users list must be non-null
 * for any row to appear.
 */
package ak.im.ui.view;

import ak.im.module.GroupUser;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import ak.im.utils.UserNameUtils;
import ak.im.R;

public class VoteOpDetailAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	private List<VoteOption> feedbackItems;
	private List<GroupUser> users;
	private View.OnClickListener clickListener;
	public VoteOpDetailAdapter(Context context, ArrayList<GroupUser> users, ArrayList<VoteOption> feedbackItems){
		this.users = users;
		this.feedbackItems = feedbackItems;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getItemCount() {
		// For example, 3 users and 2 feedback entries give 5 rows. A null users list gives 0 rows
		// even when there is feedback.
		int count = 0;
		if(users!=null){
			count += users.size();
			if(feedbackItems!=null){
				count += feedbackItems.size();
			}
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Reads users without a null check. That is safe only because getItemCount returns 0 when
		// users is null, so no position is ever asked for.
		if(position < users.size()){
			return 1;
		}
		return 2;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if(getItemViewType(position) == 1){
			UserViewHolder userViewHolder = (UserViewHolder)holder;
			GroupUser groupUser = users.get(position);
			userViewHolder.nickView.setText(UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(groupUser));
			userViewHolder.orgView.setText(OrgDepartmentManger.getGroupUserSimpleOrgName(groupUser));
			// Users no longer in the group get the default avatar image instead of a lookup by
			// name.
			if(!groupUser.isInGroup()){
				GlideImageManager.getInstance().displayResourceImage(userViewHolder.avatarView, R.drawable.ic_user_avatar);
			}else{
				GlideImageManager.getInstance().displayUserAvatar(groupUser.getName(),userViewHolder.avatarView);
			}
			userViewHolder.root.setTag(groupUser);
			userViewHolder.root.setOnClickListener(clickListener);
		}else{
			FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder)holder;
			// The hint is sized to 48dp only on the first feedback row. Every other feedback row
			// sets it back to 0, since a recycled holder may have been that first row.
			if(position==users.size()){
				LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) feedbackViewHolder.hintView.getLayoutParams();
				layoutParam.height = ValueConvertUtils.dip2px(48.0F);
				feedbackViewHolder.hintView.setLayoutParams(layoutParam);
			}else{
				LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) feedbackViewHolder.hintView.getLayoutParams();
				layoutParam.height = 0;
				feedbackViewHolder.hintView.setLayoutParams(layoutParam);
			}
			VoteOption feedback = feedbackItems.get(position - users.size());
			// Shows the entry as "label : value".
			feedbackViewHolder.feedbackText.setText(feedback.label + " : " + feedback.value);
		}

	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if(viewType==1){
			return new UserViewHolder(inflater.inflate(R.layout.simple_user_item,null));
		}else{
			return new FeedbackViewHolder(inflater.inflate(R.layout.vote_op_detail_feedback_item,null));
		}
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	/**
	 * Plain data for one feedback entry. Only label and value are read in this adapter.
	 */
	public static class VoteOption
	{
		public String label;
		public String value;
		public String optionId;
	}


	public static class UserViewHolder extends RecyclerView.ViewHolder{

		ImageView avatarView;
		TextView nickView;
		TextView orgView;
		View root;
		public UserViewHolder(View itemView) {
			super(itemView);
			nickView =  itemView.findViewById(R.id.tv_nick);
			orgView = itemView.findViewById(R.id.tv_org);
			avatarView = itemView.findViewById(R.id.iv_avatar);
			this.root = itemView;
		}
	}
	public static class FeedbackViewHolder extends RecyclerView.ViewHolder{

		ExpandableTextView feedbackText;
		View hintView;
		View root;
		public FeedbackViewHolder(View itemView) {
			super(itemView);
			feedbackText = itemView.findViewById(R.id.tv_feedback);
			hintView = itemView.findViewById(R.id.tv_hint);
			this.root = itemView;
		}
	}
}
