/*
 * Sends one chat message to a list of recipients and saves a broadcast record of it. Text and
 * cards go straight through broadcastMessages to every entry of sendList. Audio, file, video and
 * image use two identically built builders. The first goes only to the first recipient through
 * broadcastMessage and is registered in firstMessages under a batch sign. When isUseNewEncryptFile
 * is on, waitForBatchSign then polls on an io thread until remindFirstMsgFinished stores that sent
 * message, and its result becomes the transform of the second builder, which goes to the remaining
 * recipients. Each chain ends by saving the record and updating the view on the main thread.
 */
package app.presenter;

import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import app.contract.IBroadcastPresenter;
import app.presenter.view.NoShotPreviewView;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.ToastEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.res.BroadcastHelper;
import ak.im.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BroadcastPresenter implements IBroadcastPresenter {
    private String logTag = "IBroadcastPresenterImpl";
    /**
     * Destroy mode that decorChatMessageBuilder stamps on builders. Under "antiShot", text is
     * turned into an image and images go to the no-shot preview. Under "antiShot" or
     * "burn_after_read", files are refused.
     */
    private String burnMode = "never_burn";
    /**
     * Maps a batch sign to the first sent message. broadcastMessage inserts the key with a null
     * value, remindFirstMsgFinished fills only keys already present, waitForBatchSign polls for a
     * non-null value, and onError of the two-step chain removes the key.
     */
    private HashMap<String, ChatMessage> firstMessages = new HashMap<>();
    /**
     * Recipients that the next broadcastMessages call loops over: all recipients for text and
     * cards, all but the first for the two-step media path (see resetSendList).
     */
    private ArrayList<String> sendList = new ArrayList<>();
    private NoShotPreviewView view;
    /**
     * Kept as given. Index 0 is the recipient of the first message in media broadcasts.
     */
    private ArrayList<String> recipients;
    private IBaseActivity activity;

    public BroadcastPresenter(NoShotPreviewView param_view, IBaseActivity param_activity, ArrayList<String> param_receipients) {
        view = param_view;
        recipients = param_receipients;
        activity = param_activity;
    }

    /**
     * Passes the builder through unchanged so the chain keeps carrying it; the Boolean save result
     * is ignored.
     */
    private static ChatMessageBuilder builderAfterSaveChannel(ChatMessageBuilder chatMessageBuilder, Boolean result) throws Exception {
        return chatMessageBuilder;
    }

    // Polls until the first message of the batch has been sent, or gives up once it is marked as failed
    private String waitForBatchSign(ChatMessageBuilder ok) throws Exception {
        String sign;
        // Without this mode nothing waits, and the empty sign makes sendWithTransform skip the
        // transform.
        boolean batch = AccountManager2.getInstance().isUseNewEncryptFile();
        if (!batch) {
            sign = "";
        } else {
            sign = ok.getBatchSign();
            Log.d(logTag, "start batch");
            Long endTime;
            Long beginTime = DateUtils.getCurDateLong();
            boolean fail = false;
            // Waits only when the builder carries a sign; with an empty one it returns at once.
            if (firstMessages != null && !TextUtils.isEmpty(sign)) {
                boolean wating = true;
                long occurTime = 0;
                // The loop has no time limit of its own: it ends only when the message shows up in
                // firstMessages or its stored status is "error". It blocks its thread, which in
                // sendBroadcastWithFirstMessage is an io thread.
                while (wating && !fail) {
                    try {
                        occurTime++;
                        Thread.sleep(200);
                        // Each pass sleeps 200 ms. The status check runs only when the count is a
                        // multiple of 25 and at least 30, so first at pass 50 (about 10 s) and
                        // then every 25 passes (about 5 s).
                        if (occurTime % 25 == 0 && occurTime >= 6 * 5) {
                            IMMessage imMessage = MessageManager.getInstance().getOneMessageByUniqueId(ok.getUniqueId());
                            if (imMessage != null && "error".equals(imMessage.getStatus())) {
                                fail = true;
                            }
                        }
                        // An exception from sleep or the lookup is printed and the loop keeps
                        // going.
                        wating = firstMessages.get(sign) == null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fail) {
                    Log.i(logTag, "batchFileMessage failed ");
                    // TextUtils treats a null sign as empty, so the remaining recipients are then
                    // sent without a transform.
                    sign = null;
                }
            }
            endTime = DateUtils.getCurDateLong();
            Log.d(logTag, "end batch,cast time is " + (endTime - beginTime));
        }
        return sign;
    }

    private ObservableSource<ChatMessageBuilder> sendWithTransform(ChatMessageBuilder ok, IBroadcastPresenter.MessageGenerator func, String sign) throws Exception {
        ChatMessage result;
        // An empty or null sign skips the lookup, and the second builder is broadcast as it is.
        if (!TextUtils.isEmpty(sign)) {
            result = firstMessages.get(sign);
            // In new encrypt-file mode the rest of the batch needs the first message's stored
            // result. Throwing sends the chain to onError, which clears this batch's pending sign
            // and shows the failure toast.
            if (AccountManager2.getInstance().isUseNewEncryptFile() && (result == null || TextUtils.isEmpty(result.getMsgStorage()))) {
                Log.d(logTag, "first msg send failed");
                throw new Exception();
            }
            Log.d(logTag, "transform is " + result.getMsgStorage());
            // The transform is set before broadcastMessages generates the messages for the
            // remaining recipients from this builder.
            ok.setTransform(result);
        }
        return broadcastMessages(ok, func);

    }

    private static ChatMessage generateCardMessage(ChatMessageBuilder chatMessageBuilder) {
        return MessageManager.generateOneCardMessage(chatMessageBuilder);
    }

    /**
     * The record lists all recipients, including any that broadcastMessages skipped.
     */
    private BroadcastCardMessage buildCardBroadcast(ChatMessageBuilder chatMessageBuilder) throws Exception{
        return new BroadcastCardMessage(recipients, chatMessageBuilder);
    }

    private static ObservableSource saveCardBroadcast(BroadcastCardMessage ok) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(ok);
    }

    /**
     * Filter step for broadcastImage. It keeps a path only if FileUtil accepts it; otherwise it
     * posts a toast with the file name and drops the path.
     */
    private static boolean checkFileExists(String param_path) throws Exception {
        if (FileUtil.checkPathValid(param_path)) {
            return true;
        }
        String filename = FileUtil.getFileName(param_path);
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils.getStrByResId(R.string.media_file_gone), filename)));
        return false;
    }

    /**
     * Builds two identical image builders. broadcastMessage writes recipient, batch sign and
     * unique id into the first, so the untouched second one serves the other recipients. Each
     * image becomes its own batch with record type 3. The path is returned only so the map step
     * has a value.
     */
    private Object broadcastImageMessage(String burnMode1, int layerNum, boolean original, String war) throws Exception {
        Log.i(logTag, "sens is " + war);
        ChatMessageBuilder warBuilder = MessageManager.generateDefaultImageMessageBuilder(war);
        decorChatMessageBuilder(warBuilder);
        warBuilder.setDestroyType(burnMode1);
        warBuilder.setNoShotLength(layerNum);

        ChatMessageBuilder warBuilder2 = MessageManager.generateDefaultImageMessageBuilder(war);
        decorChatMessageBuilder(warBuilder2);
        warBuilder2.setDestroyType(burnMode1);
        warBuilder2.setNoShotLength(layerNum);

        warBuilder.setEmoticon(original);
        warBuilder2.setEmoticon(original);
        sendBroadcastWithFirstMessage(warBuilder, warBuilder2, MessageManager::generateOneImageMessage, 3);
        return war;
    }

    /**
     * Renders the text into one image file and emits it as a one-element list, which broadcastText
     * hands to handleImage.
     */
    private static void convertTextToImage(String text, ObservableEmitter ok) throws Exception {
        String fig = new ImageUtil().makeText2ImageV2(text, "broadcast", BroadcastHelper.get());
        ArrayList<String> ventsList = new ArrayList<>(1);
        ventsList.add(fig);
        ok.onNext(ventsList);
        ok.onComplete();
    }

    /**
     * Same check and toast as checkFileExists, used as the filter for videos.
     */
    private static boolean checkVideoFileExists(String param_path) throws Exception {
        if (FileUtil.checkPathValid(param_path)) {
            return true;
        }
        String filename = FileUtil.getFileName(param_path);
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils.getStrByResId(R.string.media_file_gone), filename)));
        return false;
    }

    /**
     * The thumbnail is taken from images at the index of path in paths, so the two lists must line
     * up. For example, paths [a, b] with images [ta, tb] give tb for b. A repeated path gets the
     * thumbnail of its first occurrence. Type 0 generates record messages and any other type
     * generates video messages, but the saved record is always type 1.
     */
    private Object broadcastVideoMessage(ArrayList<String> paths, ArrayList<String> images, int type, String path) throws Exception {
        String image = images.get(paths.indexOf(path));
        Log.d(logTag, "video thumb is " + image);
        ChatMessageBuilder videoBuilder = MessageManager.generateDefaultVideoMessageBuilder(path, image);
        decorChatMessageBuilder(videoBuilder);
        // "antiShot" is replaced by "burn_after_read" for video on both builders.
        if ("antiShot".equals(videoBuilder.getDestroy())) {
            videoBuilder.setDestroy("burn_after_read");
        }

        ChatMessageBuilder videoBuilder2 = MessageManager.generateDefaultVideoMessageBuilder(path, image);
        decorChatMessageBuilder(videoBuilder2);
        if ("antiShot".equals(videoBuilder2.getDestroy())) {
            videoBuilder2.setDestroy("burn_after_read");
        }
        if (type == 0) {

            sendBroadcastWithFirstMessage(videoBuilder, videoBuilder2, MessageManager::generateOneRecordMessage, 1);
        } else {

            sendBroadcastWithFirstMessage(videoBuilder, videoBuilder2, MessageManager::generateOneVideoMessage, 1);
        }
        return true;
    }

    /**
     * Same pass-through as builderAfterSaveChannel, used after a normal first-recipient save.
     */
    private static ChatMessageBuilder builderAfterSaveGroup(ChatMessageBuilder chatMessageBuilder, Boolean result) throws Exception {
        return chatMessageBuilder;
    }

    private static ChatMessage generateTextMessage(String text, ChatMessageBuilder chatMessageBuilder) {
        return MessageManager.generateOneTextMessage(chatMessageBuilder, text);
    }

    private BroadcastTxtMessage buildTxtBroadcast(ChatMessageBuilder chatMessageBuilder) throws Exception {
        return new BroadcastTxtMessage(recipients, chatMessageBuilder);
    }

    private static ObservableSource saveTxtBroadcast(BroadcastTxtMessage ok) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(ok);
    }

    private static ChatMessageBuilder builderAfterSaveBroadcast(ChatMessageBuilder chatMessageBuilder, Boolean result) throws Exception {
        return chatMessageBuilder;
    }

    /**
     * Drops the first recipient, who gets the first message of the batch. It needs at least one
     * recipient, because remove(0) throws on an empty list. The copy leaves recipients itself
     * unchanged.
     */
    private void resetSendList(){
        ArrayList<String> list = new ArrayList<>(recipients);
        list.remove(0);
        sendList = list;
    }
    /**
     * Sends one text part to every entry of sendList, then saves a text record.
     * generateTextMessage is given mentions as its text argument; the text parameter reaches the
     * message only through the builder. Both onNext and onComplete update the view. On error the
     * dialog closes, and a toast appears only when the error message contains "checkSensitive".
     */
    private void sendTextBroadcast(String text, String mentions){
        ChatMessageBuilder textBuilder = MessageManager.generateDefaultTextMessageBuilder(text);
        decorChatMessageBuilder(textBuilder);
        view.getIBaseActivity().showPGDialog(ResourceUtils.getString(view.getIBaseActivity().getActivity(),R.string.broadcasting));
        BroadcastPresenter jo = this;
        broadcastMessages(textBuilder, (ChatMessageBuilder txtBuilder) -> generateTextMessage(mentions, txtBuilder)).map(
                (ChatMessageBuilder builder) -> jo.buildTxtBroadcast(builder)).flatMap(
                (BroadcastTxtMessage message) -> saveTxtBroadcast(message)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Long>() {

            @Override
            public void onComplete() {
                Log.w(jo.logTag, "send msg completed");
                jo.view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onError(Throwable e) {
                jo.activity.dismissPGDialog();
                if (e.getMessage() != null && e.getMessage().contains("checkSensitive")) {
                    jo.activity.showToast(
                            ResourceUtils.getString(jo.activity, R.string.lng_sensitive_text_fobid_send_info)
                    );
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(Long id) {
                Log.i(jo.logTag, "check save result:" + id);
                jo.view.refreshUIAfterSendSuccess();
            }
        });
    }

    /**
     * Two-step send for audio, video, file and image. firstWar goes to recipient 0,
     * waitForBatchSign blocks until that message is stored, secondWar with the transform goes to
     * the rest, and a record of msgType is saved. resetSendList runs first so that
     * broadcastMessages leaves out recipient 0. The chain runs on io and reports on the main
     * thread.
     */
    private void sendBroadcastWithFirstMessage(ChatMessageBuilder firstWar, ChatMessageBuilder secondWar,
                                               IBroadcastPresenter.MessageGenerator func, int msgType ){
        resetSendList();
        view.getIBaseActivity().showPGDialog(null, StringUtils.getStrByResId(R.string.broadcasting));
        BroadcastPresenter jo = this;
        broadcastMessage(firstWar, func).map
                ((ChatMessageBuilder builder) -> jo.waitForBatchSign(builder)).
                flatMap((String sign) -> jo.sendWithTransform(secondWar, func, sign)).
                map((ChatMessageBuilder builder) ->jo.buildBroadcastMessage(msgType, builder)).
                flatMap((BroadcastBaseMessage message) -> saveBroadcastMessage(message)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Long>() {

            @Override
            public void onComplete() {

                jo.view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onError(Throwable e) {
                // This drops only the pending sign of this batch; other batches keep waiting.
                // Its later remindFirstMsgFinished call is then ignored.
                jo.firstMessages.remove(firstWar.getBatchSign());
                e.printStackTrace();
                Log.i(jo.logTag, "batchFileMessage failed," + e.getMessage());
                jo.view.getIBaseActivity().dismissPGDialog();
                // An error whose message contains "checkSensitive" gets the sensitive-file toast;
                // any other gets the generic failure toast.
                if (e.getMessage() != null && e.getMessage().contains("checkSensitive")) {
                    jo.activity.showToast(
                            ResourceUtils.getString(jo.activity, R.string.lng_sensitive_file_fobid_send_info)
                    );
                } else {
                    jo.view.getIBaseActivity().showToast("发送失败");
                }
            }

            @Override
            public void onNext(Long id) {
                Log.i(jo.logTag, "check save result:" + id);
            }
        });
    }


    /**
     * Type codes: 0 audio, 1 video, 2 file. Any other value, such as the 3 used for images, gives
     * an image record.
     */
    private BroadcastBaseMessage createBroadcastMessage(int type, ArrayList<String> jids,ChatMessageBuilder builder) {
        if (type == 0) {
            return new BroadcastAudioMessage(jids, builder);
        } else if (type == 1) {
            return new BroadcastVideoMessage(jids, builder);
        } else if (type == 2) {
            return new BroadcastFileMessage(jids, builder);
        } else {
            return new BroadcastImageMessage(jids, builder);
        }
    }

    private BroadcastBaseMessage buildBroadcastMessage(int type,ChatMessageBuilder builder) throws Exception {
        return createBroadcastMessage(type,recipients,builder);
    }

    private static ObservableSource<Long> saveBroadcastMessage(BroadcastBaseMessage message) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(message);
    }

    /**
     * Audio takes the two-step path with record type 0, and "antiShot" is lowered to
     * "burn_after_read" on both builders.
     */
    @Override
    public void broadcastAudio(String audioPath, int totalTime) {
        if (recipients == null) {
            Log.w(logTag, "illegal names");
            return;
        }

        HashMap<String, String> attrs = new HashMap<>();
        if (recipients != null) {
            // "s2" carries the recipient count in the logged app action, next to the recipient
            // list as JSON.
            attrs.put("s2", "" + recipients.size());
        }
        AkeyChatUtils.logNormalAppAction(
                false,
                "",
                AppAction.APP_ACTION_51,
                JSON.toJSONString(recipients),
                1L,
                attrs);


        ChatMessageBuilder voiceBuilder = MessageManager.generateDefaultAudioMessageBuilder(audioPath, totalTime);
        decorChatMessageBuilder(voiceBuilder);
        if ("antiShot".equals(voiceBuilder.getDestroy())) {
            voiceBuilder.setDestroy("burn_after_read");
        }

        ChatMessageBuilder voiceBuilder2 = MessageManager.generateDefaultAudioMessageBuilder(audioPath, totalTime);
        decorChatMessageBuilder(voiceBuilder2);
        if ("antiShot".equals(voiceBuilder2.getDestroy())) {
            voiceBuilder2.setDestroy("burn_after_read");
        }

        sendBroadcastWithFirstMessage(voiceBuilder, voiceBuilder2, MessageManager::generateOneAudioMessage,0);

    }

    /**
     * Cards go straight to every recipient without the two-step path. Only "single" or "group"
     * sets a card type, and only then does broadcastMessages skip groups that forbid cards for
     * users who are not owner or manager. The builder does not pass through
     * decorChatMessageBuilder, so burnMode is not applied; only the timestamp is set.
     */
    @Override
    public void broadcastCard(String username, String card) {
        if (recipients == null) {
            Log.w(this.logTag, "illegal names");
            return;
        }
        sendList = new ArrayList<>(recipients);

        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(username, null);
        if ("single".equals(card)) {
            builder.setCardType("single");
        } else if ("group".equals(card)) {
            builder.setCardType("group");
        }
        view.getIBaseActivity().showPGDialog(null, StringUtils.getStrByResId(R.string.broadcasting));
        builder.setTimestamp(DateUtils.getRightTime());
        BroadcastPresenter jo = this;
        broadcastMessages(builder, (ChatMessageBuilder cardBuilder) -> generateCardMessage(cardBuilder)).map(
                (ChatMessageBuilder builder1 ) ->jo.buildCardBroadcast(builder1)).flatMap(
                (BroadcastCardMessage ok1) ->saveCardBroadcast(ok1)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Long>() {

            @Override
            public void onComplete() {
                jo.view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                jo.view.getIBaseActivity().dismissPGDialog();
                jo.view.getIBaseActivity().showToast("发送失败");
            }

            @Override
            public void onNext(Long id) {
                Log.i(jo.logTag, "check save result:" + id);
            }
        });
    }


    @Override
    public void broadcastFile(String param_path) {
        // The size result is always passed to handleJudgeFileSizeResult; only 0 goes on to send.
        int jg = AkeyChatUtils.judgeFileSize(param_path);
        AkeyChatUtils.handleJudgeFileSizeResult(activity, jg);
        if (jg == 0) {
            if (recipients == null) {
                Log.w(logTag, "illegal names");
                return;
            } else if ("antiShot".equals(burnMode) || "burn_after_read".equals(burnMode)) {
                view.getIBaseActivity().showToast(R.string.files_not_suport_burn);
                return;
            }

            HashMap<String, String> uuid = new HashMap<>();
            if (recipients != null) {
                uuid.put("s2", "" + recipients.size());
            }
            AkeyChatUtils.logNormalAppAction(
                    false,
                    "",
                    AppAction.APP_ACTION_51,
                    JSON.toJSONString(recipients),
                    1L,
                    uuid);


            ChatMessageBuilder fileBuilder = MessageManager.generateDefaultFileMessageBuilder(param_path, false);
            decorChatMessageBuilder(fileBuilder);
            ChatMessageBuilder fileBuilder2 = MessageManager.generateDefaultFileMessageBuilder(param_path, false);
            decorChatMessageBuilder(fileBuilder2);
            // Record type 2 gives a file broadcast.
            sendBroadcastWithFirstMessage(fileBuilder, fileBuilder2, MessageManager::generateOneFileMessage,2);
        } else {
            Log.i(logTag, "send file failed:" + jg);
        }
    }

    /**
     * Each existing image becomes a separate two-step batch. The Observable has no scheduler, so
     * filtering, builder setup and the start of each batch run on the caller's thread. The sending
     * inside sendBroadcastWithFirstMessage moves to io.
     */
    @Override
    public void broadcastImage(ArrayList<String> images, final String burnMode1, final int layerNum, final boolean original) {
        HashMap<String, String> attrs = new HashMap<>();
        if (recipients != null) {
            attrs.put("s2", "" + recipients.size());
        }
        AkeyChatUtils.logNormalAppAction(
                false,
                "",
                AppAction.APP_ACTION_51,
                JSON.toJSONString(recipients),
                1L,
                attrs);

        BroadcastPresenter jo = this;
        Observable.fromIterable(images).filter((String war) -> checkFileExists(war)).
                map((String ok) -> jo.broadcastImageMessage(burnMode1, layerNum, original, ok)).
                subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
    }


    public Observable<ChatMessageBuilder> broadcastMessage(ChatMessageBuilder chatMessageBuilder,
                                                  IBroadcastPresenter.MessageGenerator msgGenerator) {
        String type;
        ArrayList<IMMessage> messages = new ArrayList<>();
        if (recipients != null && recipients.size() > 0) {
            String jid = recipients.get(0);
            if (jid.contains("_")) {
                type = "group";
            } else if (jid.contains("@channel.")
                    || jid.contains("@bot.")) {
                Log.w(logTag, "ignore channel and bot in broadcast:" + jid);
                // A skipped first recipient saves an empty list, registers no batch and leaves the
                // builder's batch sign as it was.
                return MessageManager.saveAndSendMessages(messages)
                        .map((Boolean result) -> builderAfterSaveChannel(chatMessageBuilder, result));
            } else {
                type = "single";
            }

            Log.i(logTag, "type:" + type);
            chatMessageBuilder.setWith(jid).setChatType(type);
            ChatMessage message = msgGenerator.generateMessage(chatMessageBuilder);
            if ("group".equals(type)) {
                String groupname = jid.split("@")[0];
                Group group = GroupManager.getInstance().getGroupBySimpleName(groupname);
                //如果群组的设置为禁止阅后即焚，则不发送阅后即焚消息
                if (group != null && group.isForbiddenBurn() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                    message.setDestroy("never_burn");
                }
                String err = GroupManager.checkSendGroupMessage(groupname, message.getType());
                // Only the exact value "C-S-M-P" lets the message through; anything else returns
                // like the channel case, unregistered.
                if (!"C-S-M-P".equals(err)) {
                    Log.w(logTag, "permission check failed,do not broadcast msg for group:" + jid + ",failed for:" + err);
                    return MessageManager.saveAndSendMessages(messages)
                            .map((Boolean result) -> builderAfterSaveChannel(chatMessageBuilder, result));
                }
            }
            // The sign is the message's hash code as a string; a hash of 123456 gives "123456". It
            // is set on both the message and the builder, so the sent message and the waiting code
            // share it.
            String l = "" + message.hashCode();
            Log.d(logTag, "sign is " + l);
            message.setBatchSign(l);
            chatMessageBuilder.setBatchSign(l);
            chatMessageBuilder.setUniqueId(message.getUniqueId());

            messages.add(message);
        }
        Observable<Boolean> voj = MessageManager.saveAndSendMessages(messages);
        // The key is registered with a null value before the caller subscribes, because
        // remindFirstMsgFinished stores only signs that are already keys. With no recipients the
        // list is empty and the key is whatever sign the builder already had.
        firstMessages.put(chatMessageBuilder.getBatchSign(), null);
        return voj
                .map((Boolean result) -> builderAfterSaveGroup(chatMessageBuilder, result));
    }

    /**
     * Generates one message per entry of sendList from the same builder, resetting its recipient
     * and chat type each time, and saves and sends them together. It skips channels, bots, groups
     * that fail the permission check and, for typed cards, groups that forbid cards. The returned
     * chain emits the builder after the save.
     */
    @Override
    public Observable<ChatMessageBuilder> broadcastMessages(ChatMessageBuilder builder, IBroadcastPresenter.MessageGenerator generator) {
        String type;
        ArrayList<IMMessage> messages = new ArrayList<>();
        boolean istext = "text".equals(builder.getMessageContentType());
        if (istext) {
            MessageManager.getInstance().getIgnoreListForCheck().clear();
        }
        boolean first = true;
        for (String name : sendList) {
            if (name.contains("_")) {
                // The card rule applies only when broadcastCard set a card type; group owners and
                // managers are still allowed.
                if ("group".equals(builder.getCardType()) || "single".equals(builder.getCardType())) {
                    Group gp = GroupManager.getInstance().
                            getGroupBySimpleName(name.split("@")[0]);
                    if (gp != null && !gp.allowSendCard
                            && !gp.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                        Log.i(logTag, "ignore send card to forbidden group");
                        continue;
                    }
                }
                type = "group";
            } else if (name.contains("@channel.")
                    || name.contains("@bot.")) {
                Log.w(logTag, "ignore channel and bot in broadcast:" + name);
                continue;
            } else {
                type = "single";
            }
            Log.i(logTag, "type:" + type);
            builder.setWith(name).setChatType(type);
            IMMessage message = generator.generateMessage(builder);
            if ("group".equals(type)) {
                String groupname = name.split("@")[0];
                Group group = GroupManager.getInstance().getGroupBySimpleName(groupname);
                //如果群组的设置为禁止阅后即焚，则不发送阅后即焚消息
                if (group != null && group.isForbiddenBurn() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                    message.setDestroy("never_burn");
                }
                String err = GroupManager.checkSendGroupMessage(groupname, message.getType());
                if (!"C-S-M-P".equals(err)) {
                    Log.w(logTag, "permission check failed,do not broadcast msg for group:" + name + ",failed for:" + err);
                    continue;
                }

            }
            // first flips only after a message is kept, so skipped entries never count as the
            // first.
            if (!first && istext) {
                MessageManager.getInstance().getIgnoreListForCheck().add(message.getUniqueId());
            }
            messages.add(message);
            first = false;


        }

        return MessageManager.saveAndSendMessages(messages)
                .map((Boolean result) -> builderAfterSaveBroadcast(builder, result));
    }

    /**
     * Checks the input, then either turns the text into an image under "antiShot" or sends it as
     * one or two text broadcasts to all recipients.
     */
    @Override
    public void broadcastText(String text1, final String mentions) {
        if (TextUtils.isEmpty(text1)) {
            view.getIBaseActivity().showToast(R.string.can_not_send_empty);
            return;
        }

        if (recipients == null) {
            Log.w(this.logTag, "illegal names");
            return;
        }
        sendList = new ArrayList<>(recipients);
        // Under "antiShot" the text is rendered to an image on io and passed to handleImage, which
        // opens the no-shot preview with the text length. The app action is not logged on this
        // path.
        if ("antiShot".equals(getCurrentBurnMode())) {
            final String it = text1;
            Observable.create((ObservableEmitter<ArrayList<String>> jo) -> convertTextToImage(it, jo)).subscribeOn(
                    Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<ArrayList<String>>() {

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(ArrayList<String> images) {
                    handleImage(images, it, false);
                }

                @Override
                public void onComplete() {

                }
            });
            return;
        }
        String text2 = "";
        HashMap<String, String> attrs = new HashMap<>();
        if (recipients != null) {
            attrs.put("s2", "" + recipients.size());
        }
        AkeyChatUtils.logNormalAppAction(
                false,
                "",
                AppAction.APP_ACTION_51,
                JSON.toJSONString(recipients),
                1L,
                attrs);
        // Splitting happens only when the text is longer than contentSizeLimit and mentions is
        // empty. The text is cut once, so the second part is sent as it is even if it is still
        // over the limit.
        if (text1.length() > AccountManager2.getInstance().contentSizeLimit() &&
                TextUtils.isEmpty(mentions)) {
            // string2Asii is applied to the four characters just before the limit, and its result
            // sets the cut. When it is 4, the cut stays at the limit unless the character just
            // before the limit maps to "d83d" or "d83c", which moves it back by one. Otherwise the
            // cut is that result plus the limit minus 4. With a limit of 100, a result of 4 and a
            // match cut at 99, and a result of 2 cuts at 98.
            int firstWordByte = StringUtils.string2Asii(text1.substring
                    (AccountManager2.getInstance().contentSizeLimit() - 4,
                            AccountManager2.getInstance().contentSizeLimit()));
            int divide;
            if (firstWordByte == 4) {
                String first = StringUtils.string2Unicode(text1.substring
                        (AccountManager2.getInstance().contentSizeLimit() - 1,
                                AccountManager2.getInstance().contentSizeLimit()));
                if ("d83d".equals(first) || "d83c".equals(first)) {
                    divide = AccountManager2.getInstance().contentSizeLimit() - 1;
                } else {
                    divide = AccountManager2.getInstance().contentSizeLimit();
                }
            } else {
                divide = firstWordByte + (AccountManager2.getInstance().contentSizeLimit()
                        - 4);
            }
            String halfSource = text1.substring(0, divide);
            text2 = text1.substring(divide);
            text1 = halfSource;
        }

        // The two parts go out as separate broadcasts, each with its own chain, progress dialog
        // and saved record.
        sendTextBroadcast(text1, mentions);
        if (!TextUtils.isEmpty(text2)) {
            sendTextBroadcast(text2, mentions);
        }
    }

    /**
     * Same pattern as broadcastImage: each existing path becomes its own two-step batch, started
     * from the caller's thread.
     */
    @Override
    public void broadcastVideo(final ArrayList<String> paths, final ArrayList<String> images, final int type) {
        if (recipients == null) {
            Log.w(logTag, "illegal names");
            return;
        }
        HashMap<String, String> attrs = new HashMap<>();
        if (recipients != null) {
            attrs.put("s2", "" + recipients.size());
        }
        AkeyChatUtils.logNormalAppAction(
                false,
                "",
                AppAction.APP_ACTION_51,
                JSON.toJSONString(recipients),
                1L,
                attrs);

        BroadcastPresenter jo = this;
        Observable.fromIterable(paths).filter((String path) -> checkVideoFileExists(path)).
                map((String path) -> jo.broadcastVideoMessage(paths, images, type, path)).
                subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Stamps the current burnMode and time onto the builder. The time is taken at setup, not when
     * the message is actually sent.
     */
    @Override
    public ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder) {
        return builder.setDestroy(burnMode).setTimestamp(DateUtils.getRightTime());
    }

    @Override
    public String getCurrentBurnMode() {
        return burnMode;
    }

    /**
     * Applies only to builders decorated afterwards; builders already set up keep their mode.
     */
    @Override
    public void handleBurnSwitch(String mode) {
        burnMode = mode;
    }

    /**
     * Under "antiShot" only one image is allowed. It is wrapped in an unsent ChatMessage with a
     * fresh unique id and an anti-shot attachment and handed to the view for preview instead of
     * being sent. In any other mode the images are broadcast with a null destroy type and a layer
     * count of 0, and noneedCompress is passed as the original flag.
     */
    @Override
    public void handleImage(ArrayList<String> envs, String desc, boolean noneedCompress) {
        if ("antiShot".equals(burnMode)) {
            if(envs.size()>1) {
                view.getIBaseActivity().showToast(R.string.noshot_limit4image);
                return;
            }
            ChatMessage message = new ChatMessage();
            String u = StringUtils.genMessageUniqueId();
            message.setUniqueId(u);
            Attachment attachment = new Attachment();
            attachment.setSrcUri(envs.get(0));
            attachment.setOriginUri(envs.get(0));
            attachment.setAntiShot(1);
            // Records the description length, for example 12 for a 12-character text converted to
            // an image, or 0 when there is none.
            if(TextUtils.isEmpty(desc))
                attachment.setOriginTextLen(0);
            else attachment.setOriginTextLen(desc.length());
            message.setAttachment(attachment);
            view.intentToNoShotPreview(message);
        } else {
            broadcastImage(envs, null, 0, noneedCompress);
        }
    }


    /**
     * Stores the sent message only while its batch sign is pending, so signs never registered are
     * ignored. The non-null value is what ends the loop in waitForBatchSign.
     */
    @Override
    public void remindFirstMsgFinished(ChatMessage msg) {
        Log.d(logTag, "remind sign is " + msg.getBatchSign());
        if (firstMessages.containsKey(msg.getBatchSign())) {
            firstMessages.put(msg.getBatchSign(), msg);
        }
    }
}
