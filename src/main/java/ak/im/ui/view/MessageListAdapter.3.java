package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ExpressionUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import ak.im.event.ImageSendRequest;

import listener.ItemClickListener;

import app.redpacket.RedPackageTheme;
import redpacket.RedPackageThemeManager;

import ak.im.res.ColorRes;
import ak.im.res.DrawableRes;
import res.IdRes2;
import ak.im.res.StringRes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds chat message rows to their view holders. Each bind method tags views with the message and
 * attaches listeners according to whether select mode is on.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private Context context;
    // ---------------------------监听器------------------------//
    private View.OnLongClickListener longClickListener = null;
    private View.OnClickListener clickListener = null;
    private boolean showAvatar = true;
    private ItemClickListener avatarClickListener2 = null;
    private ItemClickListener contentClickListener = null;
    private ItemClickListener selectClickListener = null;
    private ItemClickListener cardClickListener = null;
    private ItemClickListener cardTouchListener = null;
    private View.OnLongClickListener contentLongClickListener = null;
    private ItemClickListener receivedBubbleListener = null;
    private ItemClickListener redPacketClickListener = null;
    private ItemClickListener quotedAudioClickListener = null;
    private ItemClickListener audioListener = null;
    private ItemClickListener articleClickListener2 = null;
    private ItemClickListener quotedImageClickListener = null;
    private ItemClickListener notifyListener = null;

    private ArrayList<RecvFileHolder> botAnimations = new ArrayList<>();

    Drawable audioDrawable = null;
    Drawable audioSentDrawable = null;
    Drawable audioRecvDrawable = null;
    ModeHolder modeHolder = new ModeHolder();
    public int selectedCount = 0;

    class AudioHolder extends MessageViewHolder {
        private TextView dateText , contentView,rightText;
        private ImageView dateIcon , dividerIcon;

        public AudioHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    class SentTransferViewHolder extends BaseMessageViewHolder {

        private TextView shareTitleText, timeText, receiptsText, shareDescText, appNameText;

        private ImageView failedIcon, appIconView, sendStatusIcon, webLogoView, attentionView, avatarView2;

        private View contentLayout;

        private ImageView statusIcon, securityIcon;

        public SentTransferViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Common base for rows that can show a quoted message. avatarView holds the quote thumbnail
     * and contentView the quote block.
     */
    class BaseMessageViewHolder extends MessageViewHolder {
        protected ImageView avatarView;
        protected View contentView;
        protected TextView quoteSenderName, quoteContentText;

        public BaseMessageViewHolder(View view, int viewType) {
            super(view, viewType);
        }

    }


    class LeftMessageViewHolder extends BaseMessageViewHolder {
        private ImageView failedIcon, avatarView2, sentStatusIcon, attentionView;
        private TextView receiptsText, timeText;
        private View contentLayout;


        private TextView reviewTitleText, reviewContentText, reviewSourceText;
        private ImageView statusIcon, securityIcon;

        public LeftMessageViewHolder(View view, int viewType) {
            super(view, viewType);
        }

    }

    class ReceivedRedPacketViewHolder extends BaseMessageViewHolder {
        private ImageView failedIcon, avatarView2, sentStatusIcon, attentionView;
        private TextView receiptsText, timeText;
        private View contentLayout;


        private TextView voteTitleText, voteContentText, voteSourceText;
        private ImageView statusIcon, securityIcon;

        public ReceivedRedPacketViewHolder(View view, int viewType) {
            super(view, viewType);
        }


    }

    class RedPacketViewHolder extends BaseMessageViewHolder {
        private RelativeLayout bubbleLayout;

        private ImageView  sentFailedIcon;
        private ImageView sendingProgressIcon;
        private TextView receiptsText, redPacketTitle;
        private ImageView redPacketBackground,redPacketForeground, redPacketIcon;
        private View redPacketLayout;
        private ImageView securityIcon;

        public RedPacketViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    private Group group;
    /**
     * Minimum width and height used by isImageTooSmall.
     */
    private final int minDisplayImgWidth;
    private final int minDisplayImgHeight;


    @SuppressLint("ClickableViewAccessibility")
    private void bindRedPacketHolder(ChatMessage message, RedPacketViewHolder holder, User user) {
        RedPacketMessageBody redPacketMessageBody = message.getRedPacketMessageBody();
        if (redPacketMessageBody != null) {
            // 红包背景图
            String back = "";
            // 红包图标
            String icon = "";
            List<RedPackageTheme> redPackageThemeList = RedPackageThemeManager.getRedPackageThemeList();
            for (RedPackageTheme theme : redPackageThemeList){
                // The loop has no break, so if several themes share the id, the last match in the
                // list wins. If none matches, back and icon stay empty and only the placeholder
                // resource passed below can show.
                if (TextUtils.equals(theme.getId()+"",redPacketMessageBody.getThemeid())){
                    // Only these two exact status strings, spelled as they are, switch the packet
                    // to the opened or expired artwork (X6/X7). Any other status, including null,
                    // uses the active artwork (X4/X5).
                    if ("aparted".equals(redPacketMessageBody.getStatus()) ||"expried".equals(redPacketMessageBody.getStatus())) {
                        back = theme.getUrl().getX6();
                        icon = theme.getUrl().getX7();
                    }else {
                        back = theme.getUrl().getX4();
                        icon = theme.getUrl().getX5();
                    }
                }
            }
            GlideImageManager.getInstance().displayImage(back, DrawableRes.ic_default_red_packet_message,holder.redPacketBackground);
            GlideImageManager.getInstance().displayImage(icon, -1,holder.redPacketForeground);
            holder.redPacketTitle.setText(redPacketMessageBody.getTitle());
        }
        bindSendStatus(message, holder.sendingProgressIcon, holder.sentFailedIcon, holder.receiptsText);
        // The last flag is true only when the list is hosted by NewUnStableChatActivity.
        bindAvatar(holder.redPacketIcon, user, NewUnStableChatActivity.class.isInstance(context), holder);
        // Every clickable view is tagged with the message before listeners are attached, so a
        // shared listener can tell which message was touched.
        holder.receiptsText.setTag(message);
        holder.sentFailedIcon.setTag(message);
        holder.redPacketLayout.setTag(message);
        holder.redPacketBackground.setTag(message);
        holder.itemView.setTag(message);
        // In select mode all per-view listeners are dropped so the row behaves as one selectable
        // item. Otherwise each listener is attached only if it was set on the adapter.
        if (isSelectMode()) {
            clearTouchListeners(holder.itemView, holder.receiptsText, holder.sentFailedIcon);
        } else {
            if (avatarClickListener2 != null) {
                holder.sentFailedIcon.setOnClickListener(avatarClickListener2);
                holder.sentFailedIcon.setOnTouchListener(avatarClickListener2);
            }
            if (longClickListener != null) {
                holder.redPacketLayout.setOnLongClickListener(longClickListener);
                holder.redPacketBackground.setOnLongClickListener(longClickListener);
            }
            if (redPacketClickListener != null) {
                holder.redPacketLayout.setOnClickListener(redPacketClickListener);
                holder.redPacketLayout.setOnTouchListener(redPacketClickListener);
                holder.redPacketBackground.setOnClickListener(redPacketClickListener);
                holder.redPacketBackground.setOnTouchListener(redPacketClickListener);
                holder.itemView.setOnClickListener(redPacketClickListener);
                holder.itemView.setOnTouchListener(redPacketClickListener);
            }
            if (contentClickListener != null) {
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
        }
        // Only messages with an attachment get the green bubble background. Others clear it, so a
        // recycled holder does not keep the bubble.
        if (message.getAttachment() == null){
            holder.bubbleLayout.setBackground(null);
        }else {
            Drawable gradientDrawable = ContextCompat.getDrawable(context, DrawableRes.message_right_green_bg);
            holder.bubbleLayout.setBackground(gradientDrawable);
        }
    }


    /**
     * Returns false for custom bots, and for feedback chats unless this account is the feedback
     * master. Everything else defers to ChatMessage.isGeneralizedSingleMessage.
     */
    private boolean isSingleMessageNotAiBot(String type, String jid) {
        if ("bot".equals(type)){
            final AKBot bot = BotManager.getSingleton().getBotByName(StringUtils.getUserNameByJid(jid));
            Log.debug("MessageListAdapter","isSingleMessageNotAiBot with is " + jid +"," + bot);
            if (bot != null && bot.isCustom) {
                Log.debug("MessageListAdapter","isSingleMessageNotAiBot false");
                return false;
            }
        }else if ("feedback".equals(type)){
            if (!ConfigManager.getInstance().isFeedBackMaster()){
                return false;
            }
        }
        return ChatMessage.isGeneralizedSingleMessage(type);
    }



    private void bindReplyView(BaseMessageViewHolder holder, ChatMessage message) {
        // Holders are recycled, and only the audio branch sets a leading drawable. Clearing it
        // first keeps an audio icon from a previous row off text, image or file quotes.
        holder.quoteContentText.setCompoundDrawablesRelative(null, null, null, null);
        ItemClickListener mReferenceClickListener = null;
        Attachment refAttachment;
        if (message.getAttachment() != null) {
            String refUid = message.getAttachment().getRefUid();
            String refSrc = message.getAttachment().getRefSrc();
            String refBody = message.getAttachment().getRefBody();
            String refMsgType = message.getAttachment().getRefMsgType();
            boolean needHide = !canShowRef(message);
            // A quote is shown only when refUid, refSrc and refBody are all non-empty. If any is
            // missing, the whole quote block is hidden.
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
                // 引用消息
                Log.i("MessageListAdapter", "this is reply msg, start show reply view. refUid is:" + refUid + "refMsgType is:" + refMsgType + ",needHide:" + needHide);
                holder.contentView.setVisibility(View.VISIBLE);
                // For text quotes, refBody is the quoted text itself and is rendered below. For
                // every other type it is parsed as an Attachment. If parsing yields null, the code
                // falls through to the card/text/redpocket branch.
                if (!"text".equals(refMsgType)) {
                    refAttachment = Attachment.loads(refBody);
                } else {
                    refAttachment = null;
                }
                // A recalled or otherwise hidden quote shows the recalled notice and gets no click
                // listener, whatever its type.
                if (needHide) {
                    holder.avatarView.setVisibility(View.GONE);
                    holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.lng_replay_quoted_recalled));
                    mReferenceClickListener = null;
                } else if (refAttachment != null) {
                    //引用是附件消息
                    if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
                        Log.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        //图片等
                        holder.avatarView.setVisibility(View.VISIBLE);
                        // When DLP forbids showing the source, the quote shows the DLP placeholder
                        // and text. The click listener is still chosen by type below.
                        if (!DLPManger.showDLPSourceByAttachment(refAttachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(holder.avatarView, DrawableRes.ic_dlp_message);
                            holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.dlp_message));
                        } else {
                            AkeyChatUtils.loadChatMessageBitmap(message, holder.avatarView, getPlaceholderBitmap(), true, true, null);
                            if ("video".equals(refMsgType)) {
                                holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_video));
                            } else if ("image".equals(refMsgType)) {
                                holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_picture));
                            }
                        }
                        // Video quotes reuse articleClickListener2 and image quotes use
                        // quotedImageClickListener, whichever DLP branch ran.
                        if ("video".equals(refMsgType)) {
                            mReferenceClickListener = articleClickListener2;
                        } else {
                            mReferenceClickListener = quotedImageClickListener;
                        }
                    } else if ("audio".equals(refMsgType)) {
                        holder.quoteContentText.setCompoundDrawablesRelative(getAudioDrawable(), null, null,
                                null);
                        holder.quoteContentText.setText(String.format("%s %s", DateUtils.getAudioDur(refAttachment.getAudioLength()),
                                ResourceUtils.getString(context, StringRes.lng_replay_quoted_audio)));
                        mReferenceClickListener = quotedAudioClickListener;
                        holder.avatarView.setVisibility(View.GONE);
                    } else if ("file".equals(refMsgType)) {
                        holder.avatarView.setVisibility(View.VISIBLE);
                        if (!DLPManger.showDLPSourceByAttachment(refAttachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(holder.avatarView, DrawableRes.ic_dlp_message);
                            holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.dlp_message));
                        } else {
                            GlideImageManager.getInstance().refreshFileIcon(message, holder.avatarView, true);
                            holder.quoteContentText.setText(refAttachment.getFilename());
                        }
                        mReferenceClickListener = audioListener;
                    }

                } else {
                    Log.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.avatarView.setVisibility(View.GONE);
                    if ("card".equals(refMsgType)) {
                        holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_card));
                        mReferenceClickListener = null;
                    } else if ("text".equals(refMsgType)) {
                        SpannableString span = ExpressionUtils.getExpressionString(context, refBody, 40);
                        holder.quoteContentText.setText(span);
                        mReferenceClickListener = notifyListener;
                    }else if("redpocket".equals(refMsgType)){
                        holder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_red_packet));
                    } else {
                        mReferenceClickListener = null;
                    }
                }

                // The sender name is resolved per chat type. For single and group chats the label
                // is left untouched when no user is found.
                if ("single".equals(message.getChatType())) {
                    String username = ConfigManager.getInstance().getUsername();
                    Log.debug("MessageListAdapter","dvku is "+username + ",ref " + refSrc);
                    User refUser;
                    // username must be non-null here. A reference from the logged-in user resolves
                    // to the own profile rather than a contact entry.
                    if (username.equals(UserManager.getInstance().getUserNameByJid(refSrc)) ){
                        refUser = UserManager.getInstance().getUserMe();
                    }else {
                        refUser = UserManager.getInstance().getUserIncontacters(refSrc);
                    }
                    if (refUser != null) {
                        holder.quoteSenderName.setText(refUser.getDisplayName());
                    }else {
                        Log.debug("MessageListAdapter","dvku is null," + refSrc);
                    }
                } else if ("group".equals(message.getChatType())) {
                    // group must be set before group chat rows are bound, or this call fails.
                    if (group.getMemberByJID(refSrc) != null) {
                        GroupUser refUser = group.getMemberByJID(refSrc);
                        if (refUser != null) {
                            holder.quoteSenderName.setText(refUser.getDisplayName());
                        }
                    }
                } else if ("feedback".equals(message.getChatType())){
                    String username = ConfigManager.getInstance().getUsername();
                    User refUser = null;
                    Log.debug("MessageListAdapter","dvku is "+username + ",ref " + refSrc);
                    if (username.equals(UserManager.getInstance().getUserNameByJid(refSrc))){
                        refUser = UserManager.getInstance().getUserMe();
                    }else if (refSrc.startsWith("operator")){
                        refUser = UserManager.getInstance().loadFeedBackUser();
                    }
                    String name = "";
                    if (refUser != null){
                        name = refUser.getDisplayName();
                    }else {
                        final AKSessionBean akSessionBean = SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(refSrc));
                        if (akSessionBean != null && akSessionBean.getFeedbackSession() != null){
                            name = akSessionBean.getFeedbackSession().getNickName();
                        }
                    }
                    // The name is written only when a user was found or the session supplied a
                    // non-empty nickname.
                    if (refUser == null && TextUtils.isEmpty(name)) {
                        Log.debug("MessageListAdapter","dvku is null," + refSrc);
                    }else {
                        holder.quoteSenderName.setText(name);
                    }
                }else{
                    // Unknown chat types clear the sender label so a recycled row does not show an
                    // old name.
                    holder.quoteSenderName.setText(null);
                    Log.w("MessageListAdapter","ChatTape is error!");
                }
            } else {
                //隐藏引用内容。
                holder.contentView.setVisibility(View.GONE);
            }
        } else {
            //隐藏引用内容。
            holder.contentView.setVisibility(View.GONE);

        }
        // In select mode the quote block gives up its own click and long click, so taps reach the
        // selection area instead.
        if (isSelectMode()) {
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setLongClickable(false);
            holder.contentView.setOnClickListener(null);
            holder.selectTouchArea.setOnClickListener(selectClickListener);
            holder.selectContainer.setVisibility(View.VISIBLE);
            holder.selectTouchArea.setTag(message);
            updateSelectIcon(holder, isSelected(message));
        } else {
            holder.selectContainer.setVisibility(View.GONE);
            holder.selectIcon.setSelected(false);
            holder.selectTouchArea.setOnClickListener(null);
            holder.selectTouchArea.setClickable(false);
            if (contentLongClickListener != null) {
                holder.contentView.setTag(message);
                holder.contentView.setOnLongClickListener(contentLongClickListener);
            }
            // The message tag is needed only when some listener will read it. setOnClickListener
            // below also runs with null, which removes a listener left by a recycled row.
            if (mReferenceClickListener !=null){
                holder.contentView.setTag(message);
            }
            holder.contentView.setOnClickListener(mReferenceClickListener);
        }
    }

    /**
     * The image counts as too small if either side is below its minimum. With a 100x100 minimum, a
     * 200x50 image is too small. The message must have an attachment.
     */
    private boolean isImageTooSmall(ChatMessage message) {
        Log.i("dvkpng","MIN_DISPLAY_IMG_WIDTH is "+ minDisplayImgWidth + ",MIN_DISPLAY_IMG_HEIGHT is" + minDisplayImgHeight + ",msg width is "+ message.getAttachment().getWidth() + ",msg height is " +message.getAttachment().getHeight() );
        return minDisplayImgWidth > message.getAttachment().getWidth() || minDisplayImgHeight > message.getAttachment().getHeight();
    }


    @SuppressLint("ClickableViewAccessibility")
    private void bindLeftMessageHolder(ChatMessage message, LeftMessageViewHolder holder, User user) {
        bindSendStatusAndState(message, holder.statusIcon, holder.failedIcon, holder.receiptsText, holder.sentStatusIcon);
        bindSecurityIcons(message, holder.securityIcon, holder.attentionView);
        bindAvatar(holder.avatarView2, user, NewUnStableChatActivity.class.isInstance(context), holder);
        bindReviewInfo(message, holder.reviewTitleText, holder.reviewContentText, holder.reviewSourceText);
        // The timestamp must be a numeric string, or Long.parseLong throws while binding.
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        holder.receiptsText.setTag(message);
        holder.failedIcon.setTag(message);
        holder.contentLayout.setTag(message);
        if (isSelectMode()) {
            clearTouchListeners(holder.contentLayout, holder.receiptsText, holder.failedIcon);
        } else {
            if (avatarClickListener2 != null) {
                holder.failedIcon.setOnClickListener(avatarClickListener2);
                holder.failedIcon.setOnTouchListener(avatarClickListener2);
            }
            if (longClickListener != null) {
                holder.contentLayout.setOnLongClickListener(longClickListener);
            }
            if (receivedBubbleListener != null) {
                holder.contentLayout.setOnClickListener(receivedBubbleListener);
                holder.contentLayout.setOnTouchListener(receivedBubbleListener);
            }
            if (contentClickListener != null) {
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
        }
    }

    /**
     * wh needs at least two entries. Equal values count as not less, so a square {100, 100}
     * returns true.
     */
    private boolean isFirstNotLess(final int wh[]) {
        return wh[0] >= wh[1];
    }


    @SuppressLint("ClickableViewAccessibility")
    private void bindShareMessageHolder(ChatMessage message, SentTransferViewHolder holder, User user) {
        bindSendStatusAndState(message,
                holder.statusIcon, holder.failedIcon, holder.receiptsText, holder.sendStatusIcon);
        bindSecurityIcons(message, holder.securityIcon, holder.attentionView);
        bindAvatar(holder.avatarView2, user, NewUnStableChatActivity.class.isInstance(context), holder);
        bindShareInfo(message, holder.shareTitleText, holder.webLogoView,
                holder.shareDescText, holder.appNameText, holder.appIconView);

        long time = Long.parseLong(message.getTimestamp());
        holder.timeText.setText(DateUtils.getHM(time));

        holder.receiptsText.setTag(message);
        holder.failedIcon.setTag(message);
        holder.contentLayout.setTag(message);

        if (isSelectMode()) {
            clearTouchListeners(holder.contentLayout, holder.receiptsText, holder.failedIcon);
        } else {
            if (avatarClickListener2 != null) {
                holder.failedIcon.setOnClickListener(avatarClickListener2);
                holder.failedIcon.setOnTouchListener(avatarClickListener2);
            }
            if (longClickListener != null) {
                holder.contentLayout.setOnLongClickListener(longClickListener);
            }
            if (cardClickListener != null) {
                holder.contentLayout.setOnClickListener(cardClickListener);
                holder.contentLayout.setOnTouchListener(cardClickListener);
            }
            if (contentClickListener != null) {
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
        }
    }


    /**
     * Image sends are handed off through the event bus as an ImageSendRequest rather than sent
     * from the adapter.
     */
    private static void postMessageEvent(ChatMessage msg, boolean isOrigin, boolean isCopy, int wh[]) {
        EventBusUtils.sendEvent(new ImageSendRequest(msg, isOrigin, isCopy, wh, true));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRightMessageHolder(ChatMessage message, ReceivedRedPacketViewHolder holder, User user) {
        bindSendStatusAndState(message,
                holder.statusIcon, holder.failedIcon, holder.receiptsText, holder.sentStatusIcon);
        bindSecurityIcons(message, holder.securityIcon, holder.attentionView);
        bindAvatar(holder.avatarView2, user, NewUnStableChatActivity.class.isInstance(context), holder);
        bindVoteBody(message, holder.voteTitleText, holder.voteContentText, holder.voteSourceText);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        holder.receiptsText.setTag(message);
        holder.failedIcon.setTag(message);
        holder.contentLayout.setTag(message);
        if (isSelectMode()) {
            clearTouchListeners(holder.contentLayout, holder.receiptsText, holder.failedIcon);
        } else {
            if (avatarClickListener2 != null) {
                holder.failedIcon.setOnClickListener(avatarClickListener2);
                holder.failedIcon.setOnTouchListener(avatarClickListener2);
            }
            if (longClickListener != null) {
                holder.contentLayout.setOnLongClickListener(longClickListener);
            }
            if (cardTouchListener != null) {
                holder.contentLayout.setOnClickListener(cardTouchListener);
                holder.contentLayout.setOnTouchListener(cardTouchListener);
            }
            if (contentClickListener != null) {
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
        }
    }

    private static boolean isNotLinkPrefix(CharSequence text, int start, int end) {
        return start <= 3 || !text.toString().substring(0, start).endsWith("://");
    }

    /**
     * A null message hides both icons instead of failing. Otherwise each icon shows only for the
     * exact strings "encryption" and "attention".
     */
    private void bindSecurityIcons(ChatMessage message, ImageView securityIcon, ImageView feedbackIcon) {
        if (message == null) {
            securityIcon.setVisibility(View.GONE);
            feedbackIcon.setVisibility(View.GONE);
            Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-s-a");
            return;
        }
        if ("encryption".equals(message.getSecurity())) {
            securityIcon.setVisibility(View.VISIBLE);
        } else {
            securityIcon.setVisibility(View.GONE);
        }
        if ("attention".equals(message.getmAttention())) {
            feedbackIcon.setVisibility(View.VISIBLE);
        } else {
            feedbackIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter position is stored under IdRes2.message_position so the shared click listener
     * can read it from the view. clickListener must be set before this is called.
     */
    private void notifyItemClick(int position, View view) {
        Log.i("MessageListAdapter", "translateSingleMsg");
        view.setTag(IdRes2.message_position, position);
        clickListener.onClick(view);
    }

    /**
     * When the message has no share info, none of these views are touched, and they keep what a
     * recycled row last showed.
     */
    private void bindShareInfo(ChatMessage message, TextView titleText, ImageView webLogoView, TextView shareDescText, TextView appNameText, ImageView appIconView) {
        Akeychat.AKWebShare webShare = message.getShareInfo();
        if (webShare != null) {
            titleText.setText(webShare.getTitle());
            shareDescText.setText(webShare.getDescription());
            appNameText.setText(webShare.getAppName());
            GlideImageManager.getInstance().displayImage(webShare.getAppSmallIcon(), ColorRes.image_loading, appIconView);
            GlideImageManager.getInstance().displayImage(webShare.getWebLogoUrl(), ColorRes.image_loading, webLogoView);
        }
    }

    /**
     * Always returns false, whatever the listener did, so the long click is reported as not
     * consumed. longClickListener must be non-null.
     */
    private boolean notifyItemLongClick(int position, View view) {
        view.setTag(IdRes2.message_position, position);
        longClickListener.onLongClick(view);
        return false;
    }
}
