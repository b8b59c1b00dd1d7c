/*
 * Turns upload or download byte counts into whole percentages and posts a progress event only when
 * the percentage changes; the subclass still supplies the send-result handling.
 */
package ak.worker;

import ak.im.module.ChatMessage;
import ak.im.utils.EventBusUtils;

import ak.im.event.TransferType;
import ak.im.event.OpResultHolder;

import ak.worker.MessageSendCallback;

public abstract class AbstractSendCallback implements MessageSendCallback {
    int lastProgress = 0;

    @Override
    public abstract void onSentResult(ChatMessage chatMessage, OpResultHolder holder);

    void reportProgress(long myProgress, long totalSize, ChatMessage chatMessage) {
        if (totalSize == 0) return;
        // Integer percent, for example 512 of 1024 bytes gives 50, and a repeat of 50 is dropped.
        int x = (int) (myProgress * 100 / totalSize);
        if (lastProgress == x) {
            return;
        }
        lastProgress = x;
        EventBusUtils.sendEvent(new TransferType(TransferType.PROGRESS, x, chatMessage));
    }
}
