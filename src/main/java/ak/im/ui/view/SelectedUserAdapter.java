/*
 * Shows the chosen contacts and groups as a row of avatars: User and GroupUser items by name, all
 * others as a Group avatar. The list passed in, or set through setmTargets, is held directly. add,
 * remove and clear therefore change the caller's list, and since they do not notify, the caller
 * must call notifyDataSetChanged afterwards. getSelectedJids maps the same list to identifier
 * strings.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class SelectedUserAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Object> data;
    private LayoutInflater inflater;
    public SelectedUserAdapter(Context context,ArrayList<Object> data){
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);
        View view;
        AvatarViewHolder vh;
        if(convertView==null){
            vh=new AvatarViewHolder();
            view = inflater.inflate(R.layout.selected_user_item,null);
            vh.avatar = view.findViewById(R.id.avatar_img);
            view.setTag(vh);
        }else{
            view=convertView;
            vh = (AvatarViewHolder) view.getTag();
        }
        // The item is tagged on the avatar so a click handler can tell which entry was tapped.
        vh.avatar.setTag(obj);
        if (obj instanceof User) {
            User searchFriend = (User) obj;
            GlideImageManager.getInstance().displayUserAvatar(searchFriend.getName(), vh.avatar);
        }else if(obj instanceof GroupUser){
            GroupUser searchFriend = (GroupUser) obj;
            GlideImageManager.getInstance().displayUserAvatar(searchFriend.getName(), vh.avatar);
        }else {
            Group searchFriend = (Group) obj;
            GlideImageManager.getInstance().displayGroupAvatar(searchFriend, vh.avatar);
        }
        return view;
    }

    private static class AvatarViewHolder{
        private ImageView avatar;
    }

    /**
     * Each list method treats a null list as empty and does nothing.
     */
    public void add(User user){
        if(data==null)
            return;
        data.add(user);
    }
    public void remove(Object obj){
        if(data==null)
            return;
        data.remove(obj);
    }
    public boolean contains(User user){
        if(data==null)
            return false;
        return data.contains(user);
    }
    public void clear(){
        if(data==null)
            return;
        data.clear();
    }
    public void setmTargets(ArrayList<Object> data){
        this.data = data;
    }

    public ArrayList<Object> getData() {
        return data;
    }

    /**
     * Collects the JIDs of selected users and the names of selected groups.
     * @return list of JIDs and group names
     */
    public ArrayList<String> getSelectedJids(){
        // Users and group users add their JID and groups their name; other objects are skipped. At
        // most one string is added per item, which sets the capacity.
        ArrayList<String> list = new ArrayList<>(data.size());
        for(Object o: data){
            if (o instanceof User) {
                User user = (User) o;
                list.add(user.getJID());
            } else  if(o instanceof GroupUser) {
                GroupUser groupUser = (GroupUser) o;
                list.add(groupUser.getJID());
            } else if (o instanceof Group) {
                Group g = (Group) o;
                list.add(g.getName());
            }
        }
        return list;
    }
}
