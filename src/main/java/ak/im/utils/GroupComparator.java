package ak.im.utils;

import ak.im.module.Group;

import java.util.Comparator;

/** Groups in the order of the pinyin of their names. */
public class GroupComparator implements Comparator<Group> {

    @Override
    public int compare(Group a, Group b) {
        return PinyinUtils.getPingYin(a.getNickName()).toLowerCase()
                .compareTo(PinyinUtils.getPingYin(b.getNickName()).toLowerCase());
    }
}
