package app.contract;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;

import java.util.ArrayList;

import io.reactivex.Observable;

/**
 * Sends one message of each kind to every recipient of a broadcast screen.
 */
public interface IBroadcastPresenter {
    /**
     * Builds the message for one recipient from the shared builder.
     */
    interface MessageGenerator {
        ChatMessage generateMessage(ChatMessageBuilder builder);
    }

    void broadcastText(String text, String mentions);

    void broadcastAudio(String audioPath, int totalTime);

    void broadcastCard(String username, String card);

    void broadcastFile(String path);

    void broadcastImage(ArrayList<String> images, String burnMode, int layerNum, boolean original);

    void broadcastVideo(ArrayList<String> paths, ArrayList<String> images, int type);

    Observable<ChatMessageBuilder> broadcastMessages(ChatMessageBuilder builder, MessageGenerator generator);

    ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder);

    String getCurrentBurnMode();

    void handleBurnSwitch(String mode);

    void handleImage(ArrayList<String> envs, String desc, boolean noneedCompress);

    void remindFirstMsgFinished(ChatMessage msg);
}
