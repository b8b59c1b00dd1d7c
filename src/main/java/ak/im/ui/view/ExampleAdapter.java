/*
 * Feeds an animated expandable list of contact sections: each ContactGroup is a header row with a
 * title and an expand arrow, and its children are User or Group items drawn in one shared row
 * layout. The section list comes from setData or refreshlist and must be set before the list asks
 * for counts, because every count and lookup reads it directly. Rows are reused through holders
 * kept in each row's tag. Click, long-click and swipe-menu listeners are stored by setters and
 * then attached to rows or forwarded.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

import java.util.List;

public class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements SwipeMenuItem.SwipeItemClickListener {
    private LayoutInflater inflater;
    /**
     * These are scratch state shared by all binds: each getGroupView or getRealChildView call
     * overwrites them, so they only reflect the row bound most recently.
     */
    private Object item = null;
    View childView = null;
    ChildViewHolder childHolder = null;
    SwipeItemView groupItemHolder = null;
    GroupViewHolder groupHolder = null;
    View groupView = null;
    /**
     * Also overwritten on every child bind, with the last User or Group shown.
     */
    private User user;
    private Group group;
    private List<ContactGroup> groups;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    private AnimatedExpandableListView.OnMenuItemClickListener swipeItemClickListener;
    private Context context;

    public void setMenuClickOperation() {

    }

    private static class GroupViewHolder {
        ImageView indicator;
        TextView text;
    }

    private static class ChildViewHolder {
        TextView nameText;
        ImageView divideImage;
        TextView remarkText;
        ImageView avatarImage;
        ImageView securityImage;
        TextView memberCountText;
    }

    public ExampleAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    private int getBindingIconRes(User user) {
        if (user == null) {
            Log.w("ExampleAdapter", "user is null");
            return 0;
        }
        if (user.getBindingID() != null && user.getBindingID().contains("akey.bt"))
            return R.drawable.bkey_gray;
        else if (user.getBindingID() != null && user.getBindingID().contains("akey.tf")) {
            return R.drawable.tkey_gray;
        } else if (user.getBindingID() != null && user.getBindingID().contains("akey.sw")) {
            return R.drawable.skey_gray;
        } else if (user.getBindingID() != null && (user.getBindingID().contains("akey.usb") || user.getBindingID().contains("@"))) {
            return R.drawable.ukey_gray;
        } else {
            return 0;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions must be in range for both the section list and its children, or List.get
        // throws.
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // groups is null until setData or refreshlist runs, so calling this earlier throws a
        // NullPointerException.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContactGroup group = getGroup(groupPosition);
        if (convertView == null) {
            groupHolder = new GroupViewHolder();

            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // and leaves attaching the view to the list.
            groupView = inflater.inflate(R.layout.contact_list_item, parent, false);

            groupHolder.indicator = (ImageView) groupView.findViewById(R.id.indicator);

            groupHolder.text = (TextView) groupView.findViewById(R.id.text);
            groupView.setTag(groupHolder);
        } else {
            groupView = convertView;
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.text.setText(group.getTitle());
        // The arrow is set on every bind because a recycled header may still show the other state.
        if (isExpanded) {
            groupHolder.indicator.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            groupHolder.indicator.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        }
        return groupView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        item = getChild(groupPosition, childPosition);

        if (convertView == null) {
            childView = inflater.inflate(R.layout.contact_expand_item, null);
            childHolder = new ChildViewHolder();

            childHolder.nameText = (TextView) childView.findViewById(R.id.contact_name_txt);
            childHolder.divideImage = (ImageView) childView.findViewById(R.id.alphabetic_divide_img);
            childHolder.remarkText = (TextView) childView.findViewById(R.id.contact_remark_txt);
            childHolder.avatarImage = (ImageView) childView.findViewById(R.id.contact_head_img);
            childHolder.securityImage = (ImageView) childView.findViewById(R.id.security_img);
            childHolder.memberCountText = (TextView) childView.findViewById(R.id.group_user_number);

            // The click listener is attached only when a row is inflated. The long-click
            // listener is set on every bind, so it matches the item the row shows now.
            childView.setOnClickListener(clickListener);

            childView.setTag(childHolder);
        } else {
            childView = convertView;
            childHolder = (ChildViewHolder) convertView.getTag();
        }
        childView.setOnLongClickListener(item instanceof User ? longClickListener : null);

        // Each branch sets the visibility of every view it uses, so a row recycled from the other
        // item type is fully reset. An item of any other type leaves the row as it was at its last
        // bind.
        if (item instanceof User) {
            user = (User) item;
            // The assistant account always shows its display name. Other users fall back to
            // getName when the display name is null.
            if (AkeyChatUtils.isAKeyAssistant(user.getJID())) {
                childHolder.nameText.setText(user.getDisplayName());
            } else {
                if (user.getDisplayName() != null) {
                    childHolder.nameText.setText(user.getDisplayName());
                } else {
                    childHolder.nameText.setText(user.getName());
                }
            }

            GlideImageManager.getInstance().displayUserAvatar(user, childHolder.avatarImage);

            // The security icon is shown only for a non-empty binding ID that maps to a known
            // icon. Otherwise it is set to GONE so a recycled row does not keep an old icon.
            if (user.getBindingID() != null && user.getBindingID().length() > 0) {
                int res = getBindingIconRes(user);
                if (res != 0) {
                    childHolder.securityImage.setImageResource(res);
                    childHolder.securityImage.setVisibility(View.VISIBLE);
                } else
                    childHolder.securityImage.setVisibility(View.GONE);

            } else {
                childHolder.securityImage.setVisibility(View.GONE);
            }

            // A remark that is only whitespace counts as empty and is hidden.
            if (user.getRemark() != null && user.getRemark().trim().length() != 0) {
                childHolder.remarkText.setText(user.getRemark());
                childHolder.remarkText.setVisibility(View.VISIBLE);
            } else {
                childHolder.remarkText.setVisibility(View.GONE);
            }
            childHolder.memberCountText.setVisibility(View.GONE);
        } else if (item instanceof Group) {
            group = (Group) item;
            childHolder.nameText.setText(group.getNickName());
            if (group.isSecurity()) {
                childHolder.securityImage.setImageResource(R.drawable.skey_gray);
                childHolder.securityImage.setVisibility(View.VISIBLE);
            } else {
                childHolder.securityImage.setVisibility(View.GONE);
            }
            childHolder.remarkText.setVisibility(View.GONE);
            // The count is the size of the member name list plus the "人" suffix, so 3 names give
            // "3人".
            childHolder.memberCountText.setText(group.getMemberListName().size()+"人");
            childHolder.memberCountText.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayGroupAvatar(group,childHolder.avatarImage);

        }

        // The name text's tag holds the item this row shows now, replacing the one from its last
        // bind.
        childHolder.nameText.setTag(item);

        return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onItemClick(SwipeMenuItem swipeItem, SwipeMenu menu, int position) {
        if (swipeItemClickListener != null) {
            swipeItemClickListener.onMenuItemClick(swipeItem.getPosition(), menu, position);
        }
    }

    /**
     * Replaces the sections and redraws the list.
     */
    public void refreshlist(List<ContactGroup> list) {
        this.groups = list;
        notifyDataSetChanged();
    }

    /**
     * Replaces the sections without notifying, so the list only updates on a later notify or
     * refresh.
     */
    public void setData(List<ContactGroup> data) {
        groups = data;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Only rows inflated after this call get the listener, because it is attached only when a row
     * is first created.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnSwipeItemClickListener(AnimatedExpandableListView.OnMenuItemClickListener swipeItemClickListener) {
        this.swipeItemClickListener = swipeItemClickListener;
    }
}
