/*
 * Renders public groups in a list. Each row shows the avatar, the nickname, a member badge when
 * the signed-in account belongs to the group, the owner name, the member count, a security icon
 * and an id line. getView reuses rows through a holder kept in the view tag. It finally tags the
 * row with its Group under viewTagKey's hash so click code can read the group back.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.utils.StringUtils;

import ak.im.R;

import java.util.List;

import ak.im.utils.UserNameUtils;

public class PublicGroupAdapter extends BaseAdapter {
	/**
	 * itemView, holder and currentGroup are fields reassigned on every getView call. They hold
	 * only the row currently being built.
	 */
	View itemView = null;
	PublicGroupViewHolder holder = null;
	private List<Group> groups;
	private LayoutInflater inflater;
	private Group currentGroup;
	private Context context;
	public static String viewTagKey = "view_tag_key";

	public PublicGroupAdapter(Context context, List<Group> groups){
		this.groups = groups;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		currentGroup = getItem(position);
		
		// A new row is inflated and all its views are looked up once, with the holder stored in
		// the row's tag. A recycled row gets the holder back from that tag.
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.item_public_group_, null);
			holder = new PublicGroupViewHolder();
			holder.avatarImage = (ImageView) itemView.findViewById(R.id.public_group_avatar);
			holder.nicknameText = (TextView) itemView.findViewById(R.id.public_group_nickname_txt);
			holder.memberFlagText = (TextView) itemView.findViewById(R.id.public_group_ismember_txt);
			holder.ownerText = (TextView) itemView.findViewById(R.id.public_group_owner_name);
			holder.memberCountText = (TextView) itemView.findViewById(R.id.public_group_total_num);
			holder.securityImage = (ImageView) itemView.findViewById(R.id.public_group_security_img);
			holder.asimIdText = (TextView) itemView.findViewById(R.id.public_group_asimid);
			holder.asimLayout = itemView.findViewById(R.id.asim_id_layout);
			itemView.setTag(holder);
		}else {
			itemView = convertView;
			// 取得ViewHolder对象
			holder = (PublicGroupViewHolder) convertView.getTag();
		}

		GlideImageManager.getInstance().displayGroupAvatar(currentGroup, holder.avatarImage);

		AccountManager2 accountManager = AccountManager2.getInstance();
		String userName = accountManager.getUsername();
		GroupManager groupManager = GroupManager.getInstance();
		// Membership is checked by the signed-in account's username against the group's name
		// through GroupManager.
		boolean selfInGroup = groupManager.isMemberInGroupByName(userName, currentGroup.getName());
		// Both branches set visibility and text, so a recycled row never keeps the previous
		// group's badge.
		if (selfInGroup) {
			holder.memberFlagText.setVisibility(View.VISIBLE);
			holder.memberFlagText.setText(ResourceUtils.getString(context,R.string.public_group_ismember));
		} else {
			holder.memberFlagText.setVisibility(View.GONE);
			holder.memberFlagText.setText(StringUtils.getEmptyStr());
		}
		if (currentGroup.getNickName()!=null){
			String nickName = currentGroup.getNickName();
			holder.nicknameText.setText(nickName);
		} else {
			holder.nicknameText.setText(StringUtils.getEmptyStr());
		}
		User user = currentGroup.getmOwner();
		if (user!=null) {
			holder.ownerText.setText(UserNameUtils.getUserDisplayNameWithOrg(user));
		} else {
			holder.ownerText.setText(StringUtils.getEmptyStr());
		}
		holder.memberCountText.setText(ResourceUtils.getString(context,R.string.left_bracket_x_people_right_bracket,currentGroup.getMemberCount()));
		// INVISIBLE keeps the icon's space in the layout. The id block below uses GONE instead,
		// which removes its space entirely.
		if (currentGroup.isSecurity()) {
			holder.securityImage.setVisibility(View.VISIBLE);
			holder.securityImage.setImageResource(R.drawable.skey_gray);
		} else {
			holder.securityImage.setVisibility(View.INVISIBLE);
		}
		// The id layout is shown only for a non-empty id. Otherwise the text is cleared and the
		// whole layout is hidden.
		String asimid = currentGroup.getAkeyId();
		if (!TextUtils.isEmpty(asimid)){
			holder.asimLayout.setVisibility(View.VISIBLE);
			holder.asimIdText.setText(currentGroup.getAkeyId());
		}else {
			holder.asimIdText.setText(StringUtils.getEmptyStr());
			holder.asimLayout.setVisibility(View.GONE);
		}

		// Readers must fetch the group with the same key, the hash of viewTagKey;
		// OrgTreeAdapter.viewTagKey holds the same string, so its hash is equal.
		itemView.setTag(viewTagKey.hashCode(), currentGroup);
		return itemView;
	}
	class PublicGroupViewHolder{
		ImageView avatarImage;
		TextView nicknameText;
		TextView memberFlagText;
		TextView ownerText;
		TextView memberCountText;
		ImageView securityImage;
		TextView asimIdText;
		View asimLayout;
	}
}
