/*
 * Shows a list of broadcast messages in a RecyclerView. Each row's layout and holder are picked
 * first by the message's destroy flag and then by its message subclass. Two shared listener fields
 * read the message back from the tapped view's tag. Taps open files, cards, images, videos or burn
 * content, start a new broadcast, or toggle audio on one shared MediaPlayer whose playing state is
 * kept as a flag on the audio message objects. A long press opens a dialog with a delete entry:
 * the delete runs on an IO thread, then on the main thread the row is removed and nearby timestamp
 * rows are fixed up. The owner should call destroy() when finished so the dialog closes and the
 * player is released.
 */
package ak.im.ui.view;

import ak.im.module.Attachment;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTimestampMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BroadcastMessageActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import ak.im.net.ApiObserver;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BroadcastMessageAdapter extends RecyclerView.Adapter<BroadcastMessageAdapter.BroadcastViewHolder> {

    /**
     * The adapter's own list, filled by copying entries in the constructor and in refreshData.
     * Indices here are adapter positions, so every change to it is paired with a notify call.
     */
    private ArrayList<BroadcastBaseMessage> messages;
    /**
     * At most one long-press menu dialog is tracked; dismissDialog closes it before the field is
     * overwritten.
     */
    private AKeyDialog dialog;
    private Context context;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; they must
     * stay distinct.
     */
    private static final int TEXT_TYPE = 1;
    private static final int IMG_TYPE = 2;
    private static final int VIDEO_TYPE = 3;
    private static final int AUDIO_TYPE = 4;
    private static final int FILE_TYPE = 5;
    private static final int CARD_TYPE = 6;
    private static final int BURN_TYPE = 7;
    private static final int NOSHOT_TYPE = 8;
    private static final int TIMESTAMP_TYPE = 9;
    private static final int UNKNOWN_TYPE = 10;
    private String TAG = BroadcastMessageAdapter.class.getSimpleName();


    /**
     * Copies the entries into a new list, so later adds or removes on the caller's list do not
     * change the rows shown here.
     */
    public BroadcastMessageAdapter(Context context, List<BroadcastBaseMessage> list) {
        this.context = context;
        this.messages = new ArrayList<>();
        this.messages.addAll(list);
    }

    /**
     * Also calls stopAudio with null, which stops the player, clears keep-screen-on and restores
     * audio focus but leaves every message's playing flag as it is.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        stopAudio(null);
    }

    /**
     * Created once per adapter and set on every bound holder; both act only on the message stored
     * as the clicked view's tag.
     */
    private  OnLongClickListener longClickListener = this::onItemLongClick;
    private OnClickListener clickListener = this::onItemClick;

    /**
     * Builds a one-entry menu (op type 6, delete) in a dialog with a cancel button; the tapped
     * message is captured for the item click. Always returns true so the long press is consumed
     * and no plain click follows it.
     */
    private boolean onItemLongClick(View v) {
        Object obj = v.getTag();
        if (obj instanceof BroadcastBaseMessage) {
            BroadcastBaseMessage message = (BroadcastBaseMessage) obj;
            ListView bodyView = new ListView(context);
            // Closes any earlier dialog before the field is replaced, so an old dialog is not left
            // open without a reference.
            dismissDialog();
            dialog = new AKeyDialog(context).setContentView(bodyView)
                    .setCanceledOnTouchOutside(true)
                    .setPositiveButton(ResourceUtils.getString(context, R.string.cancel), this::onCancelClick);
            // Op type 6 is the value onDeleteMenuItemClick checks for.
            ArrayList<MsgLongClickMenuItem> itemList = new ArrayList<>(1);
            itemList.add(new MsgLongClickMenuItem(6, StringUtils.getStrByResId(R.string.delete)));
            bodyView.setAdapter(new MsgMenuAdapter(context, itemList));
            dialog.setContentView(bodyView);
            bodyView.setOnItemClickListener((adapterView, view, i, l) -> onDeleteMenuItemClick(message, adapterView, view, i, l));
            dialog.show();
        } else {
            Log.w(TAG, "unknown -long-object type ignore");
        }
        return true;
    }

    /**
     * One listener serves the root, content, container and new-broadcast views, so the action is
     * chosen by the clicked view's id; ids not matched below do nothing.
     */
    private void onItemClick(View view) {
        Object obj = view.getTag();
        if (obj instanceof BroadcastBaseMessage) {
            BroadcastBaseMessage msg = (BroadcastBaseMessage) obj;
            int id = view.getId();
            if (id == R.id.tv_new_broadcast) {
                // checkServerAvailable returns true in off-server mode after showing its own
                // dialog, so the new broadcast is blocked then.
                if (checkServerAvailable()) return;
                // Keeps only targets that are still friends or existing groups. Example: targets
                // [a, b] where only a is a friend gives a new broadcast to [a].
                ArrayList<String> sendTargets = new ArrayList<>();
                if (msg.getSendTargets() != null) {
                    for (String target: msg.getSendTargets()) {
                        Log.debug(TAG, "send to " + target);
                        if (UserManager.getInstance().isMyFriend(target) || GroupManager.getInstance().groupExists(target)){
                            sendTargets.add(target);
                        }
                    }
                }

                if(sendTargets.size() == 0){//当前联系人为空，此广播无效
                    Log.debug(TAG, "send to size is 0");
                    return;
                }
                Log.i(TAG, "click new broadcast");
                AkeyChatUtils.startNewBroadcastActivity((Activity) context, sendTargets);
            } else if (id == R.id.ll_file_view) {
                if (msg instanceof BroadcastFileMessage) {
                    AkeyChatUtils.openFile((Activity) context, ((BroadcastFileMessage) msg).getSrcPath());
                }
            } else if (id == R.id.ll_card_view) {
                if (msg instanceof BroadcastCardMessage) {
                    BroadcastCardMessage card = (BroadcastCardMessage) msg;
                    // "single" opens user info with a JID built from the card name; "group" opens
                    // group info or preview by name; any other card type does nothing.
                    if ("single".equals(card.getCardType())) {
                        AkeyChatUtils.startUserInfoActivity((Activity) context,
                                StringUtils.getJidByName(card.getName()));
                    } else if ("group".equals(card.getCardType())) {
                        AkeyChatUtils.startGroupInfoOrGroupPreviewActivity((Activity) context, card.getName());
                    }
                }
            } else if (id == R.id.iv_broadcast_content) {
                if (msg instanceof BroadcastImageMessage) {
                    AkeyChatUtils.startImageActivityOpenFile((Activity) context,
                            ((BroadcastImageMessage) msg).getSrcPath());
                } else if (msg instanceof BroadcastVideoMessage) {
                    // The video preview screen takes a ChatMessage, so a throwaway one with a
                    // fresh unique id wraps the video path.
                    Attachment at = new Attachment();
                    at.setSrcUri(((BroadcastVideoMessage) msg).getSrcPath());
                    ChatMessage chatMsg = new ChatMessage();
                    chatMsg.setAttachment(at);
                    chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
                    AkeyChatUtils.startVideoPreviewActivity((Activity) context, chatMsg);
                }
            } else if (id == R.id.tv_broadcast_content) {
                // This id is the content view of the text, audio, file, burn, no-shot and unknown
                // rows. Files open directly. Everything else is wrapped in a synthetic outgoing
                // single-chat burn-after-read ChatMessage and shown by the burn viewer.
                if (msg instanceof BroadcastFileMessage) {
                    AkeyChatUtils.openFile((Activity) context, ((BroadcastFileMessage) msg).getSrcPath());
                } else {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
                    chatMessage.setChatType("single");
                    chatMessage.setDir("send_message");
                    chatMessage.setDestroy("burn_after_read");
                    chatMessage.setType(msg.getContentType());
                    Attachment attachment = new Attachment();
                    if (msg instanceof BroadcastAudioMessage) {
                        BroadcastAudioMessage audio = (BroadcastAudioMessage) msg;
                        attachment.setSrcUri(audio.getSrcPath());
                        attachment.setAudioLength(audio.getTimeLen());
                    } else if (msg instanceof BroadcastImageMessage) {
                        attachment.setSrcUri(((BroadcastImageMessage) msg).getSrcPath());
                        // A non-empty no-shot type turns on anti-shot (1) and passes the same
                        // value on as the no-shot effect.
                        if (!TextUtils.isEmpty(msg.getNoShotType())) {
                            attachment.setAntiShot(1);
                        }
                        attachment.setNoshotEffect(msg.getNoShotType());
                    } else if (msg instanceof BroadcastVideoMessage) {
                        BroadcastVideoMessage video = (BroadcastVideoMessage) msg;
                        attachment.setSrcUri(video.getSrcPath());
                        attachment.setThumbUri(video.getThumbPath());
                    } else if (msg instanceof BroadcastTxtMessage) {
                        // Text marked never_burn returns here, so the burn viewer is not opened
                        // for it.
                        if ("never_burn".equals(msg.getDestroy())) return;
                        chatMessage.setContent(((BroadcastTxtMessage) msg).getContent());
                    }
                    chatMessage.setAttachment(attachment);
                    AkeyChatUtils.openBurnMessage((Activity) context, chatMessage);
                }
            } else if (id == R.id.rl_audio_view) {
                // Stops whatever audio is playing first. If that was this same message, the tap
                // only stops it. Example: A playing, tap A, and A stops; A playing, tap B, and A
                // stops and B starts.
                BroadcastAudioMessage currentAudio = getPlayingAudioMessage();
                if (currentAudio != null) {
                    stopAudio(currentAudio);
                    if (currentAudio == msg) {
                        Log.i(TAG, "stop current msg audio return");
                        return;
                    }
                }
                if (msg instanceof BroadcastAudioMessage) {
                    if (!((BroadcastAudioMessage) msg).isPlaying()) {
                        playAudio((BroadcastAudioMessage) msg);
                    } else {
                        stopAudio((BroadcastAudioMessage) msg);
                    }
                }
            }
        } else {
            Log.w(TAG, "unknown object type ignore");

        }
    }

    private void onCancelClick(View view) {
        dismissDialog();
    }

    /**
     * Expects the clicked menu row's tag to be a MsgLongClickMenuItem; only op type 6 acts.
     */
    private void onDeleteMenuItemClick(BroadcastBaseMessage message, AdapterView<?> adapterView, View view, int i, long l) {
        MsgLongClickMenuItem item = (MsgLongClickMenuItem) view.getTag();
        // 6: delete message
        if (item.getmOpType() == 6) {
                // Deletes on an IO thread and handles the result on the main thread; both onError
                // and onComplete close the dialog.
                MessageManager.getInstance().deleteBroadcastMessage(message.getId()).
                        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new ApiObserver<Integer>() {

                            @Override
                            public void onError(Throwable e) {
                                dismissDialog();
                            }

                            @Override
                            public void onNext(Integer result) {
                                // A positive count means the stored row was deleted. idx is found
                                // before removal. After notifySpecificIdChanged removes the row,
                                // idx points at the item that followed it and orgCount is the new
                                // size.
                                if (result > 0) {
                                    int idx = getIndex(message);
                                    notifySpecificIdChanged(message.getId());
                                    int orgCount = messages.size();
                                    // The deleted item was last. If the new last row is a
                                    // timestamp, it now heads nothing and is removed. Example:
                                    // [T1, m1, T2, m2] minus m2 gives idx 3 == size 3, so T2 goes.
                                    if (idx == orgCount && orgCount > 1) {
                                        if (messages.get(orgCount - 1) instanceof BroadcastTimestampMessage) {
                                            messages.remove(orgCount - 1);
                                            notifyItemRemoved(orgCount - 1);
                                        }
                                    } else if (idx == 1) {
                                        if (orgCount == 1) {
                                            messages.remove(0);
                                            notifyDataSetChanged();
                                            ((BroadcastMessageActivity) context).notifyEmpty();
                                        } else {
                                            BroadcastBaseMessage firstMsg = messages.get(0);
                                            BroadcastBaseMessage secondMsg = messages.get(idx);
                                            if (secondMsg instanceof BroadcastTimestampMessage) {
                                                messages.remove(0);
                                                notifyItemRemoved(0);
                                            } else {
                                                // Otherwise the first row takes the timestamp of the
                                                // row that moved up beside it.
                                                firstMsg.setTimestamp(secondMsg.getTimestamp());
                                                notifyItemChanged(0);
                                            }
                                        }
                                    } else if (idx != -1) {
                                        // The rows at idx - 1 and idx were the deleted item's
                                        // neighbours. Two timestamps in a row means the first has
                                        // nothing under it. Example: [T1, m1, T2, m2, T3] minus m2
                                        // makes T2 and T3 adjacent, so T2 is removed.
                                        BroadcastBaseMessage beforeMsg = messages.get(idx - 1);
                                        BroadcastBaseMessage afterMsg = messages.get(idx);
                                        if (beforeMsg instanceof BroadcastTimestampMessage && afterMsg instanceof BroadcastTimestampMessage) {
                                            messages.remove(idx - 1);
                                            notifyItemRemoved(idx - 1);
                                        } else if (beforeMsg instanceof BroadcastTimestampMessage && (!(afterMsg instanceof BroadcastTimestampMessage))) {
                                            // A timestamp followed by a message takes that
                                            // message's time.
                                            beforeMsg.setTimestamp(afterMsg.getTimestamp());
                                            notifyItemChanged(idx - 1);
                                        }
                                    } else {
                                        // -1 means the message was no longer in the list when the
                                        // result arrived.
                                        Log.w(TAG, "illegal index:" + idx);
                                    }
                                } else {
                                    // A zero or negative count leaves the list unchanged.
                                    Log.w(TAG, "what ghost");
                                }
                            }

                            @Override
                            public void onComplete() {
                                dismissDialog();
                            }
                        });
        }
    }

    /**
     * Runs when the player finishes. stopAudio clears the message's playing flag and rebinds its
     * row, which stops the icon animation.
     */
    private void onAudioCompleted(BroadcastAudioMessage msg, MediaPlayer mp) {
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopAudio(msg);
    }

    /**
     * Releases the player and nulls it, so a later playAudio builds a new one instead of using a
     * released instance.
     */
    public void destroy() {
        dismissDialog();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Matches by reference (==), not equals. Returns -1 for null or for a message not in the list.
     */
    public int getIndex(BroadcastBaseMessage msg){
        if (msg == null){
            Log.w(TAG, "empty msg");
            return -1;
        }
        int index = 0;
        for(BroadcastBaseMessage message : messages){
            if (message == msg){
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * The destroy flag is checked before the subclass, so any content type marked burn_after_read
     * or antiShot gets the burn or no-shot layout. Example: an image with destroy "antiShot" gets
     * NOSHOT_TYPE, not IMG_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        BroadcastBaseMessage msg = messages.get(position);
        int type;
        if ("burn_after_read".equals(msg.getDestroy())) {
            type = BURN_TYPE;
        } else if ("antiShot".equals(msg.getDestroy())) {
            type = NOSHOT_TYPE;
        } else if (msg instanceof BroadcastTxtMessage) {
            type = TEXT_TYPE;
        } else if (msg instanceof BroadcastImageMessage) {
            type = IMG_TYPE;
        } else if (msg instanceof BroadcastVideoMessage) {
            type = VIDEO_TYPE;
        } else if (msg instanceof BroadcastAudioMessage) {
            type = AUDIO_TYPE;
        } else if (msg instanceof BroadcastFileMessage) {
            type = FILE_TYPE;
        } else if (msg instanceof BroadcastCardMessage) {
            type = CARD_TYPE;
        } else if (msg instanceof BroadcastTimestampMessage){
            type = TIMESTAMP_TYPE;
        } else {
            type = UNKNOWN_TYPE;
        }

        return type;
    }

    /**
     * Playing state lives on the message objects, not on the player. This returns the first audio
     * message flagged as playing, or null if none is.
     */
    public BroadcastAudioMessage getPlayingAudioMessage() {
        for (BroadcastBaseMessage message : messages) {
            if (message instanceof BroadcastAudioMessage && ((BroadcastAudioMessage) message).isPlaying()) {
                return (BroadcastAudioMessage) message;
            }
        }
        return null;
    }

    /**
     * The single player shared by all audio rows. playAudio creates it lazily and reuses it
     * through reset(); destroy releases it.
     */
    protected MediaPlayer mediaPlayer;

    /**
     * Order matters. The player is stopped if busy and reset to idle so setDataSource is legal
     * again, then prepared synchronously and started. Only then is the message marked playing and
     * its row rebound. Any exception resets the player and window state via stopAudio(null).
     */
    private void playAudio(BroadcastAudioMessage msg) {
        Log.d(TAG, "play audio file: " + msg.getSrcPath());
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            AkeyChatUtils.muteAudioFocus(context, true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mediaPlayer.setDataSource(msg.getSrcPath());
            // prepare() blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            msg.setPlaying(true);
            // Rebinding makes AudioViewHolder start its animation because isPlaying is now true.
            notifyItemChanged(getIndex(msg));
            // The listener captures this message, so completion stops and refreshes the right row.
            mediaPlayer.setOnCompletionListener((mp) -> onAudioCompleted(msg, mp));
        } catch (Exception e) {
            e.printStackTrace();
            stopAudio(null);
        }
    }

    /**
     * Stops the player only while it is playing, but always clears keep-screen-on and restores
     * audio focus. With a message, it also clears that message's flag and rebinds its row.
     */
    private void stopAudio(BroadcastAudioMessage msg) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AkeyChatUtils.muteAudioFocus(context, false);
        if (msg != null) {
            msg.setPlaying(false);
            notifyItemChanged(getIndex(msg));
        }
    }

    /**
     * Despite its name, removes the first message with this id and notifies its removal; nothing
     * happens if no id matches. It returns right after the removal, so the cached count is never
     * used once the list has shrunk.
     */
    public void notifySpecificIdChanged(long id){
        for (int i = 0, messagesCount = messages.size(); i < messagesCount; i++) {
            BroadcastBaseMessage message = messages.get(i);
            if (message.getId() == id) {
                messages.remove(message);
                notifyItemRemoved(i);
                return;
            }
        }
    }
    /**
     * Returns true, after showing an explanatory dialog, when the account is in off-server mode;
     * callers must stop on true. The server status line is appended unless the status is
     * "immediately".
     */
    protected boolean checkServerAvailable() {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AKeyDialog dlg = new AKeyDialog(context);
            dlg.setTitle(ResourceUtils.getString(context, R.string.server_model_3));
            String serverStatus = AccountManager2.getInstance().getCurrentServerStatus();
            String msg = ResourceUtils.getString(context, R.string.server_model_4);
            if(!serverStatus.equals("immediately"))
                msg += "\n" + ResourceUtils.getString(context, R.string.server_model_2,serverStatus);
            dlg.setMessage(msg);
            dlg.setPositiveButton(ResourceUtils.getString(context, R.string.system_hint_3), (it) -> dismissDialogOnClick(dlg,it));
            dlg.show();
            return true;
        }
        return false;
    }
    /**
     * Closes only the dialog passed in, not the adapter's dialog field.
     */
    private  static void dismissDialogOnClick(AKeyDialog ak,View v){
        ak.dismiss();
    }
    /**
     * 刷新Adapter的数据
     *
     * @param list
     */
    public void refreshData(List<BroadcastBaseMessage> list) {
        // Clears and refills the same list object, then rebinds every row.
        messages.clear();
        messages.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Base holder for the header views every non-timestamp row shares. Subclasses set contentView
     * in their constructors, and inflateContentView must set the message as the tag on any view
     * the click listeners read.
     */
    public abstract static class BroadcastViewHolder extends RecyclerView.ViewHolder {

        protected View contentView;
        protected View rootView;
        protected TextView recipientCountView;
        protected TextView timeView;
        protected TextView targetsView;
        protected TextView newBroadcastView;

        public BroadcastViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            recipientCountView = itemView.findViewById(R.id.tv_recipient_count);
            timeView = itemView.findViewById(R.id.tv_time);
            targetsView = itemView.findViewById(R.id.tv_broadcast_targets);
            newBroadcastView = itemView.findViewById(R.id.tv_new_broadcast);
        }

        /**
         * Root, content and new-broadcast views all get the one shared listener; onItemClick tells
         * them apart by id.
         */
        protected void bindClickListener(OnClickListener listener) {
            if (contentView != null) {
                contentView.setOnClickListener(listener);
            }
            rootView.setOnClickListener(listener);
            newBroadcastView.setOnClickListener(listener);
        }

        /**
         * Only the root view gets the long-press listener here; subclasses add their content or
         * container views.
         */
        public void setLongClickListener(OnLongClickListener longClickListener){
            rootView.setOnLongClickListener(longClickListener);
        }

        /**
         * Fills the row from the message and sets the tags the listeners rely on.
         */
        public abstract void inflateContentView(BroadcastBaseMessage message);
    }

    public static class TextViewHolder extends BroadcastViewHolder {

        public TextViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            // The cast holds because getItemViewType gives TEXT_TYPE only to a BroadcastTxtMessage
            // whose destroy flag is neither burn_after_read nor antiShot.
            BroadcastTxtMessage message = (BroadcastTxtMessage) baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
            ((EmojiconTextView) contentView).setText(message.getContent());
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    public static class ImageViewHolder extends BroadcastViewHolder {

        public ImageViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastImageMessage message = (BroadcastImageMessage) baseMessage;
            contentView.setTag(message);
            rootView.setTag(message);
            // Glide loads the source path into the image view and shows light gray if loading
            // fails.
            Glide.with(BroadcastHelper.get()).load(message.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray)).into((ImageView) contentView);
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    public static class VideoViewHolder extends BroadcastViewHolder {

        public VideoViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastVideoMessage message = (BroadcastVideoMessage) baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
            // The video row loads its source path through Glide into the same image view id that
            // onItemClick uses to open the video preview.
            Glide.with(BroadcastHelper.get()).load(message.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray)).into((ImageView) contentView);
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    public static class AudioViewHolder extends BroadcastViewHolder {

        private View audioContainer;
        private ImageView audioIcon;

        public AudioViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            audioContainer = itemView.findViewById(R.id.rl_audio_view);
            audioIcon = itemView.findViewById(R.id.iv_audio);
        }

        @Override
        protected void bindClickListener(OnClickListener listener) {
            super.bindClickListener(listener);
            audioContainer.setOnClickListener(listener);
            // The duration text is taken off the click listener, so audio taps arrive only through
            // the container id, which toggles playback.
            contentView.setOnClickListener(null);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastAudioMessage message = (BroadcastAudioMessage) baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
            audioContainer.setTag(message);
            // The icon drawable must be an AnimationDrawable. Its start or stop mirrors the
            // playing flag that playAudio and stopAudio set before rebinding this row.
            AnimationDrawable drawable = (AnimationDrawable) audioIcon.getDrawable();
            if (message.isPlaying()) {
                drawable.start();
            } else {
                drawable.stop();
            }
            ((TextView) contentView).setText(DateUtils.getAudioDur(message.getTimeLen()));
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            audioContainer.setOnLongClickListener(longClickListener);
        }
    }

    public static class FileViewHolder extends BroadcastViewHolder {
        private View fileContainer;
        private ImageView fileTypeIcon;

        public FileViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            fileContainer = itemView.findViewById(R.id.ll_file_view);
            fileTypeIcon = itemView.findViewById(R.id.iv_file_type);
        }

        @Override
        protected void bindClickListener(OnClickListener listener) {
            super.bindClickListener(listener);
            // Both the container and the file name open the file: onItemClick handles ll_file_view
            // and tv_broadcast_content alike for file messages.
            fileContainer.setOnClickListener(listener);
            contentView.setOnClickListener(listener);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            // The file type comes from the file name's extension and picks the icon resource.
            BroadcastFileMessage message = (BroadcastFileMessage) baseMessage;
            rootView.setTag(message);
            fileContainer.setTag(message);
            contentView.setTag(message);
            ((TextView) contentView).setText(message.getFileName());
            String type = FileUtil.getFileType(message.getFileName(), false);
            int resId = FileUtil.getImageResId(type);
            fileTypeIcon.setImageResource(resId);
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    public static class CardViewHolder extends BroadcastViewHolder {
        private ImageView avatarView;
        private TextView nickNameView;
        private TextView akeyIdView;
        private TextView cardTypeView;

        public CardViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_imgview);
            nickNameView = itemView.findViewById(R.id.nick_name_txt);
            akeyIdView = itemView.findViewById(R.id.akey_id_txt);
            cardTypeView = itemView.findViewById(R.id.card_type_txt);
            contentView = itemView.findViewById(R.id.ll_card_view);
        }

        @Override
        protected void bindClickListener(OnClickListener listener) {
            super.bindClickListener(listener);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastCardMessage message = (BroadcastCardMessage) baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
            String cardType = message.getCardType();
            // The avatar is drawn according to the card type, with the card name passed to the
            // avatar display call.
            GlideImageManager.getInstance().displayAvatar(cardType, message.getAvatarUrl(), avatarView, message.getName());
            // The ID text is always cleared. The nickname is cleared when it is empty.
            akeyIdView.setText("");
            if (!StringUtils.isEmptyString(message.getNickname())) {
                nickNameView.setText(message.getNickname());
            } else {
                nickNameView.setText("");
            }
            // Card types other than "single" or "group" leave the type label as it was.
            if ("single".equals(cardType)) {
                cardTypeView.setText(StringUtils.getStrByResId(R.string.user_card));
            } else if ("group".equals(cardType)) {
                cardTypeView.setText(StringUtils.getStrByResId(R.string.group_card));
            }
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Shows no message content; it only tags its views, so a content tap reaches the
     * tv_broadcast_content branch and the burn viewer.
     */
    public static class BurnViewHolder extends BroadcastViewHolder {

        public BurnViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastBaseMessage message = baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Like the burn holder, it accepts any message subclass and only sets tags; what is shown
     * comes from its layout.
     */
    public static class NoShotViewHolder extends BroadcastViewHolder {

        public NoShotViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastBaseMessage message = baseMessage;
            rootView.setTag(message);
            contentView.setTag(message);
        }

        @Override
        public void setLongClickListener(OnLongClickListener longClickListener){
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Shows only the time tip. It sets no tags, and onBindViewHolder skips header fields and
     * listeners for this type.
     */
    public static class TimestampViewHolder extends BroadcastViewHolder {

        public TimestampViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_time_tip);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            BroadcastTimestampMessage message = (BroadcastTimestampMessage) baseMessage;
            ((TextView) contentView).setText(DateUtils.getMDHM(message.getTimestamp()));
        }
    }

    /**
     * Fallback row showing fixed unknown-type text; it sets no tags.
     */
    public static class UnknownViewHolder extends BroadcastViewHolder {

        public UnknownViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage baseMessage) {
            ((TextView) contentView).setText(StringUtils.getStrByResId(R.string.unknown_msg_type));
        }
    }

    /**
     * Maps each view type code to its layout and holder; any code not matched falls through to the
     * unknown holder.
     */
    @NonNull
    @Override
    public BroadcastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BroadcastViewHolder holder;
        if (TEXT_TYPE == viewType) {
            holder = new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_txt_item, parent, false));
        } else if (IMG_TYPE == viewType) {
            holder = new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_image_item, parent, false));
        } else if (VIDEO_TYPE == viewType) {
            holder = new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_video_item, parent, false));
        } else if (AUDIO_TYPE == viewType) {
            holder = new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_audio_item, parent, false));
        } else if (FILE_TYPE == viewType) {
            holder = new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_file_item, parent, false));
        } else if (CARD_TYPE == viewType) {
            holder = new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_card_item, parent, false));
        } else if(BURN_TYPE == viewType){
            holder = new BurnViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_burn_item, parent, false));
        } else if(NOSHOT_TYPE == viewType){
            holder = new NoShotViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_noshot_item, parent, false));
        } else if(TIMESTAMP_TYPE == viewType){
            holder = new TimestampViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_msg_timestamp, parent, false));
        } else {
            holder = new UnknownViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_unknown_item, parent, false));
        }

        return holder;
    }

    /**
     * Content is filled first, then the header for every row except timestamps. Those rows need
     * non-null send targets. Example: three targets give the x_recipient string formatted with 3.
     * Listeners are set again on every bind, so recycled holders keep working.
     */
    @Override
    public void onBindViewHolder(@NonNull BroadcastViewHolder holder, int position) {
        BroadcastBaseMessage message = messages.get(position);
        Context mContext = context;
        ArrayList<String> logoLst = message.getSendTargets();
        holder.inflateContentView(message);
        if(!(holder instanceof TimestampViewHolder)){
            holder.recipientCountView.setText(String.format(ResourceUtils.getString(mContext, R.string.x_recipient), logoLst.size()));
            holder.timeView.setText(DateUtils.getMDHM(message.getTimestamp()));
            holder.targetsView.setText(AkeyChatUtils.getBroadcastTargetName(logoLst));
            holder.newBroadcastView.setTag(message);
            holder.bindClickListener(clickListener);
            holder.setLongClickListener(longClickListener);
        }
    }
}
