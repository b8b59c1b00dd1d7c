/*
 * Backs a list view that mixes Group rows with plain String rows, using two view types so recycled
 * rows keep the matching holder. Each group row shows the name, member count, avatar, voice-only
 * and muted icons, and greys the name when the current user may not send. In select mode it also
 * shows a check icon driven by selectedGroups. getView and the selection methods share
 * selectedGroups, which only refreshList creates and seeds, and only when selectMode is 1. That
 * call must therefore come before switchSelectedState, selectAll, deselectAll or a select-mode
 * bind.
 */
package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.CircleImageView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Encapsulation a group list adapter  Adapter
 *
 */
public class GroupsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Encapsulation a group List
     */
    private ArrayList<Object> data;
    /**
     * Layout Inflater
     */
    private LayoutInflater inflater;
    /**
     * Click event listener
     */
    private View.OnClickListener clickListener = null;
    /**
     * Attached to each group row on bind; text rows get neither listener.
     */
    private View.OnLongClickListener longClickListener=null;
    /**
     * Select mode, 0 means no selection
     */
    private short selectMode = 0;
    /**
     * Selected groups, key is the hash of the group's simple name
     */
    private SparseArray<Group> selectedGroups;
    /**
     * Group is can't select when don't owner or manager
     */
    private boolean selectHidden = false;
    /**
     * Need show only read
     */
    private boolean showOnlyRead=false;

    /**
     * Constructor
     * @param context context
     * @param data group list
     */
    public GroupsAdapter(Context context, ArrayList<Object> data, short selectMode, boolean selectHidden) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.selectMode = selectMode;
        this.selectHidden = selectHidden;
    }

    /**
     * Leaves selectMode at 0, so rows never show a check icon and refreshList never creates
     * selectedGroups.
     */
    public GroupsAdapter(Context context, ArrayList<Object> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * Set need show only read status
     * @param showOnlyRead need show or not
     */
    public void setNeedShowOnlyRead(boolean showOnlyRead){
        this.showOnlyRead = showOnlyRead;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a Group with layout group_item. Type 1 is anything else, inflated from
        // txt_item and cast to String in getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position) instanceof Group) ? 0 : 1 ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);
        GroupViewHolder vh = null;
        TextViewHolder tvh = null;
        View view;
        // Get every item view type
        int type = getItemViewType(position);
        //group Type
        boolean isGroup = (type == 0);
        // The list view only offers a convertView of the same type that getItemViewType reports
        // for this position, so the tag casts below match the row's layout.
        if (convertView == null) {
            if (isGroup) {
                view = inflater.inflate(R.layout.group_item, null);
                vh = new GroupViewHolder();
                vh.nameView = view.findViewById(R.id.group_name);
                vh.memberNumView = view.findViewById(R.id.group_member_num);
                vh.avatarView = view.findViewById(R.id.group_avatar_img);
                vh.selectIcon = view.findViewById(R.id.iv_select);
                vh.voiceIcon = view.findViewById(R.id.iv_pure_voice);
                vh.disableSendIcon = view.findViewById(R.id.iv_disable_send_msg);
                vh.readStatusView=view.findViewById(R.id.only_read_status);
                vh.cantSelectView = view.findViewById(R.id.cant_select);
                view.setTag(vh);
            } else {
                view = inflater.inflate(R.layout.txt_item, null);
                tvh = new TextViewHolder();
                tvh.text = view.findViewById(R.id.tv_title);
                view.setTag(tvh);
            }
        } else {
            view = convertView;
            if (isGroup) {
                vh = (GroupViewHolder) view.getTag();
            } else {
                tvh = (TextViewHolder) view.getTag();
            }
        }
        if (isGroup) {
            Group g = (Group) obj;
            String groupName = g.getNickName();
            //It is disable send message or not
            boolean disableSendMsg = false;
            // A member is read-only when only the owner may speak and the user is neither owner
            // nor manager. A per-member ban also disables sending, so disableSendMsg is true if
            // either holds.
            boolean isOnlyRead=!g.isOwnerOrManager(AccountManager2.getInstance().getUsername())&&g.isOnlyOwnerVoice();
            if(g.isMemberBanSpeak(AccountManager2.getInstance().getUsername())){
                disableSendMsg=true;
            }else
                disableSendMsg = isOnlyRead;
            // Reset on every bind, because a recycled row may still show the label set below for
            // an unselectable group.
            vh.cantSelectView.setVisibility(View.GONE);
            vh.nameView.setText(groupName);
            vh.nameView.setTextColor(context.getResources().getColor(disableSendMsg ? R.color.lightgray : R.color.darkgray));
            // The count is hidden when GroupManager limits it for this group. Otherwise it is the
            // size of the member map, formatted into the people string.
            if(GroupManager.getInstance().isLimitedByMemberHideProperty(g.getSimpleName())) {
                vh.memberNumView.setVisibility(View.GONE);
            } else {
                vh.memberNumView.setText(String.format(ResourceUtils.getString(context, R.string.people), (g.getMemberMap().size())));
                vh.memberNumView.setVisibility(View.VISIBLE);
            }
            if (selectMode != 0) {
                String userJid = UserManager.getInstance().getUserMe().getName();
                boolean ownerOrManager = g.isOwnerOrManager(userJid);
                // With selectHidden on, groups the user neither owns nor manages show the
                // cant_select label instead of a check icon. For other groups the icon is
                // INVISIBLE, keeping its space, when sending is disabled.
                if (selectHidden && !ownerOrManager) {
                    vh.selectIcon.setVisibility(View.GONE);
                    vh.cantSelectView.setVisibility(View.VISIBLE);
                } else {
                    vh.selectIcon.setVisibility(disableSendMsg == true ? View.INVISIBLE : View.VISIBLE);
                    // getSelectState returns 2 only when selectedGroups holds an entry under this
                    // group's simple-name hash; any other value draws the unselected icon.
                    short state = getSelectState(g);
                    if (state == 1) {
                        vh.selectIcon.setImageResource(R.drawable.ic_user_unselect);
                    }
                    else if (state == 2) {
                        vh.selectIcon.setImageResource(R.drawable.ic_user_selected);
                    }
                    else {
                        vh.selectIcon.setImageResource(R.drawable.ic_user_unselect);
                    }
                }
            } else {
                vh.selectIcon.setVisibility(View.INVISIBLE);
            }
            if (disableSendMsg) {
                vh.disableSendIcon.setVisibility(View.VISIBLE);
            } else {
                vh.disableSendIcon.setVisibility(View.GONE);
            }
            // The listeners are set only when registered, so a recycled row keeps any listener it
            // had before.
            if(longClickListener!=null)
                view.setOnLongClickListener(longClickListener);
            // The group is kept on the name view's tag so the shared click listeners can tell
            // which group the row shows.
            vh.nameView.setTag(g);
            GlideImageManager.getInstance().displayGroupAvatar(g, vh.avatarView);
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
            // This must follow setOnClickListener, which itself makes a view clickable; only this
            // line turns clicks off for groups the user can't send to.
            view.setClickable(!disableSendMsg);
            // Voice-only groups hide the check icon, overriding the visibility chosen above, and
            // in select mode their rows are not clickable.
            if (g.isOnlyAudio()) {
                vh.voiceIcon.setVisibility(View.VISIBLE);
                if (selectMode != 0) {
                    view.setClickable(false);
                }
                vh.selectIcon.setVisibility(View.INVISIBLE);
            } else {
                vh.voiceIcon.setVisibility(View.GONE);
            }
            AKSessionBean bean=SessionManager.getInstance().getAKSession(g.getName());
            boolean readStatus=true;
            // With showOnlyRead on, the label follows the session's read flag unless the account's
            // read-only feature is both open and forced, in which case it stays shown. A missing
            // session hides it.
            if(showOnlyRead){
                ReadOnlyInfo roi=AccountManager2.getInstance().getReadOnlyInfo();
                if(roi==null||!roi.isFunc_open()||!roi.isForceUse()) {
                    if (bean != null)
                        readStatus = bean.isReadStatus();
                    else
                        readStatus = false;
                }
            }else{
                Log.i("GroupsAdapter","akSession is null and group is "+g.getName());
                readStatus = false;
            }
            vh.readStatusView.setVisibility(readStatus? View.VISIBLE:View.GONE);
        } else {
            String text = (String) obj;
            tvh.text.setText(text);
        }
        return view;
    }

    /**
     * Toggles g in selectedGroups and returns true only when it was just selected. Example: an
     * unselected group gets state 1, is put under its simple-name hash, and the call returns true;
     * a second call removes it and returns false.
     */
    public boolean switchSelectedState(Group g){
        if(g==null){
            Log.w("GroupsAdapter"," g is null");
            return false;
        }
        short state = getSelectState(g);
        if(state==1){
            selectedGroups.put(g.getSimpleName().hashCode(),g);
        }else {
            selectedGroups.remove(g.getSimpleName().hashCode());
        }
        notifyDataSetChanged();
        return state==1;
    }

    public void selectAll(){
        // String rows are skipped, as are groups where the current user is banned from speaking.
        // Groups already selected are put again under the same key.
        for (Object obj:data) {
            if(obj instanceof String)
                continue;
            Group g = (Group)obj;
            if(g.isMemberBanSpeak(AccountManager2.getInstance().getUsername()))
                continue;
            selectedGroups.put(g.getSimpleName().hashCode(),g);
        }
        notifyDataSetChanged();
    }

    /**
     * Refresh group list ,initialize selected groups
     * @param data group list
     */
    public void refreshList(ArrayList<Object> data) {
        this.data = data;
        if (this.selectMode == 1) {
            if (selectedGroups == null) {
                selectedGroups = new SparseArray<>();
            }
            // Groups chosen earlier in UserManager are added again on each refresh; the
            // SparseArray key makes repeats overwrite rather than duplicate.
            for (Object obj : UserManager.getInstance().getSelectedUserList()) {
                if(obj instanceof Group){
                    Group g = (Group) obj;
                    selectedGroups.put(g.getSimpleName().hashCode(),g);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Deselect all groups
     */
    public void deselectAll() {
        selectedGroups.clear();
        notifyDataSetChanged();
    }
    /**
     * Get select state
     * @param g group
     * @return select state: 1 unselected, 2 selected
     */
    private short getSelectState(Group g) {
        // A null group counts as unselected, so callers need no check of their own.
        if (g == null) {
            return 1;
        }
        Group group = selectedGroups.get(g.getSimpleName().hashCode());
        if (group != null) {
            return 2;
        } else {
            return 1;
        }
    }
    /**
     * Group info view holder
     */
    class GroupViewHolder {
        private TextView nameView;
        /**
         * Group member number view
         */
        private TextView memberNumView;
        private CircleImageView avatarView;
        private ImageView selectIcon;
        private ImageView voiceIcon;
        private ImageView disableSendIcon;
        private TextView readStatusView;
        private TextView cantSelectView;
    }
    /**
     * Registration single click listener
     * @param clickListener item click listener
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener){
        this.longClickListener=onLongClickListener;
    }


    /**
     * TextViewHolder
     */
    public class TextViewHolder {
        TextView text;
    }
}
