/*
 * Drives a two-level contact screen in which each top-level group has a header row and exactly one
 * child row, and that child is a whole nested list. Group 0 and group 1 each get a nested
 * ExpandListView backed by a SecondLevelOrgAdapter over that group's children. Every other group
 * gets a list of the organization tree loaded from UserManager. Each nested view is built on first
 * request, cached in a field and returned again on later requests. The notify methods pass
 * refreshes down to whichever nested adapters already exist.
 */
package ak.im.ui.view;

import ak.im.module.BaseNode;
import ak.im.module.Group;
import ak.im.module.OrgNode;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.UserInfoActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Because the nested lists are cached rather than rebuilt, their adapters and expansion state are
 * reused each time the outer list redraws a child row.
 */
public class OrgArchRootAdapter extends BaseExpandableListAdapter {
    /**
     * Must be set through setData before the list asks for counts or views. The children of
     * entries 0 and 1 feed the two nested expandable lists.
     */
    private List<ContactGroup> groups;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds whichever header row getGroupView bound most recently. It is overwritten on every
     * call, so it only has meaning inside that call.
     */
    GroupViewHolder groupHolder = null;
    /**
     * This field and the two below stay null until their list is first built. The notify methods
     * skip any that is still null.
     */
    private ExpandListView firstListView;
    private ExpandListView secondListView;
    private ListView orgListView;
    /**
     * Handed to each SecondLevelOrgAdapter when its list is built. Setting it after a list exists
     * does not reach that list.
     */
    private View.OnClickListener clickListener;

    /**
     * Captured by the org tree adapter when generateOrgExpandListView first runs.
     */
    private View.OnLongClickListener longClickListener;

    /**
     * Last mode given to notifyDataSetChanged(int). Only mode 0 lets a refresh reload the org tree
     * from UserManager.
     */
    int dataMode;

    public OrgArchRootAdapter(Context c) {
        super();
        this.context = c;
        this.inflater = LayoutInflater.from(c);
    }

    public static class ChildViewHolder {
        ImageView avatarView;
        ImageView statusView;
        TextView titleView;
        TextView subtitleView;
        ImageView badgeView;
        LinearLayout rowLayout;
        TextView timeView;
        android.widget.TextView countView;
    }

    /**
     * Stored as the tag of an inflated header row so recycled rows skip findViewById.
     */
    public static class GroupViewHolder {
        TextView titleView;
        ImageView arrowView;
    }

    /**
     * Built once from the children of group 0 as they are at that moment. Later calls return the
     * cached view, so later data changes reach it only through its adapter's notifyDataSetChanged.
     */
    private View buildFirstGroupList() {
        if(null == firstListView) {
            List<BaseNode> secondLevelOrgList = groups.get(0).children;
            ExpandListView expandableListView = new ExpandListView(context, secondLevelOrgList.size());
            expandableListView.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            expandableListView.setDivider(null);
            expandableListView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            SecondLevelOrgAdapter localeSecondListAdapter = new SecondLevelOrgAdapter(context, secondLevelOrgList, 0, null, true);
            localeSecondListAdapter.setOnClickListener(clickListener);
            expandableListView.setAdapter(localeSecondListAdapter);
            expandableListView.setGroupIndicator(null);
            firstListView = expandableListView;
        }
        return firstListView;
    }

    /**
     * Same lazy, cached build as buildFirstGroupList, but over group 1's children and with index 1
     * passed to the adapter.
     */
    private View buildSecondGroupList(){
        if(null == secondListView){
            List<BaseNode> recentList=groups.get(1).children;
            ExpandListView expandableListView=new ExpandListView(context, recentList.size());
            expandableListView.setDivider(null);
            SecondLevelOrgAdapter localeSecondListAdapter=new SecondLevelOrgAdapter(context,recentList,1,null,true);
            localeSecondListAdapter.setOnClickListener(clickListener);
            expandableListView.setAdapter(localeSecondListAdapter);
            expandableListView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            expandableListView.setGroupIndicator(null);
            secondListView=expandableListView;
        }
        return secondListView;
    }

