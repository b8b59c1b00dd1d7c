/*
 * Backs an ExpandableListView with two parallel lists: titles gives one header per section, and
 * the entry at the same index in children holds that section's Group rows. Counts and items are
 * read straight from those lists, so both must have the same size and must not change without the
 * adapter being notified. Header and row views handed back by the list are reused, and each call
 * sets every widget it touches, so nothing from an earlier row shows through.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ak.im.module.Group;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;

/**
 * The group chats of the contact screen, in sections: titles[i] heads the section whose groups
 * are children[i]. A section header shows its title and whether it is open; a group row shows
 * the avatar, name, a security mark and the member count.
 */
public class GroupExpandableAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final List<String> titles;
    private final List<? extends List<Group>> children;

    public GroupExpandableAdapter(Context context, List<String> titles, List<? extends List<Group>> children) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Group getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, and hasStableIds reports false, so the list does not rely on
        // them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled header is filled again rather than inflated; the arrow points down while the
        // section is open and right while it is closed.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.new_group_head_layout, parent, false);
        ((TextView) view.findViewById(R.id.Join_size)).setText(getGroup(groupPosition));
        ((ImageView) view.findViewById(R.id.join_img)).setImageResource(isExpanded ? R.drawable.down_sv_black : R.drawable.right_sv_black);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.contact_expand_item, parent, false);
        Group group = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.contact_name_txt)).setText(group.getNickName());
        ImageView securityImage = view.findViewById(R.id.security_img);
        // Both branches set the visibility, because a recycled row may still show the mark of a
        // secure group.
        if (group.isSecurity()) {
            securityImage.setImageResource(R.drawable.skey_gray);
            securityImage.setVisibility(View.VISIBLE);
        } else {
            securityImage.setVisibility(View.GONE);
        }
        // The remark line is hidden on every row, since groups show a member count in its place.
        view.findViewById(R.id.contact_remark_txt).setVisibility(View.GONE);
        TextView countText = view.findViewById(R.id.group_user_number);
        // The count is the size of the member name list, so a group with no names shows 0.
        countText.setText(String.valueOf(group.getMemberListName().size()));
        countText.setVisibility(View.VISIBLE);
        GlideImageManager.getInstance().displayGroupAvatar(group, view.findViewById(R.id.contact_head_img));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
