/*
 * Binds contact and group-member rows for a list, choosing one of two row layouts from the lowest
 * two bits of flags. Layout 1 shows a name, an organisation or time remark, a banned icon and a
 * role identification badge; layout 2 shows a selection icon, a cross-server hint and a read-only
 * marker instead. Items are User or GroupUser objects in one list, and GroupUser rows are drawn
 * through their wrapped User. Which users are selected is kept in the UserManager singleton, so
 * selectAll, deselectAll and updateSelection write there and getView reads it back through
 * isSelected. A row gets a section header only when getPositionForSection, given that row's
 * getSectionCode, returns the row's own position.
 */
package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ak.im.utils.UserNameUtils;

import java.util.HashMap;
import java.util.List;

public class ContactListAdapter3 extends BaseAdapter {
    private View.OnClickListener onClickListener = null;
    private List<Object> items;
    private LayoutInflater inflater;
    /**
     * Bit field read in two ways: bits 0 and 1 pick the row layout, and bits 0x100, 0x200 and
     * 0x400 pick what the remark line shows in layout 1.
     */
    private int flags;
    private User currentUser;
    private GroupUser currentGroupUser;
    /**
     * Maps a username to a timestamp; it stays null until initTimeMap is called, and while it is
     * null getTimeText returns null for every user.
     */
    private HashMap<String, Long> timeMap;
    private final View.OnLongClickListener longClickListener;
    /**
     * When set, this replaces longClickListener on layout 1 rows because it is assigned after it,
     * and it is the only long-click listener that layout 2 attaches.
     */
    private View.OnLongClickListener groupMemberLongClickListener;

    private boolean splitGroupOwnerAndManager = false;  // 是否区分群拥有者和管理员。
    /**
     * Names matched by exact equality to mark users as banned or forbidden; a null list means no
     * user is forbidden.
     */
    private List<String> forbiddenNames;
    /**
     * Read only by layout 2; while false the read-only marker is always hidden.
     */
    private boolean needShowOnlyRead = false;
    private Group group;

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it appear after
     * the next notifyDataSetChanged.
     */
    public ContactListAdapter3(Context context,List<Object> items,int f, View.OnLongClickListener longClickListener,List<String> forbiddenNames,Group group) {
        this.items = items;
        this.longClickListener = longClickListener;
        this.inflater = LayoutInflater.from(context);
        this.flags = f;
        this.forbiddenNames = forbiddenNames;
        this.group = group;
    }

    // the two lowest bits of the flags select the item layout
    private int getViewType(){
        return flags&3;
    }

    /**
     * Both the stored time and DateUtils.getRightTime are formatted with the same calculation
     * pattern; if the two strings are equal the today pattern is used, otherwise the earlier-day
     * pattern. Returns null when there is no map or no entry for the name.
     */
    private String getTimeText(Context c,String username){
        if (timeMap==null) {
            return null;
        }
        Long time = timeMap.get(username);
        if (time==null) {
            return null;
        }
        long  now = DateUtils.getRightTime();
        String s = DateUtils.getFormatedTime(time, ResourceUtils.getString(c, R.string.sesstion_date_format_for_calc));
        String s1 = DateUtils.getFormatedTime(now, ResourceUtils.getString(c, R.string.sesstion_date_format_for_calc));
        boolean isCurrent = s.equals(s1);
        if (isCurrent) {
            return  DateUtils.getFormatedTime(time,ResourceUtils.getString(c, R.string.read_burn_time_today_format));
        }
        return DateUtils.getFormatedTime(time,ResourceUtils.getString(c, R.string.read_burn_time_last_day_format));
    }

    /**
     * Section code of an item: -2 for the group owner, -1 for a group manager
     * (only when they are split out), otherwise the first sort letter; 27 for other items.
     */
    private int getSectionCode(int pos){
        Object item = items.get(pos);
        if(item instanceof User) {
            return ((User)item).getSortLetters().charAt(0);
        }else if(item instanceof GroupUser) {
            if (splitGroupOwnerAndManager) {
                GroupUser user = (GroupUser)item;
                if ("group_owner".equals(user.getGroupRole())) {
                    return -2;
                } else if ("group_manager".equals(user.getGroupRole())) {
                    return  -1;
                }else {
                    return ((GroupUser) item).getSortLetters().charAt(0);
                }
            } else {
                return ((GroupUser) item).getSortLetters().charAt(0);
            }
        }
        return 27;
    }

