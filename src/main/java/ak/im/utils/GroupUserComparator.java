package ak.im.utils;

import ak.im.module.GroupUser;
import ak.im.module.User;

import java.util.Comparator;

/**
 * Users or group members in the order of the pinyin of their shown names. With lettersFirst,
 * names that do not start with a letter (sort letter "#") come after all the others.
 */
public class GroupUserComparator implements Comparator<Object> {
    private final boolean lettersFirst;

    public GroupUserComparator() {
        this(false);
    }

    public GroupUserComparator(boolean lettersFirst) {
        this.lettersFirst = lettersFirst;
    }

    private static String pinyin(Object o) {
        if (o instanceof User) return ((User) o).getNamepy();
        if (o instanceof GroupUser) return ((GroupUser) o).getNamepy();
        return String.valueOf(o);
    }

    private static String letter(Object o) {
        if (o instanceof User) return ((User) o).getSortLetters();
        if (o instanceof GroupUser) return ((GroupUser) o).getSortLetters();
        return "#";
    }

    @Override
    public int compare(Object a, Object b) {
        if (lettersFirst) {
            boolean ha = "#".equals(letter(a)), hb = "#".equals(letter(b));
            if (ha != hb) return ha ? 1 : -1;
        }
        String pa = pinyin(a), pb = pinyin(b);
        return (pa == null ? "" : pa.toLowerCase()).compareTo(pb == null ? "" : pb.toLowerCase());
    }
}
