/*
 * Supplies ListView rows for box-talk members, each showing a nickname, an avatar, and a manager
 * tag on the member whose username matches the box master name from AccountManager2. Rows are
 * recycled through a holder stored as the view's tag.
 */
package ak.im.ui.view;

import ak.im.module.BoxTalkMember;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BoxMemberAdapter extends BaseAdapter {
    private final List<BoxTalkMember> members;
    private Context context;

    public BoxMemberAdapter(List<BoxTalkMember> members, Context context) {
        this.members = members;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The member list is fixed at construction and must be non-null, as every method reads it
        // directly.
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BoxTalkMember boxTalkMember = members.get(position);
        MemberViewHolder viewHolder;
        // A recycled view already carries its holder in the tag, so findViewById runs only on
        // first inflation.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.boxtalk_member_list_layout, null);
            viewHolder = new MemberViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MemberViewHolder) view.getTag();
        }
        // equals is called on the master name, so it must be non-null here; the else branch clears
        // the tag so recycled rows do not keep it.
        if(AccountManager2.getInstance().getBoxMasterName().equals(boxTalkMember.getUsername())){
            viewHolder.masterTagView.setText(ResourceUtils.getString(context, R.string.boxtalk_manage_9));
        }else{
            viewHolder.masterTagView.setText("");
        }
        viewHolder.nameView.setText(boxTalkMember.getNickname());
        // Loads the avatar from the thumbnail URL, with ic_default_male as the placeholder.
        GlideImageManager.getInstance().displayImage(boxTalkMember.getPhoto_thumb_url(),R.drawable.ic_default_male,viewHolder.avatarView);
        return view;
    }

    final class MemberViewHolder {
        ImageView avatarView;
        TextView nameView, masterTagView;

        public MemberViewHolder(View convertView) {
            avatarView = (ImageView) convertView.findViewById(R.id.head);
            nameView = (TextView) convertView.findViewById(R.id.name);
            masterTagView = (TextView) convertView.findViewById(R.id.master);
        }
    }
}
