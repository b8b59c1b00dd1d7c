package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the enterprise address book: its users, and how many there are in all.
 */
public class AddressBookInfo {
    public int mTotalCount;
    public List<User> mUsers = new ArrayList<>();

    public AddressBookInfo(int totalCount, List<User> users) {
        mTotalCount = totalCount;
        if (users != null) mUsers = users;
    }
}
