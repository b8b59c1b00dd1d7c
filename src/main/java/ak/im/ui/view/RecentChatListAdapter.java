/*
 * Shows recent conversations as list rows for an AdapterView, covering single chats, feedback and
 * groups. Each ChatHisBean is resolved to a User or Group through UserManager and GroupManager.
 * getView resets the recycled row, fills it by chat type, then applies the read-only and selection
 * state. In multi-select mode the checkmark reflects UserManager's shared selection list, and
 * updateSelection toggles entries in that list by the same rules getView uses to decide what can
 * be selected.
 */
package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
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
import android.widget.TextView;

import java.util.List;

import ak.im.R;

public class RecentChatListAdapter extends BaseAdapter {
    /**
     * true hides the selection marks; false shows them and turns on the selection rules in
     * getView.
     */
    private boolean singleChoose = true;
    private Context context;
    private LayoutInflater inflater;
    private List<ChatHisBean> chatHisList;
    /**
     * When set, the read-only label stays hidden even for read-only conversations.
     */
    private boolean hideOnlyReadIcon;

    public RecentChatListAdapter(Context context, List<ChatHisBean> chatHisList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.chatHisList = chatHisList;
    }

    /**
     * Reads UserManager's shared selection list, the same list updateSelection changes.
     */
    private boolean isUserSelected2(Object obj) {
        return UserManager.getInstance().isUserSelected(obj);
    }