    /**
     * 打开用户个人信息
     * @param selectedNode
     * @param pos
     */
    private void openUserInfo(BaseNode selectedNode, int pos) {
        Object tag = selectedNode.mObj;
        if (tag instanceof User) {
            User user = (User) tag;
            Intent intent = new Intent();
            if (UserManager.getInstance().isUserMebyJID(user.getJID())) {
                intent.setClass(context, ProfileActivity.class);
            } else {
                intent.putExtra("aim_user", user.getJID());
                intent.setClass(context, UserInfoActivity.class);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Builds the org tree list once, sized by the number of org nodes. If the adapter constructor
     * throws IllegalAccessException, the trace is printed and the list is cached with a null
     * adapter.
     */
    @SuppressLint("CheckResult")
    public View generateOrgExpandListView() {
        if(null == orgListView){
            ArrayList<OrgNode> orgList = UserManager.getInstance().getAllOrgList();
            int size = orgList.size();
            MaxHeightListView prListView = new MaxHeightListView(context, size);
            prListView.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            OrgTreeAdapter2 ota = null;
            try {
                ota = new OrgTreeAdapter2<>(prListView, context, orgList, 0);
                // Clicking a tree node opens that user's info page. Long clicks go to the listener
                // held at this moment.
                ota.setOnTreeNodeClickListener((node, i) -> openUserInfo(node, i));
                ota.setOnItemLongClickListener(longClickListener);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            prListView.setAdapter(ota);
            orgListView=prListView;
        }
        return orgListView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child position instead of a data item, because each group's single child is
        // a nested list, not a record.
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    //根据联系人分组类型返回具体的联系人列表控件
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Since getChildrenCount is 1, childPosition is always 0 and groupPosition alone picks the
        // view. Group positions 2 and above all receive the same cached org tree view.
        if (groupPosition == 0){
            return buildFirstGroupList();
        }else if(groupPosition == 1){
            return buildSecondGroupList();
        }
        return generateOrgExpandListView();
    }

    @Override
    public int getChildTypeCount() {
        // One child view type for each kind of nested list: group 0, group 1 and the org tree.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group's one child is its nested list, which shows all entries itself.
        return 1;
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupTypeCount() {
        // Declares one header view type per group, so the count changes with the size of the data
        // passed to setData.
        return groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // A recycled convertView brings its holder in its tag. The arrow shows down when the group
        // is expanded and right when it is collapsed.
        ContactGroup group = getGroup(groupPosition);
        if (convertView == null) {
            groupHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            groupHolder.arrowView = convertView.findViewById(R.id.indicator);
            groupHolder.titleView = convertView.findViewById(R.id.text);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.titleView.setText(group.getTitle());
        if (isExpanded) {
            groupHolder.arrowView.setImageResource(R.drawable.arrow_down);
        }else{
            groupHolder.arrowView.setImageResource(R.drawable.arrow_right);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, as returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Refreshes only the nested list matching childPosition: 0 for the first list, 1 for the
     * second, 2 for the org tree. For 2, the tree is reloaded with secondOrgList; the other two
     * cases ignore that argument.
     */
    public void notifyDataChangedByChild(int childPosition,List<OrgNode> secondOrgList){
        if(null != firstListView&&childPosition==0){
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)firstListView.getExpandableListAdapter();
            if(null != adapter){
                adapter.notifyDataSetChanged();
            }
        }
        if(null != secondListView&&childPosition==1){
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)secondListView.getExpandableListAdapter();
            if(null != adapter){
                adapter.notifyDataSetChanged();
            }
        }
        if(null != orgListView && childPosition==2){
            TreeNodeAdapter adapter = (OrgTreeAdapter2)orgListView.getAdapter();
            if(null != adapter) {
                adapter.refreshData(secondOrgList);
            }
        }
    }
    @SuppressLint("CheckResult")
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(null != firstListView){
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)firstListView.getExpandableListAdapter();
            if(null != adapter){
                adapter.notifyDataSetChanged();
            }
        }
        if(null != secondListView){
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)secondListView.getExpandableListAdapter();
            if(null != adapter){
                adapter.notifyDataSetChanged();
            }
        }
        ListAdapter adapter = null;
        if(null != orgListView){
             adapter = orgListView.getAdapter();
        }
        if(null != orgListView && adapter instanceof OrgTreeAdapter2 && dataMode == 0) {
            TreeNodeAdapter<OrgNode> oContactsLv = (TreeNodeAdapter<OrgNode>) adapter;
            // 重新获取最新的组织结构
            ArrayList<OrgNode> orgList = UserManager.getInstance().getAllOrgList();
            // A null org list leaves the tree with its current data.
            if(null != orgList) {
                oContactsLv.refreshData(orgList);
            }
        }

    }

    /**
     * Passes the changed group to each built SecondLevelOrgAdapter together with its list view.
     * The org tree list is not touched.
     */
    public void notifyGroupAvatarChanged(Group g){
        if(null != firstListView){

            ExpandableListAdapter adapter = firstListView.getExpandableListAdapter();
            if(null != adapter&&adapter instanceof SecondLevelOrgAdapter){
                SecondLevelOrgAdapter localeSecondListAdapter = (SecondLevelOrgAdapter)adapter;
                localeSecondListAdapter.notifyGroupAvatarChanged(g,firstListView);
            }
        }

        if(null != secondListView){
            ExpandableListAdapter adapter = secondListView.getExpandableListAdapter();
            if(null != adapter&&adapter instanceof SecondLevelOrgAdapter){
                SecondLevelOrgAdapter realAdapter = (SecondLevelOrgAdapter)adapter;
                realAdapter.notifyGroupAvatarChanged(g,secondListView);
            }
        }
    }
    /**
     * Swaps the list without notifying. Nested lists already built keep the children lists they
     * were created with.
     */
    public void setData(List<ContactGroup> groups) {
    	this.groups = groups;
    }

    public void setOnClickListener(View.OnClickListener listener){
        clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener){
        longClickListener = listener;
    }

    /**
     * The mode is stored before the refresh, so it also governs later plain notifyDataSetChanged
     * calls.
     */
    public void notifyDataSetChanged(int dataMode) {
        this.dataMode = dataMode;
        notifyDataSetChanged();
    }
}
