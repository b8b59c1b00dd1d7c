/*
 * Shows User contacts in address-book rows with a nickname, an optional duty line, a gender icon
 * and an avatar. The mode field chooses between plain display and a selection display (mode 7). In
 * selection mode each row shows a forbidden, selected or unselected marker, derived from the
 * current account name, the forbiddenNames set and UserManager's selection state. getView writes
 * the last bound user, row view and holder into fields shared across calls, so those fields
 * describe only the most recent row. Each row stores its User under a tag key, and the select
 * marker stores its state as a string tag.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

import java.util.List;
import java.util.Set;

public class ContactListAdapter2 extends BaseAdapter {
    /**
     * Its hashCode is the key under which each row view stores its User, so readers of that tag
     * must use the same hashCode.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";
    private List<User> users;
    private LayoutInflater inflater;
    private Context context;
    private Set<String> forbiddenNames;
    private User currentUser;
    /**
     * Only the value 7 is tested in getView; 3 and any other value give the plain display.
     */
    private int mode = 3;
    /**
     * Overwritten on each getView call together with holder and currentUser.
     */
    View itemView = null;
    ContactViewHolder holder = null;

    public ContactListAdapter2(Context context, List<User> users, Set<String> forbiddenNames) {
        this.users = users;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.forbiddenNames = forbiddenNames;
    }

    /**
     * The signed-in account's own row is always disabled; beyond that, a null forbiddenNames set
     * disables nobody else.
     */
    private boolean isUserDisabled(User u) {
        if(AccountManager2.getInstance().getUsername().equals(u.getName()))
            return true;
        if (forbiddenNames == null)
            return false;
        else
            return forbiddenNames.contains(u.getName());
    }

    @Override
    public int getCount() {
        // users must not be null.
        return users.size();
    }

    @Override
    public User getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        currentUser = getItem(i);
        if (null == view) {
            itemView = inflater.inflate(R.layout.address_book_item, null);
            holder = new ContactViewHolder();
            holder.nicknameView = (TextView) itemView.findViewById(R.id.address_book_nickname_txt);
            holder.akeyIdView = (TextView) itemView.findViewById(R.id.address_book_akeyid_txt);
            holder.akeyIdLayout = itemView.findViewById(R.id.address_book_akeyid_layout);
            holder.remarkView = (TextView) itemView.findViewById(R.id.address_book_remark_txt);
            holder.dutyView = (TextView) itemView.findViewById(R.id.tv_2);
            holder.remarkLayout = itemView.findViewById(R.id.address_book_remark_layout);
            holder.avatarView = (ImageView) itemView.findViewById(R.id.address_book_avatar);
            holder.genderView = (ImageView) itemView.findViewById(R.id.address_book_gender);
            holder.selectView = (ImageView) itemView.findViewById(R.id.address_is_select_view);
            itemView.setTag(holder);
        } else {
            itemView = view;
            holder = (ContactViewHolder) itemView.getTag();
        }
        holder.nicknameView.setTag(currentUser);
        currentUser.getRemark();
        // Both the AKey ID and remark sections are hidden for every row, whatever the user's data.
        holder.akeyIdLayout.setVisibility(View.GONE);
        holder.remarkLayout.setVisibility(View.GONE);

        String duty = currentUser.getDutyDepart();
        // Null or empty duty hides the line. Both branches set visibility, so a recycled row never
        // keeps a previous user's duty.
        if (TextUtils.isEmpty(duty)) {
            holder.dutyView.setVisibility(View.GONE);
        } else {
            holder.dutyView.setVisibility(View.VISIBLE);
            holder.dutyView.setText(duty);
        }

        String gender = currentUser.getGender();
        // The comparison is exact and case-sensitive; any other gender value, null included, hides
        // the icon.
        if ("Female".equals(gender)) {
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(R.drawable.sex_woman_icon);
        } else if ("Male".equals(gender)) {
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(R.drawable.sex_man_icon);
        } else {
            holder.genderView.setVisibility(View.GONE);
        }
        // Selection mode: the marker is shown, and its image and string tag follow the first
        // matching case of forbidden, selected or unselected.
        if (7 == mode) {
            holder.selectView.setVisibility(View.VISIBLE);
            //被禁止选择的用户显示禁止图标
            if (isUserDisabled(currentUser)) {
                holder.selectView.setImageResource(R.drawable.ic_user_forbidden);
                // These string tags mirror the image shown, so code holding the select view can
                // read its state without inspecting the drawable.
                holder.selectView.setTag("forbidden");
            } else if (UserManager.getInstance().isUserSelected(currentUser)) {
                holder.selectView.setTag("ic_user_selected");
                holder.selectView.setImageResource(R.drawable.ic_user_selected);
            } else {
                holder.selectView.setTag("ic_user_unselect");
                holder.selectView.setImageResource(R.drawable.ic_user_unselect);
            }
            // Selection rows show the display nickname, while plain rows show the
            // group-and-nickname text instead.
            holder.nicknameView.setText(currentUser.getDisplayNickName());
        } else {
            //显示昵称
            holder.nicknameView.setText(currentUser.getGroupAndNickName());
            holder.selectView.setVisibility(View.GONE);
        }
        itemView.setTag(VIEW_TAG_KEY.hashCode(), currentUser);

        GlideImageManager.getInstance().displayUserAvatar(currentUser, holder.avatarView);
        return itemView;
    }

    /**
     * Takes effect for rows bound after the call; rows already drawn keep their look until getView
     * runs for them again.
     */
    public void setMode(int userMode) {
        mode = userMode;
    }

    class ContactViewHolder {
        TextView nicknameView;
        TextView akeyIdView;
        TextView remarkView;
        TextView dutyView;
        View remarkLayout;
        View akeyIdLayout;
        ImageView avatarView;
        ImageView genderView;
        ImageView selectView;
    }
}