    @Override
    public int getCount() {
        if (chatHisList != null) {
            return chatHisList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (chatHisList != null) {
            return chatHisList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatHisBean bean = chatHisList.get(position);
        RecentChatViewHolder viewHolder = null;
        // Child views are looked up once and cached in the row's tag, and recycled rows reuse that
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_chat_list_item, null);
            viewHolder = new RecentChatViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.contact_name_txt);
            viewHolder.avatarImg = (ImageView) convertView.findViewById(R.id.contact_avatar_img);
            viewHolder.securityIcon = (ImageView) convertView.findViewById(R.id.security_img);
            viewHolder.voiceIcon = (ImageView) convertView.findViewById(R.id.iv_pure_voice);
            viewHolder.disableSendIcon = (ImageView) convertView.findViewById(R.id.iv_disable_send_msg);
            viewHolder.memberText = (TextView) convertView.findViewById(R.id.group_member);
            viewHolder.onlyReadText = (TextView) convertView.findViewById(R.id.only_read_status);
            viewHolder.serverIdText = (TextView) convertView.findViewById(R.id.server_id);
            viewHolder.selectImg = (ImageView) convertView.findViewById(R.id.is_select_img);
            viewHolder.cantSelectText = (TextView) convertView.findViewById(R.id.cant_select);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecentChatViewHolder) convertView.getTag();
        }
        String tempTag = null;
        Group group = null;
        User user = null;
        String chatType = bean.getChatType();
        String convName = bean.getWith();
        boolean isNoSolidGroup = false;
        // A recycled row still holds the previous conversation's state, so these fields and the
        // transform_view tag are cleared first. A row that returns early below stays blank and has
        // a null tag.
        viewHolder.cantSelectText.setVisibility(View.GONE);
        viewHolder.serverIdText.setVisibility(View.GONE);
        viewHolder.nameText.setText("");
        viewHolder.avatarImg.setImageDrawable(null);
        convertView.setTag(R.id.transform_view, null);
        if ("single".equals(chatType)) {
            viewHolder.memberText.setVisibility(View.GONE);
            // A chat where both the sender and the partner are me is the private cloud entry,
            // shown with a fixed name and drawable instead of my own.
            if (UserManager.getInstance().isUserMebyJID(bean.getFrom()) && UserManager.getInstance().isUserMebyJID(convName)) {
                user = UserManager.getInstance().getPrivateCloud();
                isNoSolidGroup = true;
            } else {
                user = UserManager.getInstance().getUserIncontacters(convName);

            }
            // try to find user failed,may been lossed.
            if (user == null) {
                Log.e("RecentChatListAdapter", "the user in chat his been does not exists:" + convName);
                // Returning here skips the read-only and selection steps, so those views keep
                // whatever the recycled row last showed.
                return convertView;
            }
            String displayName = user.getDisplayName();
            if (isNoSolidGroup) {
                displayName = StringUtils.getStrByResId(R.string.ak_cloud);
            }
            viewHolder.nameText.setText(displayName);
            if (!TextUtils.isEmpty(user.getBindingID())) {
                viewHolder.securityIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.securityIcon.setVisibility(View.INVISIBLE);
            }
            if (isNoSolidGroup) {
                GlideImageManager.getInstance().loadImageFromResource(viewHolder.avatarImg, R.drawable.private_cloud);
            } else {

                GlideImageManager.getInstance().displayUserAvatar(user, viewHolder.avatarImg);
            }
            // The server id is shown only when the name has a "#" with text after it. "alice#srv"
            // splits into 2 parts and shows it, while "alice#" splits into 1 part, because
            // String.split drops trailing empty strings.
            if (user.getName().contains("#") && user.getName().split("#").length > 1) {
                //set the server id info
                viewHolder.serverIdText.setVisibility(View.VISIBLE);
                viewHolder.serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
            }
            viewHolder.voiceIcon.setVisibility(View.GONE);
            viewHolder.disableSendIcon.setVisibility(View.GONE);
            // tempTag holds the shown name and ends up in the transform_view tag at the end.
            tempTag = displayName;

        }
        if ("feedback".equals(chatType)) {
            viewHolder.memberText.setVisibility(View.GONE);
            user = UserManager.getInstance().loadFeedBackUser();
            String displayName;
            // The feedback master sees a fixed title from resources; anyone else sees the feedback
            // user's own name.
            if (AccountManager2.getInstance().isFeedBackMaster()) {
                displayName = ResourceUtils.getString(context, R.string.feedback_title);
            } else {
                displayName = user.getDisplayName();
            }
            viewHolder.nameText.setText(displayName);
            GlideImageManager.getInstance().displayUserAvatar(user, viewHolder.avatarImg);
            viewHolder.securityIcon.setVisibility(View.INVISIBLE);
            viewHolder.voiceIcon.setVisibility(View.GONE);
            viewHolder.disableSendIcon.setVisibility(View.GONE);
            tempTag = displayName;
        }
        if ("group".equals(chatType)) {
            // The conversation name is reduced to a simple group name before the lookup in my
            // groups.
            String groupName = GroupManager.getInstance().getSimpleNameByGroupname(convName);
            group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if (group == null) {
                // not found the group in my groups
                Log.e("RecentChatListAdapter", "the group in chat his been does not exists.");
                return convertView;
            }
            if (group.isSecurity()) {
                viewHolder.securityIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.securityIcon.setVisibility(View.INVISIBLE);
            }
            if(group.isOnlyAudio()) {
                viewHolder.voiceIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.voiceIcon.setVisibility(View.GONE);
            }
            if(group.isOnlyOwnerVoice()) {
                viewHolder.disableSendIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.disableSendIcon.setVisibility(View.GONE);
            }
            viewHolder.memberText.setText(group.getMemberMap().size() + ResourceUtils.getString(context, R.string.x_p));
            viewHolder.memberText.setVisibility(View.GONE);
            String displayName = group.getNickName();
            viewHolder.nameText.setText(displayName);
            GlideImageManager.getInstance().displayGroupAvatar(group, viewHolder.avatarImg);
            tempTag = displayName;

        }
        // Runs for every type except feedback and group, single chats included, and hides the
        // voice and send-disabled icons.
        if(!"feedback".equals(chatType) && !"group".equals(chatType)) {
            viewHolder.voiceIcon.setVisibility(View.GONE);
            viewHolder.disableSendIcon.setVisibility(View.GONE);
            Log.w("RecentChatListAdapter","other chat typ1e:" + chatType);
        }
        //readonly status set
        boolean onlyReadStatus = false;
        // Read-only applies only to named conversations that are neither me nor the assistant. A
        // read-only setting that is both open and forced wins, and the per-session flag is used
        // only when a session exists.
        if(!TextUtils.isEmpty(convName)) {
            AKSessionBean session = SessionManager.getInstance().getAKSession(convName);
            if(!UserManager.getInstance().isMeOrAssistant(convName)) {
                ReadOnlyInfo readOnlyInfo = AccountManager2.getInstance().getReadOnlyInfo();
                if (readOnlyInfo != null && readOnlyInfo.isFunc_open() && readOnlyInfo.isForceUse()) {
                    onlyReadStatus = true;
                } else if(session != null){
                    onlyReadStatus = session.isReadStatus();
                }
            }
        }
        boolean selected = false;
        if(!this.singleChoose) {
            viewHolder.selectImg.setVisibility(View.VISIBLE);
            if (user != null) {
                if (!user.isFeedBackMaster()) {
                    selected = isUserSelected2(user);
                } else {
                    viewHolder.selectImg.setVisibility(View.GONE);
                }
            } else if (group != null) {
                if (group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                    selected = isUserSelected2(group);
                } else {
                    //only owner or manager can be selected
                    viewHolder.cantSelectText.setVisibility(View.VISIBLE);
                    viewHolder.selectImg.setVisibility(View.GONE);
                }
            }
            // When neither a user nor a group was found, selected stays false and the unselected
            // image shows.
            if (selected) {
                viewHolder.selectImg.setImageResource(R.drawable.ic_user_selected);
            } else {
                viewHolder.selectImg.setImageResource(R.drawable.ic_user_unselect);
            }
        } else {
            viewHolder.selectImg.setVisibility(View.GONE);
        }

        // hideOnlyReadIcon masks the computed status: a read-only session still shows no label
        // while the flag is set.
        onlyReadStatus = onlyReadStatus && !hideOnlyReadIcon;//if need hide only read icon,it will be hide.
        viewHolder.onlyReadText.setVisibility(onlyReadStatus ? View.VISIBLE : View.GONE);
        // This runs last, so the security icon ends hidden on every row that reaches this point,
        // whatever the branches above set.
        viewHolder.securityIcon.setVisibility(View.GONE);
        // The tag carries the row's display name, or null when the chat type matched no branch.
        convertView.setTag(R.id.transform_view, tempTag);
        return convertView;
    }

    public boolean isSingleChoose()
    {
        return singleChoose;
    }

    /**
     * A null list is ignored; otherwise the adapter keeps the given list object itself and
     * redraws.
     */
    public void refreshList(List<ChatHisBean> chatHisBeans) {
        if (chatHisBeans != null) {
            this.chatHisList = chatHisBeans;
            notifyDataSetChanged();
        }
    }

    public void setNeedHideOnlyReadIcon(boolean hide)
    {
        this.hideOnlyReadIcon = hide;
    }

    public void setSingleChoose(boolean b) {
        this.singleChoose = b;
    }

    public class RecentChatViewHolder {
        public TextView nameText;
        public ImageView avatarImg;
        public ImageView securityIcon;
        public ImageView voiceIcon;
        public ImageView disableSendIcon;
        public TextView memberText;
        public TextView onlyReadText;
        public TextView serverIdText;
        public ImageView selectImg;
        public TextView cantSelectText;
    }

    public boolean updateSelection(ChatHisBean bean) {
        UserManager userManager = UserManager.getInstance();
        String chatType = bean.getChatType();
        String convName = bean.getWith();
        User user = null;
        Group group = null;
        if ("single".equals(chatType)) {
            if (userManager.isUserMebyJID(bean.getFrom()) && userManager.isUserMebyJID(convName)) {
                user = userManager.getPrivateCloud();
            } else {
                user = userManager.getUserIncontacters(convName);

            }
        }
        if ("feedback".equals(chatType)) {
            //not support select feed back user
            return false;
        }
        if ("group".equals(chatType)) {
            String groupName = GroupManager.getInstance().getSimpleNameByGroupname(convName);
            group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            // only a group I own or manage can be selected
            if (group == null || !group.isOwnerOrManager(userManager.getUserMe().getJID())) {
                return false;
            }
        }
        Object select;
        if(user != null) {
            select = user;
        } else if(group != null) {
            select = group;
        } else {
            return false;
        }
        if(!userManager.isUserSelected(select)) {
            // The cap counts the whole selection list, which receives both users and groups here.
            // With 50 entries a 51st is refused, but deselecting one frees a slot.
            if(userManager.getSelectedUserList().size() >= 50) {
                return false;
            }
            userManager.addSelectedUserIntoList(select);
        } else {
            userManager.removeSelectedUser(select);
        }
        return true;
    }

}
