/*
 * Groups an Android Context, a ChatMessage and a Group into one object.
 */
package ak.im.event;

import ak.im.module.ChatMessage;
import ak.im.module.Group;

import android.content.Context;

public class GroupMessageContext {
    public Group group;
    public ChatMessage message;
    public Context context;

    /**
     * Arguments come in the order context, message, group, which is the reverse of the order the
     * fields are declared.
     */
    public GroupMessageContext(Context c, ChatMessage m, Group g) {
        group = g;
        message = m;
        context = c;
    }
}
