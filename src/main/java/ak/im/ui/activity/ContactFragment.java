package ak.im.ui.activity;

import ak.im.event.AddUserResultEvent;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.FriendSyncFinishEvent;
import ak.im.event.GroupInfoChangedEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.RefreshContactsEvent;
import ak.im.event.UserStatus;
import ak.im.event.UserWrapper;

/**
 * The contacts tab of the main screen: the contact, group and bot lists of NewContactFragment,
 * reloaded when the main screen passes on a contact or group change.
 */
public class ContactFragment extends NewContactFragment {

    public void handleComposedGroupAvatarEvent(ComposedGroupAvatarEvent event) {
        if (expandableAdapter != null) expandableAdapter.notifyDataSetChanged(); // the new avatar; open sections stay open
        else refreshGroup();
    }

    public void handleGroupInfoChanged(GroupInfoChangedEvent event) {
        refreshGroup();
    }

    public void handleGroupRefreshEvent(GroupRefreshEvent event) {
        refreshGroup();
    }

    public void handleUserInfoChangedEvent(UserStatus event) {
        refreshContact();
    }

    public void handleAddUserEvent(AddUserResultEvent event) {
        refreshContact();
    }

    public void handleUserDeleteEvent(UserWrapper event) {
        refreshContact();
    }

    public void refreshContact(RefreshContactsEvent event) {
        refreshContact();
    }

    public void handleFriendSyncFinishEvent(FriendSyncFinishEvent event) {
        refreshContact();
    }

    /** Switches to the contact list (the first tab of the page). */
    public void showContactsView() {
        if (contactBtn != null) contactBtn.performClick();
    }

    /** Scrolls the list that is shown back to its first row. */
    public void scrollToHead() {
        if (userList != null && userList.getVisibility() == android.view.View.VISIBLE) {
            userList.smoothScrollToPosition(0);
        } else if (pinnedListView != null) {
            pinnedListView.smoothScrollToPosition(0);
        }
    }
}
