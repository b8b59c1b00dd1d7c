/*
 * Pairs a Notice object with a text string, both stored as given.
 */
package ak.im.event;

import ak.im.module.Notice;

public class NoticeEntry {
    public Notice notice;
    public String text;
    public NoticeEntry(Notice n, String t){
        notice = n;
        text = t;
    }
}
