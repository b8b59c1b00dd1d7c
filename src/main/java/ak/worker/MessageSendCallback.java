package ak.worker;

import ak.im.event.OpResultHolder;
import ak.im.module.ChatMessage;

/**
 * Told the result of sending a message: its status ("inprogress" once handed to the connection,
 * "error" when it failed) and the server's answer when there is one.
 */
public interface MessageSendCallback {
    void onSentResult(ChatMessage chatMessage, OpResultHolder holder);
}
