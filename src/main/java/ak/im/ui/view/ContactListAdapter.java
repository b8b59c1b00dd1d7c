/*
 * Backs a ListView that mixes contact rows with header rows, picking each row's layout from the
 * value its User returns from getContacFriend. Users whose marker equals ActionConstants.L, N or M
 * are drawn as headers. Contact rows show either a request button (marker J) or an added badge
 * (any other marker). addOneFriend and deleteOneFriend move one contact under the M or L header by
 * changing its marker, and both edit the caller's list in place. The count in the L header comes
 * from setUnAddCount and is read only when that row is drawn.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import ak.im.res.ActionConstants;
import ak.im.R;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {


    private Context context;
    private LayoutInflater inflater;
    private List<User> contacts;
    /**
     * Number put into the ActionConstants.L header text; getView reads it each time that header is
     * drawn.
     */
    private int unAddCount;


    private View.OnClickListener addClickListener;

    public ContactListAdapter(Context ctx, List<User> users, View.OnClickListener clickListener) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        // Kept by reference, not copied, so addOneFriend and deleteOneFriend remove from and
        // insert into the same list object the caller passed.
        contacts = users;

        addClickListener = clickListener;
    }

    /**
     * Maps the marker to a view type: L gives 1, N gives 2, M gives 3, J gives 5, and any other
     * value gives 7. getView handles only these five values, so a new marker needs a case here and
     * in both of its switches.
     */
    private int getFriendType(User user) {
        int type;
        String friendType = user.getContacFriend();
        if (ActionConstants.L.equals(friendType)) {
            type = 1;
        } else if (ActionConstants.N.equals(friendType)) {
            type = 2;
        } else if (ActionConstants.M.equals(friendType)) {
            type = 3;
        } else if (ActionConstants.J.equals(friendType)) {
            type = 5;
        } else {
            type = 7;
        }
        return type;
    }

    @Override
    public int getItemViewType(int position) {
        User user = contacts.get(position);
        return getFriendType(user);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never calls getItem or getView against it.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Moves the contact whose name equals u's name under the ActionConstants.M header and gives it
     * marker K. The scan removes every row with that name, puts back only the last one, and
     * records the last M header seen. With no header, a new header User and then the contact are
     * appended at the end. Example: [L header, A, B] with u named like A becomes [L header, B, M
     * header, A]. If no row matches, the list is unchanged but the adapter still notifies.
     * u.getName() must not be null.
     */
    public void addOneFriend(User u) {
        User titleOne = null;
        User titleTwo = null;
        Iterator<User> it = contacts.iterator();
        User tmp;
        while (it.hasNext()) {
            tmp = it.next();
            if (ActionConstants.M.equals(tmp.getContacFriend())) {
                titleOne = tmp;
            }

            if (u.getName().equals(tmp.getName())) {
                titleTwo = tmp;
                it.remove();

            }
        }


        if (titleOne == null) {
            if (titleTwo != null) {
                titleOne = new User();
                titleOne.setContacFriend(ActionConstants.M);
                contacts.add(titleOne);

                // Only on this path is the phone number rebuilt from the name minus its first
                // character, so the name must be at least one character long.
                titleTwo.setPhoneNumber(titleTwo.getName().substring(1));
                titleTwo.setContacFriend(ActionConstants.K);
                contacts.add(titleTwo);
            }
        } else {
            // indexOf runs after the removal loop, so it is the header's position in the shortened
            // list, and index + 1 puts the contact directly below it.
            int index = contacts.indexOf(titleOne);
            if (titleTwo != null) {
                titleTwo.setContacFriend(ActionConstants.K);
                contacts.add(index + 1, titleTwo);
            }
        }

        notifyDataSetChanged();


    }


    /**
     * Mirrors addOneFriend for the ActionConstants.L header, giving the contact marker J. When no
     * L header exists, a new one goes to position 0 and the contact to position 1. This keeps that
     * section at the top, while addOneFriend's new section goes to the end.
     */
    public void deleteOneFriend(User u) {

        User titleOne = null;
        User titleTwo = null;
        Iterator<User> it = contacts.iterator();
        User tmp;
        while (it.hasNext()) {
            tmp = it.next();
            if (ActionConstants.L.equals(tmp.getContacFriend())) {
                titleOne = tmp;
            }

            if (u.getName().equals(tmp.getName())) {
                titleTwo = tmp;
                it.remove();

            }
        }


        if (titleOne == null) {
            if (titleTwo != null) {
                titleOne = new User();
                titleOne.setContacFriend(ActionConstants.L);
                contacts.add(0, titleOne);

                // Same derivation as in addOneFriend: a name "x123" yields the phone number "123".
                titleTwo.setPhoneNumber(titleTwo.getName().substring(1));
                titleTwo.setContacFriend(ActionConstants.J);
                contacts.add(1, titleTwo);
            }
        } else {
            int index = contacts.indexOf(titleOne);
            if (titleTwo != null) {
                titleTwo.setContacFriend(ActionConstants.J);
                contacts.add(index + 1, titleTwo);
            }
        }

        notifyDataSetChanged();

    }


    /**
     * 判断项目类别   根据项目类别   展示不用的布局
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        final User mContent = contacts.get(position);
        int type = getItemViewType(position);

        TitleViewHolder viewHolderTitle = null;
        ContactViewHolder viewHolderB = null;
        // Every call inflates a fresh row and ignores convertView. The default branch is not
        // reached, because getFriendType returns only 1, 2, 3, 5 or 7.
        switch (type) {
            case 1:
                viewHolderTitle = new TitleViewHolder();
                view = inflater.inflate(R.layout.phone_content_title_item, null);
                viewHolderTitle.titleView = (TextView) view.findViewById(R.id.content_title);
                // Formats the count last passed to setUnAddCount into x_contact_wait_for_add.
                viewHolderTitle.titleView.setText(ResourceUtils.getString(context, R.string.x_contact_wait_for_add, unAddCount));
                view.setTag(viewHolderTitle);
                break;

            case 2:
                viewHolderTitle = new TitleViewHolder();
                view = inflater.inflate(R.layout.phone_content_title_item, null);
                viewHolderTitle.titleView = (TextView) view.findViewById(R.id.content_title);
                viewHolderTitle.titleView.setText(ResourceUtils.getString(context, R.string.no_registered_users));
                view.setTag(viewHolderTitle);
                break;

            case 3:
                viewHolderTitle = new TitleViewHolder();
                view = inflater.inflate(R.layout.phone_content_title_item, null);
                viewHolderTitle.titleView = (TextView) view.findViewById(R.id.content_title);
                viewHolderTitle.titleView.setText(ResourceUtils.getString(context, R.string.has_been_added));
                view.setTag(viewHolderTitle);
                break;

            case 5:
                viewHolderB = new ContactViewHolder();
                view = inflater.inflate(R.layout.add_contact_item, null);
                viewHolderB.nameView = (TextView) view.findViewById(R.id.tv_1);
                viewHolderB.detailView = (TextView) view.findViewById(R.id.tv_2);
                viewHolderB.addedButton = (TextView) view.findViewById(R.id.have_added_btn);
                viewHolderB.requestButton = (TextView) view.findViewById(R.id.request_btn);
                view.setTag(viewHolderB);
                break;

            case 7:
                viewHolderB = new ContactViewHolder();
                view = inflater.inflate(R.layout.add_contact_item, null);
                viewHolderB.nameView = (TextView) view.findViewById(R.id.tv_1);
                viewHolderB.detailView = (TextView) view.findViewById(R.id.tv_2);
                viewHolderB.addedButton = (TextView) view.findViewById(R.id.have_added_btn);
                viewHolderB.requestButton = (TextView) view.findViewById(R.id.request_btn);
                view.setTag(viewHolderB);
                break;
            default:
                view = convertView;
                break;
        }

        // Fills the holder created by the first switch. The type is the same in both, so
        // viewHolderB is non-null in cases 5 and 7.
        switch (type) {
            case 5:
                viewHolderB.nameView.setText(mContent.getDisplayName());
                viewHolderB.detailView.setText(ResourceUtils.getString(context, R.string.new_user_name_string, mContent.getPhoneName(), mContent.getPhoneNumber()));
                viewHolderB.addedButton.setVisibility(View.GONE);
                viewHolderB.requestButton.setVisibility(View.VISIBLE);
                // The tag lets addClickListener read the row's User back from the clicked button.
                viewHolderB.requestButton.setTag(mContent);
                viewHolderB.requestButton.setOnClickListener(addClickListener);
                // The label depends on UserManager.isAddedUser for this name: add_again when true,
                // add otherwise.
                if (UserManager.getInstance().isAddedUser(mContent.getName())) {
                    viewHolderB.requestButton.setText(ResourceUtils.getString(context, R.string.add_again));
                } else {
                    viewHolderB.requestButton.setText(ResourceUtils.getString(context, R.string.add));
                }

                break;

            case 7:
                viewHolderB.nameView.setText(mContent.getDisplayName());
                viewHolderB.detailView.setText(ResourceUtils.getString(context, R.string.new_user_name_string, mContent.getPhoneName(), mContent.getPhoneNumber()));
                // Marker-7 rows show the added badge, hide the request button, and get no click
                // listener.
                viewHolderB.addedButton.setVisibility(View.VISIBLE);
                viewHolderB.requestButton.setVisibility(View.GONE);
                break;

            default:
                break;
        }


        return view;
    }


    /**
     * The holders are only stored as tags; getView never reads them back, because it inflates
     * every row anew.
     */
    class TitleViewHolder {
        TextView titleView;
    }

    class ContactViewHolder {
        TextView nameView;
        TextView detailView;
        TextView addedButton;
        TextView requestButton;
    }

    /**
     * Does not redraw by itself; a following notifyDataSetChanged or setUserList makes the L
     * header show the new count.
     */
    public void setUnAddCount(int unAddCount) {
        this.unAddCount = unAddCount;
    }

    public void setUserList(List<User> users) {
        contacts = users;
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        // Returns no section objects; only the two lookups below are implemented.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan for the first row whose upper-cased sort letters start with the character
        // whose code equals sectionIndex. For 65, a row sorted under "a…" or "A…" matches. Rows
        // with null sort letters are skipped, and -1 means no match.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getSortLetters();
            if (sortStr != null && sortStr.toUpperCase().charAt(0) == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first sort letter's char code as stored, e.g. 66 for "Bob". The row must
        // have non-null, non-empty sort letters.
        return contacts.get(position).getSortLetters().charAt(0);
    }
}
