/*
 * Shows group members as avatar cells with a name and an optional role badge, plus an
 * 'invite_member' string entry drawn with an invite icon. A bound member cell's avatar view
 * carries its GroupUser, and the invite cell's avatar carries the string, under a fixed numeric
 * tag key. The public clickListener and longClickListener fields are attached to the avatar, so
 * handlers can read what was tapped from that tag. The list is kept by reference and may be null,
 * which getCount and getItem treat as empty.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.utils.UserNameUtils;

import java.util.ArrayList;

public class GroupElementAdapter extends BaseAdapter {
    private String tag = "GroupElementAdapter";
    private ArrayList<Object> items;
    /**
     * Attached to the avatar of each cell that reaches the end of getView, strings included.
     */
    public View.OnClickListener clickListener;
    private Group group;
    /**
     * Attached only to member avatars, never to the invite entry.
     */
    public View.OnLongClickListener longClickListener;
    public GroupElementAdapter(ArrayList<Object> items, Group group) {
        super();
        this.items = items;
        this.group = group;
    }

    /**
     * A null list ends up stored as null, because the empty list made first is overwritten on the
     * next line; getCount then reports 0.
     */
    public void refreshList(ArrayList<Object> list){
        if (list == null) {
            this.items = new ArrayList<>();
        }
        this.items = list;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        if (null == items) {
            return 0;
        } else
            return items.size();
    }

    @Override
    public Object getItem(int position ) {
        if (items == null) {
            return null;
        } else
            return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

     private class GroupElementHolder {
        private ImageView avatarImage;
        private TextView nicknameView;
        private ImageView identificationIcon;
        private TextView identificationText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null item returns the recycled view unchanged, which is null when no view was passed
        // in.
        if (item == null) {
            Log.w(tag, "item is null return");
            return convertView;
        }
         GroupElementHolder holder ;
         if(convertView==null){
             // Inflated with the parent for layout params but not attached, as AdapterView
             // children must not be added by the inflater.
             convertView = LayoutInflater.from(BroadcastHelper.get()).inflate(R.layout.circle_avatar_layout, parent,false);
             holder = new GroupElementHolder();
             holder.avatarImage = convertView.findViewById(R.id.group_element_avatar_img);
             holder.nicknameView = convertView.findViewById(R.id.group_element_nickname);
             holder.identificationIcon = convertView.findViewById(R.id.identification_icon);
             holder.identificationText = convertView.findViewById(R.id.identification_txt);
             convertView.setTag(holder);
         }else{
             holder = (GroupElementHolder)convertView.getTag();
         }
        if (item instanceof GroupUser){
            GroupUser u =  (GroupUser)item;
            User user = u.getUser();
            // A member without a User returns early, so no avatar, name, tag or listener is set
            // and a reused cell keeps its old content.
            if (user == null){
                Log.w(tag,"some err happened,user is null");
                return convertView;
            }
            GlideImageManager.getInstance().displayUserAvatar(user,holder.avatarImage);
            // The signed-in user's own cell, matched by JID, shows the 'me' string instead of a
            // display name.
            if(UserManager.getInstance().getUserMe().getJID().equals(user.getJID())) {
                holder.nicknameView.setText(StringUtils.getStrByResId(R.string.me));
            }
            else
                holder.nicknameView.setText(UserNameUtils.getUserDisplayNameWithGroupProhibit(u,group));
            // Same tag key as ContactListAdapter3 uses on its name view; the GroupUser is stored
            // so listeners can find the member.
            holder.avatarImage.setTag(-835572091,u);
            if(longClickListener != null)
                holder.avatarImage.setOnLongClickListener(longClickListener);
            // Role id 0, a role that is not found, or a role without identification hides the
            // badge with GONE.
            if (user.getUser_role_id() != 0){
                Role role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
                if (role!=null){
                    if (RoleManager.getInstance().isOpenIdentification(role)){
                        GlideImageManager.getInstance().displayUserIdentification(role,holder.identificationIcon);
                        holder.identificationText.setText(TextUtils.isEmpty(role.getHead_shot_name())?"":role.getHead_shot_name());
                        holder.identificationText.setVisibility(View.VISIBLE);
                        holder.identificationIcon.setVisibility(View.VISIBLE);
                    }else{
                        holder.identificationText.setVisibility(View.GONE);
                        holder.identificationIcon.setVisibility(View.GONE);
                    }
                }else{
                    holder.identificationText.setVisibility(View.GONE);
                    holder.identificationIcon.setVisibility(View.GONE);
                }
            }else{
                holder.identificationText.setVisibility(View.GONE);
                holder.identificationIcon.setVisibility(View.GONE);
            }


        }else if(item instanceof String){
            String s = (String)item;
            // Only the 'invite_member' string gets the invite icon and an empty name; any other
            // string only has its badge hidden and keeps the reused cell's avatar and name.
            if("invite_member".equals(s)) {
               GlideImageManager.getInstance().loadImageFromResource(holder.avatarImage, R.drawable.invite_group_member);
                holder.nicknameView.setText(null);
                holder.avatarImage.setTag(-835572091,s);
                convertView.setTag(holder);
            }
            holder.identificationText.setVisibility(View.GONE);
            holder.identificationIcon.setVisibility(View.GONE);
        }
        if (clickListener!= null) {
            holder.avatarImage.setOnClickListener(clickListener);
        }
        return convertView;
    }

}
