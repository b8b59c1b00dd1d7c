/*
 * Lists user names for picking in a RecyclerView, with one boolean flag per name marking which are
 * chosen. The names list and flags array belong to the caller and are read and changed in place,
 * so index i of each describes the same user. The listener set through setClickListener gets each
 * row with its position as the tag and can call handleItemClick to toggle it. getSelectedCount and
 * getSelectedNameList then read the result.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.utils.UserNameUtils;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;

public class SelectableUserAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> names;
    /**
     * Parallel to names by index and toggled in place, so the caller's array reflects every click.
     */
    private boolean selectedFlags[];
    private android.view.View.OnClickListener clickListener;
    private LayoutInflater inflater;

    public SelectableUserAdapter(Context context,ArrayList<String> names,boolean selectedFlags[]) {
        this.context = context;
        this.names = names;
        this.selectedFlags = selectedFlags;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return this.names == null?0:this.names.size();
    }

    public static class SelectableUserViewHolder extends RecyclerView.ViewHolder {

        TextView nickText;
        TextView orgText;
        ImageView avatarImg;
        ImageView selectImg;
        View itemView;

        public SelectableUserViewHolder(View itemView) {
            super(itemView);
            nickText = itemView.findViewById(R.id.tv_nick);
            orgText = itemView.findViewById(R.id.tv_org);
            avatarImg = itemView.findViewById(R.id.iv_avatar);
            selectImg = itemView.findViewById(R.id.iv_select);
            this.itemView = itemView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for positions inside names and 2 past its end; onCreateViewHolder builds the
        // same holder for either.
        if(position < names.size()) {
            return 1;
        }
        return 2;
    }

    public int getSelectedCount() {
        int count = 0;
        // Needs a non-null flags array and counts its true entries, so {true, false, true} gives
        // 2.
        for(boolean flag:this.selectedFlags) {
            if(flag) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<String> getSelectedNameList() {
        ArrayList<String> li = new ArrayList<>();
        if(this.selectedFlags == null) {
            return li;
        }
        // Walks the flags and takes the name at the same index, so the flags array must not be
        // longer than names. A null flags array gives an empty list.
        for(int i = 0;i<this.selectedFlags.length;i++){
            boolean selected = this.selectedFlags[i];
            if(selected) {
                li.add(this.names.get(i));
            }
        }
        return li;
    }

    public void handleItemClick(int position) {
        if(this.names != null && this.names.size()>position) {
            // The current account's own row can never be toggled.
            if(this.names.get(position).equals(AccountManager2.getInstance().getUsername())) {
                //the item be user itself
                return;
            }
        }
        // A position past the end of the flags array changes nothing, but the row is still
        // redrawn.
        if(this.selectedFlags != null && this.selectedFlags.length>position) {
            this.selectedFlags[position] = !this.selectedFlags[position];
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        if(this.selectedFlags == null) {
            return false;
        }
        // Positions past the end of the flags array read as unselected.
        if(this.selectedFlags.length<=position) {
            return false;
        }
        return this.selectedFlags[position];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectableUserViewHolder cachedViewHolder = (SelectableUserViewHolder)holder;
        String user = names.get(position);
        // An unknown name leaves the nick and org text blank, while the avatar is still loaded
        // from the raw name.
        User userInfo = UserManager.getInstance().getUserInfoByName(user);
        if(userInfo != null) {
            cachedViewHolder.nickText.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(userInfo));
            cachedViewHolder.orgText.setText(OrgDepartmentManger.getUserSimpleOrgName(userInfo));
        } else {
            cachedViewHolder.nickText.setText("");
            cachedViewHolder.orgText.setText("");
        }
        GlideImageManager.getInstance().displayUserAvatar(user,cachedViewHolder.avatarImg);

        if(isSelected(position)) {
            cachedViewHolder.selectImg.setImageResource(R.drawable.ic_user_selected);
        } else {
            cachedViewHolder.selectImg.setImageResource(R.drawable.ic_user_unselect);
        }
        cachedViewHolder.selectImg.setVisibility(View.VISIBLE);
        // The Integer position tag is how the click listener finds which row was tapped. Each row
        // takes the listener held at bind time, so setClickListener must come before rows are
        // bound.
        cachedViewHolder.itemView.setTag(Integer.valueOf(position));
        cachedViewHolder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout params in simple_user_item are not
        // applied.
        return new SelectableUserViewHolder(inflater.inflate(R.layout.simple_user_item,null));
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
