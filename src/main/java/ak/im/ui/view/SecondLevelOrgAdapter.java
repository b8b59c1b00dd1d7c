/*
 * ExpandableListView adapter whose rows are all group rows, drawn from items. In mode 3 the items
 * mix User rows with OrganizationBean department rows, which are indented by level and show an
 * expand arrow. In modes 0 and 1 every item is a Group chat row with an avatar and an optional
 * member count. getChildrenCount returns 0 in modes 0, 1 and 3 and for users, and getChildView
 * builds nothing. childrenMap, keyed by an OrganizationBean's mId, is read only by getChild,
 * getChildType and getChildrenCount. One click listener is attached to every bound row, and the
 * row carries its User, OrganizationBean or Group as a tag on a subview.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SecondLevelOrgAdapter extends BaseExpandableListAdapter {
    /**
     * The element types depend on mode: User or OrganizationBean for 3, Group for 0 and 1.
     */
    List<?> items;
    /**
     * Values are expected to be ArrayList instances and are cast as such.
     */
    private ConcurrentHashMap<String, Object> childrenMap;
    /**
     * 3 builds user and department rows, 0 and 1 build group rows, and any other value logs a
     * warning in getGroupView and returns the view passed in.
     */
    int mode;
    private Context context;
    /**
     * Display width in pixels, used to stretch each newly inflated group-row root in modes 0 and
     * 1.
     */
    private int width;
    private android.view.LayoutInflater inflater;
    private String tag = SecondLevelOrgAdapter.class.getSimpleName();
    /**
     * When true, user titles use the full display name; when false, the name without org and group
     * parts.
     */
    boolean showOrg;
    private View.OnClickListener clickListener;


    public SecondLevelOrgAdapter(Context context, List<?> items, int mode, ConcurrentHashMap<String, Object> childrenMap
            , boolean showOrg) {
        this.items = items;
        this.mode = mode;
        this.childrenMap = childrenMap;
        this.context = context;
        inflater = android.view.LayoutInflater.from(context);
        this.showOrg = showOrg;
        width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
    }

    @Override
    public Object getChild(int i, int i1) {
        Object obj = items.get(i);
        OrganizationBean parent = (OrganizationBean) obj;
        Object groupObj = childrenMap.get(parent.mId);
        if (groupObj != null) return ((ArrayList) groupObj).get(i1);
        else {
            Log.w(tag, "error state,pls check it");
            return 0;
        }
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Object obj = items.get(groupPosition);
        if (obj instanceof User) return 0;
        else if (obj instanceof Group) return 0;
        else if (obj instanceof OrganizationBean) {
            OrganizationBean ob = (OrganizationBean) obj;
            Object value = childrenMap.get(ob.mId);
            if (!(value instanceof ArrayList)) return 0;
            else return 1;
        }
        return super.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int i) {
        if (mode == 1 || mode == 0 || mode == 3) {
            return 0;
        }
        Object obj = items.get(i);
        if (obj instanceof User) {
            return 0;
        }
        OrganizationBean parent = (OrganizationBean) obj;
        Object value = childrenMap.get(parent.mId);
        if (value != null) return ((ArrayList) value).size();
        else {
            Log.w(tag, "error data,in child " +
                    "count,pls check it");
            return 0;
        }
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public ContactGroup getGroup(int i) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }


    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
        if (mode == 3) {
            // Fields of OrgArchRootAdapter.ChildViewHolder, used as they stand. The avatar goes
            // into badgeView, which is bound to contact_head_img.
            OrgArchRootAdapter.ChildViewHolder holder = null;
            GroupViewHolder gvh = null;
            Object obj = items.get(groupPosition);
            if (view == null) {
                if (obj instanceof User) {
                    view = inflater.inflate(R.layout.contact_expand_item, null);
                    holder = new OrgArchRootAdapter.ChildViewHolder();
                    holder.titleView = view.findViewById(R.id.contact_name_txt);
                    holder.avatarView = view.findViewById(R.id.alphabetic_divide_img);
                    holder.subtitleView = view.findViewById(R.id.contact_remark_txt);
                    holder.badgeView = view.findViewById(R.id.contact_head_img);
                    holder.statusView = view.findViewById(R.id.security_img);
                    holder.timeView = view.findViewById(R.id.group_user_number);
                    view.setTag(holder);
                } else {
                    view = inflater.inflate(R.layout.select_org_item, null);
                    gvh = new GroupViewHolder();
                    gvh.nameText = view.findViewById(R.id.name);
                    gvh.countText = view.findViewById(R.id.count);
                    view.setTag(gvh);
                }
            } else {
                if (obj instanceof User) {
                    holder = (OrgArchRootAdapter.ChildViewHolder) view.getTag();
                } else {
                    gvh = (GroupViewHolder) view.getTag();
                }
            }
            if (obj instanceof User) {
                User user = (User) obj;
                // The friend_flag suffix is added only when the user's name is a contacts key;
                // otherwise an empty string is appended.
                boolean isFrdReserveAlias = UserManager.getInstance().contactersContainsKey(user.getName());
                String contaction = StringUtils.getEmptyStr();
                if (isFrdReserveAlias) {
                    contaction = ResourceUtils.getString(context, R.string.friend_flag);
                }
                if (showOrg) {
                    holder.titleView.setText(user.getDisplayName()+contaction);
                } else {
                    holder.titleView.setText(user.getDisplayNameWithoutOrgAndGroup()+contaction);
                }
                holder.titleView.setTag(user);
                GlideImageManager.getInstance().displayUserAvatar(user, holder.badgeView);
                holder.statusView.setVisibility(View.GONE);
                // The subtitle shows the group text only when it is non-blank after trimming.
                if (user.getmGroup() != null && user.getmGroup().trim().length() != 0) {
                    holder.subtitleView.setText(user.getmGroup());
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else holder.subtitleView.setVisibility(View.GONE);
                view.setOnClickListener(clickListener);
                holder.timeView.setVisibility(View.GONE);
            } else {
                OrganizationBean node = (OrganizationBean) obj;
                // An empty department name falls back to the org_un_set string.
                if (!TextUtils.isEmpty(node.mDepartment)) gvh.nameText.setText(node.mDepartment);
                else gvh.nameText.setText(ResourceUtils.getString(context,R.string.org_un_set));
                gvh.countText.setText(String.valueOf(node.mCount));
                // Down arrow when expanded, right arrow otherwise. setCompoundDrawables draws a
                // drawable at its set bounds, so the bounds are set from its minimum size first.
                Drawable arrow = null;
                if (node.isExpanded()) arrow = context.getResources()
                        .getDrawable(R.drawable.arrow_down, null);
                else arrow = context.getResources()
                        .getDrawable(R.drawable.arrow_right, null);
                arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
                gvh.countText.setCompoundDrawables(null, null, arrow, null);
                // Indentation is 27 dp per level; level 2 gives 54 dp converted to pixels, and
                // level 0 no padding.
                view.setPadding(node.getLevel() * ValueConvertUtils.dip2px(27.0F), 0, 0, 0);
                // Click handlers read the node from this tag.
                gvh.nameText.setTag(node);
                view.setOnClickListener(clickListener);
            }
            return view;
        } else if (mode == 0 || mode == 1) {
            ChildViewHolder holder = null;
            // Modes 0 and 1 assume every item is a Group; anything else fails this cast.
            Group group = (Group) items.get(groupPosition);
            if (view == null) {
                view = inflater.inflate(R.layout.contact_expand_item, null);
                holder = new ChildViewHolder();
                view.setTag(holder);
                holder.nameText = view.findViewById(R.id.contact_name_txt);
                holder.remarkText = view.findViewById(R.id.contact_remark_txt);
                holder.headImage = view.findViewById(R.id.contact_head_img);
                holder.securityImage = view.findViewById(R.id.security_img);
                holder.memberCount = view.findViewById(R.id.group_user_number);
                holder.root = view.findViewById(R.id.root);
                // Full width is applied only when the view is inflated; recycled views keep the
                // width they already have.
                ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
                lp.width = width;
                holder.root.setLayoutParams(lp);
            } else {
                holder = (ChildViewHolder) view.getTag();
            }

            holder.nameText.setText(group.getNickName());
            group.isSecurity();
            holder.securityImage.setVisibility(View.INVISIBLE);
            holder.nameText.setTag(group);
            holder.remarkText.setVisibility(View.GONE);
            // The member count shows only when the account setting allows it, as the count
            // followed by the x_p string.
            if (!AccountManager2.getInstance().isPublicDisplayMucroomCount()) {
                holder.memberCount.setVisibility(View.GONE);
            } else {
                holder.memberCount
                        .setText(group.getRealGroupMemberCount() + ResourceUtils.getString(context, R.string.x_p));
                holder.memberCount.setVisibility(View.VISIBLE);
            }
            view.setOnClickListener(clickListener);
            // Kept so notifyGroupAvatarChanged can match rows by group name.
            holder.group = group;
            GlideImageManager.getInstance().displayGroupAvatar(group, holder.headImage);
            return view;
        }
        Log.w(tag, "should not be here");
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return items.get(groupPosition) instanceof User ? 0 : 1;
    }


    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    /**
     * Rows take the listener when they are bound, so rows already on screen keep the old one until
     * rebound.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {

    }

    /**
     * Holder for department rows in mode 3.
     */
    public static class GroupViewHolder {
        TextView nameText;
        TextView countText;
    }

    /**
     * Holder for Group rows in modes 0 and 1.
     */
    public static class ChildViewHolder {
        TextView nameText;
        TextView remarkText;
        ImageView headImage;
        ImageView securityImage;
        TextView memberCount;
        LinearLayout root;
        Group group;
    }

    /**
     * Checks only the row views currently attached to the list and reloads the avatar of the first
     * whose group name matches. It does not rebind the whole list; rows off screen get the new
     * avatar when next bound. A null group or name only logs a warning.
     */
    public void notifyGroupAvatarChanged(Group group, ExpandListView mExpListView) {
        ChildViewHolder holder;
        if (null != group && null != group.getName()) {
            for (int i = 0, j = mExpListView.getChildCount(); i < j; i++) {
                Object obj = mExpListView.getChildAt(i).getTag();
                if (obj instanceof ChildViewHolder) {
                    holder = (ChildViewHolder) obj;
                    if (holder.group.getName().equals(group.getName())) {
                        GlideImageManager.getInstance().displayGroupAvatar(group, holder.headImage);
                        return;
                    }
                }
            }
        } else {
            Log.w(tag, "g is null or name is null:" + group);
        }
    }
}
