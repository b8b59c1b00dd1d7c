package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.DownloadInfo;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import listener.ItemClickListener;
import res.IdRes2;

import java.util.List;

/**
 * Binds chat rows to one MessageViewHolder subclass per row layout. Partial rebinds are keyed on
 * the payload's class, so each payload type below drives one kind of in-place update.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {
    private String chatType;

    private View.OnLongClickListener longClickListener = null;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener avatarLongClickListener2 = null;
    private ItemClickListener textClickListener = null;
    private ItemClickListener burnListener = null;

    /**
     * Payload for changing only the selection mark of a row. The whole row is not rebound.
     */
    public static class SelectPayload {
        boolean selected;
    }

    /**
     * Payload for upload progress. It is private, so only this adapter can post it.
     */
    private static class ProgressUpdate {
        int progress;
        String transferType;
    }

    /**
     * Mutable holder for an int mode that starts at 0. The shown code never reads it.
     */
    public static class ModeHolder {
        private int mode = 0;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Payload for a read-status change on an audio or base row.
     */
    public static class ReadStatusPayload {
        boolean read;
    }


    /**
     * Common base for every row holder. Views looked up here may be null when a row layout lacks
     * the id, so subclasses must check before use.
     */
    public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of different type of view holder.
         */
        protected View rootView;
        protected ImageView identificationIcon;
        TextView userIdentification;
        protected View rootLayout;
        protected ImageView selectIcon;
        /**
         * View type this holder was created for.
         */
        int viewType;
        int messageIndex;
        public String messageKey;
        public ChatMessage chatMessage;

        /**
         * Reads the adapter's chatType once, at creation. A recycled holder keeps the head-layout
         * visibility it got then, even if chatType changes later.
         */
        public MessageViewHolder(View v, int viewType) {
            super(v);
            this.rootView = v;
            selectIcon = v.findViewById(IdRes2.iv_msg_select);
            this.viewType = viewType;
            identificationIcon = v.findViewById(IdRes2.identification_icon);
            userIdentification = v.findViewById(IdRes2.user_identification);
            // the head layout is only shown in group chats
            View headLayout = v.findViewById(IdRes2.head_layout);
            if (headLayout != null) {
                // Only the exact value "group" shows the head layout. Null, empty or any other
                // type hides it.
                if (!TextUtils.isEmpty(chatType)) {
                    if (chatType.equals("group")) {
                        headLayout.setVisibility(View.VISIBLE);
                    } else {
                        headLayout.setVisibility(View.GONE);
                    }
                } else {
                    headLayout.setVisibility(View.GONE);
                }
            }

            // user identification badges start hidden
            if (identificationIcon != null && userIdentification != null) {
                // Both badges are hidden only when the layout has both views. A layout with just
                // one of them leaves that view as inflated.
                identificationIcon.setVisibility(View.GONE);
                userIdentification.setVisibility(View.GONE);
            }
            // Null for layouts without root_layout. bindReceivedMsgDLP calls setSelected on it
            // without a check, so its layout must provide this id.
            rootLayout = v.findViewById(IdRes2.root_layout);
            if (rootLayout != null) {
                rootLayout.setSelected(false);
            }
        }

        @Override
        public String toString() {
            return super.toString() + ",class:" + getClass().getCanonicalName();
        }
    }

    /**
     * Adapter positions index straight into this list.
     */
    private List<ChatMessageItem> messageItems;

    /**
     * The id is the position, so the id of a message changes whenever rows are inserted or removed
     * above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Partial rebind. Known payloads patch views in place and skip the full bind.
     */
    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView.Adapter's default three-argument bind forwards to the two-argument
        // onBindViewHolder, which does the full bind.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        Log.i("MessageListAdapter", "check payload size:" + payloads.size());
        // payloads that are not handled here fall back to a full bind
        boolean processed = true;
        // Payloads are applied in list order. The read-status and unknown-holder cases below
        // return early, so any payloads after them in the same batch are not applied.
        for (Object payload : payloads) {
            if (payload instanceof ReadStatusPayload) {
                if (holder instanceof AudioViewHolder) {
                    AudioViewHolder viewHolder = (AudioViewHolder) holder;
                    // The unread dot is hidden whatever the read value is. Only the drawable
                    // depends on it.
                    viewHolder.unreadIcon.setVisibility(View.GONE);
                    bindIconDrawable(((ReadStatusPayload) payload).read, viewHolder);
                } else if (holder instanceof AudioMessageHolder) {
                    updateAudioPlayIcon(((ReadStatusPayload) payload).read, (AudioMessageHolder) holder);
                } else if (holder instanceof BaseMessageViewHolder) {
                    bindLeadingIcon(((ReadStatusPayload) payload).read, (BaseMessageViewHolder) holder);
                }
                // Ends the whole bind after the first read-status payload, even when the holder
                // matches none of the three types.
                return;
            } else if (payload instanceof DownloadInfo) {
                DownloadInfo info = (DownloadInfo) payload;
                ProgressBar progressBar;
                TextView progressText;
                TextView fileStateText;
                ImageView leadingIcon;
                if (holder instanceof FileViewHolder) {
                    FileViewHolder fileViewHolder = (FileViewHolder) holder;
                    progressBar = fileViewHolder.progressBar;
                    progressText = fileViewHolder.getmProgressTextView();
                    fileStateText = fileViewHolder.getmFilestate();
                    leadingIcon = fileViewHolder.statusIconView;
                } else if (holder instanceof FileRightHolder) {
                    FileRightHolder fileViewHolder = (FileRightHolder) holder;
                    progressBar = fileViewHolder.progressBar;
                    progressText = fileViewHolder.getmProgressTextView();
                    fileStateText = fileViewHolder.getmFilestate();
                    leadingIcon = null;
                } else {
                    // Only left and right file holders can show transfer state. Any other holder
                    // logs and stops, with no full-bind fallback.
                    Log.w("MessageListAdapter", "not found:" + info);
                    return;
                }
                Log.debug("MessageListAdapter", "download " + info.what);
                // Maps info.what to a state string: 2 gives "inprogress", 3 gives "download", 4
                // gives "file_decryping". Any other value passes a null state.
                String state = null;
                if (2 == info.what) {
                    state = "inprogress";
                } else if(3 == info.what){
                    // The item at this position must wrap a ChatMessage with an attachment, or the
                    // cast or the call fails. The source path is stored on the model before the
                    // view update. A later full bind then sees the downloaded file.
                    ChatMessage message = (ChatMessage) messageItems.get(position).getValue();
                    message.getAttachment().setSrcUri(info.srcPath);
                    state = "download";
                } else if(4 == info.what){
                    state = "file_decryping";
                }
                // Right-side file rows pass a null leading icon. The same call serves both sides.
                updateDownloadState(progressBar, progressText, fileStateText, state, info, leadingIcon);
            } else if (payload instanceof ChatMessage) {
                ImageView leadingIcon = null;
                // Holder types are tested in this order. A holder that matches none leaves
                // leadingIcon null, and the read status then changes nothing.
                IMMessage message = (ChatMessage) payload;
                if (holder instanceof LeftFileViewHolder) {
                    leadingIcon = ((LeftFileViewHolder) holder).securityIcon;
                } else if (holder instanceof AudioViewHolder) {
                    leadingIcon = ((AudioViewHolder) holder).unreadIcon;
                } else if (holder instanceof FileViewHolder) {
                    leadingIcon = ((FileViewHolder) holder).statusIconView;
                }
                // The icon is shown only for the exact status "unread". A null or other status
                // hides it.
                if (!"unread".equals(message.getReadStatus())) {
                    if (leadingIcon != null) {
                        leadingIcon.setVisibility(View.GONE);
                    }
                } else if (leadingIcon != null) {
                    leadingIcon.setVisibility(View.VISIBLE);
                }
            } else if (payload instanceof SelectPayload) {
                updateSelectIcon(holder, ((SelectPayload)payload).selected);
            } else if (payload instanceof ProgressUpdate) {
                updateUploadProgress(payload, holder);
            } else {
                Log.i("MessageListAdapter", "is other payload:" + payload);
                // Marks the batch as not fully handled. The full bind below still runs after any
                // payloads already applied earlier in this loop.
                processed = false;
            }
        }
        // Reached only when the loop did not return early. A full bind happens only if some
        // payload was unrecognized.
        if (processed) {
            return;
        }
        // The payloads are non-empty here. This call still reaches the two-argument full bind
        // through the library default.
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Shared base for the left and right file rows. It exposes the progress bar and text views
     * that the download payload updates.
     */
    public class FileBaseViewHolder extends BaseMessageViewHolder{
        public ProgressBar progressBar;
        public TextView fileStateText;
        protected TextView progressText;

        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressText;
        }

        private FileBaseViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * 文件消息
     */
    public class FileViewHolder extends FileBaseViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        private ImageView sendIconView;
        public TextView thumbView;
        private TextView sizeTextView;
        public TextView timeView;
        private View layoutA;
        private View layoutB;
        private View layoutC;
        public ImageView statusView;
        public ImageView statusIconView;
        private View layoutF;
        public ImageView typeIconView;
        private TextView speedTextView;
        public LinearLayout infoLayout;
        private View layoutD;
        private View layoutE;

        public FileViewHolder(View itemview, int viewType) {
            super(itemview, viewType);
        }
    }

    class AudioMessageHolder extends BaseMessageViewHolder {
        private ImageView iconView;
        private ImageView playIcon;
        private TextView timeText;
        private ImageView downloadIcon;
        private ImageView errorIcon;
        private TextView fileName;
        private RelativeLayout audioLayout;
        private TextView audioButton;
        private ImageView securityView;
        private ImageView attentionView;

        private AudioMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class BurnMessageHolder extends MessageViewHolder {
        private ImageView iconView;
        private TextView burnTitleView;
        private LinearLayout burnLayout;
        private ImageView attentionView;
        private TextView timeView;
        private ImageView sentFailedView;
        private ImageView sendingView;
        private ImageView securityView;
        private ImageView burnButton;
        private ImageView receiptsIconView;
        private TextView receiptsView;

        private BurnMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
    class BurnViewHolder extends MessageViewHolder {
        private ImageView iconView;
        private TextView timeView;
        private ImageView securityIcon;
        private TextView contentText;
        private ImageView attentionView;
        private TextView footerText;
        private ImageView failedIcon;
        private LinearLayout bubbleLayout;
        public BurnViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }



    class ImageBubbleHolder extends BaseMessageViewHolder {
        private View contentView2;
        private ImageView leftIconView;
        private ImageView imageView;
        private ImageView iconView1;
        private ImageView firstImageView;
        private TextView textView;
        private TextView progressTextView;
        private ImageView iconView2;
        private TextView percentView2;
        private RelativeLayout overlayLayout;
        private TextView percentView;
        private ImageView iconView3;
        private LinearLayout infoLayout;
        private ImageView iconView4;

        private ImageBubbleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImageMessageHolder extends BaseMessageViewHolder {
        private TextView titleView;
        private ImageView singleImageView;
        private ImageView iconView;
        private TextView nicknameView;
        private TextView timestampView;
        private ImageView appLogoView;
        private ImageView attentionView;
        private ImageView securityView;
        private TextView appNameView;
        private TextView abstractView;
        private View singleLayout;

        public ImageMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleMessageHolder extends BaseMessageViewHolder {
        private ImageView iconView;
        private ImageView thumbnailView;
        private ImageView failedIcon;
        private TextView titleText;
        private TextView addressText;
        private TextView distanceText;
        private ImageView pinIcon;
        private TextView timeView;
        private TextView arrowText;
        private View mapView;
        private ImageView progressIcon;
        private TextView nameView;
        private ImageView avatarView;

        public ArticleMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);

        }
    }
    class CallMessageHolder extends BaseMessageViewHolder {
        private ImageView iconView;
        private ImageView callView;
        private TextView callTitleView;
        private TextView timeView;
        private View callLayout;
        private ImageView securityView;
        public CallMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardMessageHolder extends BaseMessageViewHolder {
        private ImageView iconView;
        private ImageView thumbnailView;
        private TextView titleText;
        private ImageView arrowIcon;
        private TextView addressText;
        private TextView distanceText;
        private ImageView pinIcon;
        private TextView timeView;
        private View mapView;
        private ImageView progressIcon;
        private TextView nameView;
        private ImageView avatarView;

        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class SingleSignImageHolder extends SelectableViewHolder {
        private TextView timeView;

        public SingleSignImageHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class SentTransferViewHolder extends BaseMessageViewHolder {
        private View transferLayout;
        private ImageView iconView;
        private TextView titleText;
        private TextView contentText;
        private ImageView thumbnailView;
        private TextView timeView;
        private ImageView attentionView;
        private ImageView securityIcon;
        private TextView footerText;
        private ImageView failedIcon;
        private ImageView progressIcon;
        private TextView nameView;
        private ImageView avatarView;

        public SentTransferViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class RedPacketViewHolder extends BaseMessageViewHolder {
        private RelativeLayout bubbleLayout;
        private View redPacketLayout;
        private TextView redPacketTitle;
        private ImageView redPacketIcon;
        private TextView receiptsText;
        private ImageView securityIcon;
        private ImageView sendingProgressIcon;
        private ImageView sentFailedIcon;
        private ImageView redPacketForeground;
        private ImageView redPacketBackground;

        public RedPacketViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder3 extends BaseMessageViewHolder {
        private TextView descView;
        private ImageView articleImageView;
        private View articleLayout;
        private TextView contentText;
        private TextView timeView;
        private TextView extraText;
        private TextView nameView;
        private ImageView avatarView7;
        private ImageView attentionView;
        private ImageView failedIcon;
        private TextView actionText;

        public ArticleHolder3(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder2 extends BaseMessageViewHolder {

        private TextView descView;
        private ImageView imageView;
        private TextView timeView;
        private TextView nameView;
        private ImageView avatarView;
        private ImageView attentionView;
        private ImageView failedIcon;
        private View articleLayout;
        private TextView contentText;

        public ArticleHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImageViewHolder extends BaseMessageViewHolder {
        private ImageView imageView;
        private RelativeLayout contentLayout;
        private TextView nameView;
        private TextView timeView;
        private ImageView avatarView;
        private ImageView attentionView;
        private LinearLayout bubbleLayout;
        private View rootView;
        private TextView contentText;
        private ImageView failedIcon;
        public ImageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);

        }

    }

    class ReceivedImageMultiViewHolder extends BaseMessageViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private TextView timeView;
        private ImageView avatarView;
        private ImageView securityView;
        private ImageView attentionView;
        private TextView contentView3;
        private View contentLayout;

        public ReceivedImageMultiViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardViewHolder extends BaseMessageViewHolder {
        private View rootView;
        private ImageView avatarView6;
        private ImageView thumbnailView;
        private TextView titleText;
        private TextView contentText;
        private TextView footerText;
        private ImageView progressIcon;
        private TextView nameView;
        private TextView timeView;
        private ImageView failedIcon;
        public CardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class HintHolder extends MessageViewHolder {
        private TextView hintText;
        private View hintRoot;

        private HintHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class LeftMessageViewHolder extends BaseMessageViewHolder {
        private ImageView avatarView;
        private TextView nameView;
        private TextView contentText;
        private TextView timeView;
        private ImageView attentionView;
        private ImageView securityIcon;
        private TextView footerText;
        private TextView extraText;
        private View bubbleLayout;
        private ImageView imageView;
        private ImageView failedIcon;
        private ImageView iconView;

        public LeftMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AudioViewHolder extends BaseMessageViewHolder {
        private RelativeLayout contentLayout;
        private ImageView securityIcon;
        private TextView contentText;
        private ImageView unreadIcon;
        private TextView timeView;
        private TextView footerText;
        private ImageView failedIcon;
        private ImageView avatarView;

        public AudioViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileRightHolder extends FileBaseViewHolder {
        private ImageView avatarView5;
        private TextView nameView;
        private TextView timeView;
        private TextView statusView;
        private ImageView statusIconView;
        private TextView sizeTextView;
        private TextView speedTextView;
        private ImageView thumbView;
        private ImageView typeIconView;
        private ImageView lockIconView;
        private ImageView downloadIconView;
        private LinearLayout infoLayout;
        private ImageView sendIconView;
        private View layoutA;
        private View layoutB;
        private View layoutC;
        private View layoutD;
        private View layoutE;

        private FileRightHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class LeftFileViewHolder extends BaseMessageViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private TextView timeView;
        private ImageView securityIcon;
        private TextView footerText;
        private ImageView avatarView2;
        private ImageView attentionView;
        private View rootView;
        private ImageView failedIcon;
        public LeftFileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    class CardHolder extends MessageViewHolder {
        ImageView imageView;
        TextView titleText;
        TextView abstractText;
        TextView viewAllText;
        View rootView;

        public CardHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class ShareHolder extends MessageViewHolder {
        private TextView titleText;
        private TextView descText;
        private ImageView thumbnailView;
        private ImageView iconView;

        public ShareHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class AudioHolder extends MessageViewHolder {
        private TextView dateText;
        private ImageView dateIcon;
        private TextView contentView;
        private ImageView dividerIcon;
        private TextView rightText;

        public AudioHolder(View v, int viewType) {
            super(v, viewType);
        }
    }


    /**
     * Base for message rows that carry content, a quote block and an avatar. Several payload
     * branches fall back to this type.
     */
    class BaseMessageViewHolder extends MessageViewHolder{
        protected View contentView;
        protected TextView quoteSenderName;
        protected TextView quoteContentText;
        protected ImageView avatarView;

        public BaseMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Row holder whose layout must contain iv_msg_select, sign_root, iv_icon, passMessage and
     * signTimes.
     */
    class  SelectableViewHolder extends BaseMessageViewHolder {
        ImageView iconView;
        TextView passMessage;
        TextView signTimes;
        View signRoot;
        View selectView;

        public SelectableViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            // Looks up the same id as selectIcon in the base constructor. This time the result is
            // used without a null check, so a layout without it throws NullPointerException here.
            selectView = itemView.findViewById(IdRes2.iv_msg_select);
            selectView.setVisibility(View.GONE);
            signRoot = itemView.findViewById(IdRes2.sign_root);
            iconView = itemView.findViewById(IdRes2.iv_icon);
            passMessage = itemView.findViewById(IdRes2.passMessage);
            signTimes = itemView.findViewById(IdRes2.signTimes);
        }

    }

    class SignedTextViewHolder extends SelectableViewHolder {
        private TextView nameView;
        private TextView timeView;

        public SignedTextViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class SentMultiViewHolder extends BaseMessageViewHolder {
        private TextView footerText;
        private ImageView avatarView;
        private TextView nameView;
        private ImageView failedIcon;
        private ImageView sendingIcon;
        private TextView titleText;
        private EmojiconTextView contentText;
        private ImageView thumbnailView;
        private ImageView iconView;
        private ImageView attentionView;
        private RelativeLayout contentLayout;
        private LinearLayout actionLayout;
        private ImageView shareIcon;
        private ImageView receiptsIcon;
        private TextView descText;
        private ImageView securityIcon;
        private TextView timeView;
        private View footerLayout;

        private SentMultiViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }


    class ReceivedRedPacketViewHolder extends BaseMessageViewHolder {
        private TextView footerText;
        private TextView redPacketTitle;
        private ImageView avatarView;
        private TextView nameView;
        private ImageView attentionView;
        private ImageView failedIcon;
        private ImageView sendingIcon;
        private TextView receiptsText;
        private ImageView securityIcon;
        private ImageView redPacketIcon;
        private ImageView receiptsIcon;
        private ImageView backgroundView;
        private View redPacketLayout;
        private TextView timeView;

        public ReceivedRedPacketViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    class ReceivedLocationViewHolder extends BaseMessageViewHolder {
        private TextView footerText;
        private TextView receiptsText;
        private ImageView redPacketIcon;
        private RelativeLayout bubbleLayout;
        private ImageView sendingProgressIcon;
        private ImageView securityIcon;
        private ImageView sentFailedIcon;
        private View redPacketLayout;
        private ImageView redPacketBackground;
        private TextView redPacketTitle;
        private ImageView redPacketForeground;

        public ReceivedLocationViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CardHolder2 extends BaseMessageViewHolder {
        private ImageView iconView;
        private ImageView thumbnailView;
        private TextView titleText;
        private ImageView attentionView;
        private ImageView securityIcon;
        private ImageView failedIcon;
        private TextView abstractText;
        private ImageView sendingIcon;
        private TextView timeView;
        private View cardLayout;
        private TextView nameView;
        private ImageView avatarView;
        public CardHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    class ReceivedChatViewHolder extends BaseMessageViewHolder {
        private ImageView securityView;
        private TextView timeView;
        private ImageView iconView;
        private TextView nicknameView;
        private ImageView attentionView;
        private TextView contentView3;
        private ImageView mimoTypeView;
        private RelativeLayout longClickLayout;

        public ReceivedChatViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        /**
         * Full bind of a received row for one message. The message must have a numeric timestamp
         * and a non-null security value.
         */
        public void bindReceivedMsgDLP(boolean isTextRead, ChatMessage message) {
            User user = getSenderUser(message);
            bindSenderName(message, user, nicknameView);
            // The avatar shows only for group chats. A null chat type counts as non-group, because
            // the literal is compared first.
            if (!"group".equals(message.getChatType())) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
            }
            // Runs after the visibility is set. Whatever bindAvatar does to iconView is applied on
            // top of the group/non-group choice.
            bindAvatar(iconView, user, isTextRead, this);
            // The timestamp must be a decimal string of epoch milliseconds that fits in a long.
            // Null or non-numeric text throws NumberFormatException.
            timeView.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
            // In select mode the message is stored on the root view as a tag, so a tap on the row
            // can find its message.
            if (isSelectMode()) {
                updateSelectIcon(this, isSelected(message));
                selectIcon.setVisibility(View.VISIBLE);
                rootView.setTag(message);
            } else {
                selectIcon.setVisibility(View.GONE);
                // Outside select mode any leftover selection highlight from a recycled row is
                // cleared.
                rootLayout.setSelected(false);
            }
            // Called on the returned value, so a null security throws NullPointerException. The
            // attention check below tolerates null.
            if (message.getSecurity().equals("encryption")) {
                securityView.setVisibility(View.VISIBLE);
            } else {
                securityView.setVisibility(View.GONE);
            }
            // The literal comes first, so a null attention value simply hides the icon.
            if ("attention".equals(message.getmAttention())) {
                attentionView.setVisibility(View.VISIBLE);
            } else {
                attentionView.setVisibility(View.GONE);
            }
            // Select mode strips the long-press handlers, so presses on the bubble and avatar do
            // not open per-message actions while selecting.
            if (isSelectMode()) {
                clearClickListeners(longClickLayout, iconView);
            } else {
                // A null adapter listener leaves whatever listener the recycled view already had.
                if (longClickListener != null) {
                    longClickLayout.setOnLongClickListener(longClickListener);
                }
                if (avatarLongClickListener2 != null) {
                    iconView.setOnLongClickListener(avatarLongClickListener2);
                }
            }
            // Set in both modes, so every listener on this layout can read the current message
            // from its tag.
            longClickLayout.setTag(message);
        }
    }

    class ReceivedTextHolder extends BaseMessageViewHolder {
        private TextView nameView;
        private TextView contentText;
        private TextView timeView;
        private ImageView avatarView8;
        private TextView footerText;
        private TextView extraText;
        private View reviewLayout;
        private ImageView attentionView;
        private ImageView failedIcon;
        public ReceivedTextHolder(View itemView, int viewType) {
            super(itemView, viewType);

        }
    }

    class ReceiptViewHolder extends BaseMessageViewHolder {
        private View cardView;
        private TextView titleText;
        private TextView contentText;
        private TextView footerText;
        private ImageView attentionImageView;
        private TextView extraText;
        private TextView timeView;
        private ImageView failedIcon;
        private ImageView securityIcon;
        public ReceiptViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    class ReceivedTextViewHolder extends BaseMessageViewHolder {
        private TextView leftTimeRightView;
        private EmojiconTextView contentView3;
        private TextView nicknameView;
        private ImageView iconView;
        private ImageView securityView;
        private ImageView mimoTypeView;
        private ImageView attentionView;
        private ImageView waitingView;
        private RelativeLayout longClickLayout;
        private TextView leftTimeBottomView;
        private ImageView securityBottomView;
        private View contentTranslateLayout;
        private TextView contentTranslateView;
        private TextView translateErrorView;
        private TextView translateRetryView;
        private View translateErrorLayout;

        public ReceivedTextViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    class SentChatMultiViewHolder extends BaseMessageViewHolder {
        private TextView footerText;
        private ImageView avatarView;
        private ImageView securityIcon;
        private ImageView attentionView;
        private TextView nameView;
        private ImageView failedIcon;
        private ImageView sendingIcon;
        private ImageView receiptsIcon;
        private ImageView imageView;
        private View bubbleLayout;
        private TextView contentView2;
        private TextView timeView;

        private SentChatMultiViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

}
