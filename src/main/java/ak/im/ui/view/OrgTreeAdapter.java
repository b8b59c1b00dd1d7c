/*
 * Shows an organization tree as a flat RecyclerView list that mixes OrganizationBean rows, User
 * rows and AddressLoadStatus rows, with depth shown as left padding in multiples of indentWidth.
 * Expanding and collapsing happen by editing the data list: insertData splices rows in at a
 * position, updateLoadStatus places or refreshes a load-status row, and closeOrgNode removes a
 * node's descendants recursively. Each row kind maps to a view type (0 user, 1 org, 2 other), and
 * that type picks both the holder class and the bind branch. In showMode 7, user rows show a
 * select icon whose state comes from isUserForbidden and UserManager.
 */
package ak.im.ui.view;

import ak.im.module.AddressLoadStatus;
import ak.im.module.OrgDepBean;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.utils.StringUtils;

import ak.im.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrgTreeAdapter extends RecyclerView.Adapter<OrgTreeAdapter.OrgTreeViewHolder> {
    private String logTag = "AddressOrgAdapter";
    public static String viewTagKey = "view_tag_key";
    private LayoutInflater inflater;
    /**
     * Tree structure is not stored as nesting. It is read back from each row's parent id,
     * department id or status id.
     */
    List<Object> data;
    /**
     * Pixel width of one indent level: 23dp, converted once when the class loads.
     */
    public final static int indentWidth = ValueConvertUtils.dip2px(23.0F);
    private View.OnClickListener clickListener;
    private User selectedUser;
    /**
     * When true, user rows show the display name with org and group; when false, they show the
     * shorter name.
     */
    boolean selectable = true;
    /**
     * Holds bit flags ORed in by setMode. When the value-1 bit is set, indentation is turned off
     * for user and load-status rows.
     */
    int displayMode = 0;
    /**
     * The value 7 turns on the select icons on user rows. The default of 3 hides them.
     */
    private int showMode = 3;

    private Context context;
    /**
     * Users named here are drawn as forbidden in selection mode. A null set means only the
     * signed-in account is forbidden.
     */
    private Set<String> selectedNames;

    /**
     * The signed-in account's own name is always forbidden. Otherwise a name is forbidden only if
     * it appears in selectedNames.
     */
    private boolean isUserForbidden(User user) {
        if (AccountManager2.getInstance().getUsername().equals(user.getName())) {
            return true;
        } else if (selectedNames == null) {
            return false;
        } else return selectedNames.contains(user.getName());
    }

    public OrgTreeAdapter(Context context, List<Object> data, boolean selectable, Set<String> selectedNames) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectable = selectable;
        this.selectedNames = selectedNames;
    }

    /**
     * Removes every row directly under parentId: orgs whose parent id matches, users whose
     * department matches, and load-status rows carrying that id. The ids of removed orgs are
     * collected and closed afterwards, so all deeper rows go too. Example: closing A, whose child
     * org B holds user u, removes B in the first pass, and the recursive call for B then removes
     * u.
     */
    public void closeOrgNode(String parentId) {
        if (data == null || parentId == null) {
            return;
        }

        Iterator<Object> iterator = data.iterator();
        ArrayList<String> collectIds = null;
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof OrganizationBean) {
                OrganizationBean org = (OrganizationBean) obj;

                if (org.getmParentId().equals(parentId)) {
                    iterator.remove();

                    if (collectIds == null) {
                        collectIds = new ArrayList<String>();
                    }
                    collectIds.add(org.getmId());
                }

            } else if (obj instanceof User) {
                User user = (User) obj;

                // Concatenating the department value produces a String, so it can be compared with
                // the string id.
                String depId = user.getmDepartment() + StringUtils.getEmptyStr();
                if (depId.equals(parentId)) {
                    iterator.remove();
                }
            } else if (obj instanceof AddressLoadStatus) {
                AddressLoadStatus status = (AddressLoadStatus) obj;

                if (status.getId().equals(parentId)) {
                    iterator.remove();
                }
            }

        }
        // The recursion runs only after the iterator loop has finished, so data is never changed
        // outside that iterator during iteration. Each recursion level sends its own
        // notifyDataSetChanged.
        if (collectIds != null) {
            for (String id : collectIds) {
                closeOrgNode(id);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * If the status object is already in data (found by equals), only a change notification is
     * sent. A new root status with id "0" is appended. Any other new status is inserted after
     * expandOrg's row and the run of its own users that directly follow it.
     */
    public void updateLoadStatus(AddressLoadStatus status, OrganizationBean expandOrg) {
        if (status == null) {
            return;
        }

        String orgId = status.getId();

        int index = data.indexOf(status);

        if (index == -1) {
            if ("0".equals(orgId)) { //根节点。始终添加到末尾
                data.add(status);
                notifyItemInserted(data.size() - 1);
            } else {
                //1 After expandOrg's own user rows, ahead of its sub-orgs, where fillData looks for it
                int nodePos = getOrgPosition(expandOrg);
                // Example: expandOrg at index 4 with two of its users at 5 and 6 gives end = 7, so
                // the status row lands at 7.
                int end = nodePos + 1;
                while (end < data.size() && data.get(end) instanceof User
                        && expandOrg.mId.equals(((User) data.get(end)).getmDepartment() + StringUtils.getEmptyStr())) end++;

                //2添加到指定位置
                this.data.add(end, status);
                notifyItemInserted(end);

            }
        } else { //更新数据
            notifyItemChanged(index);
        }
    }

    public int getShowMode() {
        return showMode;
    }

    /**
     * Bits only accumulate here: the mode is ORed in, and this method never clears a flag.
     */
    public void setMode(int mode) {
        displayMode |= mode;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = data.get(position);
        if (obj instanceof User) {
            return 0;
        } else if (obj instanceof OrganizationBean) {
            return 1;
        }

        return 2;
    }

    /**
     * Tries an equals-based indexOf first. If that fails, it matches by org id and returns the
     * first org with that id. It returns -1 when no org matches.
     */
    public int getOrgPosition(OrganizationBean org) {
        int position = data.indexOf(org);
        if (position != -1) {
            return position;
        } else { //根据组织id判断
            for (Object obj : data) {
                if (obj instanceof OrganizationBean) {
                    OrganizationBean tmpOrg = (OrganizationBean) obj;

                    if (tmpOrg.getmId().equals(org.getmId())) {
                        return data.indexOf(obj);
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Rejects a null list or a negative position. If data is null, the given list itself becomes
     * data. A position equal to the size appends; a larger one is logged and dropped.
     */
    public void insertData(List<Object> orgs, int insertPos) {
        if (orgs == null || insertPos < 0) {
            Log.w(logTag, "illegal p:" + insertPos);
            return;
        }

        if (data == null) {
            data = orgs;
            notifyItemRangeInserted(insertPos, orgs.size());
        } else if (data.size() < insertPos) {
            Log.w(logTag, "insert p is illegal:" + insertPos + "," + data.size());
        } else {
            data.addAll(insertPos, orgs);
            notifyItemRangeInserted(insertPos, orgs.size());
        }
    }


    /**
     * Positions outside 0 to count-1 are ignored silently.
     */
    public void remove(int p) {
        if (p < 0 || p >= getItemCount()) {
            return;
        }

        data.remove(p);
        notifyItemRemoved(p);
    }

    /**
     * Returns null for a position out of range instead of throwing.
     */
    public Object getObject(int position) {
        if (position < 0
                || position >= getItemCount()) {
            return null;
        }

        return data.get(position);
    }

    //当orgBean为null时，表示组织为根部组织，需要计算出当前一级组织的个数
    public int getOrgNodeDirectChildCount(int orgPosition, OrganizationBean org) {
        // In the root case the count is simply the total number of rows.
        if (orgPosition == 0 && org == null) {
            return data.size(); //第0个即为一级组织
        }

        // Scans forward from orgPosition. It counts users in org, orgs whose parent is org, and
        // load rows carrying org's id. It stops at the first user whose department is org's
        // parent, or the first org whose parent is org's parent. Other rows are skipped.
        int count = 0;
        for (int pos = orgPosition; pos < data.size(); pos++) {
            Object obj = data.get(pos);
            if (obj instanceof User) {
                User user = (User) obj;
                String depId = user.getmDepartment() + StringUtils.getEmptyStr();
                //如果是当前组织下的用户，则加上
                if (depId.equals(org.mId)) {
                    count++;
                } else if (depId.equals(org.mParentId)) { //如果组织没有用户节点，说明用户节点已经遍历结束
                    break;
                } else {
                    continue;
                }
            } else if (obj instanceof OrganizationBean) {
                OrganizationBean tmpOrg = (OrganizationBean) obj;

                if (tmpOrg.getmParentId().equals(org.mId)) { //如果是当前组织的下一级组织，则加上
                    count++;
                } else if (tmpOrg.getmParentId().equals(org.getmParentId())) {//当父组织相同时,但不是当前组织，说明下级已经遍历完毕
                    break;
                } else {
                    continue;
                }
            } else if (obj instanceof AddressLoadStatus) {//如果是加载节点。
                AddressLoadStatus status = (AddressLoadStatus) obj;

                if (!status.getId().equals(org.getmId())) {
                    continue;
                } else {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public OrgTreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The holder class is chosen by the view-type numbers from getItemViewType, and each
        // holder records its type for binding.
        if (viewType == 1) {
            View orgItem = inflater.inflate(R.layout.select_org_item, parent, false);
            return new OrgViewHolder(orgItem, viewType);
        } else if (viewType == 0) {
            View contactItem = inflater.inflate(R.layout.contact_expand_item, parent, false);
            return new UserViewHolder(contactItem, viewType);
        } else {
            View loadItem = inflater.inflate(R.layout.address_load_status, parent, false);
            return new LoadStatusViewHolder(loadItem, viewType);
        }
    }

    @Override
    public void onBindViewHolder(OrgTreeViewHolder holder, int position) {
        final Object obj = data.get(position);
        // The branch follows the type fixed when the holder was created, which matches the row
        // object because RecyclerView reuses holders per view type.
        if (holder.viewType == 0) {
            UserViewHolder holder1 = (UserViewHolder) holder;
            final User user = (User) obj;
            // The selectedUser field is overwritten with this row's user on every bind. The
            // forbidden and selected checks and the row tag below read it.
            selectedUser = (User) getObject(position);


            String remarkFlag = StringUtils.getEmptyStr();
            UserManager userManager = UserManager.getInstance();
            // A friend marker is appended when the user is among the contacts.
            if (userManager.contactersContainsKey(user.getName()))
                remarkFlag = ResourceUtils.getString(context, R.string.friend_flag);
            if (selectable) {
                holder1.nameText.setText(user.getDisplayName() + remarkFlag);
            } else {
                holder1.nameText.setText(user.getDisplayNameWithoutOrgAndGroup() + remarkFlag);
            }
            holder1.nameText.setTag(user);
            GlideImageManager.getInstance().displayUserAvatar(user, holder1.headImage);
            holder1.securityImage.setVisibility(View.GONE);
            String depName = null;
            // depName is the duty of the user's group entry whose id equals the user's department.
            // If several match, the last one wins. If none match, the remark line stays hidden.
            if (user.getNewGroup().size() > 0) {
                for (OrgDepBean getNewGroup : user.getNewGroup()) {
                    if (String.valueOf(user.getmDepartment()).equals(String.valueOf(getNewGroup.getId())))
                        depName = getNewGroup.getDuty();
                }
            }
            if (TextUtils.isEmpty(depName)) {
                holder1.remarkText.setVisibility(View.GONE);
            } else {
                holder1.remarkText.setText(depName);
                holder1.remarkText.setVisibility(View.VISIBLE);
            }

            EnterpriseManager enterpriseManager = EnterpriseManager.getInstance();
            OrganizationBean org = enterpriseManager.getOrganizationById(user.getmDepartment() + StringUtils.getEmptyStr());
            int leftPadding = 0;
            // Example: an org at level 2 gives 3 * indentWidth, one step deeper than the org row
            // itself. An unknown org, or the value-1 display bit being set, gives zero padding.
            if (org != null && (displayMode & 1) == 0)
                leftPadding = (org.getLevel() + 1) * indentWidth;

            holder1.rootView.setPadding(leftPadding, 0, 0, 0);

            holder1.rootView.setOnClickListener(clickListener);
            holder1.groupNumberText.setVisibility(View.GONE);
            if (7 == showMode) {//用户选择模式
                holder1.selectImage.setVisibility(View.VISIBLE);
                // A forbidden row is made non-clickable. The string tags on selectImage record
                // which icon is showing, so click handling can tell the state.
                if (isUserForbidden(selectedUser)) {
                    holder1.selectImage.setImageResource(R.drawable.ic_user_forbidden);
                    holder1.selectImage.setTag("forbidden");
                    holder1.rootView.setClickable(false);
                } else if (UserManager.getInstance().isUserSelected(selectedUser)) {
                    holder1.selectImage.setTag("ic_user_selected");
                    holder1.selectImage.setImageResource(R.drawable.ic_user_selected);
                } else {
                    holder1.selectImage.setTag("ic_user_unselect");
                    holder1.selectImage.setImageResource(R.drawable.ic_user_unselect);
                }
            } else {
                holder1.selectImage.setVisibility(View.GONE);
            }
            // The row is keyed with ContactListAdapter2.VIEW_TAG_KEY's hash, so a listener can
            // read the user under that same key.
            holder1.rootView.setTag(ContactListAdapter2.VIEW_TAG_KEY.hashCode(), selectedUser);
        } else if (holder.viewType == 1) {
            OrgViewHolder holder1 = (OrgViewHolder) holder;
            final OrganizationBean org = (OrganizationBean) obj;
            if (!TextUtils.isEmpty(org.mDepartment)) {
                holder1.nameText.setText(org.mDepartment);
            } else {
                holder1.nameText.setText(ResourceUtils.getString(context, R.string.org_un_set));
            }
            String m = ResourceUtils.getString(context, R.string.number, org.mCount);
            holder1.countText.setText(m);
            Drawable drawable;
            if (org.isExpanded()) {
                drawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
            }
            // setCompoundDrawables draws using the drawable's existing bounds, so the bounds must
            // be set before the call.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder1.countText.setCompoundDrawables(null, null, drawable, null);
            // An org is indented by its level alone, e.g. level 2 gives 2 * indentWidth.
            holder1.rootView.setPadding(org.getLevel() * indentWidth, 0, 0, 0);
            holder1.nameText.setTag(org);
            holder1.rootView.setOnClickListener(clickListener);
        } else {
            AddressLoadStatus status = (AddressLoadStatus) obj;
            LoadStatusViewHolder holder1 = (LoadStatusViewHolder) holder;
            // Status 0 shows the tap-to-load text, 2 shows the complete text, and any other value
            // shows the loading text.
            if (status.getStatus() == 0) {
                holder1.statusText.setText(ResourceUtils.getString(context, R.string.load_after_click));
            } else if (status.getStatus() == 2) {
                holder1.statusText.setText(ResourceUtils.getString(context, R.string.load_complete));
            } else {
                holder1.statusText.setText(ResourceUtils.getString(context, R.string.loading));
            }
            if ((displayMode & 1) == 0) {//未被禁止进行布局跟随
                // Level 0 sits flush left. Example: level 3 gives 4 * indentWidth, the same indent
                // as user rows of a level-3 org.
                if (status.getLevel() > 0)
                    holder1.rootView.setPadding((status.getLevel() + 1) * indentWidth, 0, 0, 0);
                else
                    holder1.rootView.setPadding(0, 0, 0, 0);
            } else {
                holder1.rootView.setPadding(0, 0, 0, 0);
            }

            holder1.rootView.setOnClickListener(clickListener);
            holder1.statusText.setTag(status);
        }

    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * The view type is stored at creation so that onBindViewHolder can branch and cast without
     * looking at the data.
     */
    public static abstract class OrgTreeViewHolder extends RecyclerView.ViewHolder {
        int viewType;


        public OrgTreeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }

    public static class OrgViewHolder extends OrgTreeViewHolder {
        View rootView;
        TextView nameText;
        TextView countText;


        public OrgViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            rootView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.name);
            countText = (TextView) itemView.findViewById(R.id.count);
        }
    }

    public static class LoadStatusViewHolder extends OrgTreeViewHolder {
        View rootView;
        TextView statusText;

        public LoadStatusViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            this.rootView = itemView;
            statusText = (TextView) rootView.findViewById(R.id.tv_status);
        }
    }

    /**
     * The same listener is attached to the root of every row kind. It can tell rows apart by the
     * tags that are set during binding.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public static class UserViewHolder extends OrgTreeViewHolder {

        View rootView;
        TextView nameText;
        TextView groupNumberText;
        ImageView divideImage;
        TextView remarkText;
        ImageView headImage;
        ImageView securityImage;
        ImageView selectImage;

        public UserViewHolder(View rootView, int viewType) {
            super(rootView, viewType);
            this.rootView = rootView;
            nameText = (TextView) rootView.findViewById(R.id.contact_name_txt);
            divideImage = (ImageView) rootView.findViewById(R.id.alphabetic_divide_img);
            remarkText = (TextView) rootView.findViewById(R.id.contact_remark_txt);
            headImage = (ImageView) rootView.findViewById(R.id.contact_head_img);
            securityImage = (ImageView) rootView.findViewById(R.id.security_img);
            groupNumberText = (TextView) rootView.findViewById(R.id.group_user_number);
            selectImage = (ImageView) rootView.findViewById(R.id.address_is_select_view);
        }
    }

    /**
     * Set 7 to show selection icons on user rows.
     */
    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

}
