/*
 * Feeds a ListView of mixed contacts: each item is a User, an AKBot or, failing both, a Group.
 * Users and bots show a section letter header when their sort letters differ from the item before
 * them. The position of each shown header is saved, lower-cased, in a map exposed through getMap
 * for jumping to a letter. The map is filled only as getView renders rows, so it holds only the
 * headers drawn so far. Each row root is tagged with its contact and uses the one listener set
 * through setItemClick.
 */
package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ak.im.R;

/**
 * Description 好友列表适配器
 */
public class ContactAdapter extends BaseAdapter{


	private Context context;
	private List<?> data;
	/**
	 * Maps a lower-cased section letter to the first position showing that header. Entries appear
	 * only after the row has been drawn.
	 */
	private HashMap<String, Integer> sortIndexMap = new HashMap<>();
	private View.OnClickListener itemClickListener;
	private int selectedPosition = 0;

	public ContactAdapter(Context context,List<?> data){
		this.context = context;
		this.data = data;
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
		// Positions double as ids, so ids are not stable across data changes.
		return position;
	}

    public HashMap<String, Integer> getMap(){
        return sortIndexMap;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        ContactViewHolder holder;
        boolean catalogShow = false;
        final Object contact = data.get(position);
        User user = null;
        Group group = null;
        AKBot bot = null;
        // Reuses the recycled row and the holder stored in its tag, and inflates only when none is
        // given.
        if (convertView == null) {
            holder = new ContactViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.new_contact_fragment_item, null);
            holder.sizeView = v.findViewById(R.id.size);
            holder.avatarView = v.findViewById(R.id.head_img);
			holder.iconView = v.findViewById(R.id.icon);
			holder.nameView = v.findViewById(R.id.name);
            holder.catalogView = v.findViewById(R.id.catalog);
            holder.root = v.findViewById(R.id.root);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ContactViewHolder) v.getTag();
        }
        // The click listener reads the contact back from this tag to know which entry was tapped.
        holder.root.setTag(contact);
        // Anything that is neither a User nor an AKBot is cast to Group, so an item of another
        // type throws ClassCastException.
        if(contact instanceof  User)
            user = (User) contact;
        else if(contact instanceof AKBot)
            bot = (AKBot) contact;
        else
			group = (Group) contact;
        // Every optional view is hidden first because a recycled row may still show the previous
        // contact's header or member count.
        holder.catalogView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        if (user != null) {
            holder.catalogView.setText(user.getSortLetters());
            if(position == 0){
                catalogShow = true;
            }else{
                if(position>0){
                    String currentKey = user.getSortLetters();
                    // The previous item is cast to User, so a User past position 0 must be
                    // preceded by another User. This is why contacts of one kind have to be
                    // grouped together.
                    User user1 = (User)data.get(position-1);
                    String preKey = user1.getSortLetters();
                    catalogShow = !currentKey.equals(preKey);
                }
            }
            holder.catalogView.setVisibility(catalogShow ?View.VISIBLE:View.GONE);

            GlideImageManager.getInstance().displayUserAvatar(user,holder.avatarView);
            String displayName = user.getDisplayNameWithoutOrgAndGroup();
            // Falls back to the account name when there is no display name.
            if(displayName ==null){
                displayName = user.getName();
            }
            holder.nameView.setText(displayName);
        } else if(bot == null){
			if(group != null){
                // The member icon and count appear only when the account setting for public group
                // member counts is on.
                holder.iconView.setVisibility(AccountManager2.getInstance().isPublicDisplayMucroomCount()?
						View.VISIBLE:View.GONE);
                holder.sizeView.setVisibility(AccountManager2.getInstance().isPublicDisplayMucroomCount()?
						View.VISIBLE:View.GONE);
				holder.sizeView.setText(String.valueOf(group.getMemberMap().size()));
				GlideImageManager.getInstance().displayGroupAvatar(group,holder.avatarView);
				holder.nameView.setText(group.getNickName());
			}
        }else{
            holder.catalogView.setText(bot.getSortLetters());
            if(position == 0){
                catalogShow = true;
            }else{
                if(position>0){
                    String currentKey = bot.getSortLetters();
                    AKBot user1 = (AKBot)data.get(position-1);
                    String preKey = user1.getSortLetters();
                    catalogShow = !currentKey.equals(preKey);
                }
            }
            holder.catalogView.setVisibility(catalogShow ?View.VISIBLE:View.GONE);
            // Bots with no avatar get a custom-bot or default-bot image depending on isCustom.
            GlideImageManager.getInstance().displayBot(bot.avatarKey, holder.avatarView,bot.isCustom?R.drawable.ai_bot_head:R.drawable.ic_default_bot);
            holder.nameView.setText(bot.nick);
        }

		// The header's text is stored lower-cased. For example, a header "A" drawn at position 5
		// stores "a" → 5, and redrawing the same row writes the same value again.
		if(catalogShow){
			String key = holder.catalogView.getText().toString();
			sortIndexMap.put(key.toLowerCase(),position);
		}

        holder.root.setOnClickListener(itemClickListener);
        return v;
    }

	public void setItemClick(View.OnClickListener itemClickListener){

		this.itemClickListener = itemClickListener;
	}
	public static class ContactViewHolder{
		public TextView sizeView,nameView,catalogView;
		public ImageView avatarView,iconView;
		public View root;
	}


}
