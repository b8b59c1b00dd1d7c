package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.DownloadInfo;
import ak.im.utils.Log;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashMap;

/**
 * 消息列表adapter，用于加载对应的layout(普通气泡、语音、图片等)
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {
    private static final String TAG = "MessageListAdapter";
    private Context context;
    private LayoutInflater inflater;
    private HashMap<String, ChatMessage> messageMap;
    /**
     * Id of the audio message marked as clicked; an empty string means none.
     */
    private String clickAudioMessageId = "";
    private boolean enabled = true;
    private SparseArray<String> deleteProhibitedIds;
    private SparseArray<String> collectProhibitedIds;
    private SparseArray<String> groupNameTexts;
    private ChatListeners.ItemClickListener contentClickListener = null;
    private ChatListeners.ItemClickListener cardTouchListener = null;
    private View.OnLongClickListener contentLongClickListener = null;
    private ChatListeners.ItemClickListener receivedBubbleListener = null;
    Drawable audioPlayDrawable = null;
    /**
     * Message unique id to the last progress value passed to updateItemWhenSendingFile. It is used
     * only to skip repeated values.
     */
    HashMap<String, Integer> idIndex = new HashMap<>();
    // decides which matches Linkify turns into links
    Linkify.MatchFilter linkMatchFilter = (sequence, start, end) -> acceptLinkMatch(sequence, start, end);


    /**
     * Moves the playing-audio mark from one row to another. Only the rows of the old and the new
     * id are rebound, each with a ReadStatusPayload, rather than the whole list. A null or empty
     * id just clears the mark. Passing the current id again clears it and then marks the same row
     * again.
     */
    public void setmClickAudioMessageId(String mClickAudioMessageId) {
        if (!TextUtils.isEmpty(clickAudioMessageId)) {
            String oldId = clickAudioMessageId;
            // The field is cleared before the old row is looked up and notified. The new id is
            // written only afterwards, at the next assignment.
            this.clickAudioMessageId = StringHelper.CommonStrings.getEmptyString();
            MessageViewHolder oldVh = findVisibleViewHolderByCompareVhId(oldId);
            if (oldVh != null) {
                ReadStatusPayload payload = new ReadStatusPayload();
                payload.clicked = false;
                // The payload carries clicked=false so the row can switch off its mark in a
                // partial rebind. If the old row is no longer visible, nothing is notified here.
                notifyItemRangeChanged(oldVh.position, 1, payload);
                Log.i(TAG, "check p-handle-old:" + oldVh.position + ",total:" + getItemCount());
            }
        }
        this.clickAudioMessageId = mClickAudioMessageId;
        if (!TextUtils.isEmpty(clickAudioMessageId)) {
            MessageViewHolder mvh = findVisibleViewHolderByCompareVhId(clickAudioMessageId);

            if (mvh != null) {
                ReadStatusPayload payload = new ReadStatusPayload();
                payload.clicked = true;
                notifyItemRangeChanged(mvh.position, 1, payload);
                Log.i(TAG, "check p-handle-new:" + mvh.position + ",total:" + getItemCount());
            }
        }
    }


    public  void setmReceiptClickListener(ChatListeners.ItemClickListener listener){
        contentClickListener = listener;
    }


    public void setmRefHeadLongClickListener(View.OnLongClickListener listener){
        contentLongClickListener = listener;
    }

    public void setmReviewClickListener(ChatListeners.ItemClickListener listener){
        this.receivedBubbleListener = listener;
    }

    public void setmVoteListener(ChatListeners.ItemClickListener listener){
        this.cardTouchListener = listener;
    }

    /**
     * Payload for a partial rebind of an audio row. clicked is true for the row that became the
     * clicked audio message and false for the one that lost it.
     */
    static public class ReadStatusPayload{
        boolean clicked;
    }


    /**
     * Holder for image bubbles. It is one of the row types that receive ProgressUpdate payloads.
     */
    class ImageBubbleHolder extends BaseMessageViewHolder {
        private ImageView imageView;
        private View contentView2;
        private RelativeLayout overlayLayout;
        private TextView textView;
        private ImageView leftIconView;
        private TextView progressTextView;
        private ImageView iconView;
        private ImageView iconView1;
        private TextView percentView;
        private ImageView iconView2;
        private TextView percentView2;
        private ImageView iconView3;
        private ImageView iconView4;
        private LinearLayout infoLayout;

        private ImageBubbleHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder that receives ProgressUpdate payloads. The sending path logs the transfer type and
     * progress for it.
     */
    class FileDownloadHolder extends BaseMessageViewHolder {
        private ImageView imageView;
        private ImageView iconView1;
        private TextView textView;
        private ImageView leftIconView;
        private TextView percentView;
        private ImageView iconView2;
        private TextView sizeView;
        private ImageView iconView3;
        private TextView progressTextView;
        private ImageView iconView4;
        private View infoLayout;
        private ImageView iconView5;

        private FileDownloadHolder(View itemView, int type) {
            super(itemView, type);
        }
    }


    /**
     * File holder that takes both DownloadInfo and ProgressUpdate payloads.
     */
    class FileRightHolder extends FileBaseViewHolder {
        private View layoutA;
        private View layoutC;
        private View layoutB;
        private View layoutD;
        private View layoutE;
        private ImageView avatarView5;
        private TextView nameView;
        private ImageView typeIconView;
        private ImageView downloadIconView;
        private TextView timeView;
        private TextView statusView;
        private ImageView statusIconView;
        private ImageView thumbView;
        private TextView speedTextView;
        private TextView sizeTextView;
        private ImageView sendIconView;
        private ImageView lockIconView;
        private LinearLayout infoLayout;

        private FileRightHolder(View itemView, int type) {
            super(itemView, type);
        }
    }


    /**
     * File holder that takes DownloadInfo payloads but not ProgressUpdate payloads.
     */
    public class FileViewHolder extends FileBaseViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public ImageView typeIcon;
        public TextView timeView;
        public ImageView thumbnailView;
        private ImageView lockIconView;
        public ImageView statusIcon;
        private TextView progressTextView;
        public TextView speedView;
        private TextView sizeView;
        private View topLayout;
        private View bottomLayout;
        private View leftLayout;
        private View rightLayout;
        private View centerLayout;
        public LinearLayout infoLayout;
        private View footerLayout;

        public FileViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }


    /**
     * Payload for a partial rebind of a sending row. progress is the raw value passed to
     * updateItemWhenSendingFile, and transferType is passed through unchanged.
     */
    private static class ProgressUpdate {
        int progress;
        String transferType;
    }

    /**
     * Rebinds the visible row of the download with the DownloadInfo itself as payload. Only
     * FileViewHolder and FileRightHolder rows are updated. info must not be null, since its id is
     * read first.
     */
    public void updateItemWhenDownloadingFile(DownloadInfo info) {
        MessageViewHolder mv = findVisibleViewHolderByCompareVhId(info.getUniID());
        if (mv instanceof FileViewHolder)
            notifyItemRangeChanged(((FileViewHolder) mv).position, 1, info);
        else if (mv instanceof FileRightHolder) {
            notifyItemRangeChanged(((FileRightHolder) mv).position, 1, info);
        } else {
            Log.w(TAG, "not found item:" + info);
        }
    }

    /**
     * Pushes send progress to the visible row of the message. A repeat of the last positive value
     * for the same message is dropped, so unchanged ticks cause no rebind. A value of 0 or below
     * always goes through, so a transfer that restarts at 0 is still shown.
     */
    public void updateItemWhenSendingFile(int progress, ChatMessage chatMessage, String transferType) {
        Integer prev = idIndex.get(chatMessage.getUniqueId());
        if (prev != null && progress == prev && progress > 0) {
            return;
        }
        // The value is recorded before the row is looked up. It counts as delivered even when no
        // visible row is found, so the same value sent again later is dropped.
        idIndex.put(chatMessage.getUniqueId(), progress);
        MessageViewHolder mv = findVisibleViewHolderByCompareVhId(chatMessage.getUniqueId());
        ProgressUpdate update = new ProgressUpdate();
        update.progress = progress;
        update.transferType = transferType;
        // Only image bubble, right-hand file and file download rows take a ProgressUpdate payload.
        // Any other holder type, or no visible row, is only logged.
        if (mv instanceof ImageBubbleHolder)
            notifyItemRangeChanged(((ImageBubbleHolder) mv).position, 1, update);
        else if (mv instanceof FileRightHolder) {
            notifyItemRangeChanged(((FileRightHolder) mv).position, 1, update);
        } else if (mv instanceof FileDownloadHolder) {
            Log.i(TAG, "check right video:" + update.transferType + "," + update.progress);
            notifyItemRangeChanged(((FileDownloadHolder) mv).position, 1, update);
        } else {
            Log.w(TAG, "not found item:" + update.progress);
        }
    }

    /**
     * index is an adapter position. The ChatMessage goes in as the payload, so only that row is
     * partly rebound.
     */
    public void updateMessageReadStatus(int index, ChatMessage cm) {
        notifyItemRangeChanged(index, 1, cm);
    }

    /**
     * Each call builds a new drawable and replaces the cached field. Bounds are set to the
     * drawable's minimum size because a drawable with empty bounds draws nothing.
     */
    Drawable createAudioPlayDrawable() {
        Drawable audioPlayDrawable = context.getResources().getDrawable(R.drawable.audio_play_anim_left);
        audioPlayDrawable.setBounds(0, 0,
                audioPlayDrawable.getMinimumWidth(),
                audioPlayDrawable.getMinimumHeight());
        this.audioPlayDrawable = audioPlayDrawable;
        return this.audioPlayDrawable;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder retV = null;
        switch (viewType) {
            // Received types (16 to 31, 48, 50, 51) add the head before the body. Sent types (32
            // to 47, 49, 52) add the body first and the head after it. Swapping the two calls
            // changes the child order inside the base view.
            case 16:
                ViewGroup l1 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l1, true);
                inflater.inflate(R.layout.chat_msg_recv_text, l1, true);
                retV = createRecvTextHolder(l1, viewType);
                break;
            case 21:
                ViewGroup l21 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l21, true);
                inflater.inflate(R.layout.chat_msg_recv_burn, l21, true);
                retV = createBurnViewHolder(l21, viewType);
                break;
            case 17:
                ViewGroup l2 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l2, true);
                inflater.inflate(R.layout.chat_msg_recv_image, l2, true);
                retV = createImageViewHolder(l2, viewType);
                break;
            case 23:
                ViewGroup l22 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l22, true);
                inflater.inflate(R.layout.chat_msg_recv_card, l22, true);
                retV = createCardViewHolder(l22, viewType);
                break;
            case 18:
                ViewGroup l3 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l3, true);
                inflater.inflate(R.layout.chat_msg_recv_audio, l3, true);
                retV = createAudioViewHolder(l3, viewType);
                break;
            case 24:
                ViewGroup l31 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l31, true);
                inflater.inflate(R.layout.chat_msg_recv_call, l31, true);
                retV = createLeftCallViewHolder(l31, viewType);
                break;
            case 25:
                ViewGroup la1 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, la1, true);
                inflater.inflate(R.layout.chat_msg_recv_pure_link, la1, true);
                retV = createArticleHolder2(la1, viewType);
                break;
            case 26:
                ViewGroup la2 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, la2, true);
                inflater.inflate(R.layout.chat_msg_recv_vote, la2, true);
                retV = createRecvVoteHolder(la2, viewType);
                break;
            case 27:
                ViewGroup l4 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l4, true);
                inflater.inflate(R.layout.chat_msg_recv_review, l4, true);
                retV = createRecvReviewHolder(l4, viewType);
                break;
            case 28:
                ViewGroup left_artcle = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, left_artcle, true);
                inflater.inflate(R.layout.chat_msg_recv_single_article, left_artcle, true);
                retV = createRecvArticleHolder(left_artcle, viewType);
                break;
            case 29:
                ViewGroup l5 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l5, true);
                inflater.inflate(R.layout.chat_msg_recv_share_web, l5, true);
                retV = createRecvShareWebHolder(l5, viewType);
                break;
            case 19:
                ViewGroup l52 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l52, true);
                inflater.inflate(R.layout.chat_msg_recv_video, l52, true);
                retV = createRecvVideoHolder(l52, viewType);
                break;
            case 20:
                ViewGroup l53 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l53, true);
                inflater.inflate(R.layout.chat_msg_recv_file, l53, true);
                retV = createFileViewHolder(l53, viewType);
                break;
            case 30:
                ViewGroup l54 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l54, true);
                inflater.inflate(R.layout.chat_msg_recv_encrypted, l54, true);
                retV = createBurnReceivedViewHolder(l54, viewType);
                break;
            case 31:
                ViewGroup l55 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, l55, true);
                inflater.inflate(R.layout.chat_msg_recv_unknown, l55, true);
                retV = createAudioHolder2(l55, viewType);
                break;
            case 32:
                ViewGroup l6 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_text, l6, true);
                inflater.inflate(R.layout.chat_msg_head, l6, true);
                retV = createSendTextHolder(l6, viewType);
                break;
            case 33:
                ViewGroup l7 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_image, l7, true);
                inflater.inflate(R.layout.chat_msg_head, l7, true);
                retV = createImageHolder(l7, viewType);
                break;
            case 39:
                ViewGroup l71 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_card, l71, true);
                inflater.inflate(R.layout.chat_msg_head, l71, true);
                retV = createCardHolder(l71, viewType);
                break;
            case 34:
                ViewGroup l8 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_audio, l8, true);
                inflater.inflate(R.layout.chat_msg_head, l8, true);
                retV = createAudioHolder(l8, viewType);
                break;
            case 40:
                ViewGroup l81 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_call, l81, true);
                inflater.inflate(R.layout.chat_msg_head, l81, true);
                retV = createCallHolder(l81, viewType);
                break;
            case 43:
                ViewGroup l82 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_review, l82, true);
                inflater.inflate(R.layout.chat_msg_head, l82, true);
                retV = createReviewHolder(l82, viewType);
                break;
            case 41:
                ViewGroup l91 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_pure_link, l91, true);
                inflater.inflate(R.layout.chat_msg_head, l91, true);
                retV = createArticleHolder(l91, viewType);
                break;
            case 42:
                ViewGroup l92 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_vote, l92, true);
                inflater.inflate(R.layout.chat_msg_head, l92, true);
                retV = createSendVoteHolder(l92, viewType);
                break;
            case 44:
                ViewGroup right_artcle = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_single_article, right_artcle, true);
                inflater.inflate(R.layout.chat_msg_head, right_artcle, true);
                retV = createSendArticleHolder(right_artcle, viewType);
                break;
            case 45:
                ViewGroup l101 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_share_web, l101, true);
                inflater.inflate(R.layout.chat_msg_head, l101, true);
                retV = createSendShareWebHolder(l101, viewType);
                break;
            case 46:
                ViewGroup l102 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_encrypted, l102, true);
                inflater.inflate(R.layout.chat_msg_head, l102, true);
                retV = createBurnHolder(l102, viewType);
                break;
            case 47:
                ViewGroup l103 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_unknown, l103, true);
                inflater.inflate(R.layout.chat_msg_head, l103, true);
                retV = createSendUnknownHolder(l103, viewType);
                break;
            case 35:
                ViewGroup l104 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_video, l104, true);
                inflater.inflate(R.layout.chat_msg_head, l104, true);
                retV = createSendVideoHolder(l104, viewType);
                break;
            case 36:
                ViewGroup l105 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_file, l105, true);
                inflater.inflate(R.layout.chat_msg_head, l105, true);
                retV = createFileHolder(l105, viewType);
                break;
            case 37:
                ViewGroup l106 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_burn, l106, true);
                inflater.inflate(R.layout.chat_msg_head, l106, true);
                retV = createBurnHolderWithReceipts(l106, viewType);
                break;
            // Plain rows with no base and no head: hint, timestamp and tips layouts are inflated
            // straight into the parent.
            case 38:
                retV = createHintHolder(inflater.inflate(R.layout.chat_msg_history_msg_hint, parent, false), viewType);
                break;
            case 1:
                retV = createTimeTipHolder(inflater.inflate(R.layout.chat_msg_timestamp, parent, false), viewType);
                break;
            // Types 4 and 5 share one tips layout and holder; the holder gets the real viewType.
            case 4:
            case 5:
                retV = createTipsHolder(inflater.inflate(R.layout.chat_msg_tips, parent, false), viewType);
                break;
            // Same holder factory as type 38, but with the unread tips layout.
            case 53:
                retV = createHintHolder(inflater.inflate(R.layout.chat_msg_unread_tips, parent, false), viewType);
                break;
            // Channel article rows use the base layout without a head.
            case 6:
                ViewGroup cs = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.channel_article_single_layout, cs, true);
                retV = createChannelSingleHolder(cs, viewType);
                break;
            case 7:
                ViewGroup ca = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.channel_article_multi_layout, ca, true);
                retV = createChannelMultiHolder(ca, viewType);
                break;
            case 50:
                ViewGroup vtype50 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, vtype50, true);
                inflater.inflate(R.layout.chat_msg_recv_red_packet, vtype50, true);
                retV = createRecvRedPacketHolder(vtype50, viewType);
                break;
            case 49:
                ViewGroup vtypes49 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_red_packet, vtypes49, true);
                inflater.inflate(R.layout.chat_msg_head, vtypes49, true);
                retV = createSendRedPacketHolder(vtypes49, viewType);
                break;
            case 48:
                ViewGroup ldlp48 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, ldlp48, true);
                inflater.inflate(R.layout.chat_msg_recv_dlp, ldlp48, true);
                retV = createBurnLeftViewHolder(ldlp48, viewType);
                break;
            case 51:
                ViewGroup vtype51 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_head, vtype51, true);
                inflater.inflate(R.layout.chat_msg_recv_sign, vtype51, true);
                retV = createRecvSignHolder(vtype51, viewType);
                break;
            case 52:
                ViewGroup vtype52 = (ViewGroup) inflater.inflate(R.layout.chat_msg_base, parent, false);
                inflater.inflate(R.layout.chat_msg_send_sign, vtype52, true);
                inflater.inflate(R.layout.chat_msg_head, vtype52, true);
                retV = createSendSignHolder(vtype52, viewType);
                break;
            // An unlisted viewType is only logged and null is returned. The item view types given
            // to RecyclerView have to stay within the cases above.
            default:
                Log.w(TAG, "should not be here:" + viewType);
        }

        return retV;
    }


    /**
     * A null message is never selected. Otherwise the check goes by its unique id.
     */
    public boolean isSelected(ChatMessage cm) {
        if (null == cm)
            return false;
        return isSelected(cm.getUniqueId());
    }

}
