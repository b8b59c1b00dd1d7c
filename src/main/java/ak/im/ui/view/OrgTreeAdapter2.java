/*
 * Renders an organisation tree in a ListView on top of TreeNodeAdapter, which supplies the nodes
 * and the inflater. A node whose mObj is set is drawn as a user row with name, optional ID label,
 * avatar and duty. Any other node is drawn as a department row with a name, a child count and an
 * optional icon. Both row types are stretched to the screen width read in the constructor. A
 * reused view is kept only when its tag holder matches the row type needed. Long presses on the
 * list are forwarded to one View.OnLongClickListener.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;
import ak.im.module.OrgDepBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ak.im.R;

public class OrgTreeAdapter2<T> extends TreeNodeAdapter<T> {
    /**
     * Width in pixels of the default display, read once when the adapter is built.
     */
    private final int columnWidth;
    private View.OnLongClickListener longClickListener;
    private ListView listView;
    private Context context2;
    public OrgTreeAdapter2(ListView listView, Context context, List<T> list, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(listView,context,list,defaultExpandLevel);
        this.context2 = context;
        this.listView = listView;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        columnWidth = display.getWidth();
    }


    @Override
    public int getViewTypeCount() {
        // Two view types: user rows and department rows, matching the two holder classes
        // getConvertView chooses between.
        return 2;
    }



    @Override
    public View getConvertView(BaseNode node, int position, View convertView, ViewGroup parent) {
        OrgHolder holder = null;
        Object tagObj  = null;
        if(convertView != null){
            tagObj = convertView.getTag();
        }
        // A node with an attached object is cast to User. The cast fails if the object is of any
        // other type.
        if (node.mObj != null) { // user node
            User user = (User) node.mObj;
            OrgArchRootAdapter.ChildViewHolder childHolder = null;
            // The tag type tells the two layouts apart. A department row handed in for a user node
            // is dropped, and a new user row is inflated.
            if (tagObj instanceof OrgArchRootAdapter.ChildViewHolder) {
                childHolder = (OrgArchRootAdapter.ChildViewHolder) convertView.getTag();
            } else {
                childHolder = new OrgArchRootAdapter.ChildViewHolder();
                convertView = inflater.inflate(R.layout.contact_expand_item, null);
                LinearLayout rootView = (LinearLayout) convertView.findViewById(R.id.root);
                ViewGroup.LayoutParams params = rootView.getLayoutParams();
                params.width = columnWidth;
                rootView.setLayoutParams(params);
                childHolder.rowLayout = rootView;
                childHolder.titleView = (TextView) convertView.findViewById(R.id.contact_name_txt);
                childHolder.avatarView = (ImageView) convertView.findViewById(R.id.alphabetic_divide_img);
                childHolder.subtitleView = (TextView) convertView.findViewById(R.id.contact_remark_txt);
                childHolder.badgeView = (ImageView) convertView.findViewById(R.id.contact_head_img);
                childHolder.statusView = (ImageView) convertView.findViewById(R.id.security_img);
                childHolder.timeView = (TextView) convertView.findViewById(R.id.group_user_number);
                childHolder.countView = (TextView) convertView.findViewById(R.id.friend_serverId);
                convertView.setTag(childHolder);
            }
            String disName = user.getDisplayNameWithoutOrgAndGroup();
            if (disName != null)
                childHolder.titleView.setText(disName);
            else {
                childHolder.titleView.setText(user.getName());
            }
            // When the name passes isContainsSplicer, the label shows the akey ID and the second
            // '#'-separated segment, so a name split as x#y gives ID:y. Otherwise the label is
            // hidden, so a reused row does not keep it.
            if (StringUtils.isContainsSplicer(user.getName())) {
                childHolder.countView.setText(user.getAkeyId() + ":" + user.getName().split("#")[1]);
                childHolder.countView.setVisibility(View.VISIBLE);
            } else
                childHolder.countView.setVisibility(View.GONE);
            childHolder.titleView.setTag(user);
            GlideImageManager.getInstance().displayUserAvatar(user, childHolder.badgeView);
            String duty = "";
            String bindingID = user.getBindingID();
            boolean isBinding = false;
            if (bindingID != null && bindingID.length() > 0) {
                isBinding = true;
            }

            // The status icon is hidden on every user row.
            childHolder.statusView.setVisibility(View.INVISIBLE);
            if (user.getNewGroup().size() > 0) {
                // Compares the user's department with each group id as strings. If several groups
                // match, the last one's duty wins. No match leaves duty empty and the subtitle
                // hidden.
                for (OrgDepBean depBean : user.getNewGroup()) {
                    if (String.valueOf(user.getmDepartment()).equals(String.valueOf(depBean.getId()))) {
                        duty = depBean.getDuty();
                    }
                }
            }
            if (TextUtils.isEmpty(duty)) {
                childHolder.subtitleView.setVisibility(View.GONE);
            } else {
                childHolder.subtitleView.setText(duty);
                childHolder.subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            if (tagObj instanceof OrgHolder) {
                holder = (OrgHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.select_org_item, parent, false);
                holder = new OrgHolder();
                holder.nameView = convertView.findViewById(R.id.name);
                holder.countView = convertView.findViewById(R.id.count);
                holder.root = convertView.findViewById(R.id.root);
                ViewGroup.LayoutParams params = holder.root.getLayoutParams();
                params.width = columnWidth;
                holder.root.setLayoutParams(params);
                convertView.setTag(holder);

            }

            // Only nodes that UserManager knows as org nodes show the bracketed getAllChildCount
            // total; others show the bare name.
            if (UserManager.getInstance().getOrgNode(node.getId()) != null) {
                holder.nameView.setText(ResourceUtils.getString(context2, R.string.str_left_bracket_number_right_bracket,
                        node.getName(), node.getAllChildCount()));
            } else
                holder.nameView.setText(node.getName());
            // An icon of -1 means none. setCompoundDrawables needs the bounds set just before it.
            // The null branch clears an icon left on a reused row.
            if (node.getIcon() != -1) {
                Drawable right = context2.getResources().getDrawable(node.getIcon(), null);
                right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
                holder.countView.setCompoundDrawables(null, null, right, null);
            } else {
                holder.countView.setCompoundDrawables(null, null, null, null);
            }

        }
        return convertView;
    }

    /**
     * Returns true so the long press is consumed. It relies on longClickListener being set, which
     * setOnItemLongClickListener does before installing this handler.
     */
    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        longClickListener.onLongClick(view);
        return true;
    }

    /**
     * Installs a ListView handler that passes only the row view to the given listener, ignoring
     * position and id. Each call replaces the handler.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
    }
    public static class OrgHolder {
        TextView nameView;
        TextView countView;
        RelativeLayout root;
    }

}