    /**
     * Selection state lives in the UserManager instance rather than in this adapter.
     */
    private boolean isSelected(Object user){
       return UserManager.getInstance().isUserSelected(user);
    }

    /**
     * Linear scan over forbiddenNames; a null list or a null user gives false.
     */
    private boolean isForbidden(User user){
        if (forbiddenNames == null  || user == null) {
            return false;
        }
        for (int i = 0;i < forbiddenNames.size();i++) {
            if (user.getName().equals(forbiddenNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The map is kept by reference and read on each layout 1 bind when bit 0x100 or 0x200 is set;
     * it does not redraw the list by itself.
     */
    public void initTimeMap(HashMap<String, Long> timeMap) {
        this.timeMap = timeMap;
    }

    /**
     * Replaces the list reference without copying and redraws; the UserManager selection is left
     * as is, so users selected from the old list stay selected.
     */
    public void refreshList(List<Object> itemList){
        this.items = itemList;
        this.notifyDataSetChanged();
    }

    /**
     * Removes every item of the current list from the UserManager selection, forbidden ones
     * included; passing false lets the caller make several changes before one redraw.
     */
    public void deselectAll(boolean isRefresh){
        for (Object item: items) {
            UserManager.getInstance().removeSelectedUser(item);
        }
        if (isRefresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds each item to the UserManager selection except User items whose name is in
     * forbiddenNames; GroupUser items are added even when their name is listed, because only User
     * items are checked.
     */
    public void selectAll( boolean isRefresh){
        for(Object obj: items){
            if(forbiddenNames != null && !forbiddenNames.isEmpty()) {
                if (obj instanceof User){
                    if (forbiddenNames.contains(((User) obj).getName())) {
                        continue;
                    }
                }
            }
            UserManager.getInstance().addSelectedUserIntoList(obj);
        }
        if(isRefresh){
            notifyDataSetChanged();
        }
    }


    /**
     * Looks the item up by position and delegates; a position outside 0..getCount()-1 makes
     * List.get throw.
     */
    public void updateSelection(int position, boolean isChecked) {
       updateSelection(getItem(position),isChecked);
    }

    /**
     * Redraws the whole list after every change to the selection.
     */
    public void updateSelection(Object item, boolean isChecked) {
        if (isChecked) {
            UserManager.getInstance().addSelectedUserIntoList(item);
        } else {
            UserManager.getInstance().removeSelectedUser(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows move after refreshList.
        return position;
    }

    /**
     * Linear scan for the first row whose upper-cased first sort letter equals section, returning
     * -1 when none does. In split mode owner and manager rows are skipped, so a manager sorted
     * under A does not take the A header from the first ordinary member. Rows that are neither
     * User nor GroupUser compare as '#'. getView calls this for each bound row, so binding a row
     * scans the list up to its section.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            Object item = items.get(i);
            String sort = null;
            if (item instanceof User) {
                sort = ((User) item).getSortLetters();
            }else if (item instanceof GroupUser) {
                GroupUser user = (GroupUser)item;
                if (splitGroupOwnerAndManager) {
                    if ("group_owner".equals(user.getGroupRole())
                            || "group_manager".equals(user.getGroupRole()) ) {
                        continue;
                    } else {
                        sort =  user.getSortLetters();
                    }
                } else {
                    sort =  user.getSortLetters();
                }
            }
            char firstChar;
            if(sort != null){
                firstChar = sort.toUpperCase().charAt(0);
            }else{
                firstChar = '#';
            }
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Views of a layout 1 row, cached in the row's tag so findViewById runs only when the row is
     * first inflated.
     */
    class ContactItemHolder{
        ImageView bannedImage;
        LinearLayout alphabeticLayout;
        TextView alphabeticView;
        TextView nameView;
        ImageView headImage;
        TextView remarkView;
        ImageView identificationIcon;
        TextView identificationText;
    }

    /**
     * Views of a layout 2 row, cached the same way; selectImage also carries a text tag naming the
     * icon it shows.
     */
    class ContactViewHolder{
        TextView nameView;
        TextView alphabeticView;
        LinearLayout alphabeticLayout;
        TextView remarkView;
        ImageView headImage;
        TextView onlyReadStatus;
        TextView otherServerHint;
        ImageView selectImage;
    }

    /**
     * Working row and holder for layout 1, reassigned on each getView call, so their values only
     * mean something during that call.
     */
    View view = null;
    ContactItemHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        // A layout code of 0 or 3 matches neither branch and falls through to return null.
        int viewType = getViewType();
        if (viewType == 1){
            if (convertView == null) {
                // Inflated without a parent, so the layout params of the XML root are not applied.
                view = inflater.inflate(R.layout.contact_item, null);
                holder = new ContactItemHolder();
                holder.bannedImage = view.findViewById(R.id.img_chat_banned);
                holder.nameView = view.findViewById(R.id.contact_name_txt);
                holder.alphabeticView = view.findViewById(R.id.alphabetic_txt);
                holder.alphabeticLayout = view.findViewById(R.id.ll_alphabetic);
                holder.remarkView = view.findViewById(R.id.contact_remark_txt);
                holder.headImage = view.findViewById(R.id.contact_head_img);
                holder.identificationText = view.findViewById(R.id.identification_txt);
                holder.identificationIcon = view.findViewById(R.id.identification_icon);
                view.setTag(holder);
            }else {
                view = convertView;
                holder = (ContactItemHolder) convertView.getTag();
            }
             // If both long-click listeners are set, the group-member one wins because it is set
             // second.
             if(this.longClickListener!=null) {
                 view.setOnLongClickListener(longClickListener);
             }
             if(this.groupMemberLongClickListener!=null) {
                 view.setOnLongClickListener(groupMemberLongClickListener);
             }
            boolean isUser = false;
            // The remark set in this branch is always replaced or hidden by the flag-dependent
            // branch further down.
            if (item instanceof User) {
                isUser = true;
                currentUser = (User)item;

                if(AkeyChatUtils.isAKeyAssistant(currentUser.getJID())){
                    holder.nameView.setText(currentUser.getNickName());
                }
                else {
                    holder.nameView.setText(currentUser.getNickName());
                    holder.remarkView.setText(OrgDepartmentManger.getUserSimpleOrgName(currentUser));
                }
                holder.bannedImage.setVisibility(isForbidden(currentUser) ? View.VISIBLE : View.GONE);
                holder.nameView.setTag(currentUser);
            }else if(item instanceof GroupUser) {
                // A GroupUser is drawn through its wrapped User for avatar, role and remarks; the
                // GroupUser itself goes on the name view under the same numeric key that
                // GroupElementAdapter uses for its avatar tag.
                currentGroupUser = (GroupUser) item;
                currentUser = currentGroupUser.getUser();
                holder.nameView.setText(UserNameUtils.getUserDisplayNameWithGroupProhibit(currentGroupUser,group));
                holder.remarkView.setText(OrgDepartmentManger.getGroupUserSimpleOrgName(currentGroupUser));
                holder.nameView.setTag(-835572091, currentGroupUser);
                // Unlike the User branch, this checks the GroupUser's own name with List.contains;
                // a null forbiddenNames shows no icon.
                holder.bannedImage.setVisibility(forbiddenNames != null && forbiddenNames.contains(currentGroupUser.getName()) ? View.VISIBLE : View.GONE);
            }
            // Role id 0 means no role. A role with identification turned on shows its icon and
            // head-shot name; in every other case both are hidden with INVISIBLE, so they still
            // take up their space in the row.
            if (currentUser.getUser_role_id() != 0){

                Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
                if (role!=null){
                    if (RoleManager.getInstance().isOpenIdentification(role)){
                        GlideImageManager.getInstance().displayUserIdentification(role,holder.identificationIcon);
                        holder.identificationText.setText(TextUtils.isEmpty(role.getHead_shot_name())?"":role.getHead_shot_name());
                        holder.identificationText.setVisibility(View.VISIBLE);
                        holder.identificationIcon.setVisibility(View.VISIBLE);
                    }else{
                        holder.identificationText.setVisibility(View.INVISIBLE);
                        holder.identificationIcon.setVisibility(View.INVISIBLE);
                    }
                }else{
                    holder.identificationText.setVisibility(View.INVISIBLE);
                    holder.identificationIcon.setVisibility(View.INVISIBLE);
                }
            }else{
                holder.identificationText.setVisibility(View.INVISIBLE);
                holder.identificationIcon.setVisibility(View.INVISIBLE);
            }
            GlideImageManager.getInstance().displayUserAvatar(currentUser, holder.headImage);
            // forwardBurnFlag needs both 0x100 and 0x200, so whenever it is true sessionFlag and
            // burnFlag are also true; for example flags 0x301 sets all three and selects layout 1.
            boolean sessionFlag = (flags & 0x100) == 256;
            boolean burnFlag = (flags & 0x200) == 512;
            boolean forwardBurnFlag = (flags & 0x300) == 768;
            boolean blogFlag = (flags & 0x400) == 1024;
            // Session or burn mode: the remark shows the read or burn time from timeMap, burn
            // taking priority when both bits are set, and the remark is hidden when there is no
            // time for this user.
            if(sessionFlag||burnFlag){
                String text = getTimeText(holder.remarkView.getContext(), currentUser.getName());
                int res;
                if(burnFlag)
                    res = R.string.burn_time_x;
                else
                    res = R.string.read_time_x;
                if(text!=null)
                holder.remarkView.setVisibility(View.VISIBLE);
                else
                    holder.remarkView.setVisibility(View.GONE);
                holder.nameView.setText(UserNameUtils.getUserDisplayNameWithOrg(currentUser));
                holder.remarkView.setText(ResourceUtils.getString(holder.remarkView.getContext(), res, text));
            }
            else if (forwardBurnFlag||blogFlag){
                holder.nameView.setText(UserNameUtils.getUserDisplayNameWithOrg(currentUser));
                holder.remarkView.setVisibility(View.GONE);
            }
            else {
                String notes = OrgDepartmentManger.getUserSimpleOrgName(currentUser);
                if (TextUtils.isEmpty(notes)) {
                    holder.remarkView.setVisibility(View.GONE);
                } else {
                    holder.remarkView.setVisibility(View.VISIBLE);
                    holder.remarkView.setText(notes);
                }
            }
            // A name with text on both sides of '#' marks a user on another server, and the remark
            // is replaced by the server id: 'a#b' splits into two parts and triggers this, while
            // 'a#' gives one part, because split drops trailing empty strings, and does not.
            if (currentUser != null) {
                if (currentUser.getName().contains("#")) {
                    String[] str = currentUser.getName().split("#");
                    if (str.length>1) {
                        holder.remarkView.setVisibility(View.VISIBLE);
                        holder.remarkView.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(currentUser));
                    }
                }
            }
            // In split mode the owner header shows only at position 0 and the manager header only
            // at position 1, so the list has to start with the owner followed by the managers; the
            // other rows get a letter header through getPositionForSection, which skips both
            // roles.
            if (splitGroupOwnerAndManager) {
                int typeCode = getSectionCode(position);
                if (typeCode == -1) { // 特殊处理群管理员
                    if(position == 1) {
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        holder.alphabeticView.setText(StringUtils.getStrByResId(R.string.group_manager));
                    }else {
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                } else if (typeCode == -2) { //特殊处理群主
                    if(position == 0) {
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        holder.alphabeticView.setText(StringUtils.getStrByResId(R.string.group_owner));
                    }else {
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    if (position == getPositionForSection(typeCode)) {
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        if (isUser) {
                            holder.alphabeticView.setText(currentUser.getSortLetters());
                        } else if(item instanceof GroupUser) {
                            holder.alphabeticView.setText(currentGroupUser.getSortLetters());
                        }
                    } else {
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                }
            }else {
                // A header is drawn only on the first row of its letter; every other row hides it,
                // which also clears a header left on a reused view.
                if(position==getPositionForSection(getSectionCode(position))){
                    holder.alphabeticLayout.setVisibility(View.VISIBLE);
                    if(isUser){
                        holder.alphabeticView.setText(currentUser.getSortLetters());
                    }else if(item instanceof  GroupUser){
                        holder.alphabeticView.setText(currentGroupUser.getSortLetters());
                    }
                }else{
                    holder.alphabeticLayout.setVisibility(View.GONE);
                }
            }

            // The listener goes on the whole row; when none is set, a reused row keeps whatever
            // listener it already had.
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
            return view;
        }else if (viewType == 2){
            ContactViewHolder   contactViewHolder;
            if(convertView==null) {
                convertView = inflater.inflate(R.layout.contact_item,null);
                 contactViewHolder = new ContactViewHolder();
                contactViewHolder.nameView =  convertView.findViewById(R.id.contact_name_txt);
                contactViewHolder.alphabeticView =  convertView.findViewById(R.id.alphabetic_txt);
                contactViewHolder.alphabeticLayout =  convertView.findViewById(R.id.ll_alphabetic);
                contactViewHolder.remarkView =  convertView.findViewById(R.id.contact_remark_txt);
                contactViewHolder.headImage =  convertView.findViewById(R.id.contact_head_img);
                contactViewHolder.selectImage =  convertView.findViewById(R.id.is_select_img);
                contactViewHolder.onlyReadStatus =  convertView.findViewById(R.id.only_read_status);
                contactViewHolder.otherServerHint = convertView.findViewById(R.id.other_server_hint);
                convertView.setTag(contactViewHolder);
            }else{
                contactViewHolder = (ContactViewHolder)convertView.getTag();
            }
            // Layout 2 attaches only the group-member long-click listener, never the one passed to
            // the constructor.
            if(this.groupMemberLongClickListener!=null) {
                convertView.setOnLongClickListener(groupMemberLongClickListener);
            }
            boolean isUser = false;
            if(item instanceof User) {
                isUser = true;
                currentUser = (User) item;
                if(AkeyChatUtils.isAKeyAssistant(currentUser.getJID())){
                    contactViewHolder.nameView.setText(currentUser.getNickName());
                }
                else {
                    contactViewHolder.nameView.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(currentUser));
                }
            }else if(item instanceof GroupUser){
                currentGroupUser = (GroupUser)item;
                currentUser = currentGroupUser.getUser();
                contactViewHolder.nameView.setText(UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(currentGroupUser));
            }
            // Unlike layout 1, the name view's tag holds the User even for GroupUser rows.
            contactViewHolder.nameView.setTag(currentUser);
            GlideImageManager.getInstance().displayUserAvatar( currentUser, contactViewHolder.headImage);
            String str = OrgDepartmentManger.getUserSimpleOrgName(currentUser);
            if (TextUtils.isEmpty(str)) {
                contactViewHolder.remarkView.setVisibility(View.GONE);
            } else {
                contactViewHolder.remarkView.setVisibility(View.VISIBLE);
                contactViewHolder.remarkView.setText(str);
            }
            // Users on another server, meaning a name with text on both sides of '#', get a hint
            // in place of the selection icon unless broadCast is set, in which case they stay
            // selectable; every other row shows the selection icon.
            if (currentUser != null) {
                if (currentUser.getName().contains("#")) {
                    String[] splitStr = currentUser.getName().split("#");
                    if (splitStr.length>1) {
                        if (!broadCast) {
                            contactViewHolder.remarkView.setVisibility(View.VISIBLE);
                            contactViewHolder.remarkView.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(currentUser));
                            contactViewHolder.otherServerHint.setVisibility(View.VISIBLE);
                            contactViewHolder.selectImage.setVisibility(View.GONE);
                        }else {
                            contactViewHolder.selectImage.setVisibility(View.VISIBLE);
                            contactViewHolder.otherServerHint.setVisibility(View.GONE);
                        }
                    }else {
                        contactViewHolder.selectImage.setVisibility(View.VISIBLE);
                        contactViewHolder.otherServerHint.setVisibility(View.GONE);
                    }
                }else {
                    contactViewHolder.selectImage.setVisibility(View.VISIBLE);
                    contactViewHolder.otherServerHint.setVisibility(View.GONE);
                }
            }else {
                contactViewHolder.selectImage.setVisibility(View.VISIBLE);
                contactViewHolder.otherServerHint.setVisibility(View.GONE);
            }
            // Forbidden takes priority over selected, and the string tag on the icon names the
            // icon that is shown.
            if (isForbidden(currentUser)) {
                contactViewHolder.selectImage.setImageResource(R.drawable.ic_user_forbidden);
                contactViewHolder.selectImage.setTag("forbidden");
            } else if (isSelected(item)) {
                contactViewHolder.selectImage.setTag("ic_user_selected");
                contactViewHolder.selectImage.setImageResource(R.drawable.ic_user_selected);
            } else {
                contactViewHolder.selectImage.setTag("ic_user_unselect");
                contactViewHolder.selectImage.setImageResource(R.drawable.ic_user_unselect);
            }

            // Same header rule as layout 1 but without the owner and manager special cases.
            if(position==getPositionForSection(getSectionCode(position))){
                contactViewHolder.alphabeticLayout.setVisibility(View.VISIBLE);
                if(isUser){
                    contactViewHolder.alphabeticView.setText(currentUser.getSortLetters());
                }else if(item instanceof GroupUser){
                    contactViewHolder.alphabeticView.setText(currentGroupUser.getSortLetters());
                }
            }else{
                contactViewHolder.alphabeticLayout.setVisibility(View.GONE);
            }
            boolean isOnlyReadAccount = false;
            // When read-only display is on, a forced global read-only setting marks every row;
            // otherwise each row follows its session's read status, and a missing session or JID
            // counts as not read-only.
            if (needShowOnlyRead) {
                ReadOnlyInfo readOnlyInfo = AccountManager2.getInstance().getReadOnlyInfo();
                if(readOnlyInfo != null && readOnlyInfo.isFunc_open() && readOnlyInfo.isForceUse()){
                    isOnlyReadAccount = true;
                }else {
                    if (currentUser != null && !TextUtils.isEmpty(currentUser.getJID())){
                        AKSessionBean akSession = SessionManager.getInstance().getAKSession(currentUser.getJID());
                        if(akSession != null){
                            isOnlyReadAccount = akSession.isReadStatus();
                        }else {
                            Log.i("ContactsAdapter","akSession is null and jid is " + currentUser.getJID());
                            isOnlyReadAccount = false;
                        }
                    }else{
                        Log.i("ContactsAdapter", "mTempUser is null or jid is empty");
                        isOnlyReadAccount = false;
                    }
                }
            }else {
                Log.i("ContactsAdapter", "dont need to show onlyRead icon");
                isOnlyReadAccount = false;
            }
            contactViewHolder.onlyReadStatus.setVisibility(isOnlyReadAccount ? View.VISIBLE:View.GONE);
            return convertView;
        }
        // Reached only for layout codes 0 and 3.
        return null;
    }

    /**
     * Takes effect the next time layout 2 rows are bound; nothing is redrawn here.
     */
    public void setBroadCast(boolean broadCast) {
        this.broadCast = broadCast;
    }

    private boolean broadCast = false;

    /**
     * Applied only to layout 1 rows.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    public void setGroupMemberLongClickListener(View.OnLongClickListener groupMemberLongClickListener) {
        this.groupMemberLongClickListener = groupMemberLongClickListener;
    }

    /**
     * Changes the results of both getSectionCode and getPositionForSection; rows already drawn
     * keep their headers until the list is redrawn.
     */
    public void setSplitGroupOwnerAndManager(boolean splitGroupOwnerAndManager) {
        this.splitGroupOwnerAndManager = splitGroupOwnerAndManager;
    }

    /**
     * Read at bind time by layout 2 only.
     */
    public void setNeedShowOnlyRead(boolean needShowOnlyRead) {
        this.needShowOnlyRead = needShowOnlyRead;
    }
}
