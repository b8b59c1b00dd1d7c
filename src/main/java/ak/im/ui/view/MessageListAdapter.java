package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ExpressionUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import listener.ItemClickListener;
import ak.im.net.BaseObserver;
import ak.im.net.WealedgerApiFactory;
import app.redpacket.RedPackageTheme;
import app.redpacket.RedPackageThemeData;
import redpacket.RedPackageUtils;
import ak.im.res.DrawableRes;
import res.IdRes;
import ak.im.res.StringRes;
import rx.RxUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private Context                    context;
    private LayoutInflater             inflater;
    private String                     chatType;
    private Group                      group;
    private RecyclerView               recyclerView;
    private View.OnLongClickListener   longClickListener        = null;
    private View.OnClickListener       clickListener            = null;
    private boolean                    loadImageWhenListInIdleMode = true;
    private View.OnLongClickListener   avatarLongClickListener2       = null;
    private ItemClickListener          textClickListener        = null;
    private ItemClickListener          contactClickListener     = null;
    private ItemClickListener          avatarClickListener2           = null;
    private ItemClickListener          articleClickListener3          = null;
    private ItemClickListener          articleClickListener     = null;
    private ItemClickListener          selectClickListener      = null;
    private View.OnLongClickListener   contentLongClickListener = null;
    private ItemClickListener          burnListener             = null;
    private ItemClickListener          receivedBubbleListener         = null;
    private ItemClickListener          quotedAudioClickListener = null;
    private ItemClickListener          audioListener            = null;
    private ItemClickListener          articleClickListener2          = null;
    private ItemClickListener          quotedImageClickListener = null;
    private ItemClickListener          notifyListener           = null;
    private View.OnLongClickListener   avatarLongClickListener         = null;
    private final int topPaddingPx;
    private final int bottomPaddingPx;
    private ArrayList<RecvFileHolder> botAnimations              = new ArrayList<>();

    class AudioHolder extends MessageViewHolder {
        private ImageView dividerIcon;
        private TextView  rightText;
        private ImageView dateIcon;
        private TextView  dateText;
        private TextView  contentView;

        public AudioHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class RedPacketViewHolder extends BaseMessageViewHolder {
        private ImageView  redPacketIcon;
        private ImageView  redPacketForeground;
        private ImageView  redPacketBackground;
        private TextView   redPacketTitle;
        private TextView   receiptsText;
        private ImageView  sentFailedIcon;
        private ImageView  sendingProgressIcon;
        private ImageView  securityIcon;
        private View       redPacketLayout;
        private RelativeLayout bubbleLayout;

        public RedPacketViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ReceivedLocationViewHolder extends BaseMessageViewHolder {
        private ImageView      redPacketIcon;
        private ImageView      redPacketForeground;
        private ImageView      redPacketBackground;
        private TextView       redPacketTitle;
        private TextView       nicknameText;
        private TextView       receiptsText;
        private ImageView      sentFailedIcon;
        private ImageView      sendingProgressIcon;
        private ImageView      securityIcon;
        private View           redPacketLayout;
        private RelativeLayout bubbleLayout;

        public ReceivedLocationViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class CardHolder extends MessageViewHolder {
        View      rootView;
        TextView  titleText;
        ImageView imageView;
        TextView  abstractText;
        TextView  viewAllText;

        public CardHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Base class for holders that show a quoted message. The four fields are its header container,
     * thumbnail, sender name and text.
     */
    class BaseMessageViewHolder extends MessageViewHolder {
        protected View      contentView;
        protected ImageView avatarView;
        protected TextView  quoteSenderName;
        protected TextView  quoteContentText;

        public BaseMessageViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ArticleHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class CardMessageHolder extends BaseMessageViewHolder {
        private View      mapView;
        private ImageView thumbnailView;
        private ImageView attentionView;
        private ImageView progressIcon;
        private ImageView iconView;
        private ImageView avatarView4;
        private TextView  titleText;
        private TextView  addressText;
        private TextView  distanceText;
        private TextView  timeView;
        private TextView  nameView;
        private ImageView arrowIcon;
        private ImageView failedIcon;

        public CardMessageHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ReceiptViewHolder extends BaseMessageViewHolder {
        private View      cardView;
        private TextView  contentText;
        private TextView  timeView;
        private TextView  extraText;
        private TextView  nameView;
        private ImageView attentionImageView;
        private ImageView failedIcon;
        private ImageView avatarView3;
        private TextView  footerText;

        public ReceiptViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ReceivedTextHolder extends BaseMessageViewHolder {
        private View      reviewLayout;
        private TextView  nameView;
        private TextView  extraText;
        private TextView  contentText;
        private TextView  footerText;
        private TextView  timeView;
        private ImageView attentionView;
        private ImageView failedIcon;
        private ImageView avatarView8;

        public ReceivedTextHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ArticleHolder3 extends BaseMessageViewHolder {
        private View       articleLayout;
        private TextView   contentText;
        private ImageView  articleImageView;
        private TextView   descView;
        private TextView   actionText;
        private TextView   extraText;
        private TextView   nameView;
        private TextView   timeView;
        private ImageView  attentionView;
        private ImageView  failedIcon;
        private ImageView  avatarView7;

        public ArticleHolder3(View view, int viewType) {
            super(view, viewType);
        }
    }

    class CardViewHolder extends BaseMessageViewHolder {
        private View      rootView;
        private TextView  nameView;
        private ImageView failedIcon;
        private ImageView progressIcon;
        private TextView  contentText;
        private ImageView thumbnailView;
        private TextView  quoteText;
        private TextView  footerText;
        private TextView  timeView;
        private ImageView avatarView6;

        public CardViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftFileViewHolder extends BaseMessageViewHolder {
        private View      rootView;
        private TextView  nameView;
        private ImageView imageView;
        private ImageView attentionView;
        private ImageView failedIcon;
        private ImageView avatarView2;
        private TextView  footerText;
        private TextView  timeView;
        private ImageView securityIcon;

        public LeftFileViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Binds a card message. Sender, security icons, card body and avatar are filled in first, then
     * click handling, which depends on select mode.
     */
    private void bindCardMessage(ChatMessage akCard, CardViewHolder holder) {
        User contact = getSenderUser(akCard);
        bindSenderName(akCard, contact, holder.nameView);
        bindSecurityIcons(akCard, holder.failedIcon, holder.progressIcon);
        bindCard(akCard, holder.contentText, holder.thumbnailView, holder.quoteText, holder.footerText);
        // The avatar is bound in group style whenever the adapter runs inside either chat
        // activity.
        boolean isGroup = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(holder.avatarView6, contact, isGroup, holder);
        // The timestamp must be a numeric string of epoch milliseconds; a non-numeric value throws
        // here.
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(akCard.getTimestamp())));

        // The tag is set before the listeners so that they can read the bound message from the
        // view.
        holder.rootView.setTag(akCard);
        if (isSelectMode()) {
            clearClickListeners(holder.rootView, holder.avatarView6);
        } else {
            // Only non-null listeners are attached.
            if (longClickListener != null) {
                holder.rootView.setOnLongClickListener(longClickListener);
            }
            if (articleClickListener3 != null) {
                holder.rootView.setOnClickListener(articleClickListener3);
                // The same listener handles both clicks and touches on the card.
                holder.rootView.setOnTouchListener(articleClickListener3);
            }
            if (avatarLongClickListener2 != null) {
                holder.avatarView6.setOnLongClickListener(avatarLongClickListener2);
            }
        }
    }

    private ScreenshotTipViewHolder createTipsHolder(final View view, int type) {
        ScreenshotTipViewHolder tipViewHolder = new ScreenshotTipViewHolder(view, type);
        tipViewHolder.contentText = (TextView) view.findViewById(IdRes.tv_tips);
        // The holder is stored as the view's tag so it can be recovered from the view.
        view.setTag(tipViewHolder);
        return tipViewHolder;
    }

    /**
     * Binds an article message the same way as a card, but with its own click rules in select
     * mode.
     */
    private void bindArticleMessage(ChatMessage akArticle, ArticleHolder3 holder) {
        User contact = getSenderUser(akArticle);
        bindSenderName(akArticle, contact, holder.nameView);
        bindSecurityIcons(akArticle, holder.failedIcon, holder.attentionView);
        bindArticleContent(akArticle, holder.contentText, holder.articleImageView, holder.descView, holder.actionText, holder.extraText);
        boolean isGroup = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(holder.avatarView7, contact, isGroup, holder);
        // The timestamp must be a numeric string; a non-numeric value throws here.
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(akArticle.getTimestamp())));

        holder.articleLayout.setTag(akArticle);
        // In select mode only long-presses are turned off; plain clicks on the layout stay as they
        // were.
        if (isSelectMode()) {
            holder.articleLayout.setOnLongClickListener(null);
            holder.articleLayout.setLongClickable(false);
            holder.avatarView7.setOnLongClickListener(null);
            holder.avatarView7.setLongClickable(false);
        } else {
            // The action text is re-enabled when not in select mode, since this holder may have
            // been bound while selecting.
            holder.actionText.setEnabled(true);
            holder.actionText.setClickable(true);
            if (longClickListener != null) {
                holder.articleLayout.setOnLongClickListener(longClickListener);
            }
            if (avatarLongClickListener2 != null) {
                holder.avatarView7.setOnLongClickListener(avatarLongClickListener2);
            }
        }
    }
    /**
     * Listeners are read from the fields at creation time. Setting them later doesn't reach
     * holders that already exist.
     */
    private ArticleHolder createChannelMultiHolder(View view, int type) {
        ArticleHolder holder = new ArticleHolder(view, type);
        holder.articleView = (ArticleMultiView) view.findViewById(IdRes.amv_id);
        holder.articleView.setArticleClickListener(articleClickListener);
        holder.articleView.setArticleLongClickListener(longClickListener);
        view.setTag(holder);
        return holder;
    }
    @SuppressLint("ClickableViewAccessibility")
    private void bindRedPacketMessage(ChatMessage message, ReceivedLocationViewHolder holder, User contactMe) {

        // Reset the background before the null check below, so a recycled view never keeps the
        // previous message's themed image, even when this message has no red packet body.
        GlideImageManager.getInstance().displayImage("", DrawableRes.ic_default_red_packet_message, holder.redPacketBackground);
        User fromContact = getSenderUser(message);
        RedPacketMessageBody redPocketBody = message.getRedPacketMessageBody();
        if (redPocketBody == null)
            return;
        holder.redPacketTitle.setText(redPocketBody.getTitle());
        final List<RedPackageTheme> dbThemes = RedPackageUtils.getRedPackageThemeList();
        // Theme ids are turned into strings so they can be matched against the body's string theme
        // id. For example, a theme with id 7 becomes "7".
        List<String> localThemes = new ArrayList<>();
        for (RedPackageTheme theme : dbThemes) {
            localThemes.add(theme.getId() + "");
        }
        // Theme not cached locally: fetch the theme list from the server before binding.
        if (!localThemes.contains(redPocketBody.getThemeid())) {
            // Binding happens when the request completes, not within this call. If the request
            // fails, the bubble keeps the default background set above.
            WealedgerApiFactory.getWealedgerAPI().getPocketTheme().compose(RxUtils.applyObservableAsync())
                    .subscribe(new BaseObserver<RedPackageThemeData>() {

                        @Override
                        protected void showToast(@org.jetbrains.annotations.Nullable String message) {
                            // The failure path only logs here; no retry is made and no binding
                            // takes place.
                            super.showToast(message);
                            Log.i("MessageListAdapter", "wealeder load theme failed msg is " + message);
                        }
                        @Override
                        protected void onHandleSuccess(@NotNull RedPackageThemeData response) {
                            // The cached theme list is replaced in place, so later bindings find
                            // the fetched themes without another request.
                            final List<RedPackageTheme> themes = RedPackageUtils.getRedPackageThemeList();
                            themes.clear();
                            themes.addAll(response.getData());
                            // The holder captured here is the one passed in at request time; the
                            // binding lands on it whenever the response arrives.
                            bindRedPacket(message, holder, "", "", fromContact, redPocketBody, themes);
                            Log.i("MessageListAdapter", "wealeder load new theme  success");
                        }
                    });
        } else {
            bindRedPacket(message, holder, "", "", fromContact, redPocketBody, dbThemes);
        }
    }
    private CardHolder createChannelSingleHolder(View view, int type) {
        CardHolder tipViewHolder = new CardHolder(view, type);
        tipViewHolder.imageView = (ImageView) view.findViewById(IdRes.iv_single_article_img);
        tipViewHolder.titleText = (TextView) view.findViewById(IdRes.tv_single_title);
        tipViewHolder.viewAllText = (TextView) view.findViewById(IdRes.tv_view_all);
        tipViewHolder.abstractText = (TextView) view.findViewById(IdRes.tv_single_abstract);
        tipViewHolder.rootView = view;
        view.setTag(tipViewHolder);
        return tipViewHolder;
    }
    /**
     * Fills in the quote header from the message's referenced id, sender, body and type, then sets
     * click and select behaviour for the whole row.
     */
    private void bindQuotedMessage(BaseMessageViewHolder baseHolder, ChatMessage message) {
        ItemClickListener quoteListener = null;
        // Clear any audio icon a recycled holder may still carry from an earlier quoted audio
        // message.
        baseHolder.quoteContentText.setCompoundDrawablesRelative(null, null, null, null);
        if (message.getAttachment() != null) {
            String refUid = message.getAttachment().getRefUid();
            String refSrc = message.getAttachment().getRefSrc();
            String refContent = message.getAttachment().getRefBody();
            String refType = message.getAttachment().getRefMsgType();
            // A quote whose source can't be shown is rendered as recalled, and this takes priority
            // over every type-specific branch.
            boolean refMsgRecalled = !canShowRef(message);
            // The quote header is shown only when the referenced id, sender and body are all
            // non-empty; otherwise it is hidden.
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refContent)) {
                baseHolder.contentView.setVisibility(View.VISIBLE);
                Attachment attachment = null;
                // Text references keep their body as plain text; every other type has its body
                // parsed as an attachment. If parsing yields null, that reference falls through to
                // the label-only branch.
                if (!"text".equals(refType)) {
                    attachment = Attachment.loads(refContent);
                }
                if (refMsgRecalled) {
                    baseHolder.avatarView.setVisibility(View.GONE);
                    baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.lng_replay_quoted_recalled));
                } else if (attachment != null) {
                    if ("video".equals(refType) || "image".equals(refType)) {
                        baseHolder.avatarView.setVisibility(View.VISIBLE);
                        // When DLP forbids showing the source, a placeholder icon and generic text
                        // replace the thumbnail. The click listener is still assigned below.
                        if (!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(baseHolder.avatarView, DrawableRes.ic_dlp_message);
                            baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.dlp_message));
                        } else {
                            AkeyChatUtils.loadChatMessageBitmap(message, baseHolder.avatarView, getPlaceholderBitmap(), true, true, null);
                            if ("video".equals(refType)) {
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_video));
                            } else if ("image".equals(refType)) {
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_picture));
                            }
                        }
                        if ("video".equals(refType)) {
                            quoteListener = articleClickListener2;
                        } else if ("image".equals(refType)) {
                            quoteListener = quotedImageClickListener;
                        }
                    } else if ("audio".equals(refType) || "file".equals(refType)) {
                        if ("audio".equals(refType)) {
                            baseHolder.avatarView.setVisibility(View.GONE);
                            baseHolder.quoteContentText.setCompoundDrawablesRelative(getAudioDrawable(), null, null, null);
                            // Shows the duration followed by the quoted-audio label, separated by
                            // one space.
                            baseHolder.quoteContentText.setText(String.format(
                                    "%s %s",
                                    DateUtils.getAudioDur(attachment.getAudioLength()),
                                    ResourceUtils.getString(context, StringRes.lng_replay_quoted_audio)
                            ));
                            quoteListener = quotedAudioClickListener;
                        } else if ("file".equals(refType)) {
                            baseHolder.avatarView.setVisibility(View.VISIBLE);
                            if (!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
                                GlideImageManager.getInstance().displayResourceImage(baseHolder.avatarView, DrawableRes.ic_dlp_message);
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.dlp_message));
                            } else {
                                baseHolder.quoteContentText.setText(attachment.getFilename());
                                GlideImageManager.getInstance().refreshFileIcon(message, baseHolder.avatarView, true);
                            }
                            // Quoted files are routed to the audio listener.
                            quoteListener = audioListener;
                        }
                    }
                } else {
                    baseHolder.avatarView.setVisibility(View.GONE);
                    if ("card".equals(refType)) {
                        baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_card));
                    } else if ("muc_vote".equals(refType)) {
                        baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_a_vote));
                    } else if ("text".equals(refType)) {
                        SpannableString str_temp = ExpressionUtils.getExpressionString(context, refContent, 40);
                        baseHolder.quoteContentText.setText(str_temp);
					quoteListener = notifyListener;
                    } else {
                        if ("redpocket".equals(refType)) {
                            baseHolder.quoteContentText.setText(ResourceUtils.getString(context, StringRes.ref_get_red_packet));
                        }
                    }
                }
                // How the quoted sender's name is resolved depends on the chat type. If nothing
                // resolves, the name view is left as it was.
                if ("single".equals(message.getChatType())) {
                    String username = AccountManager2.getInstance().getUsername();
                    Log.debug("MessageListAdapter", "jdoe is " + username + ",ref " + refSrc);
                    User user = null;
                    // A reference sent by the current account resolves to the local user; any
                    // other reference is looked up among contacts.
                    if (username.equals(UserManager.getInstance().getUserNameByJid(refSrc))) {
                        user = UserManager.getInstance().getUserMe();
                    } else {
                        user = UserManager.getInstance().getUserIncontacters(refSrc);
                    }
                    if (user != null) {
                        baseHolder.quoteSenderName.setText(user.getDisplayName());
                    } else {
                        Log.debug("MessageListAdapter", "jdoe is null," + refSrc);
                    }
                } else if ("group".equals(message.getChatType())) {

                    // The sender name is set only when the quoted sender is still a member of this
                    // group.
                    if (group.getMemberByJID(refSrc) != null) {
                        GroupUser grpMyUser = group.getMemberByJID(refSrc);
                        if (grpMyUser != null) {
                            baseHolder.quoteSenderName.setText(grpMyUser.getDisplayName());
                        }
                    }
                } else if ("feedback".equals(message.getChatType())) {
                    String username = AccountManager2.getInstance().getUsername();
                    Log.debug("MessageListAdapter", "jdoe is " + username + ",ref " + refSrc);
                    User user = null;
                    if (username.equals(UserManager.getInstance().getUserNameByJid(refSrc))) {
                        user = UserManager.getInstance().getUserMe();
                    } else if (refSrc.startsWith("operator")) {
                        user = UserManager.getInstance().loadFeedBackUser();
                    }
                    String nickname = "";
                    if (user != null) {
                        nickname = user.getDisplayName();
                    } else {
                        // As a fallback, the nickname comes from the feedback session keyed by the
                        // reference's sender id.
                        AKSessionBean akSessionBean = (AKSessionBean) SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(refSrc));
                        if (akSessionBean != null && akSessionBean.getFeedbackSession() != null) {
                            nickname = akSessionBean.getFeedbackSession().getNickName();
                        }
                    }
                    // A resolved user always sets the name, even to an empty display name. Without
                    // a user, the name is set only when the session supplies a non-empty nickname.
                    if (user == null && TextUtils.isEmpty(nickname)) {
                        Log.debug("MessageListAdapter", "jdoe is null," + refSrc);
                    } else {
                        baseHolder.quoteSenderName.setText(nickname);
                    }
                } else {
                    Log.w("MessageListAdapter", "other chat type:" + message.getChatType());
                }
            } else {
                baseHolder.contentView.setVisibility(View.GONE);
            }
        } else {
            baseHolder.contentView.setVisibility(View.GONE);
        }
        // In select mode, long-press on the quote is disabled and the whole row toggles selection
        // instead.
        if (isSelectMode()) {
            baseHolder.contentView.setOnLongClickListener(null);
            baseHolder.contentView.setLongClickable(false);
            baseHolder.selectLayout.setOnClickListener(selectClickListener);
            baseHolder.selectLayout.setTag(message);
            updateSelectIcon(baseHolder, isSelected(message));
            baseHolder.selectIconView.setVisibility(View.VISIBLE);
        } else {
            baseHolder.selectIconView.setVisibility(View.GONE);
            // Leaving select mode clears the check state so a recycled row doesn't show as
            // selected.
            baseHolder.selectCheckView.setSelected(false);
            if (contentLongClickListener != null) {
                baseHolder.contentView.setTag(message);
                baseHolder.contentView.setOnLongClickListener(contentLongClickListener);
            }
            baseHolder.selectLayout.setOnClickListener(null);
            baseHolder.selectLayout.setClickable(false);
            // The quote becomes clickable only for types that picked a listener above. Recalled
            // quotes and label-only quotes get none.
            if (quoteListener != null) {
                try {
                    baseHolder.contentView.setOnClickListener(quoteListener);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Builds the holder for received red packets. This layout uses the white bubble and also has a
     * nickname view, unlike the sent layout.
     */
    private ReceivedLocationViewHolder createRecvRedPacketHolder(View rootView, int viewType) {
        ReceivedLocationViewHolder holder = new ReceivedLocationViewHolder(rootView, viewType);

        holder.redPacketIcon = (ImageView) rootView.findViewById(IdRes.iv_icon);
        holder.redPacketBackground = (ImageView) rootView.findViewById(IdRes.iv_receive_red_package_bg);
        holder.redPacketForeground = (ImageView) rootView.findViewById(IdRes.iv_receive_red_package_foreground);
        holder.redPacketTitle = (TextView) rootView.findViewById(IdRes.tv_red_package_title);
        // These four views form the quote header that is filled in by the quoted-message binding.
        holder.contentView = rootView.findViewById(IdRes.ref_head);
        holder.avatarView = (ImageView) rootView.findViewById(IdRes.reply_pic);
        holder.quoteSenderName = (TextView) rootView.findViewById(IdRes.reply_name);
        holder.quoteContentText = (TextView) rootView.findViewById(IdRes.et_expandable_text);
        holder.redPacketIcon = (ImageView) rootView.findViewById(IdRes.iv_icon);
        holder.receiptsText = (TextView) rootView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = (ImageView) rootView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) rootView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = (ImageView) rootView.findViewById(IdRes.security_img);
        holder.redPacketLayout = rootView.findViewById(IdRes.ll_red_package);
        holder.nicknameText = (TextView) rootView.findViewById(IdRes.msg_nickname);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(IdRes.rl_white_bg);

        // The holder is stored as the root view's tag so it can be recovered from the view.
        rootView.setTag(holder);
        return holder;
    }
    /**
     * Binds a received text message together with its review information.
     */
    private void bindReceivedTextMessage(ChatMessage ackMessage, ReceivedTextHolder holder) {
        User contact = getSenderUser(ackMessage);
        bindSenderName(ackMessage, contact, holder.nameView);
        bindSecurityIcons(ackMessage, holder.failedIcon, holder.attentionView);
        bindReviewInfo(ackMessage, holder.contentText, holder.extraText, holder.footerText);
        boolean isInGroup = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(holder.avatarView8, contact, isInGroup, holder);
        // The timestamp must be a numeric string; a non-numeric value throws here.
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(ackMessage.getTimestamp())));
        // The tag is set before the listeners so that they can read the bound message from the
        // view.
        holder.reviewLayout.setTag(ackMessage);
        if (isSelectMode()) {
            // Selecting disables clicks on the bubble and avatar, so that taps select the row
            // instead.
            clearClickListeners(holder.reviewLayout, holder.avatarView8);
        } else {
            if (longClickListener != null) {
                holder.reviewLayout.setOnLongClickListener(longClickListener);
            }
            if (receivedBubbleListener != null) {
                holder.reviewLayout.setOnClickListener(receivedBubbleListener);
                // The same listener handles both clicks and touches on the bubble.
                holder.reviewLayout.setOnTouchListener(receivedBubbleListener);
            }
            if (avatarLongClickListener2 != null) {
                holder.avatarView8.setOnLongClickListener(avatarLongClickListener2);
            }
        }
    }
    /**
     * Builds the holder for sent red packets. This layout uses the green bubble and has no
     * nickname view.
     */
    private RedPacketViewHolder createSendRedPacketHolder(View rootView, int viewType) {
        RedPacketViewHolder holder = new RedPacketViewHolder(rootView, viewType);

        holder.redPacketIcon = (ImageView) rootView.findViewById(IdRes.iv_icon);
        holder.redPacketBackground = (ImageView) rootView.findViewById(IdRes.iv_send_red_package_bg);
        holder.redPacketForeground = (ImageView) rootView.findViewById(IdRes.iv_send_red_package_foreground);
        holder.redPacketTitle = (TextView) rootView.findViewById(IdRes.tv_red_package_title);
        holder.contentView = rootView.findViewById(IdRes.ref_head);
        holder.avatarView = (ImageView) rootView.findViewById(IdRes.reply_pic);
        holder.quoteSenderName = (TextView) rootView.findViewById(IdRes.reply_name);
        holder.quoteContentText = (TextView) rootView.findViewById(IdRes.et_expandable_text);
        holder.redPacketIcon = (ImageView) rootView.findViewById(IdRes.iv_icon);
        holder.receiptsText = (TextView) rootView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = (ImageView) rootView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) rootView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = (ImageView) rootView.findViewById(IdRes.security_img);
        holder.redPacketLayout = rootView.findViewById(IdRes.ll_red_package);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(IdRes.rl_green_bg);

        rootView.setTag(holder);
        return holder;
    }

}
