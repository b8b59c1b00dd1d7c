package ak.im.ui.view;

import ak.im.R;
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
import ak.im.listener.ItemClickListener;
import ak.im.net.BaseObserver;
import ak.im.net.WealedgerApiFactory;
import app.redpacket.RedPackageTheme;
import app.redpacket.RedPackageThemeData;
import app.redpacket.RedPackageThemeManager;
import ak.im.utils.RxTransformers;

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
import ak.im.utils.StringUtils;
import ak.im.utils.ValueConvertUtils;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import com.asim.protobuf.Akeychat;
import ak.im.res.BroadcastHelper;
import ak.im.module.AKBot;
import ak.im.sdk.manager.BotManager;
import ak.im.utils.EventBusUtils;
import ak.im.event.ImageSendRequest;
import androidx.core.content.ContextCompat;
import ak.im.module.DownloadInfo;
import ak.im.module.TranslateConfigData;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AutoSizeUtils2;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.module.ThumbLoadFailed;
import ak.im.utils.ScreenUtils;
import ak.im.event.MessageReadEvent;
import ak.im.event.WithHolder;
import ak.im.utils.GroupReceiptHelper;
import java.util.HashMap;
import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.utils.AutoSizeUtils;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.app.CallLog;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import app.redpacket.RedPacketMessageManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import ak.im.module.AKTopic;
import ak.im.module.IMMessage;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import androidx.annotation.Nullable;
import ak.im.utils.UserNameUtils;
import java.util.HashSet;
import java.util.Set;
import ak.im.sdk.manager.MessageManager;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.graphics.Paint;
import android.graphics.Rect;
import ak.im.module.Role;
import ak.im.sdk.manager.RoleManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import ak.im.event.TransferType;
import ak.im.sdk.manager.AKeyManager;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RecyclerView adapter for chat message rows. Each message kind has its own holder type, a create
 * method that finds its child views, and a bind method. Every bind applies or strips listeners
 * depending on select mode.
 * Binds chat message rows to their view holders. Each bind method tags views with the message and
 * attaches listeners according to whether select mode is on.
 * 会话界面adapter
 * 功能：
 * 1.展示各种消息
 * 2.点击事件
 * Binds chat messages to recycled view holders. Every listener field starts null and stays null
 * until one is registered, so each must be null-checked before use.
 * RecyclerView adapter for chat message rows. Each create*Holder method looks up a layout's child
 * views once, stores them in a holder and tags the row view with it. The bind methods then fill
 * the views per message and switch between select and normal mode.
 * Adapter for the chat message list. Each create method binds a holder's views by id and tags the
 * root view with its holder, and partial updates arrive as ProgressUpdate payloads.
 * 消息列表adapter，用于加载对应的layout(普通气泡、语音、图片等)
 * Binds chat rows to one MessageViewHolder subclass per row layout. Partial rebinds are keyed on
 * the payload's class, so each payload type below drives one kind of in-place update.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private Context                    context;
    private LayoutInflater             inflater;
    /**
     * Adapter-wide chat type used by the read-sequence check and the receipt helpers. Case 16
     * shadows it with the message's own chat type.
     */
    private String                     chatType;
    private Group                      group;
    private RecyclerView               recyclerView;
    // ---------------------------监听器------------------------//
    /**
     * long click listener
     */
    private View.OnLongClickListener   longClickListener        = null;
    /**
     * click listener
     */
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
    /**
     * Holds every loading drawable created for a "create" bot message. Entries are only added
     * during binding.
     */
    private ArrayList<BotLoadingDrawable> botAnimations              = new ArrayList<>();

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

        private TextView tv_bubble_tail;

        private ImageView iv;

        private ImageView secureImg;

        private ImageView isread_img;

        private TextView content_txt, msg_nickname_txt;

        private TextView footerText;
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
     * Common base for rows that can show a quoted message. avatarView holds the quote thumbnail
     * and contentView the quote block.
     * Adds the quoted-message header views. Tips and hint rows extend MessageViewHolder directly,
     * so they have none.
     * Base for message rows that carry content, a quote block and an avatar. Several payload
     * branches fall back to this type.
     */
    class BaseMessageViewHolder extends MessageViewHolder {
        protected View      contentView;
        protected ImageView avatarView;
        protected TextView  quoteSenderName;
        protected TextView  quoteContentText;

        public BaseMessageViewHolder(View view, int viewType) {
            super(view, viewType);
        }

        protected View refHeadView;

        protected ImageView quotePicView;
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

        private ImageView securityIcon;

        private View cardView;

        private ImageView receiptsIconView;

        private TextView receiptsText;

        private TextView akeyIdText;

        private TextView cardTypeText;

        private ImageView pinIcon;

        private ImageView avatarView;
    }

    /**
     * Holds the receipt row views. The constructor assigns none of these fields, so they must be
     * set before bindReceiptMessage runs, or it throws NullPointerException.
     * Holder for view type 26, filled by bindSimpleMessage.
     * Holder for the vote layout; its fields stay null until createRecvVoteHolder fills them.
     */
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

        private ImageView securityIcon;

        private ImageView avatar;

        private TextView nameText;

        private TextView titleText;

        private TextView timeText;

        private TextView statusText;

        private ImageView attentionIcon;

        private View contentLayout;
    }

    /**
     * Holder for view type 27, filled by bindReceivedTextHolder.
     */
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

        private ImageView avatar;

        private TextView nameText;

        private ImageView securityIcon;

        private TextView titleText;

        private TextView timeText;

        private TextView statusText;

        private ImageView attentionIcon;

        private View contentLayout;
    }

    /**
     * Holder for view type 25, filled by bindArticleHolder3.
     */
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

        private ImageView avatar;

        private TextView nameText;

        private ImageView securityIcon;

        private ImageView attentionIcon;

        private TextView titleText;

        private TextView descText;

        private TextView sourceText;

        private TextView timeText;

        private TextView footerText;

        private ImageView coverImage;
    }

    /**
     * Holder for view type 23, filled by bindCardViewHolder.
     */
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

        private ImageView avatarView;

        private TextView nicknameView;

        private ImageView securityImage;

        private ImageView cardAvatar;

        private TextView cardNickname;

        private TextView cardAkeyId;

        private TextView cardType;

        private ImageView attentionImage;

        private View cardLayout;

        private ImageView avatar;

        private TextView nameText;

        private ImageView securityIcon;

        private ImageView attentionIcon;

        private TextView cardTitleText;

        private TextView cardNameText;

        private TextView cardDescText;

        private TextView timeText;

        private TextView titleText;
    }

    /**
     * Holder for received video and file previews, view type 19.
     */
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

        private View fileLayout;

        private TextView nameText;

        private ImageView avatar;

        private ImageView thumbnail;

        private TextView timeText;

        private TextView readOnlyBadge;

        private ImageView attentionIcon;

        private ImageView videoUnreadDot;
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
        tipViewHolder.contentText = (TextView) view.findViewById(R.id.tv_tips);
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
        holder.articleView = (ArticleMultiView) view.findViewById(R.id.amv_id);
        holder.articleView.setArticleClickListener(articleClickListener);
        holder.articleView.setArticleLongClickListener(longClickListener);
        view.setTag(holder);
        return holder;
    }
    @SuppressLint("ClickableViewAccessibility")
    private void bindRedPacketMessage(ChatMessage message, ReceivedLocationViewHolder holder, User contactMe) {

        // Reset the background before the null check below, so a recycled view never keeps the
        // previous message's themed image, even when this message has no red packet body.
        GlideImageManager.getInstance().displayImage("", R.drawable.ic_default_red_packet_message, holder.redPacketBackground);
        User fromContact = getSenderUser(message);
        RedPacketMessageBody redPocketBody = message.getRedPacketMessageBody();
        if (redPocketBody == null)
            return;
        holder.redPacketTitle.setText(redPocketBody.getTitle());
        final List<RedPackageTheme> dbThemes = RedPackageThemeManager.getRedPackageThemeList();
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
            WealedgerApiFactory.getWealedgerAPI().getPocketTheme().compose(RxTransformers.applyObservableAsync())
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
                            final List<RedPackageTheme> themes = RedPackageThemeManager.getRedPackageThemeList();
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
        tipViewHolder.imageView = (ImageView) view.findViewById(R.id.iv_single_article_img);
        tipViewHolder.titleText = (TextView) view.findViewById(R.id.tv_single_title);
        tipViewHolder.viewAllText = (TextView) view.findViewById(R.id.tv_view_all);
        tipViewHolder.abstractText = (TextView) view.findViewById(R.id.tv_single_abstract);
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
                baseHolder.refHeadView.setVisibility(View.VISIBLE);
                Attachment attachment = null;
                // Text references keep their body as plain text; every other type has its body
                // parsed as an attachment. If parsing yields null, that reference falls through to
                // the label-only branch.
                if (!"text".equals(refType)) {
                    attachment = Attachment.loads(refContent);
                }
                if (refMsgRecalled) {
                    baseHolder.quotePicView.setVisibility(View.GONE);
                    baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.lng_replay_quoted_recalled));
                } else if (attachment != null) {
                    if ("video".equals(refType) || "image".equals(refType)) {
                        baseHolder.quotePicView.setVisibility(View.VISIBLE);
                        // When DLP forbids showing the source, a placeholder icon and generic text
                        // replace the thumbnail. The click listener is still assigned below.
                        if (!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(baseHolder.quotePicView, R.drawable.ic_dlp_message);
                            baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.dlp_message));
                        } else {
                            AkeyChatUtils.loadChatMessageBitmap(message, baseHolder.quotePicView, getPlaceholderBitmap(), true, true, null);
                            if ("video".equals(refType)) {
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_video));
                            } else if ("image".equals(refType)) {
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_picture));
                            }
                        }
                        if ("video".equals(refType)) {
                            quoteListener = articleClickListener2;
                        } else if ("image".equals(refType)) {
                            quoteListener = quotedImageClickListener;
                        }
                    } else if ("audio".equals(refType) || "file".equals(refType)) {
                        if ("audio".equals(refType)) {
                            baseHolder.quotePicView.setVisibility(View.GONE);
                            baseHolder.quoteContentText.setCompoundDrawablesRelative(getAudioDrawable(), null, null, null);
                            // Shows the duration followed by the quoted-audio label, separated by
                            // one space.
                            baseHolder.quoteContentText.setText(String.format(
                                    "%s %s",
                                    DateUtils.getAudioDur(attachment.getAudioLength()),
                                    ResourceUtils.getString(context, R.string.lng_replay_quoted_audio)
                            ));
                            quoteListener = quotedAudioClickListener;
                        } else if ("file".equals(refType)) {
                            baseHolder.quotePicView.setVisibility(View.VISIBLE);
                            if (!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
                                GlideImageManager.getInstance().displayResourceImage(baseHolder.quotePicView, R.drawable.ic_dlp_message);
                                baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.dlp_message));
                            } else {
                                baseHolder.quoteContentText.setText(attachment.getFilename());
                                GlideImageManager.getInstance().refreshFileIcon(message, baseHolder.quotePicView, true);
                            }
                            // Quoted files are routed to the audio listener.
                            quoteListener = audioListener;
                        }
                    }
                } else {
                    baseHolder.quotePicView.setVisibility(View.GONE);
                    if ("card".equals(refType)) {
                        baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_card));
                    } else if ("muc_vote".equals(refType)) {
                        baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_vote));
                    } else if ("text".equals(refType)) {
                        SpannableString str_temp = ExpressionUtils.getExpressionString(context, refContent, 40);
                        baseHolder.quoteContentText.setText(str_temp);
					quoteListener = notifyListener;
                    } else {
                        if ("redpocket".equals(refType)) {
                            baseHolder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_red_packet));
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
                        AKSessionBean akSessionBean = SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(refSrc));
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
                baseHolder.refHeadView.setVisibility(View.GONE);
            }
        } else {
            baseHolder.refHeadView.setVisibility(View.GONE);
        }
        // In select mode, long-press on the quote is disabled and the whole row toggles selection
        // instead.
        if (isSelectMode()) {
            baseHolder.refHeadView.setOnLongClickListener(null);
            baseHolder.refHeadView.setLongClickable(false);
            baseHolder.selectIcon.setOnClickListener(selectClickListener);
            baseHolder.selectIcon.setTag(message);
            updateSelectIcon(baseHolder, isSelected(message));
            baseHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            baseHolder.selectIcon.setVisibility(View.GONE);
            // Leaving select mode clears the check state so a recycled row doesn't show as
            // selected.
            baseHolder.selectIcon.setSelected(false);
            if (contentLongClickListener != null) {
                baseHolder.refHeadView.setTag(message);
                baseHolder.refHeadView.setOnLongClickListener(contentLongClickListener);
            }
            baseHolder.selectIcon.setOnClickListener(null);
            baseHolder.selectIcon.setClickable(false);
            // The quote becomes clickable only for types that picked a listener above. Recalled
            // quotes and label-only quotes get none.
            if (quoteListener != null) {
                try {
                    baseHolder.refHeadView.setOnClickListener(quoteListener);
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

        holder.redPacketIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        holder.redPacketBackground = (ImageView) rootView.findViewById(R.id.iv_receive_red_package_bg);
        holder.redPacketForeground = (ImageView) rootView.findViewById(R.id.iv_receive_red_package_foreground);
        holder.redPacketTitle = (TextView) rootView.findViewById(R.id.tv_red_package_title);
        // These four views form the quote header that is filled in by the quoted-message binding.
        holder.refHeadView = rootView.findViewById(R.id.ref_head);
        holder.quotePicView = (ImageView) rootView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) rootView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) rootView.findViewById(R.id.et_expandable_text);
        holder.redPacketIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        holder.receiptsText = (TextView) rootView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = (ImageView) rootView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) rootView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = (ImageView) rootView.findViewById(R.id.security_img);
        holder.redPacketLayout = rootView.findViewById(R.id.ll_red_package);
        holder.nicknameText = (TextView) rootView.findViewById(R.id.msg_nickname);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_white_bg);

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

        holder.redPacketIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        holder.redPacketBackground = (ImageView) rootView.findViewById(R.id.iv_send_red_package_bg);
        holder.redPacketForeground = (ImageView) rootView.findViewById(R.id.iv_send_red_package_foreground);
        holder.redPacketTitle = (TextView) rootView.findViewById(R.id.tv_red_package_title);
        holder.refHeadView = rootView.findViewById(R.id.ref_head);
        holder.quotePicView = (ImageView) rootView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) rootView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) rootView.findViewById(R.id.et_expandable_text);
        holder.redPacketIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        holder.receiptsText = (TextView) rootView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = (ImageView) rootView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) rootView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = (ImageView) rootView.findViewById(R.id.security_img);
        holder.redPacketLayout = rootView.findViewById(R.id.ll_red_package);
        holder.bubbleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_green_bg);

        rootView.setTag(holder);
        return holder;
    }

    private final int minDisplayImgHeight;

    private final int avatarWidth;

    private ItemClickListener avatarClickListener = null;

    private ItemClickListener contentClickListener = null;

    private ItemClickListener cardClickListener = null;

    private ItemClickListener cardTouchListener = null;

    Drawable audioPlayDrawable = null;

    Drawable audioAnimRight3 = null;

    ModeHolder currentMode = new ModeHolder();

    public int selectedCount = 0;

    /**
     * Reassigned from the activity on every bind in the read-sequence block, and null when the
     * activity has no current session.
     */
    AKSessionBean sessionBean;

    /**
     * Binds a shared-content row: sender, security icons, share info, avatar and time. Listeners
     * are attached only when not in select mode.
     */
    private void bindImageMessage(ChatMessage msg,ImageMessageHolder holder){
        User sender = getSenderUser(msg);
        bindSenderName(msg, sender, holder.nicknameView);
        // The message is stored on the view that carries the listeners, so one shared listener can
        // tell which row's message was hit.
        holder.singleLayout.setTag(msg);
        bindSecurityIcons(msg, holder.securityView, holder.attentionView);
        bindShareInfo(msg, holder.titleView, holder.singleImageView, holder.abstractView,
                holder.appNameView, holder.appLogoView);
        // True when the adapter's context is either chat activity. The result goes to bindAvatar
        // for this row.
        boolean isInBroadcast = NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context);
        bindAvatar(holder.iconView, sender, isInBroadcast, holder);
        // The timestamp must be a decimal long. Long.parseLong throws NumberFormatException on
        // null, empty or non-numeric text, which aborts the whole bind.
        holder.timestampView.setText(ak.im.utils.DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        // In select mode the row's listeners are stripped. Outside it they are attached again on
        // every bind, because reused views may have had them cleared while select mode was on.
        if (isSelectMode()){
            clearClickListeners(holder.singleLayout,holder.iconView);
        }
        else {
            if (longClickListener != null){
                holder.singleLayout.setOnLongClickListener(longClickListener);
            }
            if (cardClickListener != null){
                holder.singleLayout.setOnClickListener(cardClickListener);
                // The same ItemClickListener is passed as both click and touch listener, so that
                // type must implement View.OnClickListener and View.OnTouchListener.
                holder.singleLayout.setOnTouchListener(cardClickListener);
            }
            if (avatarLongClickListener != null){
                holder.iconView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Holder for view type 29, filled by bindImageMessage. The avatar is shown only in group
     * chats.
     */
    class ImageMessageHolder extends BaseMessageViewHolder {
        private TextView nicknameView;
        private View singleLayout;
        private ImageView securityView;
        private ImageView attentionView;
        private TextView titleView;
        private ImageView singleImageView;
        private TextView abstractView;
        private TextView appNameView;
        private ImageView appLogoView;
        private ImageView iconView;
        private TextView timestampView;

        public ImageMessageHolder(View itemView, int viewType) {
            super(itemView,viewType);
        }

        private ImageView avatar;

        private TextView nameText;

        private ImageView securityIcon;

        private ImageView imageView;

        private TextView titleText;

        private TextView descText;

        private TextView timeText;

        private ImageView attentionIcon;

        private TextView sourceText;

        private ImageView coverImage;

        private View contentLayout;
    }

    /**
     * Looks each child up once when the row is created. Every id must exist in the inflated
     * layout: findViewById returns null for a missing one, and the bind for this type then throws
     * NullPointerException.
     */
    private ArticleMessageHolder createArticleHolder(View myView,int viewType){
        ArticleMessageHolder holder = new ArticleMessageHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.articleImageView = myView.findViewById(R.id.article_img);
        holder.articleTitleView = myView.findViewById(R.id.article_title);
        holder.articleUrlView = myView.findViewById(R.id.article_url);
        holder.articleFromView = myView.findViewById(R.id.article_from);
        holder.articleDescView = myView.findViewById(R.id.article_desc);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.articleView = myView.findViewById(R.id.article_view);
        // The root view's tag holds the holder, while bind methods tag child views with the
        // message, so the two tags never overwrite each other.
        myView.setTag(holder);
        return holder;
    }

    /**
     * Binds a receipt row. The vote body fills the content, footer and extra text views.
     */
    private void bindReceiptMessage(ChatMessage msg,ReceiptViewHolder holder){
        User sender = getSenderUser(msg);
        bindSenderName(msg, sender, holder.nameView);
        bindSecurityIcons(msg, holder.securityIcon, holder.attentionImageView);
        bindVoteBody(msg, holder.contentText, holder.footerText, holder.extraText);
        // Uses the same two-activity test as bindImageMessage.
        bindAvatar(holder.avatarView3, sender, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        holder.cardView.setTag(msg);
        if (isSelectMode()){
            clearClickListeners(holder.cardView,holder.avatarView3);
        }
        else {
            if (longClickListener != null){
                holder.cardView.setOnLongClickListener(longClickListener);
            }
            if (articleClickListener != null){
                holder.cardView.setOnClickListener(cardTouchListener);
                holder.cardView.setOnTouchListener(cardTouchListener);
            }
            if (avatarLongClickListener != null){
                holder.avatarView3.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    private CardMessageHolder createCardHolder(View myView,int viewType) {
        CardMessageHolder holder = new CardMessageHolder(myView, viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.failedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.progressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.avatarView4 = myView.findViewById(R.id.avatar_imgview);
        holder.nameView = myView.findViewById(R.id.nick_name_txt);
        holder.cardTypeText = myView.findViewById(R.id.card_type_txt);
        holder.akeyIdText = myView.findViewById(R.id.akey_id_txt);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.cardView = myView.findViewById(R.id.card_view);
        holder.receiptsIconView = myView.findViewById(R.id.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    /**
     * Lint warns when a touch listener is set on a view. These binds set ItemClickListener as the
     * touch listener on purpose.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardMessage(ChatMessage msg,CardMessageHolder holder,User sender){
        bindSendStatus(msg, holder.progressIcon, holder.failedIcon, holder.receiptsText, holder.receiptsIconView);
        bindSecurityIcons(msg, holder.securityIcon, holder.attentionView);
        bindAvatar(holder.iconView, sender, NewUnStableChatActivity.class.isInstance(context), holder);
        bindCard(msg, holder.cardTypeText, holder.avatarView4, holder.nameView, holder.akeyIdText);
        holder.timeView.setText(ak.im.utils.DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        // Each view that gets a listener below is tagged with the message, for the same reason as
        // in bindImageMessage.
        holder.receiptsText.setTag(msg);
        holder.failedIcon.setTag(msg);
        holder.cardView.setTag(msg);
        if (isSelectMode()){
            clearTouchListeners(holder.cardView,holder.receiptsText,holder.failedIcon);
        }
        else {
            if (avatarClickListener != null){
                holder.failedIcon.setOnClickListener(avatarClickListener);
                holder.failedIcon.setOnTouchListener(avatarClickListener);
            }
            if (longClickListener != null){
                holder.cardView.setOnLongClickListener(longClickListener);
            }
            if (articleClickListener != null) {
                holder.cardView.setOnClickListener(articleClickListener);
                holder.cardView.setOnTouchListener(articleClickListener);
            }
            if (contentClickListener != null){
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
        }
    }

    /**
     * Holds the review row views: a subject, two option texts and the usual status icons.
     * createReviewHolder fills it.
     */
    class LeftMessageViewHolder extends BaseMessageViewHolder {
        private ImageView securityIcon;
        private View reviewView;
        private TextView reviewSubjectView;
        private TextView reviewOp2View;
        private TextView timeView;
        private ImageView sendingProgressIcon;
        private ImageView receiptsIconView;
        private TextView receiptsText;
        private ImageView attentionView;
        private TextView reviewOp1View;
        private ImageView iconView;
        private ImageView sentFailedIcon;

        public LeftMessageViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView failedIcon,avatarView2,sentStatusIcon;

        private TextView timeText;

        private View contentLayout;

        private TextView reviewTitleText, reviewContentText, reviewSourceText;

        private ImageView statusIcon;

        private ImageView avatarView;

        private TextView nameView;

        private TextView contentText;

        private TextView footerText;

        private TextView extraText;

        private View bubbleLayout;

        private ImageView imageView;
    }

    private LeftMessageViewHolder createReviewHolder(View myView ,int viewType) {
        LeftMessageViewHolder holder = new LeftMessageViewHolder(myView, viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.reviewSubjectView = myView.findViewById(R.id.tv_review_subject);
        holder.reviewOp1View = myView.findViewById(R.id.tv_review_op1);
        holder.reviewOp2View = myView.findViewById(R.id.tv_review_op2);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.reviewView = myView.findViewById(R.id.review_view);
        holder.receiptsIconView = myView.findViewById(R.id.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    /**
     * Sets the review subject and up to two options. It then hides options according to how many
     * lines the subject needs at the row's body width.
     */
    private void bindReviewInfo(ChatMessage msg,TextView subTV,TextView op1TV,TextView op2TV){
        Akeychat.MucReviewMessageInfo info = msg.getmReviewInfo();
        // With no review info, no view is changed by this method.
        if (info != null){
            subTV.setText(info.getSubject());
            // The subject's single-line pixel width. The 0.5 added here keeps the width above
            // zero, so the ceiling below is at least 1 whenever the divisor is positive.
            float width = (subTV.getPaint().measureText(info.getSubject()) + 0.5f);
            float screenWidth ;
            int spaceWidth;
            // Received and sent rows use different body-width dimensions. The 90dp reserved space
            // is the same in both branches.
            if ("recv_message".equals(msg.getDir())){
                screenWidth = context.getResources().getDimension(R.dimen.recv_review_vote_body_width);
                spaceWidth = ValueConvertUtils.dip2px(90.0f);
            }
            else {
                screenWidth = context.getResources().getDimension(R.dimen.send_review_vote_body_width);
                spaceWidth = ValueConvertUtils.dip2px(90.0f);
            }
            // number of lines the subject needs decides how many options stay visible
            int tvCnt = (int) Math.ceil(width / (screenWidth - spaceWidth));
            int i = 0;
            if (info.getAttachmentListCount() > 0){
                // Only the first two attachments are used, and any beyond that are ignored. With
                // fewer than two, the text of the unfilled option view is not touched here.
                for (Akeychat.AttachmentInfo ai : info.getAttachmentListList()){
                    if (i < 2){
                        if (i == 0)
                            op1TV.setText(ai.getAttachmentName());
                        else
                            op2TV.setText(ai.getAttachmentName());
                        i++;
                    }
                    else break;
                }
            }
            // Example: a 600px subject, a 500px body and 90dp at density 2.0 (180px) leave 320px
            // per line. 600.5 / 320 = 1.88, and the ceiling is 2, so only the first option shows.
            // An empty subject still measures 0.5, which gives 1 line, so both options show.
            if (tvCnt <= 1){
                op1TV.setVisibility(View.VISIBLE);
                op2TV.setVisibility(View.VISIBLE);
            }
            else if (tvCnt <= 2){
                op1TV.setVisibility(View.VISIBLE);
                op2TV.setVisibility(View.GONE);
            }
            else {
                op1TV.setVisibility(View.GONE);
                op2TV.setVisibility(View.GONE);
            }
        }
    }

    class ArticleMessageHolder extends BaseMessageViewHolder {
        private ImageView sendingProgressIcon;
        private ImageView iconView;
        private ImageView securityIcon;
        private TextView articleTitleView;
        private TextView receiptsText;
        private View articleView;
        private ImageView sentFailedIcon;
        private TextView articleFromView;
        private TextView articleDescView;
        private TextView timeView;
        private ImageView attentionView;
        private ImageView articleImageView;
        private TextView articleUrlView;

        public ArticleMessageHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView thumbnailView;

        private ImageView failedIcon;

        private TextView titleText;

        private TextView addressText;

        private TextView distanceText;

        private ImageView pinIcon;

        private TextView arrowText;

        private View mapView;

        private ImageView progressIcon;

        private TextView nameView;

        private ImageView avatarView;
    }

    /**
     * Fills the article preview from the message attachment. With no attachment, nothing is
     * changed.
     */
    private void bindArticleContent(ChatMessage msg,TextView titleTextView, ImageView titleImgView,TextView descTextView,TextView urlTextView,TextView fromTextView){
        Attachment attachment = msg.getAttachment();
        if (attachment != null) {
            String url = attachment.getArticleContentUrl();
            // With a URL, both the URL text and the source name are set. Without one, the message
            // content is shown instead and fromTextView is not set.
            if (!StringUtils.isEmptyString(url)) {
                urlTextView.setText(url);
                String fromName = getSourceName(url);
                fromTextView.setText(fromName);
            } else
                urlTextView.setText(msg.getContent());
            // Links become clickable spans only outside select mode. In select mode the URL text
            // is made unclickable and disabled, so a tap does not open a link.
            if (!isSelectMode()) {
                Linkify.addLinks(urlTextView, Linkify.WEB_URLS);
                urlTextView.setClickable(true);
                urlTextView.setLongClickable(true);
                urlTextView.setEnabled(true);
            }
            else {
                urlTextView.setOnClickListener(null);
                urlTextView.setClickable(false);
                urlTextView.setOnLongClickListener(null);
                urlTextView.setLongClickable(false);
                urlTextView.setEnabled(false);
            }
            // The title view is hidden rather than left blank when the title is empty.
            String articleTitles = attachment.getArticleTitle();
            if (!StringUtils.isEmptyString(articleTitles)){
                titleTextView.setText(articleTitles);
                titleTextView.setVisibility(View.VISIBLE);
            }
            else
                titleTextView.setVisibility(View.GONE);
            // The description is written only when non-empty; otherwise descTextView keeps its
            // current text.
            if (!StringUtils.isEmptyString(attachment.getArticleDescription()))
                descTextView.setText(attachment.getArticleDescription());
            // The image view is hidden when there is no title image, and shown only when one is
            // being loaded.
            if (!StringUtils.isEmptyString(attachment.getArticleTitleImg())){
                titleImgView.setVisibility(View.VISIBLE);
                RequestOptions options = new RequestOptions();
                options.diskCacheStrategy(DiskCacheStrategy.DATA);
                // One resource serves as both the placeholder and the error image.
                int defaultRes = R.color.image_loading;
                options.error(defaultRes);
                options.placeholder(defaultRes);
                Glide.with(BroadcastHelper.get()).load(attachment.getArticleTitleImg()).apply(options).into(titleImgView);
            }
            else
                titleImgView.setVisibility(View.GONE);
        }
    }

    /**
     * Lint warns when a touch listener is set on a view. This bind sets ItemClickListener as the
     * touch listener on purpose.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindArticleMessage(ChatMessage msg,ArticleMessageHolder holder,User sender){
        bindReceiptStatus(msg,holder.sendingProgressIcon, holder.sentFailedIcon, holder.receiptsText);
        bindSecurityIcons(msg, holder.securityIcon, holder.attentionView);
        bindAvatar(holder.iconView, sender, NewUnStableChatActivity.class.isInstance(context), holder);
        bindArticleContent(msg, holder.articleTitleView, holder.articleImageView, holder.articleDescView,
                holder.articleUrlView, holder.articleFromView);
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        holder.receiptsText.setTag(msg);
        holder.sentFailedIcon.setTag(msg);
        holder.articleView.setTag(msg);
        if (isSelectMode()){
            clearTouchListeners(holder.articleView,holder.receiptsText,holder.sentFailedIcon);
        }
        else {
            if (contentClickListener != null){
                holder.receiptsText.setOnClickListener(contentClickListener);
                holder.receiptsText.setOnTouchListener(contentClickListener);
            }
            if (longClickListener != null)
                holder.articleView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Holds the vote row views: a subject and two options. createSendVoteHolder fills it.
     */
    class ReceivedRedPacketViewHolder extends BaseMessageViewHolder {
        private ImageView securityIcon;
        private View voteView;
        private TextView voteSubjectView;
        private TextView voteOp2View;
        private TextView timeView;
        private ImageView sendingProgressIcon;
        private ImageView receiptsIconView;
        private TextView receiptsText;
        private ImageView attentionView;
        private TextView voteOp1View;
        private ImageView iconView;
        private ImageView sentFailedIcon;

        public ReceivedRedPacketViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView failedIcon,avatarView2,sentStatusIcon;

        private TextView timeText;

        private View contentLayout;

        private TextView voteTitleText, voteContentText, voteSourceText;

        private ImageView statusIcon;

        private TextView footerText;

        private TextView redPacketTitle;

        private ImageView avatarView;

        private TextView nameView;

        private ImageView sendingIcon;

        private ImageView redPacketIcon;

        private ImageView receiptsIcon;

        private ImageView backgroundView;

        private View redPacketLayout;
    }

    /**
     * Holds the shared web-content row views, including the app name and logo.
     * createSendShareWebHolder fills it.
     */
    class SentTransferViewHolder extends BaseMessageViewHolder {
        private ImageView sendingProgressIcon;
        private ImageView iconView;
        private ImageView securityIcon;
        private View singleLayout;
        private ImageView receiptsIconView;
        private ImageView singleImageView;
        private TextView timeView;
        private ImageView sentFailedIcon;
        private TextView abstractView;
        private ImageView attentionView;
        private TextView receiptsText;
        private TextView appNameView;
        private TextView titleView;
        private ImageView appLogoView;

        public SentTransferViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private TextView shareTitleText,timeText,shareDescText,appNameText;

        private ImageView failedIcon,appIconView,sendStatusIcon,webLogoView,avatarView2;

        private View contentLayout;

        private ImageView statusIcon;

        private View transferLayout;

        private TextView titleText;

        private TextView contentText;

        private ImageView thumbnailView;

        private TextView footerText;

        private ImageView progressIcon;

        private TextView nameView;

        private ImageView avatarView;
    }

    private SentTransferViewHolder createSendShareWebHolder(View myView,int viewType){
        SentTransferViewHolder holder = new SentTransferViewHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.singleImageView = myView.findViewById(R.id.iv_single_article_img);
        holder.titleView = myView.findViewById(R.id.tv_title);
        holder.abstractView = myView.findViewById(R.id.tv_abstract);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.appNameView = myView.findViewById(R.id.tv_app_name);
        holder.appLogoView = myView.findViewById(R.id.iv_app_logo);
        holder.singleLayout = myView.findViewById(R.id.single_article_layout);
        holder.receiptsIconView = myView.findViewById(R.id.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    private ReceivedRedPacketViewHolder createSendVoteHolder(View myView,int viewType){
        ReceivedRedPacketViewHolder holder = new ReceivedRedPacketViewHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.voteSubjectView = myView.findViewById(R.id.tv_vote_subject);
        holder.voteOp1View = myView.findViewById(R.id.tv_vote_op1);
        holder.voteOp2View = myView.findViewById(R.id.tv_vote_op2);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.voteView = myView.findViewById(R.id.vote_view);
        holder.receiptsIconView = myView.findViewById(R.id.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    /**
     * Holds the single-article row views. createSendArticleHolder fills it, and it has no app name
     * or logo views.
     */
    class CardHolder2 extends BaseMessageViewHolder {
        private ImageView sendingProgressIcon;
        private ImageView iconView;
        private ImageView securityIcon;
        private TextView titleView;
        private View singleLayout;
        private ImageView singleImageView;
        private ImageView receiptsIconView;
        private ImageView attentionView;
        private TextView abstractView;
        private ImageView sentFailedIcon;
        private TextView timeView;
        private TextView receiptsText;

        public CardHolder2(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView msg_mute_img;

        private ImageView user_avatar;

        private TextView txt_read;

        private ImageView isread_img;

        private ImageView msg_send_progress;

        private ImageView secure_img;

        private ImageView verify_img;

        private TextView timestamp_txt;

        private TextView verify_txt;

        private TextView text_view;

        private ImageView security_img;

        private View ll_content;

        private ImageView thumbnailView;

        private TextView titleText;

        private ImageView failedIcon;

        private TextView abstractText;

        private ImageView sendingIcon;

        private View cardLayout;

        private TextView nameView;

        private ImageView avatarView;
    }

    private CardHolder2 createSendArticleHolder(View myView, int viewType){
        CardHolder2 holder = new CardHolder2(myView,viewType);
        holder.refHeadView = myView.findViewById(R.id.ref_head);
        holder.quotePicView = myView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = myView.findViewById(R.id.reply_name);
        holder.quoteContentText = myView.findViewById(R.id.et_expandable_text);
        holder.iconView = myView.findViewById(R.id.iv_icon);
        holder.receiptsText = myView.findViewById(R.id.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(R.id.sending_progress_img);
        holder.securityIcon = myView.findViewById(R.id.security_img);
        holder.attentionView = myView.findViewById(R.id.atten_msg_img);
        holder.singleImageView = myView.findViewById(R.id.iv_single_article_img);
        holder.titleView = myView.findViewById(R.id.tv_title);
        holder.abstractView = myView.findViewById(R.id.tv_abstract);
        holder.timeView = myView.findViewById(R.id.timestamp_txt);
        holder.singleLayout = myView.findViewById(R.id.single_article_layout);
        holder.receiptsIconView = myView.findViewById(R.id.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    private boolean showAvatar = true;

    private ItemClickListener redPacketClickListener = null;

    /**
     * Cached by getAudioDrawable. It is null until first requested.
     */
    Drawable audioDrawable = null;

    Drawable audioSentDrawable = null;

    Drawable audioRecvDrawable = null;

    ModeHolder modeHolder = new ModeHolder();

    /**
     * Minimum width and height used by isImageTooSmall.
     */
    private final int minDisplayImgWidth;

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
            GlideImageManager.getInstance().displayImage(back, R.drawable.ic_default_red_packet_message,holder.redPacketBackground);
            GlideImageManager.getInstance().displayImage(icon, -1,holder.redPacketForeground);
            holder.redPacketTitle.setText(redPacketMessageBody.getTitle());
        }
        bindReceiptStatus(message, holder.sendingProgressIcon, holder.sentFailedIcon, holder.receiptsText);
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
            Drawable gradientDrawable = ContextCompat.getDrawable(context, R.drawable.message_right_green_bg);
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
            if (!AccountManager2.getInstance().isFeedBackMaster()){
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
                holder.refHeadView.setVisibility(View.VISIBLE);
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
                    holder.quotePicView.setVisibility(View.GONE);
                    holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.lng_replay_quoted_recalled));
                    mReferenceClickListener = null;
                } else if (refAttachment != null) {
                    //引用是附件消息
                    if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
                        Log.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        //图片等
                        holder.quotePicView.setVisibility(View.VISIBLE);
                        // When DLP forbids showing the source, the quote shows the DLP placeholder
                        // and text. The click listener is still chosen by type below.
                        if (!DLPManger.showDLPSourceByAttachment(refAttachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(holder.quotePicView, R.drawable.ic_dlp_message);
                            holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.dlp_message));
                        } else {
                            AkeyChatUtils.loadChatMessageBitmap(message, holder.quotePicView, getPlaceholderBitmap(), true, true, null);
                            if ("video".equals(refMsgType)) {
                                holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_video));
                            } else if ("image".equals(refMsgType)) {
                                holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_picture));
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
                                ResourceUtils.getString(context, R.string.lng_replay_quoted_audio)));
                        mReferenceClickListener = quotedAudioClickListener;
                        holder.quotePicView.setVisibility(View.GONE);
                    } else if ("file".equals(refMsgType)) {
                        holder.quotePicView.setVisibility(View.VISIBLE);
                        if (!DLPManger.showDLPSourceByAttachment(refAttachment.getDLPInfo())) {
                            GlideImageManager.getInstance().displayResourceImage(holder.quotePicView, R.drawable.ic_dlp_message);
                            holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.dlp_message));
                        } else {
                            GlideImageManager.getInstance().refreshFileIcon(message, holder.quotePicView, true);
                            holder.quoteContentText.setText(refAttachment.getFilename());
                        }
                        mReferenceClickListener = audioListener;
                    }

                } else {
                    Log.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.quotePicView.setVisibility(View.GONE);
                    if ("card".equals(refMsgType)) {
                        holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_a_card));
                        mReferenceClickListener = null;
                    } else if ("text".equals(refMsgType)) {
                        SpannableString span = ExpressionUtils.getExpressionString(context, refBody, 40);
                        holder.quoteContentText.setText(span);
                        mReferenceClickListener = notifyListener;
                    }else if("redpocket".equals(refMsgType)){
                        holder.quoteContentText.setText(ResourceUtils.getString(context, R.string.ref_get_red_packet));
                    } else {
                        mReferenceClickListener = null;
                    }
                }

                // The sender name is resolved per chat type. For single and group chats the label
                // is left untouched when no user is found.
                if ("single".equals(message.getChatType())) {
                    String username = AccountManager2.getInstance().getUsername();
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
                    String username = AccountManager2.getInstance().getUsername();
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
                holder.refHeadView.setVisibility(View.GONE);
            }
        } else {
            //隐藏引用内容。
            holder.refHeadView.setVisibility(View.GONE);

        }
        // In select mode the quote block gives up its own click and long click, so taps reach the
        // selection area instead.
        if (isSelectMode()) {
            holder.refHeadView.setOnLongClickListener(null);
            holder.refHeadView.setLongClickable(false);
            holder.refHeadView.setOnClickListener(null);
            holder.rootLayout.setOnClickListener(selectClickListener);
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.rootLayout.setTag(message);
            updateSelectIcon(holder, isSelected(message));
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectIcon.setSelected(false);
            holder.rootLayout.setOnClickListener(null);
            holder.rootLayout.setClickable(false);
            if (contentLongClickListener != null) {
                holder.refHeadView.setTag(message);
                holder.refHeadView.setOnLongClickListener(contentLongClickListener);
            }
            // The message tag is needed only when some listener will read it. setOnClickListener
            // below also runs with null, which removes a listener left by a recycled row.
            if (mReferenceClickListener !=null){
                holder.refHeadView.setTag(message);
            }
            holder.refHeadView.setOnClickListener(mReferenceClickListener);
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
        bindSendStatus(message, holder.statusIcon, holder.failedIcon, holder.receiptsText, holder.sentStatusIcon);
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
        bindSendStatus(message,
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
        bindSendStatus(message,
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
     * The adapter position is stored under R.id.message_position so the shared click listener
     * can read it from the view. clickListener must be set before this is called.
     */
    private void notifyItemClick(int position, View view) {
        Log.i("MessageListAdapter", "translateSingleMsg");
        view.setTag(R.id.message_position, position);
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
            GlideImageManager.getInstance().displayImage(webShare.getAppSmallIcon(), R.color.image_loading, appIconView);
            GlideImageManager.getInstance().displayImage(webShare.getWebLogoUrl(), R.color.image_loading, webLogoView);
        }
    }

    /**
     * Always returns false, whatever the listener did, so the long click is reported as not
     * consumed. longClickListener must be non-null.
     */
    private boolean notifyItemLongClick(int position, View view) {
        view.setTag(R.id.message_position, position);
        longClickListener.onLongClick(view);
        return false;
    }

    private IBaseActivity chatActivity;

    private ItemClickListener audioClickListener = null;

    private SparseArray<String> collectProhibitedIds;

    private SparseArray<String> groupNameTexts;

    /**
     * Linkify keeps a match only when this filter returns true.
     */
    // decides which matches Linkify turns into links
    Linkify.MatchFilter linkMatchFilter = (s, start, end) -> isNotLinkPrefix(s,start,end);

    /**
     * Row holder whose layout must contain iv_msg_select, sign_root, iv_icon, passMessage and
     * signTimes.
     */
    class SelectableViewHolder extends BaseMessageViewHolder {

        View selectIcon;
        View signRoot;
        ImageView avatarView;
        TextView signMessageView;
        TextView signTimesView;



        public SelectableViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            selectIcon = itemView.findViewById(R.id.iv_msg_select);
            // Hidden on creation, so rows start out of select mode until a bind shows the icon.
            selectIcon.setVisibility(View.GONE);
            signRoot = itemView.findViewById(R.id.sign_root);
            avatarView = itemView.findViewById(R.id.iv_icon);
            signMessageView = itemView.findViewById(R.id.passMessage);
            signTimesView = itemView.findViewById(R.id.signTimes);

        }


    }

    private AudioViewHolder createAudioViewHolder(View itemView, int viewType) {
        AudioViewHolder holder = new AudioViewHolder(itemView,viewType);
        // The reply preview views are looked up in every holder type that can quote a message. For
        // burn, call and plain burn-received rows they are not bound.
        holder.refHeadView = itemView.findViewById(R.id.ref_head);
        holder.quotePicView = itemView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = itemView.findViewById(R.id.reply_name);
        holder.quoteContentText = itemView.findViewById(R.id.et_expandable_text);
        holder.audioLayout = itemView.findViewById(R.id.rl_left_audio);
        // the bind (view type 18) reads these views under its own names too
        holder.nameText = holder.nicknameView = itemView.findViewById(R.id.msg_nickname_audio);
        holder.avatar = holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.durationText = holder.audio_length_txt = holder.audioButton = itemView.findViewById(R.id.btn_left_audio);
        holder.securityIcon = holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.timeText = holder.timeView = itemView.findViewById(R.id.btn_left_time);
        holder.attentionIcon = holder.attentionImage = itemView.findViewById(R.id.atten_msg_img);
        holder.unreadDot = holder.unreadIcon = holder.unreadImage = itemView.findViewById(R.id.unread_msg_img);
        // The holder is stored as the item view's tag so that code holding only the view can get
        // its holder back. All the create methods below do this.
        itemView.setTag(holder);
        return holder;
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so both getters must return drawables
     * with bounds already set. The playing drawable is cast to AnimationDrawable. Any other type
     * throws ClassCastException here.
     */
    private void updateAudioPlayIcon(boolean isAudioPlaying, AudioMessageHolder holder){
        if(isAudioPlaying){
            Drawable rightAnim = getAudioRightDrawable();
            holder.audioButton.setCompoundDrawables( null,null, rightAnim, null);
            ((AnimationDrawable)rightAnim).start();
        }else {
            Drawable rightAnim = getAudioRightAnim();
            holder.audioButton.setCompoundDrawables(null, null, rightAnim, null);
        }
    }

    private BurnViewHolder createBurnViewHolder(View itemView,int viewType) {
        BurnViewHolder holder = new BurnViewHolder(itemView, viewType);
        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_burn);
        holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.burnButton = itemView.findViewById(R.id.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(R.id.left_burn_title);
        holder.burnLayout = itemView.findViewById(R.id.new_burn_left_view);

        holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.timeView = itemView.findViewById(R.id.btn_left_time);
        holder.attentionImage = itemView.findViewById(R.id.atten_msg_img);
        itemView.setTag(holder);
        return holder;
    }

    private void updateDownloadState(ProgressBar progressBar, TextView downloadProgressTxt, TextView tvFileState, String downloadState, DownloadInfo downloadInfo, ImageView msgUnreadlTV) {
        // Red is the default for every state. Only "download" switches it to green. Because this
        // runs on each bind, a recycled row never keeps the green from an earlier state.
        tvFileState.setTextColor(ContextCompat.getColor(context, R.color.red));
        // States are compared with the literal on the left, so a null or unknown state falls
        // through to the last branch. That branch shows empty text and a hidden bar.
        if("download".equals(downloadState)) {
            Log.i("MessageListAdapter","set download");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context,R.string.file_downloaded));
            tvFileState.setTextColor(ContextCompat.getColor(context,R.color.main_green));
            // The unread marker is optional and is hidden only once the file is downloaded. The
            // other states leave it as it was.
            if(msgUnreadlTV!=null)
                msgUnreadlTV.setVisibility(View.GONE);
        }else if("undownload".equals(downloadState)){
            Log.i("MessageListAdapter","set un-download");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context, R.string.file_undownload));
        }else if("file_decryping".equals(downloadState)){
            Log.i("MessageListAdapter","set dec-file");

            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context,R.string.decrypting));
        }else if("inprogress".equals(downloadState)){
            if(downloadInfo!=null) {
                progressBar.setVisibility(View.VISIBLE);
                downloadProgressTxt.setVisibility(View.VISIBLE);
                tvFileState.setText(ResourceUtils.getString(context, R.string.downloading));
                progressBar.setProgress(downloadInfo.progress);
                // The percentage text is clamped to 100. The bar gets the raw value, and
                // ProgressBar clamps it to its own max.
                downloadProgressTxt.setText(ResourceUtils.getString(context, R.string.default_percent, Math.min(100, downloadInfo.progress)));
            }else{
                Log.i("MessageListAdapter","set downloading-file-2");
                tvFileState.setText(ResourceUtils.getString(context,R.string.file_undownload));
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                downloadProgressTxt.setVisibility(View.GONE);
            }
        }else{
            Log.i("MessageListAdapter","set empty");
            tvFileState.setText(StringUtils.getEmptyStr());
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
        }
    }

    private CallViewHolder createLeftCallViewHolder(View itemView,int viewType) {
        CallViewHolder holder = new CallViewHolder(itemView,viewType);
        holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_txt);
        holder.callIcon = itemView.findViewById(R.id.btn_left_call);
        holder.callText = itemView.findViewById(R.id.txt_left_call);
        holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.timeView = itemView.findViewById(R.id.left_time);
        holder.unreadHint = itemView.findViewById(R.id.unreadHintIV);
        holder.callLayout = itemView.findViewById(R.id.left_call_view);
        itemView.setTag(holder);
        return holder;
    }

    private void refreshFileIcon2(final ChatMessage msg, final ImageView imageView,boolean needLongClickEvent){
        GlideImageManager.getInstance().refreshFileIcon(msg,imageView,needLongClickEvent);
    }

    private CardViewHolder createCardViewHolder(View itemView,int viewType) {
        CardViewHolder holder =  new CardViewHolder(itemView, viewType);
        holder.refHeadView = itemView.findViewById(R.id.ref_head);
        holder.quotePicView = itemView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = itemView.findViewById(R.id.reply_name);
        holder.quoteContentText = itemView.findViewById(R.id.et_expandable_text);

        holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.attentionImage = itemView.findViewById(R.id.atten_msg_img);
        holder.cardAvatar = itemView.findViewById(R.id.avatar_imgview);
        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_txt);
        holder.cardNickname = itemView.findViewById(R.id.nick_name_txt);
        holder.cardType = itemView.findViewById(R.id.card_type_txt);
        holder.cardAkeyId = itemView.findViewById(R.id.akey_id_txt);
        holder.timeView = itemView.findViewById(R.id.timestamp_txt);
        holder.cardLayout = itemView.findViewById(R.id.card_view);
        // INVISIBLE rather than GONE, so the card keeps its layout space for the id line.
        holder.cardAkeyId.setVisibility(View.INVISIBLE);
        itemView.setTag(holder);
        return holder;
    }

    // Small images are enlarged so the timestamp fits; the height is capped at a third of the screen.
    private void layoutMessageBubble(View imageLayoutBg, View sizeReferenceView, View leftRoot, ImageView imageView,
                                     View bottomLinearLayout, int[] wh, boolean dirLeft, boolean isAudio, boolean isSmall) {
        int[] newWh = new int[2];
        if (isSmall) {
            // Whichever branch runs, the side that is grown gets avatarWidth plus a timestamp
            // dimension, and the other side is scaled by the same rate.
            boolean imageWidthIsLess = isFirstNotLess(wh);
            if (imageWidthIsLess) {
                int paddingTimestamp = context.getResources().getDimensionPixelSize(R.dimen.chat_item_timestamp_offsetX);
                newWh[0] = wh[0] + avatarWidth + paddingTimestamp;
                double rate =wh[0]>0? newWh[0] *1.0/ wh[0]:1.0;
                newWh[1] = (int) (rate * wh[1]);
            } else {
                int timeStamp = context.getResources().getDimensionPixelSize(R.dimen.chat_item_timestamp_min_h);
                newWh[1] = wh[1] + avatarWidth + timeStamp;
                double rate =wh[1]>0? newWh[1] *1.0/ wh[1]:1.0;
                newWh[0] = (int) (rate * wh[0]);
            }
        } else {
            newWh[0] = wh[0];
            newWh[1] = wh[1];
        }
        int screenHeight = AutoSizeUtils2.getScreenHeight(context);
        int maxHeight = screenHeight / 3;
        if (newWh[1] >= maxHeight) {
            newWh[1] = maxHeight;
        }
        // The root takes the enlarged and capped size, but the bubble helpers below still get the
        // original wh. Their time layout is therefore placed from the unscaled size.
        leftRoot.getLayoutParams().width = newWh[0];
        leftRoot.getLayoutParams().height = newWh[1];
        if (dirLeft) {
            if (isAudio) {
                applyPlainBubble(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            } else {
                setLeftBubbleRounded(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            }
        } else {
            if (isAudio) {
                applyQuotedBubble(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            } else {
                setRightBubbleRounded(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            }

        }
        // The reply header width follows the bubble only while the header is shown. A hidden
        // header keeps whatever width it had before.
        if (imageLayoutBg.getVisibility() == View.VISIBLE) {
            setViewWidth(imageLayoutBg, newWh);
        }
    }

    /**
     * Returns null when the hosting activity is not a BaseChatActivity, so callers must handle a
     * missing config.
     */
    private TranslateConfigData getTranslateConfig() {
        Activity ac = chatActivity.getActivity();
        if(ac instanceof BaseChatActivity){
            return ((BaseChatActivity) ac).getTranslateConfigData();
        }
        return null;
    }

    private ReceivedChatViewHolder createBurnLeftViewHolder(View itemView, int viewType) {
        ReceivedChatViewHolder holder = new ReceivedChatViewHolder(itemView,viewType);
        holder.refHeadView = itemView.findViewById(R.id.ref_head);
        holder.quotePicView = itemView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = itemView.findViewById(R.id.reply_name);
        holder.quoteContentText = itemView.findViewById(R.id.et_expandable_text);
        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_burn);
        holder.iconView = itemView.findViewById(R.id.iv_icon);
        holder.burnButton = itemView.findViewById(R.id.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(R.id.left_burn_title);
        holder.longClickLayout = itemView.findViewById(R.id.new_burn_left_view);

        holder.securityView = itemView.findViewById(R.id.security_img);
        holder.timeView = itemView.findViewById(R.id.btn_left_time);
        holder.attentionView = itemView.findViewById(R.id.atten_msg_img);
        itemView.setTag(holder);
        return holder;
    }

    private void setLeftBubbleRounded(ImageView imageView, View sizeReferenceView, int[] wh, View bottomLinearLayout, boolean isSmall) {
        // The padding pushes the content past the bubble's tail on the received side.
        sizeReferenceView.setBackgroundResource(R.drawable.message_left_white_bg);
        sizeReferenceView.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.recv_bubble_padding_left2),
                sizeReferenceView.getPaddingTop(), sizeReferenceView.getPaddingRight(), sizeReferenceView.getPaddingBottom());
        if (imageView instanceof RoundImageView) {
            ((RoundImageView) imageView).setMCornerType(1);
        }
        setTimeLayoutParams(bottomLinearLayout, wh, true, imageView, isSmall,false);
    }

    private void bindSignInMessage(SelectableViewHolder holder, ChatMessage message, User dirMe, boolean isSelf) {
        bindAvatar(holder.avatarView, dirMe, isSelf, holder);
        // In select mode, long-press is removed so it cannot open the message menu. Otherwise the
        // message is stored as the view's tag for the shared listener to read.
        if(isSelectMode())
            holder.signRoot.setOnLongClickListener(null);
        else{
            holder.signRoot.setTag(message);
            holder.signRoot.setOnLongClickListener(contentLongClickListener);
        }
        Akeychat.MucSignInInfo signInInfo = message.getInInfo();

        if (signInInfo != null) {
            holder.signMessageView.setText(signInInfo.getSigninMessage());
            // The streak counts are hidden only if all three hold: sign-in results are not public
            // for the group, the current user is not the owner, and the message was not sent by
            // this user. In any other case both counts are shown. group must be non-null here.
            if (!group.isPublicOfSign()&& !group.isOwner(UserManager.getInstance().getUserMe().getJID())
                    && !message.getDir().equals("send_message")) {
                holder.signTimesView.setText(ResourceUtils.getString(chatActivity.getContext(), R.string.group_sign_in_success));
            } else {
                holder.signTimesView.setText(ResourceUtils.getString(chatActivity.getContext(), R.string.group_sign_in_time, signInInfo.getContinuousSigninCount(), signInInfo.getAllSigninCount()));
            }
        } else {
            // Clearing both texts keeps a recycled row from showing an earlier message's sign-in
            // data.
            holder.signMessageView.setText("");
            holder.signTimesView.setText("");
        }
    }

    private BurnViewHolder createBurnReceivedViewHolder(View itemView, int viewType) {
        BurnViewHolder holder = new BurnViewHolder(itemView,viewType);

        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_burn);
        holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.burnButton = itemView.findViewById(R.id.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(R.id.left_burn_title);
        holder.burnLayout = itemView.findViewById(R.id.new_burn_left_view);

        holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.timeView = itemView.findViewById(R.id.btn_left_time);
        holder.attentionImage = itemView.findViewById(R.id.atten_msg_img);
        itemView.setTag(holder);
        return holder;
    }

    private void setRightBubbleRounded(ImageView imageView, View sizeReferenceView, int[] wh, View bottomLinearLayout, Boolean isSmall) {
        // Resource id 0 removes the background entirely. Only the left padding is reset, and the
        // other paddings are kept from the layout.
        sizeReferenceView.setBackgroundResource(0);
        sizeReferenceView.setPadding(0, sizeReferenceView.getPaddingTop(), sizeReferenceView.getPaddingRight(), sizeReferenceView.getPaddingBottom());
        if (imageView instanceof RoundImageView) {
            ((RoundImageView) imageView).setMCornerType(2);
        }
        setTimeLayoutParams(bottomLinearLayout, wh, false, imageView, isSmall,false);
    }

    /**
     * View.setOnClickListener and setOnLongClickListener turn clickable or long-clickable back on,
     * even when given null. So the setClickable(false) and setLongClickable(false) calls must stay
     * after them, or the view keeps eating touches.
     */
    private void clearClickListeners(View imageLayoutBG, ImageView iconView) {
        imageLayoutBG.setOnClickListener(null);
        imageLayoutBG.setOnTouchListener(null);
        imageLayoutBG.setClickable(false);

        imageLayoutBG.setOnLongClickListener(null);
        imageLayoutBG.setLongClickable(false);
        iconView.setOnLongClickListener(null);
        iconView.setLongClickable(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private FileViewHolder createFileViewHolder(View itemView, int viewType) {
        FileViewHolder holder = new FileViewHolder(itemView, viewType);
        holder.refHeadView = itemView.findViewById(R.id.ref_head);
        holder.quotePicView = itemView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = itemView.findViewById(R.id.reply_name);
        holder.quoteContentText = itemView.findViewById(R.id.et_expandable_text);

        // the row is bound under the second of the holder's names for each view (avatar, securityIcon, timeText...)
        holder.fileLayout = itemView.findViewById(R.id.btn_left_file);
        holder.avatar = holder.avatarView = itemView.findViewById(R.id.iv_icon);
        // File rows use a different security-icon id from the other message types.
        holder.securityIcon = itemView.findViewById(R.id.left_security_img);
        holder.attentionIcon = itemView.findViewById(R.id.atten_msg_img);
        holder.timeText = itemView.findViewById(R.id.btn_left_time);
        holder.fileIcon = itemView.findViewById(R.id.left_file_icon);
        holder.fileNameText = itemView.findViewById(R.id.left_filename);
        holder.fileSizeText = itemView.findViewById(R.id.left_filesize);
        holder.nameText = itemView.findViewById(R.id.left_msg_nickname_file);
        holder.fileStateText = itemView.findViewById(R.id.left_filestate);
        holder.unreadDot = itemView.findViewById(R.id.unread_file_img);
        holder.progressBar = itemView.findViewById(R.id.download_progress);
        holder.progressText = itemView.findViewById(R.id.download_progress_txt);
        holder.readOnlyBadge = itemView.findViewById(R.id.only_read_status);
        holder.downloadButton = itemView.findViewById(R.id.file_download_btn);
        holder.saveButton = itemView.findViewById(R.id.file_save_btn);
        holder.openButton = itemView.findViewById(R.id.file_open_btn);
        holder.downloadLayout = itemView.findViewById(R.id.file_download_layout);
        holder.buttonLayout = itemView.findViewById(R.id.file_btn_layout);
        holder.stopDownloadIcon = itemView.findViewById(R.id.file_stop_download_icon);

        itemView.setTag(holder);
        return holder;
    }

    private void bindImageMessage(ImageViewHolder holder, int[] wh, ChatMessage chatMessage) {
        ImageView imageView = holder.thumbnailView;
        View imageLayoutBg = holder.refHeadView;
        View imageBgView = holder.imageBackground;
        RelativeLayout leftRoot = holder.imageRoot;
        LinearLayout bottomLinearLayout = holder.timeLayout;

        // The side is inferred from the reply header's visibility, so the header must be set
        // visible or gone before this bind runs.
        boolean dirLeft = imageLayoutBg.getVisibility() == View.VISIBLE;
        boolean isSmall = isImageTooSmall(chatMessage);
        Log.i("lwxpng", "isSmall is " + isSmall);

        // Because of "dirLeft | isSmall", a small image always takes the left-side layout,
        // whatever the header visibility says. Both operands are plain booleans that are already
        // computed, so "|" gives the same result as "||". isAudio is always false here.
        layoutMessageBubble(imageLayoutBg, imageBgView, leftRoot, imageView, bottomLinearLayout, wh, dirLeft | isSmall, false, isSmall);
    }

    /**
     * A mode change can affect every row (select icons, long-press), so the whole list is rebound
     * instead of single items.
     */
    private void setMode(int mode){
        currentMode.setMode(mode);
        notifyDataSetChanged();
    }

    /**
     * The same ordering rule applies as in clearClickListeners: reset each listener first, then
     * disable clickable. This returns a recycled row to a non-interactive state.
     */
    private void clearTouchListeners(View imageLayoutBG,View bg, View leftRoot) {
        leftRoot.setOnClickListener(null);
        leftRoot.setOnTouchListener(null);
        leftRoot.setClickable(false);

        imageLayoutBG.setOnTouchListener(null);
        imageLayoutBG.setOnClickListener(null);
        imageLayoutBG.setClickable(false);
        imageLayoutBG.setOnLongClickListener(null);
        imageLayoutBG.setLongClickable(false);

        bg.setOnClickListener(null);
        bg.setOnTouchListener(null);
        bg.setClickable(false);
    }

    private ImageViewHolder createImageViewHolder(View itemView, int viewType) {
        ImageViewHolder holder = new ImageViewHolder(itemView,viewType);
        holder.refHeadView = itemView.findViewById(R.id.ref_head);
        holder.quotePicView = itemView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = itemView.findViewById(R.id.reply_name);
        holder.quoteContentText = itemView.findViewById(R.id.et_expandable_text);
        holder.imageBackground = itemView.findViewById(R.id.layout_left_image_bg);
        holder.nicknameView = itemView.findViewById(R.id.msg_nickname_image);
        holder.avatarView = itemView.findViewById(R.id.iv_icon);
        holder.thumbnailView = itemView.findViewById(R.id.iv_left_image_thumb);
        holder.imageView = holder.thumbnailView; // the bind reads the picture and the security mark under these names
        holder.securityImage = itemView.findViewById(R.id.security_img);
        holder.securityIcon = holder.securityImage;
        holder.timeView = itemView.findViewById(R.id.btn_left_time);
        holder.attentionImage = itemView.findViewById(R.id.atten_msg_img);
        holder.timeLayout = itemView.findViewById(R.id.ll_msg_time);
        holder.imageRoot = itemView.findViewById(R.id.rl_img_root);
        holder.readOnlyStatus = itemView.findViewById(R.id.only_read_status);
        itemView.setTag(holder);
        return holder;
    }

    /**
     * The received side gets the white bubble and a left padding. The other side gets a
     * transparent background and zero left padding. In both cases top, right and bottom padding
     * are kept. The corner type is paired with each side the same way as in setLeftBubbleRounded
     * and setRightBubbleRounded.
     */
    private void updateBubbleBackground(View imageLayoutBg, View sizeReferenceView, ImageView iconView, int[] wh) {
        if (imageLayoutBg.getVisibility() == View.VISIBLE) {
            setViewWidth(imageLayoutBg, wh);
            sizeReferenceView.setBackgroundResource(R.drawable.message_left_white_bg);
            sizeReferenceView.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.recv_bubble_padding_left2),
                    sizeReferenceView.getPaddingTop(), sizeReferenceView.getPaddingRight(), sizeReferenceView.getPaddingBottom());
            if (iconView instanceof RoundImageView) {
                ((RoundImageView) iconView).setMCornerType(1);
            }
        } else {
            // Color 0 makes the background transparent, so no bubble is drawn behind a sent image.
            sizeReferenceView.setBackgroundColor(0);
            sizeReferenceView.setPadding(0, sizeReferenceView.getPaddingTop(), sizeReferenceView.getPaddingRight(), sizeReferenceView.getPaddingBottom());
            if (iconView instanceof RoundImageView) {
                ((RoundImageView) iconView).setMCornerType(2);
            }
        }
    }

    /**
     * Holder for received calls, view type 24.
     */
    class CallViewHolder extends BaseMessageViewHolder {

        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView securityImage;
        private TextView timeView;
        private ImageView callIcon;
        private ImageView unreadHint;
        private TextView callText;
        private View callLayout;

        public CallViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView avatar;

        private TextView nameText;

        private ImageView securityIcon;

        private TextView timeText;

        private ImageView callTypeIcon;

        private ImageView missedDot;

        private TextView callStateText;
    }

    /**
     * Holder for received files, view type 20.
     * File holder that takes DownloadInfo payloads but not ProgressUpdate payloads.
     * 文件消息
     */
    public class FileViewHolder extends FileBaseViewHolder {


        public ImageView unreadImage;
        private ImageView attentionImage;
        private TextView nicknameView;
        private TextView readOnlyStatus;
        private View downloadButton;
        private View saveButton;
        private View openButton;
        private View downloadLayout;
        private View buttonLayout;
        private View stopDownloadIcon;
        public TextView fileNameView;
        public TextView fileSizeView;
        public ImageView fileIcon;
        public ImageView avatarView;
        public LinearLayout fileLayout;
        public ImageView securityImage;
        public TextView timeView;

        public FileViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        public TextView fileNameText;

        public TextView fileSizeText;

        public ImageView avatar;

        public ImageView securityIcon;

        public TextView timeText;

        public ImageView unreadDot;

        private ImageView attentionIcon;

        private TextView nameText;

        private TextView readOnlyBadge;

        private View topDivider;

        private View bottomDivider;

        private View leftSpacer;

        private View rightSpacer;

        private View headerSpacer;

        private View footerSpacer;

		public TextView nameView;

		public ImageView statusIconView;

		public LinearLayout infoLayout;

		public ImageView thumbView;

		public ImageView sendIconView;

		public ImageView fileIconView;

		private View layoutA;

		private View layoutB;

		private View layoutC;

		private ImageView lockIconView;

		private TextView sizeTextView;

		private TextView speedTextView;

		private View layoutD;

		private View layoutE;

		private View layoutF;

        public ImageView typeIcon;

        public ImageView thumbnailView;

        public ImageView statusIcon;

        private TextView progressTextView;

        public TextView speedView;

        private TextView sizeView;

        private View topLayout;

        private View bottomLayout;

        private View leftLayout;

        private View rightLayout;

        private View centerLayout;

        private View footerLayout;

        public ImageView statusView;

        public ImageView typeIconView;
    }

    /**
     * Holder for received voice messages, view type 18.
     */
    class AudioViewHolder extends BaseMessageViewHolder {
        private TextView nicknameView;

        private ImageView avatarView;
        private TextView audioButton;
        private ImageView securityImage;
        private TextView timeView;
        private RelativeLayout audioLayout;
        private ImageView attentionImage;
        private ImageView unreadImage;

        public AudioViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private TextView nameText;

        private ImageView avatar;

        private TextView durationText;

        private ImageView securityIcon;

        private TextView timeText;

        private ImageView attentionIcon;

        private ImageView unreadDot;

        private TextView msg_nickname_txt;

        private ImageView img_icon;

        private TextView audio_length_txt;

        private ImageView audio_img;

        private TextView timestamp_txt;

        private RelativeLayout audio_layout;

        private ImageView security_img, iv_status;

        private RelativeLayout contentLayout;

        private TextView contentText;

        private ImageView unreadIcon;

        private TextView footerText;

        private ImageView failedIcon;
    }

    class ImageViewHolder extends BaseMessageViewHolder {
        private View imageBackground;
        private TextView nicknameView;
        private ImageView avatarView;
        private ImageView thumbnailView;
        private ImageView securityImage;
        private TextView timeView;
        private LinearLayout timeLayout;
        private RelativeLayout imageRoot;
        private ImageView attentionImage;
        private TextView readOnlyStatus;

        public ImageViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

		private ImageView imageView;

		private RelativeLayout overlayLayout;

		private TextView nameView;

		private ImageView failedIcon;

		private LinearLayout bubbleLayout;

		private ImageView securityIcon;

		private View rootView;

		private TextView footerText;

		private ImageView iconView;

        private RelativeLayout contentLayout;

        private ImageView attentionView;

        private TextView contentText;

    }

    class AudioMessageHolder extends BaseMessageViewHolder {
        private ImageView avatarView;
        private TextView nicknameView;

        private TextView audioButton;
        private ImageView securityImage;
        private ImageView sendStatusImage;
        private ImageView resendImage;
        private TextView timeView;
        private RelativeLayout audioLayout;
        private ImageView attentionImage;
        private ImageView unreadImage;

        private AudioMessageHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }

        private ImageView errorIcon;

        private TextView timeText;

        private ImageView playIcon;

        private TextView fileName;

        private ImageView downloadIcon;

        private ImageView securityView;

        private ImageView attentionView;

        private ImageView iconView;
    }

    class BurnViewHolder extends MessageViewHolder {

        private TextView nicknameView;
        private ImageView avatarView;
        private ImageView burnButton;
        private ImageView securityImage;
        private TextView timeView;
        private TextView burnTitleView;
        private LinearLayout burnLayout;
        private ImageView attentionImage;

        public BurnViewHolder(View itemView,int viewType) {
            super(itemView,viewType);

        }

        private ImageView iconView;

        private ImageView securityIcon;

        private TextView contentText;

        private ImageView attentionView;

        private TextView footerText;

        private ImageView failedIcon;

        private LinearLayout bubbleLayout;
    }

    /** 点击的音频消息id */
    /**
     * Id of the audio message marked as clicked; an empty string means none.
     */
    private String clickAudioMessageId = "";

    private boolean selectMode = false;

    private boolean firstBind = true;

    /** 展示过的未读消息 */
    private List<ChatMessage> messages = new ArrayList<>();

    private ItemClickListener textMessageClickListener = null;

    private ItemClickListener replyListener = null;

    private ItemClickListener imageClickListener = null;

    private ItemClickListener fileClickListener = null;

    private ItemClickListener burnClickListener = null;

    private ItemClickListener sentBurnClickListener = null;

    private ItemClickListener cardMessageClickListener = null;

    private ItemClickListener locationClickListener = null;

    private ItemClickListener transferClickListener = null;

    private ItemClickListener shareClickListener = null;

    private ItemClickListener signInClickListener = null;

    private ItemClickListener voteClickListener = null;

    private ItemClickListener webpageClickListener = null;

    private View.OnLongClickListener nameLongClickListener = null;

    Drawable audioAnimFrame = null;

    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();

    /**
     * Link filter for the web pattern pass, delegating each candidate match to isLinkMatch.
     */
    Linkify.MatchFilter match = (s, start, end) -> isNotLinkPrefix(s, start, end);

    /**
     * Indexed directly by position in onBindViewHolder, so it must hold an item at every position
     * the RecyclerView binds.
     * Adapter positions index straight into this list.
     */
    private List<ChatMessageItem> messageItems;

    private final int defaultAvatarSize;

    /**
     * Pixel width compared against 1080 for emoji size and against 720 for the sent text bubble
     * width.
     */
    private int screenWidth;

    /**
     * Holder for view type 28, filled by bindImageHolder.
     */
    class ArticleHolder2 extends BaseMessageViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private ImageView securityIcon;
        private ImageView coverImage;
        private TextView titleText;
        private TextView descText;
        private TextView timeText;
        private ImageView attentionIcon;
        private View articleLayout;

        public ArticleHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarImage;

        private TextView senderNameView;

        private TextView timeView;

        private TextView articleTitleView;

        private TextView articleDescView;

        private ImageView articleImageView;

        private ImageView securityIconView;

        private ImageView sentFailedIcon;

        private View contentLayout;

        private ImageView iv_icon;

        private TextView nickname_txt;

        private ImageView security_img, iv_single_article_img;

        private TextView timestamp_txt, tv_title, tv_abstract;

        private ImageView atten_msg_img;

        private View single_article_layout;

        private TextView descView;

        private ImageView imageView;

        private TextView nameView;

        private ImageView avatarView;

        private ImageView attentionView;

        private ImageView failedIcon;

        private TextView contentText;
    }

    /**
     * Binds one row. Shared steps run first for every item: unread tracking, the session read
     * sequence, the position, and read notifications. Then the view type selects the per-type
     * binding. The lint suppression covers the many setOnTouchListener calls.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        // True when the adapter's context is a NewUnStableChatActivity. It is handed to bindAvatar
        // in every case that shows an avatar.
        boolean isUnstableChat = NewUnStableChatActivity.class.isInstance(context);
        /*获取item view type*/
        int currentViewType = holder.viewType;
        /*获取当前item数据*/
        ChatMessageItem currentItem = messageItems.get(position);
        // The type string decides whether the item carries a ChatMessage. Item kinds outside the
        // list below leave holder.messageId, holder.message and chatWith unassigned on this bind.
        String currentType = currentItem.getType();
        String chatWith = "";
        boolean unread = false;

        /*指定加载信息类型*/
        if ("text".equals(currentType) || "image".equals(currentType) || "card".equals(currentType)
                || "muc_vote".equals(currentType) || "articles".equals(currentType) || "webpage".equals(currentType)
                || "muc_review".equals(currentType) || "audio".equals(currentType) || "ak_call".equals(currentType)
                || "ak_mcu_call".equals(currentType) || "video".equals(currentType) || "file".equals(currentType)
                || "screenshot".equals(currentType) || "tips".equals(currentType)
                || "tips_redpocket".equals(currentType) || "mimo_text".equals(currentType)
                || "redpocket".equals(currentType) || ChatMessage.isCallType(currentType)
                || "unknown".equals(currentType)) {

            /*获取信息实体对象*/
            ChatMessage msg = (ChatMessage) currentItem.getValue();
            /*如果是未读状态的消息，设置待更新*/
            if ("recv_message".equals(msg.getDir())
                    && ("unread".equals(msg.getReadStatus()) || "peer_received".equals(msg.getReadStatus()))) {
                // A received message counts as unread while its read status is "unread" or only
                // "peer_received". Sent messages never count.
                unread = true;
            }

            // The message is appended on every bind, so one that is rebound while still unread is
            // added again. The list is not de-duplicated here.
            if (unread) messages.add(msg);
            /*绑定msg的消息ID*/
            holder.messageKey = msg.getUniqueId();
            /*绑定msg的消息实体*/
            holder.chatMessage = msg;
            // chatWith stays an empty string for items outside the list above. The sent-message
            // cases pass it on to the receipt helpers and to isSingleMessageNotAiBot.
            chatWith = msg.getWith();
        }

        // 根据展示的消息更新会话的已读序号和未读数
        if (!AkeyChatUtils.useOldLoadMsg(chatType)) {
            Activity a = chatActivity.getActivity();
            // The session is only reachable through a BaseChatActivity. Any other host activity
            // leaves the read sequence untouched.
            if (a instanceof BaseChatActivity) {
                BaseChatActivity baseChatActivity = (BaseChatActivity) a;
                Object obj = currentItem.getValue();
                // sessionBean is reassigned from the activity on every bind that reaches here, so
                // the field always reflects the latest session the activity returned, or null.
                sessionBean = baseChatActivity.getCurrentSession();
                // Without a current session there is nothing to advance, and binding goes on
                // normally.
                if (sessionBean != null) {
                    long oldRead = sessionBean.getReadServerSeq();
                    if (obj instanceof ChatMessage) {
                        ChatMessage msg_item = (ChatMessage) obj;
                        long seq = msg_item.getmSeqNO();
                        // Only a message newer than the stored read sequence moves it forward, so
                        // scrolling back over older items never lowers readServerSeq. While
                        // oldRead is 0 or more, a message whose sequence is 0 never passes.
                        if (oldRead < seq) {
                            long unread_num = sessionBean.getUnread();
                            int total_count = 0;
                            int mine_total_count = 0;
                            // The backward scan runs only while the session still reports unread
                            // messages. With unread at 0, both counters stay 0 and the subtraction
                            // below leaves the count as it was.
                            if (unread_num > 0) {
                                int cos = position;
                                // Walks from this position down to index 0, so the work grows with
                                // the position: binding item 500 inspects 501 items. Items whose
                                // value is not a ChatMessage, such as time stamps, are passed
                                // over.
                                while (cos >= 0) {
                                    Object myobj = messageItems.get(cos).getValue();
                                    if (myobj instanceof ChatMessage) {
                                        ChatMessage myMsg = (ChatMessage) myobj;
                                        // Counts every message above the old read sequence,
                                        // including this one. Messages sent by this user
                                        // ("send_message" or "send") are also tallied separately
                                        // in mine_total_count. Items with sequence 0 or below are
                                        // skipped.
                                        if (myMsg.getmSeqNO() > 0 && myMsg.getmSeqNO() > oldRead) {
                                            String dir = myMsg.getDir();
                                            total_count++;
                                            if ("send_message".equals(dir) || "send".equals(dir)) mine_total_count++;
                                        }
                                    }
                                    cos--;
                                }
                            }
                            Log.debug("MessageListAdapter", "msg show seq is " + seq + ",session max is:"
                                    + sessionBean.getLocalLastMessageSeq() + ",readServerSeq:" + oldRead
                                    + ",msgTotalNum:" + total_count + ",mySendNum:" + mine_total_count
                                    + ",unRead:" + unread_num);
                            // The read sequence is stored before the unread count, so
                            // updateSessionReadSeq below writes both changes together.
                            sessionBean.setReadServerSeq(seq);
                            // The long result is narrowed to int before it is stored on the
                            // session.
                            sessionBean.setUnread((int) (unread_num - total_count - mine_total_count));
                            // When the count reaches zero, the session's premier time is stamped
                            // with DateUtils.getRightTime().
                            if (sessionBean.getUnread() == 0) {
                                sessionBean.setPremierTime(DateUtils.getRightTime());
                            }
                            // Persists the changed session first, then posts a WithHolder event
                            // carrying this session's peer through EventBusUtils.
                            SessionManager.getInstance().updateSessionReadSeq(sessionBean);
                            EventBusUtils.sendEvent(new WithHolder(sessionBean.getWith()));
                        }
                    }
                }
            }
        }
        /*位置，用于回复定位*/
        holder.messageIndex = position;
        // 展示未读消息时发送已读通知，阅后即焚消息除外
        if (!chatActivity.isStoped()
                && ("text".equals(currentType) || "image".equals(currentType) || "card".equals(currentType)
                || "muc_vote".equals(currentType) || "articles".equals(currentType)
                || "webpage".equals(currentType) || "muc_review".equals(currentType)
                || "screenshot".equals(currentType) || "tips".equals(currentType)
                || "redpocket".equals(currentType) || "tips_redpocket".equals(currentType))) {
            // Every type in this condition is also in the list above, so the value is a
            // ChatMessage and unread has already been computed for it.
            ChatMessage tmpmsg = (ChatMessage) currentItem.getValue();
            // Burn-after-read messages are never reported as read from here, even when unread.
            if (unread && !"burn_after_read".equals(tmpmsg.getDestroy())) {
                EventBus.getDefault().post(new MessageReadEvent(tmpmsg));
            }
        }

        // Each case casts holder to the class built for that view type. The view type and the
        // holder class must stay paired, or the cast throws ClassCastException.
        switch (currentViewType) {
            // 时间
            case 1: {
                ((TimeTipHolder) holder).tipText.setText(((ChatTimeStamp) currentItem.getValue()).timeStampStr);
                break;
            }
            // 截屏提示
            case 4:
            // Both screenshot tip view types share one holder class and its bindMessage.
            case 5: {
                ((ScreenshotTipViewHolder) holder).bindMessage((ChatMessage) currentItem.getValue());
                break;
            }
            case 6: {
                CardHolder cardHolder = (CardHolder) holder;
                bindCardHolder((ChatMessage) currentItem.getValue(), cardHolder);
                break;
            }
            case 7: {
                ArticleHolder articleHolder = (ArticleHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindArticle(msg, articleHolder);
                articleHolder.articleView.setTag(msg);
                break;
            }
            // 收到的文字消息
            case 16: {
                // Received text. The emoji size, time placement, translation row, link handling,
                // bubble width and bot loading state are all reset on each bind.
                final ReceivedTextViewHolder textViewHolder = (ReceivedTextViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, textViewHolder.nicknameView);
                bindQuotedMessage(textViewHolder, msg);
                SpannableString sp;
                if (msg.getContent() != null) {
                    // Screens at least 1080 px wide render emoji at size 80, narrower ones at 60.
                    // The sent text case uses the same split.
                    if (screenWidth >= 1080) {
                        sp = ExpressionUtils.getExpressionString(context, msg.getContent(), 80);
                    } else {
                        sp = ExpressionUtils.getExpressionString(context, msg.getContent(), 60);
                    }
                    applyTopicSpans(sp, textViewHolder.contentView3, msg);
                    textViewHolder.contentView3.setText(sp);
                } else {
                    textViewHolder.contentView3.setText("");
                    sp = null;
                }
                textViewHolder.contentView3.setTag(msg);
                // A value of -1 means the message has no mimo icon.
                int picId = getMimoTalkIcon(msg);
                if (picId != -1) {
                    textViewHolder.mimoTypeView.setVisibility(View.VISIBLE);
                    textViewHolder.mimoTypeView.setImageResource(picId);
                } else {
                    textViewHolder.mimoTypeView.setVisibility(View.GONE);
                }
                textViewHolder.longClickLayout.setTag(msg);
                bindAvatar(textViewHolder.iconView, sender, isUnstableChat, textViewHolder);
                // getSecurity is compared with equals on the value itself, so it must be non-null.
                // The final state of securityIcon is settled again by the length check below.
                if (msg.getSecurity().equals("encryption")) {
                    textViewHolder.securityView.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.securityView.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    textViewHolder.attentionView.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.attentionView.setVisibility(View.GONE);
                }
                // Text longer than 10 characters after emoji conversion moves the time under the
                // content. The long time and long security icon are used, and the short ones are
                // hidden. Null content always counts as short.
                if (sp != null && sp.length() > 10) {
                    textViewHolder.leftTimeRightView.setVisibility(View.GONE);
                    textViewHolder.leftTimeBottomView.setVisibility(View.VISIBLE);
                    if (msg.getSecurity().equals("encryption")) {
                        textViewHolder.securityBottomView.setVisibility(View.VISIBLE);
                    } else {
                        textViewHolder.securityBottomView.setVisibility(View.GONE);
                    }
                    textViewHolder.securityView.setVisibility(View.GONE);
                    // getTimestamp must hold a decimal long. A null or non-numeric value makes
                    // parseLong throw NumberFormatException and ends the bind here. Every case
                    // below parses it the same way.
                    textViewHolder.leftTimeBottomView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                } else {
                    textViewHolder.leftTimeBottomView.setVisibility(View.GONE);
                    textViewHolder.leftTimeRightView.setVisibility(View.VISIBLE);
                    textViewHolder.securityBottomView.setVisibility(View.GONE);
                    if (msg.getSecurity().equals("encryption")) {
                        textViewHolder.securityView.setVisibility(View.VISIBLE);
                    } else {
                        textViewHolder.securityView.setVisibility(View.GONE);
                    }
                    textViewHolder.leftTimeRightView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                }
                // 处理翻译
                int status = msg.getTranslateStatus();
                // The translation row's listeners and the failure row are reset on every bind,
                // because each status below only sets what it needs.
                textViewHolder.contentTranslateLayout.setOnClickListener(null);
                textViewHolder.contentTranslateLayout.setOnLongClickListener(null);
                textViewHolder.translateErrorLayout.setVisibility(View.GONE);
                TranslateConfigData translateConfig = getTranslateConfig();
                // Status 0 and 6 never show a translation. Any other status shows it only when AI
                // translation is supported and the receive-side switch is on. A null config hides
                // it.
                if (status != 0 && status != 6 && UserManager.getInstance().isSupportAiTranslate()
                        && translateConfig != null && translateConfig.getOpenRcv()) {
                    textViewHolder.contentTranslateLayout.setVisibility(View.VISIBLE);
                    textViewHolder.translateRetryView.setTag(msg);
                    textViewHolder.contentTranslateView.setTextIsSelectable(false);
                    SpannableString showText;
                    switch (status) {
                        // 翻译中
                        case 1:
                            showText = new SpannableString(ResourceUtils.getString(context, R.string.lng_aitranslate_state_translating));
                            break;
                        // 翻译失败
                        case 3:
                        // Statuses 3 and 4 replace the translation row with the failure row. Each
                        // picks its own failure text, with a trailing space.
                        case 4: {
                            textViewHolder.translateErrorLayout.setVisibility(View.VISIBLE);
                            textViewHolder.contentTranslateLayout.setVisibility(View.GONE);
                            if (status == 4) {
                                showText = new SpannableString(ResourceUtils.getString(context, R.string.lng_aitranslate_state_fail_2) + " ");
                            } else {
                                showText = new SpannableString(ResourceUtils.getString(context, R.string.lng_aitranslate_state_fail_3) + " ");
                            }
                            textViewHolder.translateErrorView.setText(showText);
                            // The lambda captures the position from this bind, and notifyItemClick
                            // receives that index when retry is tapped.
                            textViewHolder.translateRetryView.setOnClickListener(v -> notifyItemClick(position, v));
                            break;
                        }
                        // Status 5 shows the translation without text selection. Any status not
                        // listed makes it selectable.
                        case 5: {
                            showText = new SpannableString(msg.getContent_translate());
                            break;
                        }
                        default: {
                            textViewHolder.contentTranslateView.setTextIsSelectable(true);
                            showText = new SpannableString(msg.getContent_translate());
                            break;
                        }
                    }
                    // For statuses 3 and 4 this writes into the translation text whose row was
                    // just hidden.
                    textViewHolder.contentTranslateView.setText(showText);
                } else {
                    textViewHolder.contentTranslateLayout.setVisibility(View.GONE);
                }
                // content
                String chatType = msg.getChatType();
                // Select mode strips every click and long-click handler and disables the text and
                // its focus. Its widths are each 10 dp below the normal branch: 260/240 vs
                // 270/250, 230/220 vs 240/230, and 270 vs 280.
                if (isSelectMode()) {
                    // translate
                    textViewHolder.contentTranslateLayout.setOnClickListener(null);
                    textViewHolder.contentTranslateLayout.setOnLongClickListener(null);
                    textViewHolder.longClickLayout.setOnLongClickListener(null);
                    textViewHolder.longClickLayout.setLongClickable(false);
                    textViewHolder.longClickLayout.setOnClickListener(null);
                    textViewHolder.longClickLayout.setClickable(false);
                    //文字内容
                    textViewHolder.contentView3.setOnLongClickListener(null);
                    textViewHolder.contentView3.setLongClickable(false);
                    textViewHolder.contentView3.setOnClickListener(null);
                    textViewHolder.contentView3.setClickable(false);
                    textViewHolder.contentView3.setEnabled(false);
                    textViewHolder.contentView3.setFocusable(false);
                    // Density is re-applied before the dp2px calls so their pixel values follow
                    // the adapted density.
                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    // Single and unstable chats hide the avatar and only cap the text width. Other
                    // non-group types also fix the bubble width. Groups show the avatar with
                    // narrower sizes. The inner check reads the same value as the local chatType.
                    if (!"single".equals(chatType) && !"unstable".equals(chatType)) {
                        if (!"group".equals(msg.getChatType())) {
                            textViewHolder.iconView.setVisibility(View.GONE);
                            textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 260.f));
                            // The bubble's layout params are edited in place, with no
                            // setLayoutParams call afterwards.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.longClickLayout.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 240.f);
                        } else {
                            textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 230.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.longClickLayout.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 220.f);
                            textViewHolder.iconView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        textViewHolder.iconView.setVisibility(View.GONE);
                        textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 270.f));
                    }
                } else {
                    if (longClickListener != null) {
                        // One lambda serves both the container and the text. It reports this
                        // bind's position through notifyItemLongClick rather than handing over
                        // longClickListener itself.
                        View.OnLongClickListener onLongClickListener = view -> notifyItemLongClick(position, view);
                        textViewHolder.longClickLayout.setOnLongClickListener(onLongClickListener);
                        textViewHolder.contentView3.setOnLongClickListener(onLongClickListener);
                    }
                    // The avatar long-click is assigned only when the listener exists. With a null
                    // listener the avatar keeps whatever it was given earlier.
                    if (avatarLongClickListener2 != null) {
                        textViewHolder.iconView.setOnLongClickListener(avatarLongClickListener2);
                    }
                    //文字内容
                    Linkify.addLinks(textViewHolder.contentView3, ScreenUtils.LINK_PATTERN, "");
                    Linkify.addLinks(textViewHolder.contentView3, ScreenUtils.WEB_PATTERN, "http://", match, null);
                    Linkify.addLinks(textViewHolder.contentView3, ScreenUtils.getPattern(), "tel:");
                    textViewHolder.contentView3.setLinkTextColor(context.getResources().getColor(R.color.title_bg));
                    textViewHolder.contentView3.setEnabled(true);
                    textViewHolder.contentView3.setFocusable(true);
                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    if (!"single".equals(chatType) && !"unstable".equals(chatType)) {
                        if (!"group".equals(msg.getChatType())) {
                            textViewHolder.iconView.setVisibility(View.GONE);
                            textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 270.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.longClickLayout.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 250.f);
                        } else {
                            textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 240.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.longClickLayout.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 230.f);
                            textViewHolder.iconView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        textViewHolder.iconView.setVisibility(View.GONE);
                        textViewHolder.contentView3.setMaxWidth(AutoSizeUtils.dp2px(context, 280.f));
                    }
                }
                textViewHolder.longClickLayout.setTag(msg);
                textViewHolder.contentView3.setTag(msg);
                //bot
                Log.debug("MessageListAdapter", "bot_type is *" + msg.getBot_type() + "*");
                // A "create" bot message in a bot chat shows an animated loading drawable in place
                // of the text, the bubble and both times.
                if ("bot".equals(chatType) && "create".equals(msg.getBot_type())) {
                    textViewHolder.contentView3.setVisibility(View.GONE);
                    textViewHolder.waitingView.setVisibility(View.VISIBLE);
                    textViewHolder.leftTimeBottomView.setVisibility(View.GONE);
                    textViewHolder.longClickLayout.setVisibility(View.GONE);

                    BotLoadingDrawable loadingDrawable = new BotLoadingDrawable();
                    // Each such bind creates a new BotLoadingDrawable and keeps it in botAnimations, and
                    // nothing here removes entries.
                    botAnimations.add(loadingDrawable);
                    textViewHolder.waitingView.setImageDrawable(loadingDrawable);
                    textViewHolder.leftTimeRightView.setVisibility(View.GONE);
                } else {
                    textViewHolder.waitingView.setVisibility(View.GONE);
                    // The cast assumes botLoadingImage holds either a BotLoadingDrawable or no drawable
                    // at all.
                    BotLoadingDrawable loadingDrawable = (BotLoadingDrawable) textViewHolder.waitingView.getDrawable();
                    if (loadingDrawable != null) {
                        loadingDrawable.stopAnimation();
                    }
                    textViewHolder.contentView3.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 收到的图片消息
            case 17: {
                // Received image. The avatar is shown only in group chats.
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, imageViewHolder.nicknameView);
                if (!"group".equals(msg.getChatType())) {
                    imageViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    imageViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                bindAvatar(imageViewHolder.avatarView, sender, isUnstableChat, imageViewHolder);
                bindQuotedMessage(imageViewHolder, msg);
                if (isSelectMode()) {
                    imageViewHolder.imageView.setOnClickListener(null);
                    imageViewHolder.imageView.setOnTouchListener(null);
                    imageViewHolder.imageView.setClickable(false);
                    imageViewHolder.imageView.setOnLongClickListener(null);
                    imageViewHolder.imageView.setLongClickable(false);

                    imageViewHolder.imageRoot.setOnClickListener(null);
                    imageViewHolder.imageRoot.setOnTouchListener(null);
                    imageViewHolder.imageRoot.setClickable(false);
                    imageViewHolder.imageRoot.setOnLongClickListener(null);
                    imageViewHolder.imageRoot.setLongClickable(false);
                    //头像
                    imageViewHolder.avatarView.setOnLongClickListener(null);
                    imageViewHolder.avatarView.setLongClickable(false);
                } else {
                    // Handlers are assigned only when the adapter's listener is non-null. A null
                    // listener leaves whatever the view already had.
                    if (imageClickListener != null) {
                        imageViewHolder.imageView.setOnClickListener(imageClickListener);
                        imageViewHolder.imageView.setOnTouchListener(imageClickListener);
                        imageViewHolder.imageRoot.setOnClickListener(imageClickListener);
                        imageViewHolder.imageRoot.setOnTouchListener(imageClickListener);
                    }
                    if (longClickListener != null) {
                        imageViewHolder.imageView.setOnLongClickListener(longClickListener);
                        imageViewHolder.imageRoot.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        imageViewHolder.avatarView.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                imageViewHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                if ("encryption".equals(msg.getSecurity())) {
                    imageViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    imageViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.attentionImage.setVisibility(View.GONE);
                }
                // One scaled size feeds both the bubble layout and the bitmap load, so the bubble
                // and the loaded image agree.
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                bindImageMessage(imageViewHolder, screenWH, msg);
                AkeyChatUtils.loadBitmap(msg, imageViewHolder.imageView, getPlaceholderBitmap(), false, screenWH);

                imageViewHolder.imageView.setTag(msg);
                imageViewHolder.imageRoot.setTag(msg);

                updateReadOnlyStatus(imageViewHolder.readOnlyStatus, msg);
                break;
            }
            // 收到的语音消息
            case 18: {
                // Received voice message.
                final AudioViewHolder audioHolder = (AudioViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, audioHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    audioHolder.avatar.setVisibility(View.GONE);
                } else {
                    audioHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindQuotedMessage(audioHolder, msg);
                if (isSelectMode()) {
                    clearClickListeners(audioHolder.audioLayout, audioHolder.avatar);
                } else {
                    if (audioClickListener != null) {
                        audioHolder.audioLayout.setOnClickListener(audioClickListener);
                        audioHolder.audioLayout.setOnTouchListener(audioClickListener);
                    }
                    if (longClickListener != null) {
                        audioHolder.audioLayout.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        audioHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                bindAvatar(audioHolder.avatar, sender, isUnstableChat, audioHolder);

                audioHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // Voice messages must carry an attachment, because getAttachment is dereferenced
                // without a check.
                audioHolder.durationText.setText(DateUtils.getAudioDur(msg.getAttachment().getAudioLength()));
                // The row whose unique id matches the last clicked audio id gets the playing icon.
                // The unique id must be non-null.
                boolean isClicked = msg.getUniqueId().equals(clickAudioMessageId);
                bindIconDrawable(isClicked, audioHolder);
                if (msg.getSecurity().equals("encryption")) {
                    audioHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    audioHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.attentionIcon.setVisibility(View.GONE);
                }
                // 是否未读
                if ("unread".equals(msg.getReadStatus())) {
                    audioHolder.unreadDot.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.unreadDot.setVisibility(View.GONE);
                }
                audioHolder.audioLayout.setTag(msg);
                break;
            }
            // 收到的视频/文件预览消息
            case 19: {
                LeftFileViewHolder leftFileViewHolder = (LeftFileViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, leftFileViewHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    leftFileViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    leftFileViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindQuotedMessage(leftFileViewHolder, msg);
                if (isSelectMode()) {
                    clearClickListeners(leftFileViewHolder.thumbnail, leftFileViewHolder.avatar);
                } else {
                    // Taps on a received video or file preview go through textClickListener.
                    if (textClickListener != null) {
                        leftFileViewHolder.thumbnail.setOnClickListener(textClickListener);
                    }
                    if (longClickListener != null) {
                        leftFileViewHolder.thumbnail.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        leftFileViewHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                final ImageView imageView = leftFileViewHolder.thumbnail;
                // The bubble background is sized from the same scaled size the thumbnail is loaded
                // at.
                updateBubbleBackground(leftFileViewHolder.rootView, leftFileViewHolder.fileLayout, imageView, screenWH);
                //头像
                bindAvatar(leftFileViewHolder.avatar, sender, isUnstableChat, leftFileViewHolder);
                //时间
                leftFileViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                //设置文件预览
                AkeyChatUtils.loadBitmap(msg, imageView, getPlaceholderBitmap(), false, screenWH);
                if ("encryption".equals(msg.getSecurity())) {
                    leftFileViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    leftFileViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    leftFileViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    leftFileViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // A failure while setting the video unread dot is logged and swallowed, so the tag
                // and the read-only badge below are still bound.
                try {
                    if ("video".equals(msg.getType())) {
                        if ("unread".equals(msg.getReadStatus())) {
                            leftFileViewHolder.videoUnreadDot.setVisibility(View.VISIBLE);
                        } else {
                            leftFileViewHolder.videoUnreadDot.setVisibility(View.GONE);
                        }
                    } else {
                        // Non-video previews always hide the dot.
                        leftFileViewHolder.videoUnreadDot.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("MessageListAdapter", "err happen video :" + e);
                }

                leftFileViewHolder.thumbnail.setTag(msg);
                updateReadOnlyStatus(leftFileViewHolder.readOnlyBadge, msg);
                break;
            }
            // 收到的文件消息
            case 20: {
                // Received file. Name, size, icon and download state come from the attachment.
                FileViewHolder fileViewHolder = (FileViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                bindQuotedMessage(fileViewHolder, msg);
                bindSenderName(msg, sender, fileViewHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    fileViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    fileViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(fileViewHolder.avatar, sender, isUnstableChat, fileViewHolder);
                fileViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                if (msg.getSecurity().equals("encryption")) {
                    fileViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    fileViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                Attachment attachment = msg.getAttachment();
                // Without an attachment, the name, size, icon and download state are not set on
                // this bind.
                if (attachment != null) {
                    // Directories show the folder name in place of a file name.
                    if (msg.isDirectory()) {
                        fileViewHolder.fileNameText.setText(attachment.getFolderName());
                    } else {
                        String filename = msg.getAttachment().getFilename();
                        if (filename != null) {
                            fileViewHolder.fileNameText.setText(filename);
                        } else {
                            fileViewHolder.fileNameText.setText(ResourceUtils.getString(context, R.string.cant_get_file_name));
                        }
                    }
                    if (attachment.getFileSize() != null) {
                        fileViewHolder.fileSizeText.setText(attachment.getFileSize());
                    } else {
                        fileViewHolder.fileSizeText.setText(ResourceUtils.getString(context, R.string.cant_get_file_name));
                    }
                    refreshFileIcon2(msg, fileViewHolder.fileIcon, false);
                    String fileStatus = msg.getAttachment().getFileStatus();
                    updateDownloadState(fileViewHolder.progressBar, fileViewHolder.progressText,
                            fileViewHolder.progressText, fileStatus, null, null);
                }
                if (isSelectMode()) {
                    clearClickListeners(fileViewHolder.fileLayout, fileViewHolder.avatar);
                } else {
                    if (longClickListener != null) {
                        fileViewHolder.fileLayout.setOnLongClickListener(longClickListener);
                    }
                    if (fileClickListener != null) {
                        fileViewHolder.fileLayout.setOnClickListener(fileClickListener);
                        fileViewHolder.fileLayout.setOnTouchListener(fileClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        fileViewHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                if ("unread".equals(msg.getReadStatus())) {
                    fileViewHolder.unreadDot.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.unreadDot.setVisibility(View.GONE);
                }
                fileViewHolder.fileLayout.setTag(msg);
                updateReadOnlyStatus(fileViewHolder.readOnlyBadge, msg);
                break;
            }
            // 收到的阅后即焚消息
            case 21: {
                // Received burn-after-read message.
                BurnViewHolder burnViewHolder = (BurnViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, burnViewHolder.nicknameView);
                if (!"group".equals(msg.getChatType())) {
                    burnViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    burnViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnViewHolder.avatarView, sender, isUnstableChat, burnViewHolder);

                burnViewHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // An anti-shot value of 1 selects the no-screenshot icon and title. Any other
                // value, or no attachment, shows the burn icon and title.
                if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                    burnViewHolder.burnButton.setImageResource(R.drawable.ic_noshot_message);
                    burnViewHolder.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                } else {
                    burnViewHolder.burnButton.setImageResource(R.drawable.ic_burn_message);
                    burnViewHolder.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                }
                // Select mode shows the selection column and routes taps on selectArea to
                // selectClickListener, with the message on its tag. The content and avatar lose
                // their handlers.
                if (isSelectMode()) {
                    updateSelectIcon(burnViewHolder, isSelected(msg));
                    burnViewHolder.selectIcon.setVisibility(View.VISIBLE);
                    burnViewHolder.rootLayout.setTag(msg);
                    burnViewHolder.rootLayout.setOnClickListener(selectClickListener);
                    clearClickListeners(burnViewHolder.burnLayout, burnViewHolder.avatarView);
                } else {
                    burnViewHolder.selectIcon.setVisibility(View.GONE);
                    // Leaving select mode clears the selected state, so a recycled row never shows
                    // as selected.
                    burnViewHolder.selectIcon.setSelected(false);
                    if (burnClickListener != null) {
                        burnViewHolder.burnLayout.setOnClickListener(burnClickListener);
                        burnViewHolder.burnLayout.setOnTouchListener(burnClickListener);
                    }
                    if (longClickListener != null) {
                        burnViewHolder.burnLayout.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        burnViewHolder.avatarView.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                if (msg.getSecurity().equals("encryption")) {
                    burnViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    burnViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.attentionImage.setVisibility(View.GONE);
                }
                burnViewHolder.burnLayout.setTag(msg);
                break;
            }
            case 23: {
                CardViewHolder cardViewHolder = (CardViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindCardMessage(msg, cardViewHolder);
                bindQuotedMessage(cardViewHolder, msg);
                break;
            }
            // 收到的通话消息
            case 24: {
                // Received call. The text depends on whether the message carries a CallLog or a
                // CallInfo.
                final CallViewHolder callViewHolder = (CallViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, callViewHolder.nameText);
                callViewHolder.callTypeIcon.setVisibility(View.VISIBLE);

                // For this view type only, the flag given to bindAvatar is also true when the
                // context is a ChatActivity.
                bindAvatar(callViewHolder.avatar, sender,
                        isUnstableChat || ChatActivity.class.isInstance(context),
                        holder);

                //发送日期
                callViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));

                callViewHolder.callStateText.setSelected(false);

                if (isSelectMode()) {
                    updateSelectIcon(callViewHolder, isSelected(msg));
                    callViewHolder.rootLayout.setTag(msg);

                    callViewHolder.rootLayout.setOnClickListener(selectClickListener);
                    callViewHolder.selectIcon.setVisibility(View.VISIBLE);

                    clearClickListeners(callViewHolder.callLayout, callViewHolder.avatar);
                } else {
                    callViewHolder.selectIcon.setVisibility(View.GONE);
                    callViewHolder.selectIcon.setSelected(false);

                    // Outside select mode the select area's listener is removed and it is made
                    // non-clickable.
                    callViewHolder.rootLayout.setOnClickListener(null);
                    callViewHolder.rootLayout.setClickable(false);
                    // Taps on a received call go to cardClickListener.
                    if (cardClickListener != null) {
                        callViewHolder.callLayout.setOnClickListener(cardClickListener);
                    }
                    if (longClickListener != null) {
                        callViewHolder.callLayout.setOnLongClickListener(longClickListener);
                    }
                }

                // A CallLog entry takes precedence over CallInfo. With neither, the row shows the
                // incoming-call text and no missed dot.
                if (msg.getCallLog() != null) {
                    CallLog callLog = msg.getCallLog();
                    int code = callLog.getStatusCode();
                    Log.i("MessageListAdapter", "left status code:" + code);
                    callViewHolder.callTypeIcon.setImageResource(R.drawable.ic_audio_call);
                    // A call that went through with a positive duration always shows that
                    // duration. Status codes 8, 7 and 4 are checked only otherwise, and any other
                    // code shows in_call_not_get.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.call_duration_x, DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (code == 8) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.call_not_accept));
                    } else if (callLog.getStatusCode() == 7) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.passitive_cancel));
                    } else if (callLog.getStatusCode() == 4) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.initiative_refuse));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.in_call_not_get));
                    }
                    // Rows built from a CallLog never show the missed dot.
                    callViewHolder.missedDot.setVisibility(View.GONE);
                } else if (msg.getCallInfo() != null) {
                    // Only call type "video_p2p" counts as video. Everything else uses the audio
                    // icon and the audio timeout text.
                    boolean isVedio = "video_p2p".equals(msg.getCallInfo().getCallType());
                    if (isVedio) {
                        callViewHolder.callTypeIcon.setImageResource(R.drawable.ic_video_call);
                    } else {
                        callViewHolder.callTypeIcon.setImageResource(R.drawable.ic_audio_call);
                    }

                    if ("accepted".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.call_duration_x, DateUtils.getCallDurHms(msg.getCallInfo().getLength())));
                    } else if ("cancel".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.passitive_cancel));
                    } else if ("reject".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.initiative_refuse));
                    } else if ("timeout".equals(msg.getCallInfo().getCallStatus())) {
                        if (isVedio) {
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.video_call_not_accept));
                        } else {
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.call_not_accept));
                        }
                    } else if ("mcu_audio_create".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.lng_sipmcu_created));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.call_opposite));
                    }
                    // The missed dot needs both an unread message and a "timeout" status.
                    if ("unread".equals(msg.getReadStatus()) && "timeout".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.missedDot.setVisibility(View.VISIBLE);
                    } else {
                        callViewHolder.missedDot.setVisibility(View.GONE);
                    }
                } else {
                    callViewHolder.missedDot.setVisibility(View.GONE);
                    callViewHolder.callTypeIcon.setImageResource(R.drawable.ic_audio_call);
                    callViewHolder.callStateText.setText(ResourceUtils.getString(context, R.string.incoming_call));
                }
                if ("encryption".equals(msg.getSecurity())) {
                    callViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    callViewHolder.securityIcon.setVisibility(View.GONE);
                }
                callViewHolder.callLayout.setTag(msg);
                break;
            }
            case 25: {
                ArticleHolder3 articleHolder = (ArticleHolder3) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindArticleMessage(msg, articleHolder);
                bindQuotedMessage(articleHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    articleHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleHolder.articleLayout.setTag(msg);
                break;
            }
            case 26: {
                ReceiptViewHolder receiptViewHolder = (ReceiptViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindReceiptMessage(msg, receiptViewHolder);
                bindQuotedMessage(receiptViewHolder, msg);
                break;
            }
            case 27: {
                ReceivedTextHolder receivedTextHolder = (ReceivedTextHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindReceivedTextMessage(msg, receivedTextHolder);
                bindQuotedMessage(receivedTextHolder, msg);
                break;
            }
            case 28: {
                ArticleHolder2 articleHolder = (ArticleHolder2) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindSenderArticle(msg, articleHolder);
                bindQuotedMessage(articleHolder, msg);
                break;
            }
            case 29: {
                ImageMessageHolder imageMessageHolder = (ImageMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindImageMessage(msg, imageMessageHolder);
                bindQuotedMessage(imageMessageHolder, msg);
                // 头像
                if (!"group".equals(msg.getChatType())) {
                    imageMessageHolder.avatar.setVisibility(View.GONE);
                } else {
                    imageMessageHolder.avatar.setVisibility(View.VISIBLE);
                }
                imageMessageHolder.contentLayout.setTag(msg);
                break;
            }
            case 30: {
                BurnViewHolder burnViewHolder = (BurnViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, burnViewHolder.nicknameView);
                if (!"group".equals(msg.getChatType())) {
                    burnViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    burnViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnViewHolder.avatarView, sender, isUnstableChat, burnViewHolder);

                burnViewHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // The icon is chosen by bindBurnIcon from the item type, unlike case 21, which
                // chooses it by anti-shot.
                setEncryptedIcon(burnViewHolder.burnButton, currentType, msg);
                // No click or long-click handlers are set here in either mode. The select area
                // receives only its tag, not selectClickListener.
                if (isSelectMode()) {
                    updateSelectIcon(burnViewHolder, isSelected(msg));
                    burnViewHolder.selectIcon.setVisibility(View.VISIBLE);
                    burnViewHolder.rootLayout.setTag(msg);
                } else {
                    burnViewHolder.selectIcon.setVisibility(View.GONE);
                    burnViewHolder.selectIcon.setSelected(false);
                }
                if (msg.getSecurity().equals("encryption")) {
                    burnViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    burnViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.attentionImage.setVisibility(View.GONE);
                }
                burnViewHolder.burnLayout.setTag(msg);
                break;
            }
            case 31: {
                final AudioHolder digestHolder = (AudioHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // Digest rows never enter select mode: the selection column is always hidden and
                // unselected.
                digestHolder.selectIcon.setVisibility(View.GONE);
                digestHolder.selectIcon.setSelected(false);
                bindSenderName(msg, sender, digestHolder.dateText);
                digestHolder.contentView.setText(msg.getContent());
                digestHolder.contentView.setTextColor(ContextCompat.getColor(context, R.color.gray_99));
                digestHolder.contentView.setTag(msg);
                bindAvatar(digestHolder.dateIcon, sender, isUnstableChat, digestHolder);
                if (avatarLongClickListener2 != null) {
                    digestHolder.dateIcon.setOnLongClickListener(avatarLongClickListener2);
                }
                if (longClickListener != null) {
                    digestHolder.contentView.setOnLongClickListener(longClickListener);
                }
                if (msg.getSecurity().equals("encryption")) {
                    digestHolder.dividerIcon.setVisibility(View.VISIBLE);
                } else {
                    digestHolder.dividerIcon.setVisibility(View.GONE);
                }
                digestHolder.rightText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                break;
            }
            // 发送的文字消息
            case 32: {
                // Sent text. The status picks between the resend icon, the sending animation and
                // receipt views.
                final SendTextHolder sentViewHolder = (SendTextHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                if (!"group".equals(msg.getChatType())) {
                    sentViewHolder.iconView.setVisibility(View.GONE);
                    // The 230 dp bubble width applies only to non-group chats on screens at least
                    // 720 px wide. Narrower screens keep the layout's width.
                    if (screenWidth >= 720) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sentViewHolder.contentLayout.getLayoutParams();
                        lp.width = ValueConvertUtils.dip2px(230.f);
                    }
                } else {
                    sentViewHolder.iconView.setVisibility(View.VISIBLE);
                }

                // 回复信息
                bindReplyView(sentViewHolder, msg);

                //发送状态
                if ("error".equals(msg.getStatus())) {
                    // The sending icon's drawable must be an AnimationDrawable. It is stopped
                    // before hiding. In the in-progress branch it is started only when not already
                    // running, so a rebind does not restart it.
                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingProgressIcon.getDrawable();
                    animationDrawable.stop();
                    sentViewHolder.sendingProgressIcon.setVisibility(View.GONE);

                    sentViewHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptsText.setVisibility(View.GONE);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentViewHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptsText.setVisibility(View.GONE);

                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingProgressIcon
                            .getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingProgressIcon.getDrawable();
                    animationDrawable.stop();
                    sentViewHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingProgressIcon.setVisibility(View.GONE);                  // already sent

                    // Receipt views are updated only once a message has left the error and
                    // in-progress states. chatWith is the message's with value taken at the top.
                    bindReceiptsView(sentViewHolder.receiptsText, sentViewHolder.receiptsIconRight, sentViewHolder.receiptsIconBottom, msg, chatWith, false);
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentViewHolder.attentionView.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.attentionView.setVisibility(View.GONE);
                }
                SpannableString sp;
                if (msg.getContent() != null) {
                    if (screenWidth >= 1080) {
                        sp = ExpressionUtils
                                .getExpressionString(context, msg.getContent(), 80);
                    } else {
                        sp = ExpressionUtils
                                .getExpressionString(context, msg.getContent(), 60);
                    }
                    applyTopicSpans(sp, sentViewHolder.contentText, msg);
                    sentViewHolder.contentText.setText(sp);
                } else {
                    sentViewHolder.contentText.setText("");
                    sp = null;
                }
                // 是否开启翻译
                TranslateConfigData translateConfig = getTranslateConfig();
                // The original-text row appears only when there is original content, AI
                // translation is supported, and the send-side switch is on.
                if (!TextUtils.isEmpty(msg.getOriginal_content()) && UserManager.getInstance().isSupportAiTranslate()
                        && translateConfig != null && translateConfig.getOpenSent()) {
                    sentViewHolder.contentTranslateLayout.setVisibility(View.VISIBLE);
                    sentViewHolder.contentTranslateText.setText(msg.getOriginal_content());
                } else {
                    sentViewHolder.contentTranslateLayout.setVisibility(View.GONE);
                }
                //mimo icon
                int mimoIconId = getMimoTalkIcon(msg);
                if (mimoIconId != -1) {
                    sentViewHolder.mimoTypeView.setVisibility(View.VISIBLE);
                    sentViewHolder.mimoTypeView.setImageResource(mimoIconId);
                } else {
                    sentViewHolder.mimoTypeView.setVisibility(View.GONE);
                }
                sentViewHolder.contentText.setTag(msg);
                sentViewHolder.contentLayout.setTag(msg);

                bindAvatar(sentViewHolder.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, sentViewHolder);
                // This must stay after the status block. It reads the receipt icon visibility that
                // updateTextReceiptViews left, then moves that icon to its short or long position.
                // In the error and in-progress branches it reads whatever the views already had.
                boolean hasReceiptIcon = sentViewHolder.receiptsIconRight.getVisibility() == View.VISIBLE
                        || sentViewHolder.receiptsIconBottom.getVisibility() == View.VISIBLE;
                // Sent text switches to the long layout above 8 characters, two fewer than the
                // received threshold of 10.
                if (sp != null && sp.length() > 8) {
                    // 长消息：时间显示在内容下方
                    sentViewHolder.timeRightView.setVisibility(View.GONE);
                    if (hasReceiptIcon) {
                        sentViewHolder.receiptsIconRight.setVisibility(View.GONE);
                        sentViewHolder.receiptsIconBottom.setVisibility(View.VISIBLE);
                    }
                    //security
                    sentViewHolder.securityIcon.setVisibility(View.GONE);
                    if ("encryption".equals(msg.getSecurity())) {
                        sentViewHolder.securityBottomIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentViewHolder.securityBottomIcon.setVisibility(View.GONE);
                    }
                    //time
                    sentViewHolder.timeBottomView.setVisibility(View.VISIBLE);
                    sentViewHolder.timeBottomView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                } else {
                    if (hasReceiptIcon) {
                        sentViewHolder.receiptsIconRight.setVisibility(View.VISIBLE);
                        sentViewHolder.receiptsIconBottom.setVisibility(View.GONE);
                    }
                    //time
                    sentViewHolder.timeBottomView.setVisibility(View.GONE);
                    sentViewHolder.timeRightView.setVisibility(View.VISIBLE);
                    //security
                    if ("encryption".equals(msg.getSecurity())) {
                        sentViewHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentViewHolder.securityIcon.setVisibility(View.GONE);
                    }
                    sentViewHolder.securityBottomIcon.setVisibility(View.GONE);
                    sentViewHolder.timeRightView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                }
                // Select mode clears the touch handlers on the content and its receipt and resend
                // views. Its widths are 10 dp below normal mode: 290/190 vs 300/200.
                if (isSelectMode()) {
                    clearTouchListeners(sentViewHolder.contentText, sentViewHolder.receiptsText, sentViewHolder.sentFailedIcon);
                    clearTouchListeners(sentViewHolder.contentLayout, sentViewHolder.receiptsText, sentViewHolder.sentFailedIcon);
                    sentViewHolder.contentText.setEnabled(false);

                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    if (!"group".equals(msg.getChatType())) {
                        sentViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 290.f));
                    } else {
                        sentViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 190.f));
                    }
                } else {
                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    if (!"group".equals(msg.getChatType())) {
                        sentViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 300.f));
                    } else {
                        sentViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 200.f));
                    }
                    sentViewHolder.contentText.setEnabled(true);
                    // listener
                    if (avatarClickListener2 != null) {
                        sentViewHolder.sentFailedIcon.setOnClickListener(avatarClickListener2);
                        sentViewHolder.sentFailedIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (longClickListener != null) {
                        sentViewHolder.contentLayout.setOnLongClickListener(longClickListener);
                        sentViewHolder.contentText.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentViewHolder.receiptsText.setOnClickListener(contentClickListener);
                        sentViewHolder.receiptsText.setOnTouchListener(contentClickListener);
                    }

                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.LINK_PATTERN, "");
                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.WEB_PATTERN, "http://", match, null);
                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.getPattern(), "tel:");
                }
                // The link color is set in both modes. Received text sets it only outside select
                // mode.
                sentViewHolder.contentText.setLinkTextColor(context.getResources().getColor(R.color.login_anim_color));
                sentViewHolder.contentLayout.setTag(msg);
                sentViewHolder.contentText.setTag(msg);
                sentViewHolder.sentFailedIcon.setTag(msg);
                // Sent text never shows a sender name.
                sentViewHolder.mimoSenderView.setVisibility(View.GONE);
                // The feedback view appears only in feedback chats, for accounts allowed to handle
                // feedback, on messages whose fromHD is "bot".
                if ("feedback".equals(msg.getChatType())
                        && AccountManager2.getInstance().canDealFeedback()
                        && "bot".equals(msg.getFromHD())) {
                    sentViewHolder.aiTagLayout.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.aiTagLayout.setVisibility(View.GONE);
                }
                break;
            }
            // 发送的图片消息
            case 33: {
                // Sent image.
                final ImageBubbleHolder sentImageViewHolder = (ImageBubbleHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.iconView2
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentImageViewHolder.iconView2.setVisibility(View.GONE);
                    sentImageViewHolder.iconView1.setVisibility(View.VISIBLE);
                    sentImageViewHolder.progressTextView.setVisibility(View.GONE);
                } else if (msg.getStatus().equals("inprogress")) {
                    sentImageViewHolder.iconView1.setVisibility(View.GONE);
                    sentImageViewHolder.iconView2.setVisibility(View.VISIBLE);
                    sentImageViewHolder.progressTextView.setVisibility(View.GONE);

                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.iconView2
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.iconView2
                            .getDrawable();
                    loadingImageDrawable.stop();

                    sentImageViewHolder.iconView1.setVisibility(View.GONE);
                    sentImageViewHolder.iconView2.setVisibility(View.GONE);
                    // The last argument is true for image and video-preview rows, and false for
                    // voice and file rows.
                    updateVideoTextViews(sentImageViewHolder.progressTextView, sentImageViewHolder.iconView, msg, chatWith, true);
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentImageViewHolder.iconView3.setVisibility(View.VISIBLE);
                } else {
                    sentImageViewHolder.iconView3.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentImageViewHolder.iconView4.setVisibility(View.VISIBLE);
                } else {
                    sentImageViewHolder.iconView4.setVisibility(View.GONE);
                }
                // The upload tip is hidden on every bind of a sent image.
                sentImageViewHolder.percentView2.setVisibility(View.GONE);

                bindReplyView(sentImageViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentImageViewHolder.imageView, sentImageViewHolder.progressTextView, sentImageViewHolder.iconView1);
                    clearTouchListeners(sentImageViewHolder.overlayLayout, sentImageViewHolder.progressTextView, sentImageViewHolder.iconView1);
                } else {
                    if (avatarClickListener2 != null) {
                        sentImageViewHolder.iconView1.setOnClickListener(avatarClickListener2);
                        sentImageViewHolder.iconView1.setOnTouchListener(avatarClickListener2);
                    }
                    if (imageClickListener != null) {
                        sentImageViewHolder.imageView.setOnClickListener(imageClickListener);
                        sentImageViewHolder.imageView.setOnTouchListener(imageClickListener);
                        sentImageViewHolder.overlayLayout.setOnClickListener(imageClickListener);
                        sentImageViewHolder.overlayLayout.setOnTouchListener(imageClickListener);
                    }
                    if (longClickListener != null) {
                        sentImageViewHolder.imageView.setOnLongClickListener(longClickListener);
                        sentImageViewHolder.overlayLayout.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentImageViewHolder.progressTextView.setOnClickListener(contentClickListener);
                        sentImageViewHolder.progressTextView.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentImageViewHolder.leftIconView, UserManager.getInstance().getUserMe(), isUnstableChat, sentImageViewHolder);
                sentImageViewHolder.textView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                if (!"group".equals(msg.getChatType())) {
                    sentImageViewHolder.leftIconView.setVisibility(View.GONE);
                } else {
                    sentImageViewHolder.leftIconView.setVisibility(View.VISIBLE);
                }
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                AkeyChatUtils.loadBitmap(msg, sentImageViewHolder.imageView, getPlaceholderBitmap(), false, screenWH);

                bindImageProgress(sentImageViewHolder, screenWH, msg);

                sentImageViewHolder.imageView.setTag(msg);
                sentImageViewHolder.overlayLayout.setTag(msg);
                sentImageViewHolder.iconView1.setTag(msg);

                updateReadOnlyStatus(sentImageViewHolder.percentView, msg);
                // Forces full opacity on every bind, whatever an earlier bind of this recycled
                // view set.
                sentImageViewHolder.imageView.setAlpha(1.0f);
                break;
            }
            // 发送的语音消息
            case 34: {
                // Sent voice message.
                final AudioMessageHolder sentViewHolder = (AudioMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.downloadIcon
                            .getDrawable();
                    progress.stop();
                    sentViewHolder.downloadIcon.setVisibility(View.GONE);

                    sentViewHolder.errorIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.fileName.setVisibility(View.GONE);
                } else if (!msg.getStatus().equals("inprogress")) {
                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.downloadIcon
                            .getDrawable();
                    progress.stop();

                    sentViewHolder.errorIcon.setVisibility(View.GONE);
                    sentViewHolder.downloadIcon.setVisibility(View.GONE);    // already sent
                    updateVideoTextViews(sentViewHolder.fileName, sentViewHolder.playIcon, msg, chatWith, false);
                } else {
                    sentViewHolder.errorIcon.setVisibility(View.GONE);
                    sentViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.fileName.setVisibility(View.GONE);

                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.downloadIcon
                            .getDrawable();
                    if (!progress.isRunning()) {
                        progress.start();
                    }
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentViewHolder.securityView.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.securityView.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentViewHolder.attentionView.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.attentionView.setVisibility(View.GONE);
                }

                bindReplyView(sentViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentViewHolder.audioLayout, sentViewHolder.fileName, sentViewHolder.errorIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        sentViewHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        sentViewHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    // Taps on a sent voice bubble go to replyListener.
                    if (replyListener != null) {
                        sentViewHolder.audioLayout.setOnClickListener(replyListener);
                        sentViewHolder.audioLayout.setOnTouchListener(replyListener);
                    }
                    if (longClickListener != null) {
                        sentViewHolder.audioLayout.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentViewHolder.fileName.setOnClickListener(contentClickListener);
                        sentViewHolder.fileName.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentViewHolder.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                sentViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // A sent voice message must carry an attachment.
                sentViewHolder.audioButton.setText(DateUtils.getAudioDur(msg.getAttachment().getAudioLength()));

                boolean isClicked = msg.getUniqueId().equals(clickAudioMessageId);
                updateAudioPlayIcon(isClicked, sentViewHolder);

                if (!"group".equals(msg.getChatType())) {
                    sentViewHolder.iconView.setVisibility(View.GONE);
                } else {
                    sentViewHolder.iconView.setVisibility(View.VISIBLE);
                }

                sentViewHolder.audioLayout.setTag(msg);
                sentViewHolder.errorIcon.setTag(msg);
                break;
            }
            // 发送的视频/文件预览消息
            case 35: {
                // Sent video or file preview.
                final SendVideoViewHolder sentFileViewHolder = (SendVideoViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingProgressIcon
                            .getDrawable();
                    progress.stop();

                    sentFileViewHolder.sendingProgressIcon.setVisibility(View.GONE);
                    // The upload tip is hidden on error and once sent, but left as it is while in
                    // progress.
                    sentFileViewHolder.progressText.setVisibility(View.GONE);
                    sentFileViewHolder.sentFailedIcon.setVisibility(View.VISIBLE);
                    sentFileViewHolder.receiptsText.setVisibility(View.GONE);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentFileViewHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingProgressIcon.setVisibility(View.VISIBLE);
                    sentFileViewHolder.receiptsText.setVisibility(View.GONE);

                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingProgressIcon
                            .getDrawable();
                    if (!progress.isRunning()) {
                        progress.start();
                    }
                } else {
                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingProgressIcon
                            .getDrawable();
                    progress.stop();
                    sentFileViewHolder.sentFailedIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingProgressIcon.setVisibility(View.GONE);
                    sentFileViewHolder.progressText.setVisibility(View.GONE);
                    updateVideoTextViews(sentFileViewHolder.receiptsText, sentFileViewHolder.receiptsIconView, msg, chatWith, true);
                }

                if ("encryption".equals(msg.getSecurity())) {
                    sentFileViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentFileViewHolder.attentionView.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.attentionView.setVisibility(View.GONE);
                }

                bindReplyView(sentFileViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentFileViewHolder.videoThumbView, sentFileViewHolder.receiptsText, sentFileViewHolder.sentFailedIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        sentFileViewHolder.sentFailedIcon.setOnClickListener(avatarClickListener2);
                        sentFileViewHolder.sentFailedIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (textClickListener != null) {
                        sentFileViewHolder.videoThumbView.setOnClickListener(textClickListener);
                        sentFileViewHolder.videoThumbView.setOnTouchListener(textClickListener);
                    }
                    if (longClickListener != null) {
                        sentFileViewHolder.videoThumbView.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentFileViewHolder.receiptsText.setOnClickListener(contentClickListener);
                        sentFileViewHolder.receiptsText.setOnTouchListener(contentClickListener);
                    }
                }
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                final ImageView imageView = sentFileViewHolder.videoThumbView;
                // The bubble background and the thumbnail load share one scaled size.
                bindBubbleBackground(sentFileViewHolder.videoBgLayout, sentFileViewHolder.videoBgLayout, imageView, screenWH);
                // user avatar
                bindAvatar(sentFileViewHolder.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, sentFileViewHolder);

                sentFileViewHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                AkeyChatUtils.loadBitmap(msg, imageView, getPlaceholderBitmap(), false, screenWH);
                if (!"group".equals(msg.getChatType())) {
                    sentFileViewHolder.iconView.setVisibility(View.GONE);
                } else {
                    sentFileViewHolder.iconView.setVisibility(View.VISIBLE);
                }
                sentFileViewHolder.videoThumbView.setTag(msg);
                sentFileViewHolder.sentFailedIcon.setTag(msg);

                updateReadOnlyStatus(sentFileViewHolder.onlyReadStatusView, msg);
                break;
            }
            // 发送的文件消息
            case 36: {
                // Sent file.
                final FileRightHolder sentFileViewHolder = (FileRightHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.statusIconView
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentFileViewHolder.statusIconView.setVisibility(View.GONE);
                    sentFileViewHolder.avatarView5.setVisibility(View.VISIBLE);              // 发送失败
                    sentFileViewHolder.nameView.setVisibility(View.GONE);
                } else if (!"inprogress".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.statusIconView
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentFileViewHolder.avatarView5.setVisibility(View.GONE);
                    sentFileViewHolder.statusIconView.setVisibility(View.GONE);                       // sent
                    updateVideoTextViews(sentFileViewHolder.nameView, sentFileViewHolder.lockIconView, msg, chatWith, false);
                } else {
                    sentFileViewHolder.avatarView5.setVisibility(View.GONE);
                    sentFileViewHolder.statusIconView.setVisibility(View.VISIBLE);               // sending
                    sentFileViewHolder.nameView.setVisibility(View.GONE);
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.statusIconView
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                }

                if (msg.getSecurity().equals("encryption")) {
                    sentFileViewHolder.sendIconView.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.sendIconView.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentFileViewHolder.downloadIconView.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.downloadIconView.setVisibility(View.GONE);
                }
                Attachment attachment = msg.getAttachment();
                if (attachment != null) {
                    if (msg.isDirectory()) {
                        sentFileViewHolder.timeView.setText(attachment.getFolderName());
                    } else {
                        String filename = attachment.getFilename();
                        if (filename != null) {
                            sentFileViewHolder.timeView.setText(filename);
                        } else {
                            sentFileViewHolder.timeView.setText(ResourceUtils.getString(context, R.string.cant_get_file_name));
                        }
                    }
                    if (msg.getAttachment().getFileSize() != null) {
                        sentFileViewHolder.statusView.setText(msg.getAttachment().getFileSize());
                    } else {
                        // A sent file with no size shows empty text.
                        sentFileViewHolder.statusView.setText("");
                    }
                    refreshFileIcon2(msg, sentFileViewHolder.thumbView, false);
                }
                bindReplyView(sentFileViewHolder, msg);
                if (isSelectMode()) {
                    Log.debug("MessageListAdapter", "isSelectMode true");
                    clearTouchListeners(sentFileViewHolder.infoLayout, sentFileViewHolder.nameView, sentFileViewHolder.avatarView5);
                } else {
                    Log.debug("MessageListAdapter", "isSelectMode false");
                    if (avatarClickListener2 != null) {
                        sentFileViewHolder.avatarView5.setOnClickListener(avatarClickListener2);
                    }
                    if (longClickListener != null) {
                        sentFileViewHolder.infoLayout.setOnLongClickListener(longClickListener);
                    }
                    if (fileClickListener != null) {
                        sentFileViewHolder.infoLayout.setOnClickListener(fileClickListener);
                        sentFileViewHolder.infoLayout.setOnTouchListener(fileClickListener);
                    }
                    if (contentClickListener != null) {
                        sentFileViewHolder.nameView.setOnClickListener(contentClickListener);
                        sentFileViewHolder.nameView.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentFileViewHolder.typeIconView, UserManager.getInstance().getUserMe(), isUnstableChat, sentFileViewHolder);
                // The file status is read from the attachment without the null check used above,
                // so a sent file must carry an attachment.
                String status = msg.getAttachment().getFileStatus();
                updateDownloadState(sentFileViewHolder.progressBar, sentFileViewHolder.progressText,
                        sentFileViewHolder.progressText, status, null, null);
                if (!"group".equals(msg.getChatType())) {
                    sentFileViewHolder.typeIconView.setVisibility(View.GONE);
                } else {
                    sentFileViewHolder.typeIconView.setVisibility(View.VISIBLE);
                }
                sentFileViewHolder.sizeTextView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentFileViewHolder.infoLayout.setTag(msg);
                sentFileViewHolder.avatarView5.setTag(msg);

                updateReadOnlyStatus(sentFileViewHolder.speedTextView, msg);
                break;
            }
            // 发送的阅后即焚消息
            case 37: {
                // Sent burn-after-read message. The icon and title are refreshed inside each
                // status branch, not once for all of them.
                final BurnMessageHolder sentValue = (BurnMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                // sending failed
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.sendingView.setVisibility(View.GONE);

                    sentValue.receiptsView.setVisibility(View.GONE);
                    sentValue.sentFailedView.setVisibility(View.VISIBLE);
                    if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                        sentValue.burnButton.setImageResource(R.drawable.ic_noshot_message);
                        sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                    } else {
                        sentValue.burnButton.setImageResource(R.drawable.ic_burn_message);
                        sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                    }
                    // sending
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentValue.sentFailedView.setVisibility(View.GONE);
                    sentValue.sendingView.setVisibility(View.VISIBLE);
                    sentValue.receiptsView.setVisibility(View.GONE);
                    if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                        sentValue.burnButton.setImageResource(R.drawable.ic_noshot_message);
                        sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                    } else {
                        sentValue.burnButton.setImageResource(R.drawable.ic_burn_message);
                        sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                    }
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    loadingImageDrawable.stop();

                    sentValue.sentFailedView.setVisibility(View.GONE);
                    sentValue.sendingView.setVisibility(View.GONE);                       // sent

                    // For any destroy value other than "burn_after_read", neither the receipt text
                    // nor the burn icon is touched on this bind.
                    if ("burn_after_read".equals(msg.getDestroy())) {
                        // chatType here is the adapter's field. Single-chat receipts need the
                        // privacy-show switch and isSingleMessageNotAiBot. Group receipts are
                        // tried next. Otherwise the receipt is hidden.
                        if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                            sentValue.receiptsView.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.recv_receipts));
                            } else if ("peer_read".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.read_receipts));
                            } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.destroy_receipts));
                            } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.remote_destroy_status));
                            } else {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.sent_receipts));
                            }
                            if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                sentValue.burnButton.setImageResource(R.drawable.ic_noshot_message);
                                sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                            } else {
                                sentValue.burnButton.setImageResource(R.drawable.ic_burn_message);
                                sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                            }
                        } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                            sentValue.receiptsView.setVisibility(View.VISIBLE);
                            // The "on_destroy" status selects the remote-destroy wording. In that
                            // branch the burn icon and title are not refreshed.
                            if ("on_destroy".equals(msg.getStatus())) {
                                if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_destroy));
                                } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_destroy));
                                } else {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_undestroy));
                                }
                            } else {
                                if ("read".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_unburn));
                                } else if ("someone_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_burn));
                                } else if ("all_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_burn));
                                } else {
                                    // Unknown read statuses fall back to the someone_burn text.
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_burn));
                                }
                                if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                    sentValue.burnButton.setImageResource(R.drawable.ic_noshot_message);
                                    sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                                } else {
                                    sentValue.burnButton.setImageResource(R.drawable.ic_burn_message);
                                    sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                                }
                            }
                            sentValue.receiptsView.setTag(msg);
                        } else {
                            sentValue.receiptsView.setVisibility(View.GONE);
                            if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                sentValue.burnButton.setImageResource(R.drawable.ic_noshot_message);
                                sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.no_shot_msg_title));
                            } else {
                                sentValue.burnButton.setImageResource(R.drawable.ic_burn_message);
                                sentValue.burnTitleView.setText(ResourceUtils.getString(context, R.string.burn_after_read_msg_title));
                            }
                        }
                    }
                }
                // bindBurnInfo also receives the security icon, so this case sets no security
                // visibility itself.
                bindSecurityIcons(msg, sentValue.securityView, sentValue.attentionView);
                if (isSelectMode()) {
                    updateSelectIcon(sentValue, isSelected(msg));
                    sentValue.rootLayout.setOnClickListener(selectClickListener);
                    sentValue.rootLayout.setTag(msg);

                    sentValue.selectIcon.setVisibility(View.VISIBLE);

                    clearTouchListeners(sentValue.burnLayout, sentValue.receiptsView, sentValue.sentFailedView);
                } else {
                    sentValue.rootLayout.setOnClickListener(null);
                    sentValue.rootLayout.setClickable(false);

                    sentValue.selectIcon.setVisibility(View.GONE);
                    sentValue.selectIcon.setSelected(false);
                    if (avatarClickListener2 != null) {
                        sentValue.sentFailedView.setOnClickListener(avatarClickListener2);
                        sentValue.sentFailedView.setOnTouchListener(avatarClickListener2);
                    }
                    if (sentBurnClickListener != null) {
                        sentValue.burnLayout.setOnClickListener(sentBurnClickListener);
                        sentValue.burnLayout.setOnTouchListener(sentBurnClickListener);
                    }
                    if (longClickListener != null) {
                        sentValue.burnLayout.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentValue.receiptsView.setOnClickListener(contentClickListener);
                        sentValue.receiptsView.setOnTouchListener(contentClickListener);
                    }
                }
                //user avatar
                bindAvatar(sentValue.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.iconView.setVisibility(View.GONE);
                } else {
                    sentValue.iconView.setVisibility(View.VISIBLE);
                }
                // time stamp
                sentValue.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentValue.burnLayout.setTag(msg);
                sentValue.sentFailedView.setTag(msg);
                break;
            }
            // 发送的名片
            case 39: {
                final CardMessageHolder sentCardViewHolder = (CardMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindCardMessage(msg, sentCardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyView(sentCardViewHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentCardViewHolder.iconView.setVisibility(View.GONE);
                } else {
                    sentCardViewHolder.iconView.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 发送的通话消息
            case 40: {
                // Sent call. The outgoing code and status mappings differ from the received call
                // case.
                final CallMessageHolder callViewHolder = (CallMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindAvatar(callViewHolder.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, callViewHolder);
                callViewHolder.callTitleView.setSelected(false);
                // A null message gets the audio icon and call_opposite text here, but the calls
                // after this block dereference it.
                if (msg != null && msg.getCallLog() != null) {
                    CallLog callLog = msg.getCallLog();
                    callViewHolder.callView.setImageResource(R.drawable.ic_audio_call);
                    // Outgoing rows check codes 3, 6 and 8, a different set from the received
                    // side, and fall back to void_cancle.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.call_duration_x, DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (callLog.getStatusCode() == 3) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.passitive_refuse));
                    } else if (callLog.getStatusCode() == 6) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.initiative_cancel));
                    } else if (callLog.getStatusCode() == 8) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.call_stop));
                    } else {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.void_cancle));
                    }
                } else if (msg != null && msg.getCallInfo() != null) {
                    boolean isVedio = "video_p2p".equals(msg.getCallInfo().getCallType());
                    if (isVedio) {
                        callViewHolder.callView.setImageResource(R.drawable.ic_video_call);
                    } else {
                        callViewHolder.callView.setImageResource(R.drawable.ic_audio_call);
                    }
                    if ("accepted".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.call_duration_x, DateUtils.getCallDurHms(msg.getCallInfo().getLength())));
                    } else if ("cancel".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.initiative_cancel));
                    } else if ("reject".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.passitive_refuse));
                    } else if ("timeout".equals(msg.getCallInfo().getCallStatus())) {
                        if (isVedio) {
                            callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.video_call_not_accept));
                        } else {
                            // An outgoing audio timeout shows initiative_cancel. A video timeout
                            // shows video_call_not_accept.
                            callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.initiative_cancel));
                        }
                    } else if ("mcu_audio_create".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.lng_sipmcu_created));
                    } else {
                        callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.call_opposite));
                    }
                } else {
                    callViewHolder.callView.setImageResource(R.drawable.ic_audio_call);
                    callViewHolder.callTitleView.setText(ResourceUtils.getString(context, R.string.call_opposite));
                }
                if ("encryption".equals(msg.getSecurity())) {
                    callViewHolder.securityView.setVisibility(View.VISIBLE);
                } else {
                    callViewHolder.securityView.setVisibility(View.GONE);
                }
                if (isSelectMode()) {
                    updateSelectIcon(callViewHolder, isSelected(msg));
                    callViewHolder.rootLayout.setOnClickListener(selectClickListener);
                    callViewHolder.rootLayout.setTag(msg);

                    callViewHolder.selectIcon.setVisibility(View.VISIBLE);

                    callViewHolder.callLayout.setOnClickListener(null);
                    callViewHolder.callLayout.setClickable(false);
                    callViewHolder.callLayout.setOnLongClickListener(null);
                    callViewHolder.callLayout.setLongClickable(false);
                } else {
                    callViewHolder.selectIcon.setVisibility(View.GONE);
                    callViewHolder.selectIcon.setSelected(false);

                    callViewHolder.rootLayout.setOnClickListener(null);
                    // Outside select mode the select area's listener is removed and long-click is
                    // turned off.
                    callViewHolder.rootLayout.setLongClickable(false);
                    if (cardClickListener != null) {
                        callViewHolder.callLayout.setOnClickListener(cardClickListener);
                    }
                    if (longClickListener != null) {
                        callViewHolder.callLayout.setOnLongClickListener(longClickListener);
                    }
                }
                callViewHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // 头像
                if (!"group".equals(msg.getChatType())) {
                    callViewHolder.iconView.setVisibility(View.GONE);
                } else {
                    callViewHolder.iconView.setVisibility(View.VISIBLE);
                }
                callViewHolder.callLayout.setTag(msg);
                break;
            }
            case 41: {
                final ArticleMessageHolder articleViewHolder = (ArticleMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindArticleMessage(msg, articleViewHolder, UserManager.getInstance().getUserMe());
                bindReplyView(articleViewHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    articleViewHolder.iconView.setVisibility(View.GONE);
                } else {
                    articleViewHolder.iconView.setVisibility(View.VISIBLE);
                }
                articleViewHolder.articleView.setTag(msg);
                break;
            }
            case 42: {
                final ReceivedRedPacketViewHolder rightValue = (ReceivedRedPacketViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindRightMessageHolder(msg, rightValue, UserManager.getInstance().getUserMe());
                bindReplyView(rightValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    rightValue.iconView.setVisibility(View.GONE);
                } else {
                    rightValue.iconView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 43: {
                final LeftMessageViewHolder leftValue = (LeftMessageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindLeftMessageHolder(msg, leftValue, UserManager.getInstance().getUserMe());
                bindReplyView(leftValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    leftValue.iconView.setVisibility(View.GONE);
                } else {
                    leftValue.iconView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 44: {
                final CardHolder2 customValue = (CardHolder2) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindCardMessage(msg, customValue, UserManager.getInstance().getUserMe());
                bindReplyView(customValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    customValue.iconView.setVisibility(View.GONE);
                } else {
                    customValue.iconView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 45: {
                final SentTransferViewHolder sentValue = (SentTransferViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindShareMessageHolder(msg, sentValue, UserManager.getInstance().getUserMe());
                bindReplyView(sentValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.iconView.setVisibility(View.GONE);
                } else {
                    sentValue.iconView.setVisibility(View.VISIBLE);
                }
                sentValue.contentLayout.setTag(msg);
                break;
            }
            // 发送的带回执状态的消息
            case 46: {
                // Shares BurnMessageHolder with case 37 but also covers sent messages that are not
                // burn-after-read, showing read receipts for them.
                final BurnMessageHolder sentValue = (BurnMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.sendingView.setVisibility(View.GONE);
                    sentValue.receiptsView.setVisibility(View.GONE);
                    sentValue.sentFailedView.setVisibility(View.VISIBLE);
                    setEncryptedIcon(sentValue.burnButton, currentType, msg);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentValue.sentFailedView.setVisibility(View.GONE);
                    sentValue.sendingView.setVisibility(View.VISIBLE);
                    sentValue.receiptsView.setVisibility(View.GONE);
                    setEncryptedIcon(sentValue.burnButton, currentType, msg);
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingView
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.sentFailedView.setVisibility(View.GONE);
                    sentValue.sendingView.setVisibility(View.GONE);
                    if ("burn_after_read".equals(msg.getDestroy())) {
                        if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                            sentValue.receiptsView.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.recv_receipts));
                            } else if ("peer_read".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.read_receipts));
                            } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.destroy_receipts));
                            } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.remote_destroy_status));
                            } else {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.sent_receipts));
                            }
                            setEncryptedIcon(sentValue.burnButton, currentType, msg);
                        } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                            sentValue.receiptsView.setVisibility(View.VISIBLE);
                            if ("on_destroy".equals(msg.getStatus())) {
                                if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_destroy));
                                } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_destroy));
                                } else {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_undestroy));
                                }
                            } else {
                                if ("read".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_unburn));
                                } else if ("someone_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_burn));
                                } else if ("all_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_burn));
                                } else {
                                    sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_burn));
                                }
                                setEncryptedIcon(sentValue.burnButton, currentType, msg);
                            }
                            sentValue.receiptsView.setTag(msg);
                        } else {
                            sentValue.receiptsView.setVisibility(View.GONE);
                        }
                    } else if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                        sentValue.receiptsView.setVisibility(View.VISIBLE);
                        // getStatus and getReadStatus are compared with equals on the value, so
                        // both must be non-null in this branch. "on_destroy" wins unless the read
                        // status is already "remote_destory_status".
                        if (msg.getStatus().equals("on_destroy") && !msg.getReadStatus().equals("remote_destory_status")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.on_remote_destroy));
                        } else if (msg.getReadStatus().equals("peer_received")) {
                            // For an unstable-chat privacy message, the "peer_received" text is
                            // not set and the view keeps its previous text.
                            if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy()) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.recv_receipts));
                            }
                        } else if (msg.getReadStatus().equals("peer_read")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.read_receipts));
                        } else if (msg.getReadStatus().equals("peer_destroyed")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.destroy_receipts));
                        } else if (msg.getReadStatus().equals("remote_destory_status")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.remote_destroy_status));
                        } else {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.sent_receipts));
                        }
                    } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                        sentValue.receiptsView.setVisibility(View.VISIBLE);
                        if (msg.getStatus().equals("on_destroy")) {
                            if (msg.getReadStatus().equals("someone_remote_destroyed")) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_destroy));
                            } else if (msg.getReadStatus().equals("all_remote_destroyed")) {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_destroy));
                            } else {
                                sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_undestroy));
                            }
                        } else if (msg.getReadStatus().equals("read")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_unread));
                        } else if (msg.getReadStatus().equals("someone_read")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_read));
                        } else if (msg.getReadStatus().equals("all_read")) {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.all_read));
                        } else {
                            sentValue.receiptsView.setText(ResourceUtils.getString(context, R.string.someone_read));
                        }
                        sentValue.receiptsView.setTag(msg);
                    } else {
                        sentValue.receiptsView.setVisibility(View.GONE);
                    }
                }
                bindSecurityIcons(msg, sentValue.securityView, sentValue.attentionView);
                if (isSelectMode()) {
                    updateSelectIcon(sentValue, isSelected(msg));
                    sentValue.rootLayout.setOnClickListener(selectClickListener);
                    sentValue.rootLayout.setTag(msg);
                    sentValue.selectIcon.setVisibility(View.VISIBLE);
                    clearTouchListeners(sentValue.burnLayout, sentValue.receiptsView, sentValue.sentFailedView);
                } else {
                    sentValue.rootLayout.setOnClickListener(null);
                    sentValue.rootLayout.setClickable(false);
                    sentValue.selectIcon.setVisibility(View.GONE);
                    sentValue.selectIcon.setSelected(false);
                    // Outside select mode only the receipt text gets a handler. The burn content
                    // layout and the resend icon get none here.
                    if (contentClickListener != null) {
                        sentValue.receiptsView.setOnClickListener(contentClickListener);
                        sentValue.receiptsView.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentValue.iconView, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.iconView.setVisibility(View.GONE);
                } else {
                    sentValue.iconView.setVisibility(View.VISIBLE);
                }
                sentValue.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentValue.burnLayout.setTag(msg);
                sentValue.sentFailedView.setTag(msg);
                break;
            }
            // 分享卡片
            case 47: {
                SendUnknownHolder receivedDigestHolder = (SendUnknownHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // Share cards never enter select mode: the selection column is always hidden and
                // unselected.
                receivedDigestHolder.selectIcon.setVisibility(View.GONE);
                receivedDigestHolder.selectIcon.setSelected(false);
                receivedDigestHolder.contentText.setText(msg.getContent());
                receivedDigestHolder.contentText.setTextColor(ContextCompat.getColor(context, R.color.gray_99));
                receivedDigestHolder.contentText.setTag(msg);
                bindAvatar(receivedDigestHolder.iconView, sender, isUnstableChat, receivedDigestHolder);
                if (longClickListener != null) {
                    receivedDigestHolder.contentText.setOnLongClickListener(longClickListener);
                }
                if (avatarLongClickListener2 != null) {
                    receivedDigestHolder.iconView.setOnLongClickListener(avatarLongClickListener2);
                }
                if (msg.getSecurity().equals("encryption")) {
                    receivedDigestHolder.securityBottomView.setVisibility(View.VISIBLE);
                } else {
                    receivedDigestHolder.securityBottomView.setVisibility(View.GONE);
                }
                receivedDigestHolder.timeBottomView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                break;
            }
            // 收到的DLP消息
            case 48: {
                ReceivedChatViewHolder burnLeftViewHolder = (ReceivedChatViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                // The holder binds its own DLP content. bindMessageBase then applies the shared
                // parts.
                burnLeftViewHolder.bindReceivedMsgDLP(isUnstableChat, msg);
                bindQuotedMessage(burnLeftViewHolder, msg);
                break;
            }
            case 49: {
                final RedPacketViewHolder sentValue = (RedPacketViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindRedPacketHolder(msg, sentValue, UserManager.getInstance().getUserMe());
                bindReplyView(sentValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.redPacketIcon.setVisibility(View.GONE);
                } else {
                    sentValue.redPacketIcon.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 50: {
                ReceivedLocationViewHolder receivedLocationHolder = (ReceivedLocationViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindRedPacketMessage(msg, receivedLocationHolder, UserManager.getInstance().getUserMe());
                bindSenderName(msg, getSenderUser(msg), receivedLocationHolder.nicknameText);
                bindReplyView(receivedLocationHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    receivedLocationHolder.redPacketIcon.setVisibility(View.GONE);
                } else {
                    receivedLocationHolder.redPacketIcon.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 签到
            case 51: {
                SignedTextViewHolder signedTextHolder = (SignedTextViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // getSenderUser must return non-null here, since getNickName is called directly.
                signedTextHolder.nameView.setText(sender.getNickName());
                signedTextHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                bindSignInMessage(signedTextHolder, msg, sender, isUnstableChat);
                break;
            }
            case 52: {
                SendSignHolder signedImageHolder = (SendSignHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                signedImageHolder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // The signed image row is always bound with the current user, not the message
                // sender.
                bindSignInMessage(signedImageHolder, msg, UserManager.getInstance().getUserMe(), isUnstableChat);
                break;
            }
            // 未读消息分隔条
            case 53: {
                ((HintHolder) holder).history_msg_txt.setText(ResourceUtils.getString(context, R.string.lng_message_unread_banner_title));
                break;
            }
            // Unlisted view types bind nothing beyond the shared steps above the switch.
            default:
                break;
        }
    }

    private View.OnClickListener openTranslateSendListener = null;

    /**
     * Adds file-transfer state text, a progress bar and percent text. updateUploadProgress drives
     * them for FileRightHolder.
     * Shared base for the left and right file rows. It exposes the progress bar and text views
     * that the download payload updates.
     */
    public class FileBaseViewHolder extends BaseMessageViewHolder {
        public ProgressBar progressBar;
        public TextView fileStateText;
        protected TextView progressText;

        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressText;
        }

        private FileBaseViewHolder(View itemView, int message_type) {
            super(itemView, message_type);
        }
    }

    /**
     * Holder for a centred time tip row between messages.
     */
    class TimeTipHolder extends MessageViewHolder {

        //tip
        private TextView tipText;

        private TimeTipHolder(View view, int type) {
            super(view, type);
        }
    }

    /**
     * This holder shows system tip rows for red-packet events, screenshot notices and
     * translation-failure prompts.
     */
    class ScreenshotTipViewHolder extends MessageViewHolder {
        private TextView contentText;

        private void bindMessage(ChatMessage message) {
            String str;
            // The timestamp must be a numeric string of epoch milliseconds; anything else makes
            // Long.parseLong throw outside any try block.
            String timeStr = DateUtils.getMDHM(Long.parseLong(message.getTimestamp()));
            User user = null;
            GroupUser groupUser = null;
            // Holders are recycled, so the click listener is cleared on every bind; only the
            // translate tip below sets one again.
            contentText.setOnClickListener(null);

            // The message type must be non-null, since equals is called on it directly.
            if (message.getType().equals("tips_redpocket")) {
                contentText.setText(RedPacketMessageManager.newInstance().getTipsContent(message, group, contentText.getContext()));

            } else if (message.getContent() != null && "send_message".equals(message.getDir())) {
                String content = ResourceUtils.getString(context, R.string.new_screenshot_hint, ResourceUtils.getString(context, R.string.you), timeStr);
                contentText.setText(content);
            } else if (message.getContent() != null && "recv_message".equals(message.getDir())) {
                // Single and unstable chats resolve the sender from contacts, and group chats
                // resolve it from the group members. Other chat types leave both null.
                if ("single".equals(message.getChatType()) || "unstable".equals(message.getChatType())) {
                    user = UserManager.getInstance().getUserIncontacters(message.getFrom());
                } else if ("group".equals(message.getChatType())) {
                    // In group chats the adapter's group must be set.
                    groupUser = group.getMemberByJID(message.getFrom());
                }
                // The received content is matched against the localized resource strings, so only
                // a content equal to that exact text gets a reformatted notice. Any other content
                // is shown as it is.
                if (ResourceUtils.getString(context, R.string.you_recv_a_screenshot_single).equals(message.getContent())
                        || ResourceUtils.getString(context, R.string.you_recv_a_screenshot_unstable).equals(message.getContent())) {
                    if (null != user) {
                        try {
                            String content = ResourceUtils.getString(context, R.string.new_screenshot_hint, user.getDisplayName(), timeStr);
                            contentText.setText(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (ResourceUtils.getString(context, R.string.you_recv_a_screenshot_burn).equals(message.getContent())) {
                    if (null != user) {
                        String content = ResourceUtils.getString(context, R.string.screenshot_burn, user.getDisplayName(), timeStr);
                        contentText.setText(content);
                    } else if (null != groupUser) {
                        String content = ResourceUtils.getString(context, R.string.screenshot_burn, groupUser.getDisplayName(), timeStr);
                        contentText.setText(content);
                    }
                } else if (ResourceUtils.getString(context, R.string.you_recv_a_screenshot_group).equals(message.getContent())) {
                    if (null != groupUser) {
                        String content = ResourceUtils.getString(context, R.string.new_screenshot_hint, groupUser.getDisplayName(), timeStr);
                        contentText.setText(content);
                    } else {
                        // Not a known group member: resolve the sender from the resource part of the JID
                        try {
                            String from = message.getFrom();
                            // Only the segment after the last "/" is used, so "a/b" yields "b"; a
                            // sender with no "/" is passed on whole.
                            String[] fromSplites = from.split("/");
                            String name = StringUtils.getUserNameByJid(fromSplites[fromSplites.length - 1]);
                            // Any failure in this lookup, including a user that cannot be
                            // resolved, lands in the catch and blanks the text.
                            User u = UserManager.getInstance().getUserByNameFromLoacl(name);
                            String content = ResourceUtils.getString(context, R.string.new_screenshot_hint, u.getDisplayName(), timeStr);
                            contentText.setText(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The text is cleared so a recycled view does not keep showing the
                            // previous message's tip.
                            contentText.setText("");
                        }
                    }
                } else {
                    str = message.getContent();
                    contentText.setText(str);
                }
            } else if (message.getContent() != null && "translate_tips".equals(message.getDir())) {
                String tips = ResourceUtils.getString(context, R.string.lng_aitranslate_state_fail_1);
                String open = ResourceUtils.getString(context, R.string.lng_setting_general_aitranslate_start);
                SpannableString content = new SpannableString(tips + " " + open);
                // The colour span covers only the trailing "open" label. For example, tips of 10
                // chars and open of 4 give a 15-char string, and chars 11 to 15 are coloured.
                content.setSpan(new ForegroundColorSpan(chatActivity.getContext().getResources().getColor(R.color.blue_bonchat)),
                        content.length() - open.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only translate tips are clickable, and the click runs the externally supplied
                // open-translation listener.
                contentText.setOnClickListener(openTranslateSendListener);
                contentText.setText(content);
            }
        }

        private ScreenshotTipViewHolder(View view, int type) {
            super(view, type);
        }
    }

    class CallMessageHolder extends BaseMessageViewHolder {

        private ImageView securityView;
        private ImageView callView;
        private ImageView iconView;
        private TextView timeView;
        private TextView callTitleView;
        private View callLayout;

        public CallMessageHolder(View rootView, int viewOfBelongsTo) {
            super(rootView, viewOfBelongsTo);
        }
    }

    /**
     * Extends MessageViewHolder directly, not ChatViewHolder, so it has no quote header fields.
     */
    class BurnMessageHolder extends MessageViewHolder {

        private TextView timeView;
        private TextView receiptsView;
        private TextView burnTitleView;
        private ImageView securityView;
        private ImageView sendingView;
        private ImageView burnButton;
        private ImageView attentionView;
        private ImageView iconView;
        private ImageView sentFailedView;
        private LinearLayout burnLayout;
        private ImageView receiptsIconView;

        private BurnMessageHolder(View rootView, int viewOfBelongsTo) {
            super(rootView, viewOfBelongsTo);
        }
    }

    /**
     * Like BurnMessageHolder, it extends MessageViewHolder rather than ChatViewHolder.
     */
    class ArticleViewHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleViewHolder(View rootView, int viewOfBelongsTo) {
            super(rootView, viewOfBelongsTo);
        }
    }

    /**
     * Mutable mode shared by reference, so a change is seen by everyone holding this instance; it
     * starts at 0.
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


    private ItemClickListener leftAvatarClickListener = null;

    private ItemClickListener deleteListener = null;

    private HashMap<String, ChatMessage> messageMap;

    private SparseArray<String> deleteProhibitedIds;

    private String keyword = "";




    Drawable audioDrawableLeft = null;

    Drawable audioAnimLeft = null;

    HashMap<String, Integer> indexMap = new HashMap<>();

    /**
     * Keyed by string; entries stay until they are removed.
     */
    private HashMap<String, ThumbLoadFailed> thumbLoadFailedMap = new HashMap<>();

    public int counter = 0;

    private Set<String> idSet = new HashSet<>();

    /**
     * Fixed at construction from the context's density, so later density changes do not update
     * them.
     */
    private final int avatarSize;

    private SparseArray<String> pathStrings;

    private AKTopic topic;

    /**
     * groupOrSessionBean is cast to Group only when chatType is "group", so it must be a Group
     * then or the cast throws. For other chat types group stays null, and buildSenderName falls
     * back to the organisation-qualified name.
     */
    public MessageListAdapter(IBaseActivity activity, List<ChatMessageItem> messages_items, String chatType, Object
            groupOrSessionBean, PullDownList recyclerView) {
        this.messageItems = messages_items;
        this.chatActivity = activity;
        this.context = activity.getContext();
        this.chatType = chatType;
        if ("group".equals(chatType))
            this.group = (Group) groupOrSessionBean;
        // Sizes are converted once from dp to px with the context's density: 50 dp for the avatar,
        // 30 dp for the minimum image height.
        this.avatarSize = ValueConvertUtils.dipToPX(context, 50.0F);
        this.minDisplayImgHeight = ValueConvertUtils.dipToPX(context, 30.0F);
        this.minDisplayImgWidth = ValueConvertUtils.dipToPX(context, 30.0F);
        this.defaultAvatarSize = avatarSize;
        this.avatarWidth = ValueConvertUtils.dipToPX(context, 0.0F);
        this.topPaddingPx = ValueConvertUtils.dipToPX(context, 0.0F);
        this.bottomPaddingPx = ValueConvertUtils.dipToPX(context, 0.0F);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screenWidth = ScreenUtils.screenWidth();
        this.recyclerView = recyclerView;
    }

    /**
     * get mimo talk message icon
     *
     * @param msg message
     * @return resId
     */
    private int getMimoTalkIcon(ChatMessage msg) {
        String mimoTalkChatType = msg.getMimoTalkChatType();
        if ("mimo_wechat".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_wechat;
        } else if ("mimo_sms".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_sms;
        } else if ("mimo_email".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_email;
        } else if ("mimo_thuraya".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg__thuraya;
        } else if ("mimo_bd".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_big_dipper;
        } else if ("mimo_whatsapp".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_whatsapp;
        }
        return -1;
    }

    /**
     * Looks up each child once so binding does not repeat findViewById. Views missing from the
     * inflated layout leave their fields null. The tag lets the holder be read back from the view.
     */
    private LeftFileViewHolder createRecvVideoHolder(View view, int viewType) {
        LeftFileViewHolder holder = new LeftFileViewHolder(view, viewType);
        // The first four ids fill the shared quote (reply) header fields, as in the other create
        // methods.
        holder.refHeadView = view.findViewById(R.id.ref_head);
        holder.quotePicView = view.findViewById(R.id.reply_pic);
        holder.quoteSenderName = view.findViewById(R.id.reply_name);
        holder.quoteContentText = view.findViewById(R.id.et_expandable_text);

        holder.rootView = view.findViewById(R.id.layout_left_video_bg);
        holder.nameView = (TextView) view.findViewById(R.id.msg_nickname_video);
        holder.avatarView2 = view.findViewById(R.id.iv_icon);
        holder.imageView = view.findViewById(R.id.iv_left_video_thumb);
        holder.securityIcon = view.findViewById(R.id.security_img);
        holder.attentionView = view.findViewById(R.id.atten_msg_img);

        holder.timeView = view.findViewById(R.id.btn_left_time);
        holder.failedIcon = view.findViewById(R.id.unread_videomsg_img);
        holder.footerText = view.findViewById(R.id.only_read_status);
        view.setTag(holder);
        return holder;
    }

    /**
     * Positions the time label relative to the image in one of three layouts. Both views must sit
     * in the same RelativeLayout, because their params are cast to RelativeLayout.LayoutParams,
     * and imgBtn needs an id for RIGHT_OF and BELOW to resolve. Holders are recycled, so every
     * branch clears the rules the other branches set; addRule(verb, 0) removes a rule.
     */
    private void setTimeLayoutParams(View timeLayoutView, int[] wh, boolean hasOtherView, View imgBtn, boolean isOnlyChild, boolean sendMsg) {
        RelativeLayout.LayoutParams timeLayoutParams = (RelativeLayout.LayoutParams) timeLayoutView.getLayoutParams();
        RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) imgBtn.getLayoutParams(); //imageview
        // With another view present, ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM are cleared first,
        // so the bottom-right pinning from the other layouts cannot hold the label in place.
        if (hasOtherView) {
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            if (isOnlyChild) {
                // When isFirstNotLess(wh) holds, the label goes to the right of the image with
                // both vertically centred. Otherwise it goes below the image with both
                // horizontally centred.
                if (isFirstNotLess(wh)) {
                    timeLayoutParams.addRule(RelativeLayout.RIGHT_OF, imgBtn.getId());
                    timeLayoutParams.addRule(RelativeLayout.BELOW, 0);

                    timeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    timeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    timeLayoutParams.leftMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_with_bg_small) :
                            context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_with_bg_small);
                    timeLayoutParams.topMargin = 0;
                    timeLayoutParams.rightMargin = 0;
                    timeLayoutParams.bottomMargin = 0;
                    imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                } else {
                    timeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    timeLayoutParams.addRule(RelativeLayout.BELOW, imgBtn.getId());

                    timeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    timeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    timeLayoutParams.leftMargin = 0;
                    timeLayoutParams.topMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_with_bg) :
                            context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_with_bg);
                    timeLayoutParams.rightMargin = 0;
                    timeLayoutParams.bottomMargin = 0;
                    imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }
                // CENTER_IN_PARENT centres on both axes, so it is cleared here to keep the
                // single-axis centring set above.
                imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            } else {
                imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);

                timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                timeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                timeLayoutParams.addRule(RelativeLayout.BELOW, 0);
                timeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                timeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                timeLayoutParams.leftMargin = 0;
                timeLayoutParams.topMargin = 0;
                timeLayoutParams.rightMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_with_bg_normal) :
                        context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_with_bg_normal);
                timeLayoutParams.bottomMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_with_bg) :
                        context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_with_bg);
            }
        } else {
            imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            timeLayoutParams.leftMargin = 0;
            timeLayoutParams.topMargin = 0;
            timeLayoutParams.bottomMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_without_bg) :
                    context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_without_bg);
            timeLayoutParams.rightMargin = sendMsg ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_without_bg) :
                    context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_without_bg);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            timeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            timeLayoutParams.addRule(RelativeLayout.BELOW, 0);
            timeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            timeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        }
    }

    private Bitmap getPlaceholderBitmap() {
        return GlideImageManager.getInstance().getPlaceHolderImg(context);
    }

    /**
     * Fills a ReceiptViewHolder from the vote layout: subject and first two options go to
     * contentText, extraText and footerText.
     */
    private ReceiptViewHolder createRecvVoteHolder(View view, int viewType) {
        ReceiptViewHolder holder = new ReceiptViewHolder(view, viewType);
        /**reply */
        holder.refHeadView = view.findViewById(R.id.ref_head);
        holder.quotePicView = view.findViewById(R.id.reply_pic);
        holder.quoteSenderName = view.findViewById(R.id.reply_name);
        holder.quoteContentText = view.findViewById(R.id.et_expandable_text);
        holder.avatarView3 = view.findViewById(R.id.iv_icon);
        holder.failedIcon = view.findViewById(R.id.security_img);
        holder.attentionImageView = view.findViewById(R.id.atten_msg_img);
        holder.nameView = view.findViewById(R.id.msg_nickname_txt);
        holder.contentText = view.findViewById(R.id.tv_vote_subject);
        holder.extraText = view.findViewById(R.id.tv_vote_op1);
        holder.footerText = view.findViewById(R.id.tv_vote_op2);
        holder.timeView = view.findViewById(R.id.timestamp_txt);
        holder.cardView = view.findViewById(R.id.card_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Only a positive width is applied; 0 or a negative value leaves the view's current width. The
     * same array is returned for chaining, e.g. wh = {240, 180} sets the width to 240 px.
     */
    private int[] setViewWidth(View view, int[] wh) {
        if (wh[0] > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = wh[0];
            view.setLayoutParams(lp);
        }
        return wh;
    }

    /**
     * In a group with a known user, the name is resolved through the group's member record.
     * Otherwise, including a null user, the organisation-qualified name is used.
     */
    private SpannableString buildSenderName(@Nullable User u) {
        if (group != null && u != null) {

            return SpannableString.valueOf(UserNameUtils.getUserDisplayNameWithGroupProhibit(group.getMemberByName(u.getName()), group));
        } else {
            return new SpannableString(UserNameUtils.getUserDisplayNameWithOrg(u));
        }
    }

    /**
     * The playback state views are bound here; the layout must provide rl_right_audio and
     * btn_right_audio.
     */
    private AudioMessageHolder createAudioHolder(View view, int viewType) {
        AudioMessageHolder holder = new AudioMessageHolder(view, viewType);
        /**reply*/
        holder.refHeadView = view.findViewById(R.id.ref_head);
        holder.quotePicView = view.findViewById(R.id.reply_pic);
        holder.quoteSenderName = view.findViewById(R.id.reply_name);
        holder.quoteContentText = view.findViewById(R.id.et_expandable_text);

        holder.audioLayout = view.findViewById(R.id.rl_right_audio);
        holder.iconView = view.findViewById(R.id.iv_icon);
        holder.fileName = view.findViewById(R.id.receipts_txt);
        holder.audioButton = view.findViewById(R.id.btn_right_audio);
        holder.errorIcon = view.findViewById(R.id.sent_failed_img);
        holder.downloadIcon = view.findViewById(R.id.sending_progress_img);

        holder.securityView = view.findViewById(R.id.security_img);
        holder.attentionView = view.findViewById(R.id.atten_msg_img);
        holder.timeText = view.findViewById(R.id.btn_right_time);
        holder.playIcon = view.findViewById(R.id.receipts_icon);

        view.setTag(holder);
        return holder;
    }

    /**
     * A new drawable is loaded on each call and replaces the one held in audioPlayDrawable.
     */
    private Drawable getAudioRightDrawable() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.audio_play_anim_right);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        this.audioPlayDrawable = drawable;
        return drawable;
    }

    /**
     * Same as createBurnHolder, but also binds receiptsIconView; the layout must contain
     * receipts_icon.
     */
    private BurnMessageHolder createBurnHolderWithReceipts(View view, int viewType) {

        BurnMessageHolder holder = new BurnMessageHolder(view, viewType);
        holder.iconView = view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.burnButton = (ImageView) view.findViewById(R.id.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(R.id.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(R.id.new_burn_right_view);
        holder.sentFailedView = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.sendingView = (ImageView) view.findViewById(R.id.sending_progress_img);

        holder.securityView = (ImageView) view.findViewById(R.id.security_img);
        holder.attentionView = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeView = (TextView) view.findViewById(R.id.btn_right_time);
        holder.receiptsIconView = view.findViewById(R.id.receipts_icon);
        view.setTag(holder);
        return holder;
    }

    /**
     * Visible only when an attachment exists and is read-only; a null attachment gives GONE.
     */
    private void updateReadOnlyStatus(TextView tv, ChatMessage message) {
        tv.setVisibility(message.getAttachment() != null && message.getAttachment().isReadOnly() ? View.VISIBLE : View.GONE);
    }

    /**
     * Loaded once and cached in audioAnimRight3, so later calls return the same instance.
     */
    private Drawable getAudioRightAnim() {
        if (audioAnimRight3 != null) return audioAnimRight3; else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.audio_animation_list_right_3);
            // Resource drawables start with empty bounds; sizing them to the minimum width and
            // height gives them an area to draw in.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            this.audioAnimRight3 = drawable;
            return drawable;
        }
    }

    private CallMessageHolder createCallHolder(View view, int viewType) {
        CallMessageHolder holder = new CallMessageHolder(view, viewType);
        holder.iconView = view.findViewById(R.id.iv_icon);
        holder.callView = (ImageView) view.findViewById(R.id.btn_right_call);
        holder.callTitleView = (TextView) view.findViewById(R.id.right_call_title);
        holder.securityView = (ImageView) view.findViewById(R.id.security_img);
        holder.timeView = (TextView) view.findViewById(R.id.btn_right_time);
        holder.callLayout = view.findViewById(R.id.right_call_view);
        view.setTag(holder);
        return holder;

    }

    /**
     * The name is shown only when from differs from with and the chat type is not "unstable";
     * otherwise the view is GONE. msg.getFrom() must not be null.
     */
    private void bindSenderName(ChatMessage msg, User u, TextView tv) {
        boolean isSendMsgBox = !msg.getFrom().equals(msg.getWith()) && !"unstable".equals(msg.getChatType());
        if (isSendMsgBox) {
            tv.setText(buildSenderName(u));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * get message 's sender user
     *
     * @param msg message
     * @return User 's sender user
     */
    @Nullable
    private User getSenderUser(ChatMessage msg) {
        if (msg == null) {
            Log.w("MessageListAdapter", "msg is null,return null:u");
            return null;
        }
        String fromUid = UserManager.getInstance().getUserNameByJid(msg.getFrom());
        // When both the sender and the conversation partner are the current user, the private
        // cloud user stands in as sender instead of a name lookup.
        if (UserManager.getInstance().isUserMebyJID(fromUid)
                && UserManager.getInstance().isUserMebyJID(msg.getWith())) {
            return UserManager.getInstance().getPrivateCloud();
        } else {
            return UserManager.getInstance().getUserInfoByName(fromUid, false, true);
        }
    }

    /**
     * receiptsIconView stays null in holders from this method, so binding code must not assume it
     * is set.
     */
    private BurnMessageHolder createBurnHolder(View view, int viewType) {
        BurnMessageHolder holder = new BurnMessageHolder(view, viewType);
        holder.iconView = view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.burnButton = (ImageView) view.findViewById(R.id.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(R.id.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(R.id.new_burn_right_view);
        holder.sentFailedView = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.sendingView = (ImageView) view.findViewById(R.id.sending_progress_img);

        holder.securityView = (ImageView) view.findViewById(R.id.security_img);
        holder.attentionView = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeView = (TextView) view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    private void updateVideoTextViews(TextView nameView, ImageView avatarView, ChatMessage msg, String nickname, boolean needFrom) {
        // Passes the same view for both avatar slots of bindReceiptsView.
        bindReceiptsView(nameView, avatarView, avatarView, msg, nickname, needFrom);
    }

    /**
     * The time view is hidden first, so a recycled holder never keeps a stale id. Unknown card
     * types leave the content text unchanged and the time view hidden.
     */
    private void bindCardInfo(IMMessage.CardInfo cardInfo, TextView contentView, TextView timeView) {
        String cardType = cardInfo.cardType;
        timeView.setVisibility(View.GONE);
        int stringId = -1;
        if ("single".equals(cardType)) {
            stringId = R.string.user_card;
        } else if ("group".equals(cardType)) {
            stringId = R.string.group_card;
        } else if ("channel".equals(cardType)) {
            stringId = R.string.channel_card;
        } else if ("bot".equals(cardType)) {
            stringId = R.string.bot_card;
        }
        if (stringId != -1) {
            contentView.setText(ResourceUtils.getString(context, stringId));
            // The id is shown only for a known card type and only when it is non-empty.
            if (!TextUtils.isEmpty(cardInfo.akeyId)) {
                timeView.setText(cardInfo.akeyId);
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ItemClickListener replyClickListener = null;

    private ItemClickListener videoClickListener = null;


    /**
     * Message unique id to the last progress value passed to updateItemWhenSendingFile. It is used
     * only to skip repeated values.
     */
    HashMap<String,Integer> idIndex = new HashMap<String,Integer>();

    class SendTextHolder extends BaseMessageViewHolder {
        //right
        private ImageView iconView;
        private TextView receiptsText;
        private TextView mimoSenderView;
        private EmojiconTextView contentText;
        private ImageView sentFailedIcon;
        private ImageView sendingProgressIcon;
        private ImageView securityBottomIcon;
        private TextView timeRightView;
        private TextView timeBottomView;
        private ImageView securityIcon;
        private ImageView attentionView;
        private ImageView mimoTypeView;
        private RelativeLayout contentLayout;
        private LinearLayout aiTagLayout;
        private ImageView receiptsIconRight;
        private ImageView receiptsIconBottom;
        private View contentTranslateLayout;
        private TextView contentTranslateText;

        private SendTextHolder(View convertView, int msgType) {
            super(convertView,msgType);
        }

    }

    /**
     * File holder that takes both DownloadInfo and ProgressUpdate payloads.
     */
    class FileRightHolder extends FileBaseViewHolder{

        private ImageView thumbView;
        private ImageView avatarView5;
        private TextView nameView;
        private TextView timeView;
        private View layoutA,layoutB;
        private View layoutC;
        private View layoutD;
        private View layoutE;
        private ImageView sendIconView;
        private ImageView downloadIconView;
        private ImageView statusIconView;
        private TextView statusView;
        private TextView speedTextView;
        private TextView sizeTextView;
        private ImageView lockIconView;
        private LinearLayout infoLayout;
        private ImageView typeIconView;

        private FileRightHolder(View convertView, int msgType) {
            super(convertView, msgType);
        }
    }

    /**
     * Holder for a sign row; selection support comes from SelectableViewHolder.
     */
    class SendSignHolder extends SelectableViewHolder {



        //time_tip
        private TextView timeView;

        public SendSignHolder(View convertView, int msgType) {
            super(convertView, msgType);

        }
    }

    class SendUnknownHolder extends MessageViewHolder {



        //right
        private ImageView iconView;
        private TextView contentText;
        private ImageView securityBottomView;
        private TextView timeBottomView;

        public SendUnknownHolder(View convertView, int msgType) {
            super(convertView,msgType);
        }


    }

    class SendVideoViewHolder extends BaseMessageViewHolder {
        //right
        private ImageView iconView;
        private TextView receiptsText;
        private ImageView videoThumbView;
        private ImageView sentFailedIcon;
        private ImageView sendingProgressIcon;
        private TextView progressText;
        private View videoBgLayout;
        private ImageView securityIcon;
        private TextView timeView;
        private ImageView attentionView;
        private TextView onlyReadStatusView;
        private ImageView receiptsIconView;


        private SendVideoViewHolder(View convertView, int msgType) {
            super(convertView,msgType);
        }


    }

    /**
     * Holder for image bubbles. It is one of the row types that receive ProgressUpdate payloads.
     */
    class ImageBubbleHolder extends BaseMessageViewHolder {
        private RelativeLayout overlayLayout;
        private View contentView2;
        private ImageView imageView;
        private TextView textView;
        private ImageView iconView;
        private ImageView iconView1;
        private ImageView iconView2;
        private ImageView iconView3;
        private ImageView iconView4;
        private TextView percentView2;
        private LinearLayout infoLayout;
        private TextView percentView;
        private ImageView leftIconView;
        private TextView progressTextView;

        private ImageBubbleHolder(View convertView, int msgType) {
            super(convertView,msgType);

        }

		private TextView sizeView;

        private ImageView firstImageView;

    }

    //******************************function

    private FileRightHolder createFileHolder(View convertView, int msgType) {

        FileRightHolder holder = new FileRightHolder(convertView,msgType);
        // The first four lookups fill the quoted-reply header fields declared on the base holder.
        // createImageHolder, createSendTextHolder and createSendVideoHolder repeat them.
        holder.refHeadView = convertView.findViewById(R.id.ref_head);
        // findViewById returns null if the layout lacks this id, and any later use of the field
        // then throws NullPointerException.
        holder.quotePicView = (ImageView) convertView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(R.id.et_expandable_text);
        holder.typeIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.thumbView = (ImageView) convertView.findViewById(R.id.right_file_icon);
        // Fields are matched to layout ids as written here. When changing the layout, go by these
        // ids, not the field names.
        holder.nameView = (TextView) convertView.findViewById(R.id.rightfile_receipts_txt);
        holder.timeView = (TextView) convertView.findViewById(R.id.right_filename);
        holder.statusView = (TextView) convertView.findViewById(R.id.right_filesize);
        holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.btn_right_file);
        holder.sizeTextView = (TextView) convertView.findViewById(R.id.btn_right_time);
        holder.avatarView5 = (ImageView) convertView.findViewById(R.id.rightfile_sent_failed_img);
        holder.statusIconView = (ImageView) convertView.findViewById(R.id.rightfile_sending_progress_img);
        holder.sendIconView = (ImageView) convertView.findViewById(R.id.rightfile_security_img);
        holder.downloadIconView = (ImageView) convertView.findViewById(R.id.atten_msg_img);
        holder.fileStateText = (TextView) convertView.findViewById(R.id.right_filestate);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.right_download_progress);
        holder.progressText = (TextView) convertView.findViewById(R.id.right_download_progress_txt);
        holder.speedTextView = (TextView) convertView.findViewById(R.id.only_read_status);
        holder.lockIconView = (ImageView) convertView.findViewById(R.id.receipts_icon);
        holder.layoutA = convertView.findViewById(R.id.file_download_btn);
        holder.layoutB= convertView.findViewById(R.id.file_save_btn);
        holder.layoutC = convertView.findViewById(R.id.file_open_btn);
        holder.layoutD = convertView.findViewById(R.id.file_download_layout);
        holder.layoutE = convertView.findViewById(R.id.file_btn_layout);
        // The row view keeps its holder as its tag, so later code can get the looked-up views back
        // without another findViewById.
        convertView.setTag(holder);
        return holder;
    }

    //------------------------------Receipts

    private void bindReceipts(TextView textView,ImageView imageView,ChatMessage msg,boolean isWhite){
        // Passes one ImageView as both the read and the unread icon, and uses the message's peer
        // (getWith) as the receiver checked by bindReceiptsView.
        bindReceiptsView(textView,imageView,imageView,msg,msg.getWith(),isWhite);

    }

    private void setEncryptedIcon(ImageView imageView, String msgType, ChatMessage msg) {
        String destroy = msg.getDestroy();

        // Burn-after-read takes precedence over the message type. Within it, antiShot == 1 selects
        // the no-screenshot icon, and a missing attachment falls back to the plain burn icon.
        if ("burn_after_read".equals(destroy)) {
            if (null!=msg.getAttachment()){
                if (msg.getAttachment().getAntiShot()==1){
                    imageView.setImageResource(R.drawable.ic_encrypted_noshot);
                }else {
                    imageView.setImageResource(R.drawable.ic_encrypted_burn);
                }
            }else {
                imageView.setImageResource(R.drawable.ic_encrypted_burn);
            }

        }else if("video".equals(msgType)){
            imageView.setImageResource(R.drawable.ic_encrypted_video);
        }else if("audio".equals(msgType)){
            imageView.setImageResource(R.drawable.ic_encrypted_audio);
        }else if("file".equals(msgType)){
            imageView.setImageResource(R.drawable.ic_encrypted_file);
        }else if("image".equals(msgType)){
            imageView.setImageResource(R.drawable.ic_encrypted_img);
        }else{
            imageView.setImageResource(R.drawable.ic_encrypted_txt);
        }
    }

    /**
     * Lint warning about touch listeners without performClick is silenced for this method.
     */
    @SuppressLint("ClickableViewAccessibility")
    private ImageBubbleHolder createImageHolder(View convertView, int msgType) {

        ImageBubbleHolder holder = new ImageBubbleHolder(convertView,msgType);
        holder.refHeadView = convertView.findViewById(R.id.ref_head);
        holder.quotePicView = (ImageView) convertView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(R.id.et_expandable_text);
        // Background container of the right-hand image bubble.
        holder.contentView2 = convertView.findViewById(R.id.layout_right_image_bg);
        holder.leftIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.progressTextView = (TextView) convertView.findViewById(R.id.receipts_txt);
        holder.imageView = (ImageView) convertView.findViewById(R.id.iv_right_image_thumb);
        holder.iconView1 = (ImageView) convertView.findViewById(R.id.sent_failed_img);
        holder.iconView2 = (ImageView) convertView.findViewById(R.id.sending_progress_img);
        holder.iconView3 = (ImageView) convertView.findViewById(R.id.security_img);
        holder.percentView2 = (TextView) convertView.findViewById(R.id.progress_txt);
        holder.textView = (TextView) convertView.findViewById(R.id.btn_right_time);
        holder.iconView4 = (ImageView) convertView.findViewById(R.id.atten_msg_img);
        holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_msg_time);
        // Root layout of the image row, held as a RelativeLayout.
        holder.overlayLayout = (RelativeLayout) convertView.findViewById(R.id.rl_img_root);
        holder.percentView = (TextView) convertView.findViewById(R.id.only_read_status);
        holder.iconView = (ImageView) convertView.findViewById(R.id.receipts_icon);

        convertView.setTag(holder);
        return holder;

    }

    /**
     * 阅读回执
     */
    private void bindReceiptsView(TextView tv, ImageView receiptsReadIcon, ImageView receiptsUnreadIcon, ChatMessage msg, String to, boolean isWhite){
        // Receipt text follows a fixed precedence. Single-chat receipts win when the privacy
        // switch is on and isSingleMessageNotAiBot holds for chatType and the receiver. Otherwise
        // group receipts apply if GroupReceiptHelper allows them for chatType. If neither holds, the
        // text view is hidden.
        if(AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType,to)) {//回执显示由设置开关控制
            tv.setVisibility(View.VISIBLE);
            // A message still in on_destroy shows the remote-destroy text and returns early,
            // leaving both icons as they are. If its read status is already remote_destory_status,
            // it falls through to that branch further down instead.
            if("on_destroy".equals(msg.getStatus())&&!"remote_destory_status".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, R.string.on_remote_destroy));
                return;
            }
            if("peer_received".equals(msg.getReadStatus())) {
                // In an unstable chat whose message is private, peer_received sets neither text
                // nor icons, so the views keep whatever they showed before.
                if(!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy()) {
                    tv.setText(ResourceUtils.getString(context, R.string.recv_receipts));
                    int drawables = R.drawable.unread_single;
                    receiptsReadIcon.setImageResource(drawables);
                    // Only the unread-slot icon switches to the white variant. bindReceipts passes
                    // the same ImageView for both slots, so this second call decides what is
                    // shown.
                    receiptsUnreadIcon.setImageResource(isWhite?R.drawable.unread_single_white:drawables);
                }
            }else if("peer_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context,R.string.read_receipts));
                int drawables = R.drawable.read_single;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?R.drawable.read_single_white:drawables);
            }
            else if("peer_destroyed".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context,R.string.destroy_receipts));
            }
            else if("remote_destory_status".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, R.string.remote_destroy_status));
            }
            else{
                // An unrecognised or empty single-chat read status counts as only sent and hides
                // both icons.
                tv.setText(ResourceUtils.getString(context,R.string.sent_receipts));
                receiptsReadIcon.setVisibility(View.GONE);
                receiptsUnreadIcon.setVisibility(View.GONE);
            }
        }else if(GroupReceiptHelper.isShowGroupReceipt(chatType)){
            tv.setVisibility(View.VISIBLE);
            // In group chats the destroy state is checked before read counts, so a message being
            // destroyed shows its destroy summary and no read icon.
            if("on_destroy".equals(msg.getStatus()))
            {
                if("someone_remote_destroyed".equals(msg.getReadStatus())) {

                    tv.setText(ResourceUtils.getString(context,R.string.someone_destroy));
                }
                else if("all_remote_destroyed".equals(msg.getReadStatus())) {
                    tv.setText(ResourceUtils.getString(context,R.string.all_destroy));
                }
                else
                {
                    tv.setText(ResourceUtils.getString(context,R.string.all_undestroy));

                }
            }
            else if ("read".equals(msg.getReadStatus()) || "unread".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, R.string.all_unread));
                int drawables = R.drawable.unread_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?R.drawable.unread_group_white:drawables);
            } else if ("someone_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, R.string.someone_read));
                int drawables = R.drawable.some_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?R.drawable.some_read_group_white:drawables);
            } else if ("all_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, R.string.all_read));
                int drawables = R.drawable.all_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?R.drawable.all_read_group_white:drawables);
            } else {
                tv.setText(ResourceUtils.getString(context, R.string.someone_read));
                int drawables = R.drawable.some_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?R.drawable.some_read_group_white:drawables);
            }
            // The tag is set only in the group branch, so only group receipt text carries the
            // message for a later click.
            tv.setTag(msg);
        }
        else{
            tv.setVisibility(View.GONE);
        }
    }

    private void applyTopicSpans(SpannableString spannableString, TextView textView, ChatMessage msg) {
        // Topic links are never added in channel, bot or unstable chats, or in a single chat with
        // the assistant account.
        if("channel".equals(msg.getChatType()) || "bot".equals(msg.getChatType())||"unstable".equals(msg.getChatType())||("single".equals(msg.getChatType())&&AkeyChatUtils.isAKeyAssistant(msg.getWith())))return;
        // In select mode the text gets no spans, so taps go to row selection instead of a topic
        // link.
        if(isSelectMode()){
            return;
        }
        String topicString = AKTopic.findTopic(msg.getContent());
        if(topicString == null){
            return;
        }
        AKTopic akTopic = MessageManager.getInstance().getTopic(topicString,msg.getWith());
        if(akTopic == null){
            return;
        }
        // The click span is added only while this adapter has no topic of its own. The colour span
        // below is applied either way, so a topic can look like a link without acting as one.
        if(topic == null){
            TopicClickableSpan clickableSpan = new TopicClickableSpan(akTopic, chatActivity,msg.getChatType());
            // Both spans run from index 0 to the topic's length. This assumes the spannable begins
            // with the topic text and is at least that long; setSpan throws
            // IndexOutOfBoundsException otherwise.
            spannableString.setSpan(clickableSpan, 0, topicString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int colorId = R.color.topic_color;
        int color;
        // getColor(int, Theme) only exists from API 23. Older devices use the single-argument
        // form, which later releases deprecated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            color =  chatActivity.getContext().getResources().getColor(colorId,null);
        }else{
            color =  chatActivity.getContext().getResources().getColor(colorId);
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(colorSpan, 0, topicString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SendSignHolder createSendSignHolder(View convertView, int msgType) {
        // Sign rows only need the time view; selection views come from SelectableViewHolder.
        SendSignHolder holder = new SendSignHolder(convertView,msgType);
        holder.timeView = (TextView) convertView.findViewById(R.id.time);

        convertView.setTag(holder);
        return holder;

    }

    //**********************************Card
    private void bindCard(ChatMessage msg, TextView contentText,ImageView iconView,TextView titleView,TextView abstractView){

        IMMessage.CardInfo cardInfo = msg.getCardInfo();
        // INVISIBLE rather than GONE keeps the abstract's space in the layout. bindCardInfo may
        // show it again when card info exists.
        abstractView.setVisibility(View.INVISIBLE);
        if(cardInfo != null)
        {
            // An empty nickname leaves the title untouched, so a reused view keeps the previous
            // title.
            if(!StringUtils.isEmptyString(cardInfo.nickname)) {
                titleView.setText(cardInfo.nickname);
            }
            bindCardInfo(cardInfo,contentText,abstractView);
        }
        // Called even when cardInfo is null, so bindCardAvatar receives null for messages without
        // card info.
        bindCardAvatar(cardInfo,iconView);
    }

    private SendTextHolder createSendTextHolder(View convertView, int msgType) {
        SendTextHolder holder = new SendTextHolder(convertView,msgType);
        holder.refHeadView = convertView.findViewById(R.id.ref_head);
        holder.quotePicView = (ImageView) convertView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(R.id.et_expandable_text);
        holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.receiptsText = (TextView) convertView.findViewById(R.id.receipts_txt);
        holder.mimoSenderView = (TextView) convertView.findViewById(R.id.mimoSenderTV);
        holder.contentText = (EmojiconTextView) convertView.findViewById(R.id.btn_right_text);
        holder.sentFailedIcon = (ImageView) convertView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) convertView.findViewById(R.id.sending_progress_img);
        holder.securityBottomIcon = (ImageView) convertView.findViewById(R.id.security_img_bottom);
        holder.securityIcon = (ImageView) convertView.findViewById(R.id.security_img);
        holder.attentionView = (ImageView) convertView.findViewById(R.id.atten_msg_img);
        holder.mimoTypeView = (ImageView) convertView.findViewById(R.id.mimoTypeIV);
        holder.timeRightView = (TextView) convertView.findViewById(R.id.btn_right_time_right);
        holder.timeBottomView = (TextView) convertView.findViewById(R.id.btn_right_time_bottom);
        // The RelativeLayout with id btn_right_text_long_click_id; its cast fails if the layout
        // uses another view type there.
        holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.btn_right_text_long_click_id);
        holder.aiTagLayout = (LinearLayout) convertView.findViewById(R.id.ai_tag);
        holder.receiptsIconRight = (ImageView) convertView.findViewById(R.id.receipts_icon_right);
        holder.receiptsIconBottom = (ImageView) convertView.findViewById(R.id.receipts_icon_bottom);
        // Translation text and its container are looked up separately, so the container's
        // visibility can be switched apart from the text.
        holder.contentTranslateText = (TextView) convertView.findViewById(R.id.content_translate_txt);
        holder.contentTranslateLayout = convertView.findViewById(R.id.content_translate_layout);
        convertView.setTag(holder);
        return holder;

    }

    //***********************Article MultiArticle
    private void bindArticle(ChatMessage msg, ArticleHolder holder){


        holder.articleView.inflateArticles(msg);
        // Select mode strips long-click and the article view's own listeners so a tap only toggles
        // selection. The else branch puts them back, because recycled holders can switch between
        // modes.
        if(isSelectMode()){
            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);
            updateSelectIcon(holder,isSelected(msg));
            holder.rootLayout.setTag(msg);
            holder.articleView.clearListener();
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.rootLayout.setOnClickListener(selectClickListener);
        }else {
            holder.rootLayout.setOnClickListener(null);
            holder.rootLayout.setClickable(false);
            holder.selectIcon.setVisibility(View.GONE);
            // Clears the select icon so a holder reused outside select mode does not stay marked.
            holder.selectIcon.setSelected(false);
            if(longClickListener != null)
                holder.articleView.setOnLongClickListener(longClickListener);
            holder.articleView.setListener();
        }
    }

    private SendUnknownHolder createSendUnknownHolder(View converView,int msgType) {
        // The unknown-type row has no quoted-reply header, only icon, text, time and security
        // views.
        SendUnknownHolder holder = new SendUnknownHolder(converView,msgType);
        holder.iconView = (ImageView) converView.findViewById(R.id.iv_icon);
        holder.contentText = (TextView) converView.findViewById(R.id.btn_right_text);
        holder.timeBottomView = (TextView) converView.findViewById(R.id.btn_right_time_bottom);
        holder.securityBottomView = (ImageView) converView.findViewById(R.id.security_img_bottom);
        converView.setTag(holder);
        return holder;
    }

    //**********************CardHolder
    private void bindCardHolder(ChatMessage msg, CardHolder holder) {
        bindArticle(msg,holder.titleText,holder.imageView,holder.abstractText);
        // The root view is tagged with the message on every bind, so click handlers always resolve
        // the current row's message rather than a recycled one.
        holder.rootView.setTag(msg);
        // In select mode the whole card stops responding to click and long-click. Only selectView,
        // tagged with the message, reacts.
        if(isSelectMode()){
            updateSelectIcon(holder,isSelected(msg));
            holder.rootView.setOnLongClickListener(null);
            holder.rootView.setLongClickable(false);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
            holder.rootLayout.setOnClickListener(selectClickListener);
            holder.rootLayout.setTag(msg);
            holder.selectIcon.setVisibility(View.VISIBLE);
        }else{
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectIcon.setSelected(false);
            holder.rootLayout.setOnClickListener(null);
            holder.rootLayout.setClickable(false);
            if(longClickListener != null)
                holder.rootView.setOnLongClickListener(longClickListener);
            if(articleClickListener != null)
                holder.rootView.setOnClickListener(articleClickListener);
        }
    }

    private SendVideoViewHolder createSendVideoHolder(View convertView,int msgType) {
        SendVideoViewHolder holder = new SendVideoViewHolder(convertView,msgType);
        holder.refHeadView = convertView.findViewById(R.id.ref_head);
        holder.quotePicView = (ImageView) convertView.findViewById(R.id.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(R.id.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(R.id.et_expandable_text);
        holder.videoBgLayout = convertView.findViewById(R.id.layout_right_video_bg);
        holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.receiptsText = (TextView) convertView.findViewById(R.id.receipts_txt);
        holder.videoThumbView = (ImageView) convertView.findViewById(R.id.iv_right_video_thumb);
        holder.sentFailedIcon = (ImageView) convertView.findViewById(R.id.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) convertView.findViewById(R.id.sending_progress_img);
        holder.progressText = (TextView) convertView.findViewById(R.id.progress_txt);
        holder.securityIcon = (ImageView) convertView.findViewById(R.id.security_img);
        holder.attentionView = (ImageView) convertView.findViewById(R.id.atten_msg_img);
        holder.timeView = (TextView) convertView.findViewById(R.id.btn_right_time);
        holder.onlyReadStatusView = (TextView) convertView.findViewById(R.id.only_read_status);
        holder.receiptsIconView = (ImageView) convertView.findViewById(R.id.receipts_icon);
        convertView.setTag(holder);
        return holder;

    }

    private void bindSenderArticle(ChatMessage msg, ArticleHolder2 holder) {
        User user = getSenderUser(msg);
        bindSenderName(msg, user, holder.senderNameView);
        bindSecurityIcons(msg, holder.securityIconView, holder.sentFailedIcon);
        bindArticle(msg, holder.articleTitleView, holder.articleImageView, holder.articleDescView);
        // The avatar flag is true only when the context is a NewUnStableChatActivity or a
        // ChatActivity.
        bindAvatar(holder.avatarImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        // The timestamp must be a decimal long string. Null or non-numeric text makes parseLong
        // throw NumberFormatException and aborts the bind.
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        // The tag is set before the listeners, so the long-click and click handlers can read the
        // message from the view.
        holder.contentLayout.setTag(msg);
        if (isSelectMode()) {
            // In select mode, applySelectMode handles the content and avatar. None of the normal
            // listeners below are attached.
            clearClickListeners(holder.contentLayout, holder.avatarImage);
        } else {
            if (longClickListener != null) {
                holder.contentLayout.setOnLongClickListener(longClickListener);
            }
            if (articleClickListener != null) {
                holder.contentLayout.setOnClickListener(articleClickListener);
                // The same article listener handles both clicks and touches on the content layout.
                holder.contentLayout.setOnTouchListener(articleClickListener);
            }
            if (avatarLongClickListener2 != null) {
                holder.avatarImage.setOnLongClickListener(avatarLongClickListener2);
            }
        }
    }

    private TimeTipHolder createTimeTipHolder(View convertView, int msgType) {
        TimeTipHolder holder = new TimeTipHolder(convertView, msgType);
        // A time tip row holds only the tip text.
        holder.tipText = (TextView) convertView.findViewById(R.id.tv_time_tip);
        convertView.setTag(holder);
        return holder;
    }

    private HashMap<String, ChatMessage> chatMessageMap;

    class TipsHolder extends MessageViewHolder {
        private TextView txt_tips;
        private ImageView iv_weixin_QR;
        private ImageView iv_status;
        private TextView tv_bubble_tail, msg_nick_name_txt;

        public TipsHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class HintHolder extends MessageViewHolder {
        private TextView history_msg_txt;
        private View item_view;

        private HintHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private TextView hintText;

        private View hintRoot;

    }

    /**
     * Only the first article is shown. With a null or empty list nothing is bound, and with a null
     * first entry the views are left unchanged.
     */
    private void bindArticle(ChatMessage msg, TextView tView_one_title, ImageView imageView, TextView tView_one_abstract) {
        ArrayList<IMMessage.ArticleMsgInfo> articles_info = msg.getArticlesInfo();

        if (articles_info == null || articles_info.size() < 1) {
            Log.w("MessageListAdapter", "illegal article msg");
            return;
        }
        IMMessage.ArticleMsgInfo chatArticleInfo = articles_info.get(0);
        if (chatArticleInfo != null) {
            String title = chatArticleInfo.articleTitle;
            if (!StringUtils.isEmptyString(title)) {
                tView_one_title.setText(title);
                Paint paint = tView_one_title.getPaint();
                Rect rect = new Rect();

                ViewGroup.LayoutParams lp = tView_one_title.getLayoutParams();
                paint.getTextBounds(title, 0, title.length(), rect);
            } else {
                // The text is cleared when empty so that a recycled row does not show the previous
                // title.
                tView_one_title.setText("");
            }
            GlideImageManager.getInstance().displayImage(chatArticleInfo.articleImgKey, R.color.image_loading, imageView);
            String abstracts = chatArticleInfo.articleAbstract;
            if (!StringUtils.isEmptyString(abstracts)) {
                tView_one_abstract.setText(abstracts);
                Paint paint_2 = tView_one_abstract.getPaint();
                Rect rect_2 = new Rect();

                ViewGroup.LayoutParams lp = tView_one_abstract.getLayoutParams();
                paint_2.getTextBounds(abstracts, 0, abstracts.length(), rect_2);
            } else {
                tView_one_abstract.setText("");
            }
        }

    }

    /**
     * Without an avatar URL, a built-in default is chosen by card type; otherwise displayAvatar
     * loads the URL.
     */
    private void bindCardAvatar(IMMessage.CardInfo card, ImageView user_icon) {
        if (user_icon == null || card == null) {
            Log.w("MessageListAdapter", "some var is null set card avatarUrl failed,card:" + card);
            return;
        }
        if (StringUtils.isEmptyString(card.avatarUrl)) {
            if ("single".equals(card.cardType)) {
                User user = UserManager.getInstance().getUserInfoByName(card.name, false, false);
                // An unknown user falls back to the male default. Gender is matched
                // case-sensitively against "Female" and "Male"; any other value gets the generic
                // avatar.
                if (user == null)
                    user_icon.setImageResource(R.drawable.ic_default_male);
                else {
                    if ("Female".equals(user.getGender())) {
                        user_icon.setImageResource(R.drawable.ic_default_female);
                    } else if ("Male".equals(user.getGender())) {
                        user_icon.setImageResource(R.drawable.ic_default_male);
                    } else {
                        user_icon.setImageResource(R.drawable.ic_user_avatar);
                    }
                }
                return;
            } else if ("group".equals(card.cardType)) {
                user_icon.setImageResource(R.drawable.ic_default_group);
            } else if ("channel".equals(card.cardType)) {
                user_icon.setImageResource(R.drawable.ic_default_channel);
                return;
            } else if ("bot".equals(card.cardType)) {
                user_icon.setImageResource(R.drawable.ic_default_bot);
                return;
            }
        }
        GlideImageManager.getInstance().displayAvatar(card.cardType, card.avatarUrl,
                user_icon, card.name);


    }

    /**
     * Card rows reuse bindArticle: verify_txt takes the title, verify_img the image and text_view
     * the abstract.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardMessage(ChatMessage msg, CardHolder2 holder, User user) {
        bindSendStatus(msg, holder.msg_send_progress, holder.isread_img, holder.txt_read, holder.msg_mute_img);

        bindSecurityIcons(msg, holder.secure_img, holder.security_img);
        bindAvatar(holder.user_avatar, user, NewUnStableChatActivity.class.isInstance(context), holder);
        bindArticle(msg, holder.verify_txt, holder.verify_img, holder.text_view);
        // The timestamp must be a numeric string, or parseLong throws NumberFormatException.
        holder.timestamp_txt.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        holder.txt_read.setTag(msg);
        holder.isread_img.setTag(msg);
        holder.ll_content.setTag(msg);
        // In select mode, touch handling is removed so that taps select rows instead of opening
        // content.
        if (isSelectMode()) {
            clearTouchListeners(holder.ll_content, holder.txt_read, holder.isread_img);
        } else {
            if (avatarClickListener2 != null) {
                holder.isread_img.setOnClickListener(avatarClickListener2);
                // ItemClickListener is passed as both click and touch listener, so it implements
                // both listener interfaces.
                holder.isread_img.setOnTouchListener(avatarClickListener2);
            }
            if (longClickListener != null) {
                holder.ll_content.setOnLongClickListener(longClickListener);
            }
            if (articleClickListener != null) {
                holder.ll_content.setOnClickListener(articleClickListener);
                holder.ll_content.setOnTouchListener(articleClickListener);
            }
            if (contentClickListener != null) {
                holder.txt_read.setOnClickListener(contentClickListener);
                holder.txt_read.setOnTouchListener(contentClickListener);
            }
        }
    }

    private void bindRedPacket(ChatMessage msg, ReceivedLocationViewHolder holder, String redPacketUrl,
                               String redPacketContentBg, User user, RedPacketMessageBody redPacketMessageBody, List<RedPackageTheme> redPacketThemeList) {
        // The passed URLs are defaults and are kept when no theme id matches. The id is compared
        // as a string. If several themes match, the last one wins.
        for (RedPackageTheme theme : redPacketThemeList) {
            if (TextUtils.equals("" + theme.getId(), redPacketMessageBody.getThemeid())) {
                // Opened ("aparted") and expired ("expried") packets use the X6/X7 images; every
                // other status uses X4/X5.
                if ("aparted".equals(redPacketMessageBody.getStatus()) || "expried".equals(redPacketMessageBody.getStatus())) {
                    redPacketUrl = theme.getUrl().getX6();
                    redPacketContentBg = theme.getUrl().getX7();
                } else {
                    redPacketUrl = theme.getUrl().getX4();
                    redPacketContentBg = theme.getUrl().getX5();
                }
            }
        }
        GlideImageManager.getInstance().displayImage(redPacketUrl, R.drawable.ic_default_red_packet_message, holder.redPacketBackground);
        GlideImageManager.getInstance().displayImage(redPacketContentBg, -1, holder.redPacketForeground);
        bindAvatar(holder.redPacketIcon, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        holder.redPacketBackground.setTag(msg);
        holder.redPacketLayout.setTag(msg);
        holder.itemView.setTag(msg);
        if (isSelectMode()) {
            // Select mode clears listeners on the row and the avatar only.
            clearClickListeners(holder.itemView, holder.redPacketIcon);
        } else {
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
            if (avatarLongClickListener2 != null) {
                holder.redPacketIcon.setOnLongClickListener(avatarLongClickListener2);
            }
        }
        // The white bubble background is shown only for messages with an attachment. It is cleared
        // otherwise, so a recycled row does not keep it.
        if (msg.getAttachment() == null) {
            holder.bubbleLayout.setBackground(null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.message_left_white_bg);
            holder.bubbleLayout.setBackground(drawable);
        }

    }

    private void bindReceiptStatus(ChatMessage msg, ImageView msg_send_progress, ImageView isread_img, TextView txt_read) {
        // On a null message the two icons are hidden but the receipt label is left as it was.
        if (msg == null) {
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.GONE);
            Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
            return;
        }

        // getStatus must not be null, since equals is called on it directly.
        if (msg.getStatus().equals("error")) {
            // The progress view's drawable must be an AnimationDrawable, or this cast throws.
            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            animationDrawable.stop();
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.VISIBLE);
            txt_read.setVisibility(View.GONE);
        } else if (msg.getStatus().equals("inprogress")) {
            msg_send_progress.setVisibility(View.VISIBLE);
            isread_img.setVisibility(View.GONE);
            txt_read.setVisibility(View.GONE);
            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            boolean isRunning = animationDrawable.isRunning();
            if (!isRunning) {
                animationDrawable.start();
            }

        } else {

            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            animationDrawable.stop();
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.GONE);
            // Per-peer receipt text is used only when the privacy switch is on and
            // isSingleMessageNotAiBot holds. Otherwise group receipt text is shown when
            // GroupReceiptHelper allows it, and the label is hidden when it does not.
            if (AccountManager2.getInstance().getPrivacyShowSwitch() &&
                    isSingleMessageNotAiBot(chatType, msg.getWith())) {
                txt_read.setVisibility(View.VISIBLE);

                // "on_destroy" is checked before the read status, except when the read status is
                // "remote_destory_status". In that case the remote_destroy_status text below is
                // shown instead.
                if ("on_destroy".equals(msg.getStatus()) && !"remote_destory_status".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, R.string.on_remote_destroy));
                } else if ("peer_received".equals(msg.getReadStatus())) {
                    // In an unstable chat with privacy on, peer_received sets no text, so the
                    // label keeps whatever text the recycled view already held.
                    if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy())
                        txt_read.setText(ResourceUtils.getString(context, R.string.recv_receipts));
                } else if ("peer_read".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, R.string.read_receipts));
                } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, R.string.destroy_receipts));
                } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, R.string.remote_destroy_status));
                } else {
                    txt_read.setText(ResourceUtils.getString(context, R.string.sent_receipts));
                }
            } else {
                if(GroupReceiptHelper.isShowGroupReceipt(chatType)){
                    txt_read.setVisibility(View.VISIBLE);
                    if ("on_destroy".equals(msg.getStatus())) {
                        if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.someone_destroy));
                        } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.all_destroy));
                        } else {
                            txt_read.setText(ResourceUtils.getString(context, R.string.all_undestroy));
                        }
                    } else {
                        if ("read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.all_unread));
                        } else if ("unread".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.all_unread));
                        } else if ("someone_read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.someone_read));
                        } else if ("all_read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, R.string.all_read));
                        } else {
                            txt_read.setText(ResourceUtils.getString(context, R.string.someone_read));
                        }
                    }
                    // Only the group-receipt branch stores the message as the label's tag.
                    txt_read.setTag(msg);
                }else {
                    txt_read.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Matches by substring in a fixed order, so a string containing several keys returns the first
     * match. curB must not be null.
     */
    private String getSourceName(String curB) {
        if (curB.contains("sina"))
            return ResourceUtils.getString(context, R.string.xinlang);
        if (curB.contains("weixin"))
            return ResourceUtils.getString(context, R.string.weixin);
        if (curB.contains("github.com"))
            return ResourceUtils.getString(context, R.string.github);
        return StringUtils.getEmptyStr();
    }

    /**
     * Same status handling as bindReceiptStatus, except that the final sent state is delegated to
     * bindReceipts.
     */
    private void bindSendStatus(ChatMessage msg, ImageView msg_send_progress, ImageView isread_img, TextView txt_read,
                                ImageView img_snapchat_flag) {
        if (msg == null) {
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.GONE);
            Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
            return;
        }
        if (msg.getStatus().equals("error")) {
            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            animationDrawable.stop();
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.VISIBLE);
            txt_read.setVisibility(View.GONE);
        } else if (msg.getStatus().equals("inprogress")) {
            msg_send_progress.setVisibility(View.VISIBLE);
            isread_img.setVisibility(View.GONE);
            txt_read.setVisibility(View.GONE);
            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            boolean isRunning = animationDrawable.isRunning();
            if (!isRunning) {
                animationDrawable.start();
            }

        } else {

            AnimationDrawable animationDrawable = (AnimationDrawable) msg_send_progress.getDrawable();
            animationDrawable.stop();
            msg_send_progress.setVisibility(View.GONE);
            isread_img.setVisibility(View.GONE);
            bindReceipts(txt_read, img_snapchat_flag, msg, false);

        }
    }

    /**
     * Maps an item to a RecyclerView view type. Row kinds that carry no chat message (time, unread
     * tips, screenshot, tips, history hint, red-packet tips) return before the value is cast, so
     * only these may hold a non-ChatMessage value.
     */
    private int resolveViewType(ChatMessageItem item) {
        String name = item.getType();
        boolean isMine = false;

        if ("time".equals(name)) {
            return 1;
        } else if ("unread_tips".equals(name)) {
            return 53;
        } else if ("screenshot".equals(name)) {
            return 4;
        } else if ("tips".equals(name)) {
            return 5;
        } else if ("history_msg_hint".equals(name)) {
            return 38;
        } else if ("articles".equals(name)) {
            isMine = true;
        } else if ("tips_redpocket".equals(name)) {
            return 5;
        }

        // Every item that reaches this cast must hold a ChatMessage, or a ClassCastException is
        // thrown.
        ChatMessage chatMsg = (ChatMessage) item.getValue();
        // articles from channels and bots use the channel article layouts
        if (isMine && ("channel".equals(chatMsg.getChatType()) || "bot".equals(chatMsg.getChatType()))) {
            if (chatMsg.isMultipleArticleMsg()) {
                return 7;
            } else {
                return 6;
            }
        }


        // Any direction other than "send_message", including null, takes the received branch.
        if ("send_message".equals(chatMsg.getDir())) {
            String msgType = chatMsg.getDestroy();
            // Burn-after-read wins over the content type, so a sent burn message of any kind gets
            // the same type.
            if ("burn_after_read".equals(msgType)) {
                return 37;
            }
            Log.debug("查询", "1 " + name);
            if ("text".equals(name)) {
                StringUtils.ifWebAddress(((ChatMessage) item.getValue()).getContent());
                return 32;
            } else if ("mimo_text".equals(name)) {
                return 32;
            } else if ("image".equals(name)) {
                return 33;
            } else if ("audio".equals(name)) {
                return 34;
            } else if ("video".equals(name)) {
                return 35;
            } else if ("file".equals(name)) {
                return 36;
            } else if ("card".equals(name)) {
                return 39;
            } else if ("muc_vote".equals(name)) {
                return 42;
            } else if ("call".equals(name) || "sip_call".equals(name) ||
                    "ak_call".equals(name) || "ak_mcu_call".equals(name) || "voip_call".equals(name)) {
                return 40;
            } else if ("muc_review".equals(name)) {
                return 43;
            } else if ("articles".equals(name)) {
                return 44;
            } else if ("webpage".equals(name)) {
                return 45;
            } else if ("redpocket".equals(name)) {
                return 49;
            } else if ("sign_in".equals(name)) {
                return 52;
            } else {
                // Unknown sent types fall back to 47; unknown received types fall back to 31
                // below.
                return 47;
            }
        } else {
            ChatMessage chatMessage = (ChatMessage) item.getValue();
            String msgType = chatMsg.getDestroy();
            if ("burn_after_read".equals(msgType)) {
                // For received burn, image, video and file messages, the view type is whatever
                // getDlpHeight returns, not the base number passed in.
                return resolveDlpType(21, chatMessage);
            }

            if ("text".equals(name)) {
                StringUtils.ifWebAddress(((ChatMessage) item.getValue()).getContent());
                return 16;
            } else if ("mimo_text".equals(name)) {
                return 16;
            } else if ("image".equals(name)) {
                return resolveDlpType(17, chatMessage);
            } else if ("audio".equals(name)) {
                return 18;
            } else if ("video".equals(name)) {
                return resolveDlpType(19, chatMessage);
            } else if ("file".equals(name)) {
                return resolveDlpType(20, chatMessage);
            } else if ("card".equals(name)) {
                return 23;
            } else if ("muc_vote".equals(name)) {
                return 26;
            } else if ("call".equals(name) || "sip_call".equals(name) ||
                    "ak_call".equals(name) || "ak_mcu_call".equals(name) || "voip_call".equals(name)) {
                return 24;
            } else if ("muc_review".equals(name)) {
                return 27;
            } else if ("articles".equals(name)) {
                return 28;
            } else if ("webpage".equals(name)) {
                return 29;
            } else if ("redpocket".equals(name)) {
                return 50;
            } else if ("sign_in".equals(name)) {
                return 51;
            }
            return 31;
        }
    }

    private void bindVoteBody(ChatMessage msg, TextView mTxtQstHead, TextView mTxtOptionOne, TextView mTxtOptionTwo) {
        Akeychat.MucVoteMessageInfo voteInfo = msg.getmVoteInfo();
        if (voteInfo != null) {
            int optionCounts = voteInfo.getOptionListCount();
            if (optionCounts > 0) {
                String optionOne = voteInfo.getOptionList(0);
                mTxtOptionOne.setText(optionOne);
            }
            if (optionCounts > 1) {
                String optionTwo = voteInfo.getOptionList(1);
                mTxtOptionTwo.setText(optionTwo);
            }
            String qstHead = voteInfo.getSubject();
            mTxtQstHead.setText(qstHead);
            float qstHeadLength = mTxtQstHead.getPaint().measureText(qstHead);//字符串的长度
            float measureWidth = 0;//实际测量宽度
            int margin = 0;//左右外边距
            if ("recv_message".equals(msg.getDir())) {
                measureWidth = context.getResources().getDimension(R.dimen.recv_review_vote_body_width);
                margin = ValueConvertUtils.dip2px(90.0f);
            } else {
                measureWidth = context.getResources().getDimension(R.dimen.send_review_vote_body_width);
                margin = ValueConvertUtils.dip2px(90.0f);
            }
            // The subject's measured width is divided by the usable body width to get its line
            // count. For example, a 300px subject with a 500px body and 180px of margin gives
            // ceil(300.5 / 320) = 1. A 700px subject gives ceil(700.5 / 320) = 3. The extra 0.5
            // pushes an exact fit, such as 320px, up to 2 lines.
            int lineOfBody = (int) Math.ceil((qstHeadLength + 0.5f) / (measureWidth - margin));
            // The subject and the options share the bubble. One line leaves room for both options,
            // two lines for the first only, and three or more for neither.
            if (lineOfBody <= 1) {
                mTxtOptionOne.setVisibility(View.VISIBLE);
                mTxtOptionTwo.setVisibility(View.VISIBLE);
            } else if (lineOfBody <= 2) {
                mTxtOptionOne.setVisibility(View.VISIBLE);
                mTxtOptionTwo.setVisibility(View.GONE);
            } else {
                mTxtOptionOne.setVisibility(View.GONE);
                mTxtOptionTwo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A message without an attachment always shows its reference. Otherwise the hide set from
     * MessageManager takes priority over the attachment's own flag.
     */
    private boolean canShowRef(ChatMessage msg) {
        if (msg.getAttachment() == null)
            return true;
        String currentMsgId = msg.getUniqueId();
        if (MessageManager.getInstance().getNeedHideRefSet().contains(currentMsgId)) {
            return false;
        }
        return msg.getAttachment().isRefCanShow();
    }

    private HintHolder createHintHolder(View v, int type) {
        HintHolder hintHolder = new HintHolder(v, type);
        hintHolder.history_msg_txt = (TextView) v.findViewById(R.id.history_msg_hint);
        hintHolder.item_view = v.findViewById(R.id.item_view);
        v.setTag(hintHolder);
        return hintHolder;
    }

    /**
     * Playing installs a fresh animated drawable and starts it. setCompoundDrawables uses the
     * drawable's existing bounds, so they must already be set.
     */
    private void bindIconDrawable(boolean second, AudioViewHolder audioViewHolder) {
        if (second) {
            Drawable drawable = createAudioPlayDrawable();
            audioViewHolder.audio_length_txt.setCompoundDrawables(drawable, null, null, null);
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();
        } else {

            Drawable drawable = getAudioDrawable();
            audioViewHolder.audio_length_txt.setCompoundDrawables(drawable, null, null, null);

        }
    }

    /**
     * Any id missing from the inflated layout leaves its field null. The holder is also stored as
     * the view's tag.
     */
    private ArticleHolder2 createRecvArticleHolder(View v, int type) {
        ArticleHolder2 recvArticleHolder = new ArticleHolder2(v, type);
        recvArticleHolder.refHeadView = v.findViewById(R.id.ref_head);
        recvArticleHolder.quotePicView = (ImageView) v.findViewById(R.id.reply_pic);
        recvArticleHolder.quoteSenderName = (TextView) v.findViewById(R.id.reply_name);
        recvArticleHolder.quoteContentText = (TextView) v.findViewById(R.id.et_expandable_text);
        recvArticleHolder.iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
        recvArticleHolder.security_img = (ImageView) v.findViewById(R.id.security_img);
        recvArticleHolder.atten_msg_img = (ImageView) v.findViewById(R.id.atten_msg_img);
        recvArticleHolder.iv_single_article_img = (ImageView) v.findViewById(R.id.iv_single_article_img);
        recvArticleHolder.nickname_txt = (TextView) v.findViewById(R.id.msg_nickname_txt);
        recvArticleHolder.tv_title = (TextView) v.findViewById(R.id.tv_title);
        recvArticleHolder.tv_abstract = (TextView) v.findViewById(R.id.tv_abstract);
        recvArticleHolder.timestamp_txt = (TextView) v.findViewById(R.id.timestamp_txt);
        recvArticleHolder.single_article_layout = v.findViewById(R.id.single_article_layout);
        v.setTag(recvArticleHolder);
        return recvArticleHolder;
    }

    /**
     * Same as bindIconDrawable, but the icon goes on the quote text of a holder that carries a
     * reference header.
     */
    private void bindLeadingIcon(boolean playing, BaseMessageViewHolder placeholder) {
        if (playing) {
            Drawable drawable = createAudioPlayDrawable();
            placeholder.quoteContentText.setCompoundDrawables(drawable, null, null, null);
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();
        } else {
            Drawable drawable = getAudioDrawable();
            placeholder.quoteContentText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Holder that receives ProgressUpdate payloads. The sending path logs the transfer type and
     * progress for it.
     */
    class FileDownloadHolder extends BaseMessageViewHolder {
        private ImageView iconView1,imageView,leftIconView,iconView2,iconView4,iconView3,iconView5;
        private TextView sizeView, textView, percentView,progressTextView;
        private View infoLayout;
        private FileDownloadHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Progress is shown as a percent, and only 100 counts as finished. transferType is compared
     * against TransferType constants.
     * Payload for a partial rebind of a sending row. progress is the raw value passed to
     * updateItemWhenSendingFile, and transferType is passed through unchanged.
     * Payload for upload progress. It is private, so only this adapter can post it.
     */
    private static class ProgressUpdate {
        String transferType;
        int progress;
    }

    class SignedTextViewHolder extends SelectableViewHolder {

        private TextView timeView, nameView;

        public SignedTextViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    class ReceivedTextViewHolder extends BaseMessageViewHolder {
        private TextView nicknameView,leftTimeRightView,leftTimeBottomView,translateRetryView,contentTranslateView,translateErrorView;
        private EmojiconTextView contentView3;
        private View contentTranslateLayout,translateErrorLayout;
        private ImageView iconView,waitingView,attentionView,mimoTypeView,securityBottomView,securityView;
        private RelativeLayout longClickLayout;

        public ReceivedTextViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    /**
     * Returns -1 when no layout manager is attached. The RecyclerView must be set, and its layout
     * manager must be a LinearLayoutManager or a subclass, or the cast throws.
     */
    private int findFirstVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) (recyclerView.getLayoutManager());
        if(layoutManager != null) {
            return layoutManager.findFirstVisibleItemPosition();
        }
        return -1;
    }

    /**
     * Binds the shared quote views (header, picture, sender, text) and the article views by id. It
     * then stores the holder as the root view's tag, so code that has only the view can reach the
     * holder.
     */
    private ArticleHolder3 createArticleHolder2(View inflate, int viewType) {
        ArticleHolder3 articleHolder = new ArticleHolder3(inflate, viewType);
        articleHolder.refHeadView=inflate.findViewById(R.id.ref_head);
        articleHolder.quotePicView=inflate.findViewById(R.id.reply_pic);
        articleHolder.quoteSenderName=inflate.findViewById(R.id.reply_name);
        articleHolder.quoteContentText=inflate.findViewById(R.id.et_expandable_text);
        articleHolder.avatarView7 = (ImageView) inflate
                .findViewById(R.id.iv_icon);
        articleHolder.nameView = (TextView) inflate
                .findViewById(R.id.msg_nickname_txt);
        articleHolder.contentText = (TextView) inflate
                .findViewById(R.id.article_title);
        articleHolder.descView = (TextView) inflate
                .findViewById(R.id.article_desc);
        articleHolder.articleImageView = (ImageView) inflate
                .findViewById(R.id.article_img);
        articleHolder.attentionView = (ImageView) inflate
                .findViewById(R.id.atten_msg_img);
        articleHolder.extraText = (TextView) inflate
                .findViewById(R.id.article_from);
        articleHolder.actionText = (TextView) inflate
                .findViewById(R.id.article_url);
        articleHolder.failedIcon = (ImageView) inflate.findViewById(R.id.security_img);
        articleHolder.timeView = (TextView) inflate
                .findViewById(R.id.timestamp_txt);
        articleHolder.articleLayout = inflate.findViewById(R.id.article_view);
        inflate.setTag(articleHolder);
        return articleHolder;
    }

    /**
     * A null holder is ignored. A holder without a select icon is logged and skipped. b chooses
     * the selected or unselected drawable.
     */
    private void updateSelectIcon(MessageViewHolder messageViewHolder, boolean b) {
        if (messageViewHolder == null) {
            return;
        }
        ImageView imageView = messageViewHolder.selectIcon;
        if(imageView == null){
            Log.w("MessageListAdapter", "mvh select icon is null:" + messageViewHolder);
            return;
        }
        if (b) {
            imageView.setImageResource(R.drawable.ic_user_selected);
        } else {
            imageView.setImageResource(R.drawable.ic_user_unselect);
        }
    }

    /**
     * Same preconditions as findFirstVisiblePosition. Returns -1 without a layout manager.
     */
    private int findLastVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) (recyclerView.getLayoutManager());
        if(layoutManager != null) {
            return layoutManager.findLastVisibleItemPosition();
        }
        return -1;
    }

    /**
     * Same quote views as the other received holders, plus the review subject, two review options
     * and the review container.
     */
    private ReceivedTextHolder createRecvReviewHolder(View inflate, int viewType) {
        ReceivedTextHolder receivedText = new ReceivedTextHolder(inflate, viewType);
        receivedText.refHeadView=inflate.findViewById(R.id.ref_head);
        receivedText.quotePicView=inflate.findViewById(R.id.reply_pic);
        receivedText.quoteSenderName=inflate.findViewById(R.id.reply_name);
        receivedText.quoteContentText=inflate.findViewById(R.id.et_expandable_text);
        receivedText.avatarView8 = (ImageView) inflate
                .findViewById(R.id.iv_icon);
        receivedText.failedIcon = (ImageView) inflate.findViewById(R.id.security_img);
        receivedText.attentionView = (ImageView) inflate
                .findViewById(R.id.atten_msg_img);
        receivedText.nameView = (TextView) inflate
                .findViewById(R.id.msg_nickname_txt);
        receivedText.contentText = (TextView) inflate
                .findViewById(R.id.tv_review_subject);
        receivedText.extraText = (TextView) inflate
                .findViewById(R.id.tv_review_op1);
        receivedText.footerText = (TextView) inflate
                .findViewById(R.id.tv_review_op2);
        receivedText.timeView = (TextView) inflate
                .findViewById(R.id.timestamp_txt);

        receivedText.reviewLayout = inflate.findViewById(R.id.review_view);
        inflate.setTag(receivedText);

        return receivedText;
    }

    /**
     * Style for a bubble with a quote: corner type 1, the wider right padding, the green
     * right-bubble background and the larger top margin. The quote layout is then updated with the
     * quoted flag set.
     */
    private void applyQuotedBubble(ImageView imageView, View bubbleView, int[] wh, View quoteView, boolean isSmall) {
        if (imageView instanceof RoundImageView) {
            ((RoundImageView) imageView).setMCornerType(1);
        }
        bubbleView.setPadding(bubbleView.getPaddingLeft(),
                bubbleView.getPaddingTop(),
                context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_padding_right2),
                bubbleView.getPaddingBottom());
        bubbleView.setBackgroundResource(R.drawable.message_right_green_bg);
        ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();
        // The top margin is changed only when the parent is a LinearLayout. Other parents keep
        // their margin.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top);
        }
        setTimeLayoutParams(quoteView, wh, true, imageView, isSmall, true);
    }

    /**
     * Linear scan that returns the first item whose ChatMessage has this unique id. Items whose
     * value is not a ChatMessage are skipped. A null id or a null or empty list returns null
     * without logging. Only a real miss is logged.
     */
    private ChatMessageItem findMessageItem(String uniqueId) {
        if (messageItems != null&&!messageItems.isEmpty()&&uniqueId!=null) {
            for(ChatMessageItem it:messageItems){
                if(it.getValue()instanceof ChatMessage&&uniqueId.equals(((ChatMessage) it.getValue()).getUniqueId())) return it;
            }
            Log.w("MessageListAdapter","not found:"+uniqueId);
        }
        return null;
    }

    /**
     * Binds the shared quote views and the shared-web views, including app name and logo. Views
     * missing from the inflated layout stay null.
     */
    private ImageMessageHolder createRecvShareWebHolder(View inflate, int viewType) {
        ImageMessageHolder imageMessage = new ImageMessageHolder(inflate, viewType);
        imageMessage.refHeadView=inflate.findViewById(R.id.ref_head);
        imageMessage.quotePicView=inflate.findViewById(R.id.reply_pic);
        imageMessage.quoteSenderName=inflate.findViewById(R.id.reply_name);
        imageMessage.quoteContentText=inflate.findViewById(R.id.et_expandable_text);
        imageMessage.iconView = (ImageView) inflate
                .findViewById(R.id.iv_icon);
        imageMessage.securityView = (ImageView) inflate
                .findViewById(R.id.security_img);
        imageMessage.attentionView = (ImageView) inflate
                .findViewById(R.id.atten_msg_img);
        imageMessage.singleImageView = (ImageView) inflate
                .findViewById(R.id.iv_single_article_img);
        imageMessage.nicknameView = (TextView) inflate
                .findViewById(R.id.msg_nickname_txt);
        imageMessage.titleView = (TextView) inflate
                .findViewById(R.id.tv_title);
        imageMessage.abstractView = (TextView) inflate
                .findViewById(R.id.tv_abstract);
        imageMessage.timestampView = (TextView) inflate
                .findViewById(R.id.timestamp_txt);
        imageMessage.appNameView = (TextView) inflate.findViewById(R.id.tv_app_name);
        imageMessage.appLogoView = (ImageView) inflate.findViewById(R.id.iv_app_logo);
        imageMessage.singleLayout = inflate
                .findViewById(R.id.single_article_layout);
        inflate.setTag(imageMessage);

        return imageMessage;
    }

    /**
     * Style for a bubble without a quote: corner type 3, no right padding, no background and the
     * smaller top margin. It is the counterpart of applyQuotedBubble.
     */
    private void applyPlainBubble(ImageView imageView, View bubbleView, int[] wh, View quoteView, boolean isSmall) {
        if (imageView instanceof RoundImageView) {
            ((RoundImageView) imageView).setMCornerType(3);
        }
        bubbleView.setPadding(bubbleView.getPaddingLeft(),
                bubbleView.getPaddingTop(), 0, bubbleView.getPaddingBottom());
        // Resource id 0 removes the background.
        bubbleView.setBackgroundResource(0);
        ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top2);
        }
        setTimeLayoutParams(quoteView, wh, false, imageView, isSmall, true);
    }

    // Returns 48 unless the DLP rules allow the source file to be shown
    private int resolveDlpType(int viewType, ChatMessage message) {
        if (DLPManger.showDLPSourceFile(message)) {
            return viewType;
        }
        return 48;
    }

    /**
     * Only time and name are bound. This holder has no quote views.
     */
    private SignedTextViewHolder createRecvSignHolder(View inflate, int viewType) {
        SignedTextViewHolder signedText = new SignedTextViewHolder(inflate, viewType);
        signedText.timeView = (TextView) inflate
                .findViewById(R.id.time);
        signedText.nameView = (TextView) inflate
                .findViewById(R.id.name);
        inflate.setTag(signedText);
        return signedText;
    }

    /**
     * The payload must be a ProgressUpdate, or the cast throws. Image and file-download holders
     * react only to UPLOAD updates. FileRightHolder also shows ENCRYPT. Any other holder type is
     * left unchanged.
     */
    private void updateUploadProgress(Object payload, MessageViewHolder vh) {
        ProgressUpdate r = (ProgressUpdate) payload;
        if (vh instanceof ImageBubbleHolder) {
            if(!TransferType.UPLOAD.equals(r.transferType)){
                return ;
            }
            // Only exactly 100 counts as finished. Any other value, for example 42, dims the image
            // to 0.2 alpha and shows the percent text built from 42.
            if(r.progress == 100){
                ((ImageBubbleHolder) vh).percentView2.setVisibility(View.GONE);
                ((ImageBubbleHolder)vh).imageView.setAlpha(1f);
            }else {
                ((ImageBubbleHolder) vh).percentView2.setVisibility(View.VISIBLE);
                ((ImageBubbleHolder)vh).imageView.setAlpha(0.2f);
                ((ImageBubbleHolder) vh).percentView2.setText(ResourceUtils.getString(context, R.string.default_percent, r.progress));
            }
        } else if (vh instanceof FileDownloadHolder) {
            if(!TransferType.UPLOAD.equals(r.transferType)){
                return ;
            }
            if(r.progress == 100){
                ((FileDownloadHolder) vh).percentView.setVisibility(View.GONE);
            }else {
                ((FileDownloadHolder) vh).percentView.setVisibility(View.VISIBLE);
                ((FileDownloadHolder) vh).percentView.setText(ResourceUtils.getString(context, R.string.default_percent, r.progress));
            }
        } else if (vh instanceof FileRightHolder) {
            // Starts empty, so a transfer type other than UPLOAD or ENCRYPT sets an empty state
            // text.
            String txtText = "";
            // When finished, the progress bar and percent are hidden, but the state text keeps
            // whatever visibility the earlier in-progress update gave it.
            if(r.progress == 100){
                ((FileRightHolder) vh).progressBar.setVisibility(View.GONE);
                ((FileRightHolder) vh).progressText.setVisibility(View.GONE);
                if (TransferType.UPLOAD.equals(r.transferType)) {
                    txtText = ResourceUtils.getString(context, R.string.upload_finish_wait_send);
                }else if(TransferType.ENCRYPT.equals(r.transferType)){
                    txtText = ResourceUtils.getString(context, R.string.encrypt_finish_wait_upload);
                }
                ((FileRightHolder) vh).fileStateText.setText(txtText);
            }else {
                if (TransferType.UPLOAD.equals(r.transferType)) {
                    txtText = ResourceUtils.getString(context, R.string.uploading);
                }else if(TransferType.ENCRYPT.equals(r.transferType)){
                    txtText = ResourceUtils.getString(context, R.string.encrypting);
                }
                ((FileRightHolder) vh).fileStateText.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).fileStateText.setText(txtText);
                ((FileRightHolder) vh).progressBar.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).progressText.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).progressBar.setProgress(r.progress);
                ((FileRightHolder) vh).progressText.setText(ResourceUtils.getString(context, R.string.default_percent, r.progress));
            }
        }
    }

    /**
     * Besides the shared quote views, this binds two time views (right of and below the text), two
     * security icons, and the translation result and error views with their retry text.
     */
    private ReceivedTextViewHolder createRecvTextHolder(View inflate, int viewType) {
        ReceivedTextViewHolder recvText= new ReceivedTextViewHolder(inflate, viewType);
        recvText.refHeadView=inflate.findViewById(R.id.ref_head);
        recvText.quotePicView=inflate.findViewById(R.id.reply_pic);
        recvText.quoteSenderName=inflate.findViewById(R.id.reply_name);
        recvText.quoteContentText=inflate.findViewById(R.id.et_expandable_text);
        recvText.iconView = (ImageView) inflate
                .findViewById(R.id.iv_icon);
        recvText.nicknameView = (TextView) inflate
                .findViewById(R.id.msg_nickname_txt);
        recvText.contentView3= inflate
                .findViewById(R.id.btn_left_text);
        recvText.leftTimeBottomView = (TextView) inflate
                .findViewById(R.id.btn_left_time_bottom);
        recvText.leftTimeRightView = (TextView) inflate
                .findViewById(R.id.btn_left_time_right);
        recvText.securityView = (ImageView) inflate.findViewById(R.id.security_img);
        recvText.securityBottomView = (ImageView) inflate.findViewById(R.id.security_img_bottom);
        recvText.attentionView=inflate.findViewById(R.id.atten_msg_img);
        recvText.mimoTypeView=inflate.findViewById(R.id.mimoTypeIV);
        recvText.longClickLayout= (RelativeLayout) inflate.findViewById(R.id.btn_left_text_long_click_id);
        recvText.waitingView = (ImageView) inflate.findViewById(R.id.waiting_img);
        recvText.contentTranslateView =(TextView) inflate.findViewById(R.id.content_translate_txt);
        recvText.contentTranslateLayout = inflate.findViewById(R.id.content_translate_layout);
        recvText.translateRetryView =(TextView) inflate.findViewById(R.id.translate_retry);
        recvText.translateErrorView=(TextView) inflate.findViewById(R.id.content_translate_error_txt);
        recvText.translateErrorLayout=inflate.findViewById(R.id.content_translate_error_layout);
        inflate.setTag(recvText);
        return recvText;
    }

    private void bindImageProgress(ImageBubbleHolder imageBubbleHolder, int[] wh, ChatMessage chatMessage) {
        ImageView imageView = imageBubbleHolder.imageView;
        View contentView=imageBubbleHolder.refHeadView;
        View mContentView2= imageBubbleHolder.contentView2;
        RelativeLayout overlayLayout=imageBubbleHolder.overlayLayout;
        // This reads the quote header's current visibility, so that visibility must be set before
        // this call.
        boolean linearVisible = contentView.getVisibility()== View.VISIBLE;
        boolean isSmall=isImageTooSmall(chatMessage);
        // Either a visible quote header or an image judged too small selects the quoted layout.
        // isSmall is also passed on by itself.
        layoutMessageBubble(contentView, mContentView2, overlayLayout, imageView, imageBubbleHolder.infoLayout, wh, linearVisible |isSmall , true, isSmall);
    }

    /**
     * Created on first use and then shared by every caller. Bounds are set once to the drawable's
     * minimum size, so callers can draw it without sizing it first.
     */
    private Drawable getAudioDrawable() {
        if (audioDrawable == null) {
            audioDrawable = context.getResources().getDrawable(R.drawable.audio_animation_list_left_3);
            audioDrawable.setBounds(0, 0, audioDrawable.getMinimumWidth(), audioDrawable.getMinimumHeight());
        }
        return audioDrawable;
    }

    /**
     * This holder reuses the text layout's ids, so the audio layout must define iv_icon,
     * msg_nickname_txt, btn_left_text, btn_left_time_bottom and security_img_bottom.
     */
    private AudioHolder createAudioHolder2(View inflate, int viewType) {
        AudioHolder audio=new AudioHolder(inflate,viewType);
        audio.dateIcon = (ImageView) inflate
                .findViewById(R.id.iv_icon);
        audio. dateText = (TextView) inflate
                .findViewById(R.id.msg_nickname_txt);
        audio.contentView = (TextView) inflate
                .findViewById(R.id.btn_left_text);

        audio.rightText= (TextView) inflate
                .findViewById(R.id.btn_left_time_bottom);
        audio.dividerIcon = (ImageView) inflate.findViewById(R.id.security_img_bottom);
        inflate.setTag(audio);
        return audio;
    }

    /**
     * This applies the same two bubble styles as applyQuotedBubble and applyPlainBubble. Here the
     * quote header's visibility chooses the style, and the header's width is set, but the quote
     * layout is not updated.
     */
    private void bindBubbleBackground(View contentView, View bubbleView, ImageView iconView, int[] wh) {
        ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();

        if (contentView.getVisibility() == View.VISIBLE) {
            setViewWidth(contentView,wh);
            if (iconView instanceof RoundImageView) {
                ((RoundImageView) iconView).setMCornerType(1);
            }
            bubbleView.setPadding(bubbleView.getPaddingLeft(),
                    bubbleView.getPaddingTop(),
                    context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_padding_right2),
                    bubbleView.getPaddingBottom());
            bubbleView.setBackgroundResource(R.drawable.message_right_green_bg);

            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top);
            }
        } else {
            bubbleView.setPadding(bubbleView.getPaddingLeft(),
                    bubbleView.getPaddingTop(), 0, bubbleView.getPaddingBottom());
            if (iconView instanceof RoundImageView) {
                ((RoundImageView) iconView).setMCornerType(3);
            }
            bubbleView.setBackgroundResource(0);
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top2);
            }
        }
    }

    /**
     * A null user is logged and the avatar view is left as it was. Any exception in the body is
     * caught and printed, so a failure partway leaves the avatar and identity views partly
     * updated.
     */
    protected void bindAvatar(ImageView avatarView, User user, boolean hideAvatar, MessageViewHolder messageViewHolder) {
        if (user == null) {
            Log.w("MessageListAdapter", "user is null some error happened");
            return;
        }
        try {
            // A hidden avatar keeps its listeners and tag. Only visibility changes.
            if (hideAvatar) {
                avatarView.setVisibility(View.GONE);
            } else {
                // In a group chat, a sender who is no longer a member gets the default avatar and
                // no identity badge. With no group set, every sender takes the normal path.
                if ("group".equals(chatType) && group != null && !group.isMemberInGroup(user.getName())) {
                    GlideImageManager.getInstance().displayImage("", R.drawable.ic_user_avatar, avatarView);
                    messageViewHolder.identificationIcon.setVisibility(View.INVISIBLE);
                    messageViewHolder.userIdentification.setVisibility(View.INVISIBLE);
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(user, avatarView);
                    int userRoleId = user.getUser_role_id();
                    // The identity views are shown only when the user has a role id, the role
                    // resolves, and identification is open for it. Every other case sets them
                    // INVISIBLE rather than GONE, so they keep their space.
                    if (userRoleId != 0) {
                        Role role = RoleManager.getInstance().getRoleByIdFromDam(userRoleId);
                        if (role != null) {
                            if (RoleManager.getInstance().isOpenIdentification(role)) {
                                // The icon becomes visible even when the role has no head-shot
                                // URL. Then nothing is loaded into it here.
                                messageViewHolder.identificationIcon.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(role.getHead_shot_name())) {
                                    messageViewHolder.userIdentification.setText(role.getHead_shot_name());
                                    messageViewHolder.userIdentification.setVisibility(View.VISIBLE);
                                }
                                if (!TextUtils.isEmpty(role.getHead_shot_url())) {
                                    messageViewHolder.identificationIcon.setVisibility(View.VISIBLE);
                                    GlideImageManager.getInstance().displayUserIdentification(role, messageViewHolder.identificationIcon);
                                }
                            } else {
                                messageViewHolder.identificationIcon.setVisibility(View.INVISIBLE);
                                messageViewHolder.userIdentification.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            messageViewHolder.identificationIcon.setVisibility(View.INVISIBLE);
                            messageViewHolder.userIdentification.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        messageViewHolder.identificationIcon.setVisibility(View.INVISIBLE);
                        messageViewHolder.userIdentification.setVisibility(View.INVISIBLE);
                    }
                }
                // The user is stored on the avatar view under User.userKeyHash.
                avatarView.setTag(User.userKeyHash, user);
                // In select mode the avatar takes no clicks or long clicks.
                if (isSelectMode()) {
                    avatarView.setOnLongClickListener(null);
                    avatarView.setOnClickListener(null);
                    avatarView.setLongClickable(false);
                    avatarView.setClickable(false);
                } else {
                    // The sender's own avatar and other users' avatars get different listeners.
                    // When the matching listener is null, the view's existing click listener is
                    // not replaced.
                    if (!AccountManager2.getInstance().getUsername().equals(user.getName()) && leftAvatarClickListener != null) {
                        avatarView.setOnClickListener(leftAvatarClickListener);
                    } else if (AccountManager2.getInstance().getUsername().equals(user.getName()) && avatarClickListener != null) {
                        if (isSelectMode()) {
                            avatarView.setOnClickListener(null);
                        } else {
                            avatarView.setOnClickListener(avatarClickListener);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload for changing only the selection mark of a row. The whole row is not rebound.
     */
	public static class SelectPayload {
		boolean selected;
	}

	private Set<String> selectedIds = new HashSet<>();

	/**
	 * Adds a message to the selection. It is keyed by unique id in a LinkedHashMap, so
	 * getSelectedMessage returns messages in the order they were selected. A null message or one
	 * with an empty id is ignored.
	 */
	public void addASelectedMsgIntoRAM(ChatMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
			Log.w("MessageListAdapter", "illegal msg:" + msg);
			return;
		}
		if (chatMessageMap == null) {
			chatMessageMap = new LinkedHashMap<>();
		}
		chatMessageMap.put(msg.getUniqueId(), msg);
		// selectedCount only counts selected messages for which JudgeReadMsgCantSave is true.
		// getSelectedCount returns the size of the whole selection instead.
		if (UserManager.getInstance().JudgeReadMsgCantSave(msg)) {
			selectedCount++;
		}
		// Track selected messages whose status is not normal
		if (!IMMessage.isNormalStatus(msg.getStatus())) {
			Log.i("MessageListAdapter", "tempSelectedFailedMsgSet is " + msg.getUniqueId());
			selectedIds.add(msg.getUniqueId());
		}
	}

	/**
	 * The four prohibited-id sets are SparseArrays keyed by the id's hashCode. The matching remove
	 * method looks up by the same hash, and any entry at all makes the related isAllow method
	 * return false.
	 */
	public void addCollectProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (collectProhibitedIds == null) {
			collectProhibitedIds = new SparseArray<>();
		}
		collectProhibitedIds.put(id.hashCode(), id);
	}

	public void addDeleteProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (deleteProhibitedIds == null) {
			deleteProhibitedIds = new SparseArray<>();
		}
		deleteProhibitedIds.put(id.hashCode(), id);
	}

	public void addRemoteDestroyProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (pathStrings == null) {
			pathStrings = new SparseArray<>();
		}
		pathStrings.put(id.hashCode(), id);
	}

	public void addTransmitProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (groupNameTexts == null) {
			groupNameTexts = new SparseArray<>();
		}
		groupNameTexts.put(id.hashCode(), id);
	}

	/**
	 * Rebinds the received text row only when it is currently attached. A null payload asks for a
	 * full rebind of that one position.
	 */
	public void changeTranslateMessageStatus(String uniqueID) {
		MessageViewHolder holder = findVisibleRcvTextViewByCompareVhId(uniqueID);
		if (holder != null) {
			notifyItemRangeChanged(holder.messageIndex, 1, null);
			Log.i("MessageListAdapter", "check p-handle-old:" + holder.messageIndex + ",total:" + getItemCount());
		}
	}

	public void enterSelectMode() {
		setMode(1);

	}

	/**
	 * Clears every selection and prohibition set, so the isAllow methods return true and
	 * getSelectedCount returns 0 afterward. selectedIds is only cleared inside the map check,
	 * because it is filled only after the map has been created.
	 */
	public void exitSelectMode() {
		setMode(0);
		if (chatMessageMap != null) {
			selectedCount = 0;
			selectedIds.clear();
			chatMessageMap.clear();

		}
		if (deleteProhibitedIds != null) {
			deleteProhibitedIds.clear();
		}
		if (groupNameTexts != null) {
			groupNameTexts.clear();
		}
		if (collectProhibitedIds != null) {
			collectProhibitedIds.clear();
		}
		if (pathStrings != null) {
			pathStrings.clear();

		}
	}

	/**
	 * Scans only the children attached to the RecyclerView, so it returns null for rows scrolled
	 * off screen. recyclerView must be set and vhId must not be null before calling.
	 */
	public ReceivedTextViewHolder findVisibleRcvTextViewByCompareVhId(String vhId) {
		int childCount = recyclerView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = recyclerView.getChildAt(i);
			if (child != null) {
				RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
				if (vh instanceof ReceivedTextViewHolder) {
					ReceivedTextViewHolder holder = (ReceivedTextViewHolder) vh;
					if (vhId.equals(holder.messageKey)) {
						return holder;
					}
				}
			} else {
				Log.w("MessageListAdapter", "want find but view is null for:" + vhId);
			}
		}
		return null;
	}

	/**
	 * Same scan as findVisibleRcvTextViewByCompareVhId, but it accepts any MessageViewHolder.
	 */
	public MessageViewHolder findVisibleViewHolderByCompareVhId(String vhId) {
		int childCount = recyclerView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = recyclerView.getChildAt(i);
			if (child != null) {
				RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
				if (vh instanceof MessageViewHolder) {
					MessageViewHolder holder = (MessageViewHolder) vh;
					if (vhId.equals(holder.messageKey)) {
						return holder;
					}
				}
			} else {
				Log.w("MessageListAdapter", "want find but view is null for:" + vhId);
			}
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<BotLoadingDrawable> getChangingDrawables() {
		return botAnimations;
	}

	public String getClickAudioMessageId() {
		return clickAudioMessageId;
	}

	public ModeHolder getCurrentMode() {
		return currentMode;
	}

	public Object getItem(int position) {
		return messageItems.get(position);
	}

	@Override
	public int getItemCount() {
		// A null item list counts as empty. getItem and getItemViewType still index messageItems
		// directly, so they expect it to be set.
		return messageItems == null ? 0 : messageItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessageItem item = messageItems.get(position);
		int reValue = resolveViewType(item);
		Object value = item.getValue();
		if (value instanceof ChatMessage) {
			AKeyManager.isSecurity();
		}
		return reValue;
	}

	public List<ChatMessageItem> getItems() {
		return messageItems;
	}

	public int getSelectedCount() {
		if (chatMessageMap == null) {
			return 0;
		}
		return chatMessageMap.size();
	}

	/**
	 * Returns null if nothing has been selected since the map was created. After exitSelectMode it
	 * returns an empty list.
	 */
	public List<ChatMessage> getSelectedMessage() {
		if (chatMessageMap == null) {
			return null;
		}
		List<ChatMessage> selectedMessage = new ArrayList<>(getSelectedCount());
		for (Map.Entry<String, ChatMessage> entry : chatMessageMap.entrySet()) {
			selectedMessage.add(entry.getValue());
		}
		return selectedMessage;
	}

	/**
	 * Returns the live messages list, not a copy.
	 */
	public List<ChatMessage> getUnreadMsgs() {
		return messages;
	}

	/**
	 * True while at least one selected message has a status that is not normal.
	 */
	public boolean hadSelectedSendFailedMsg() {
		return selectedIds.size() > 0;
	}

	/**
	 * if selected,return true
	 */
	public boolean handleItemClickInSelectMode(ChatMessage msg, RecyclerView.ViewHolder vh) {
		// Toggles selection for the message. The SelectPayload goes with notifyItemChanged, so the
		// row is rebound with a partial payload carrying the new state.
		SelectPayload payload = new SelectPayload();
		if (isSelected(msg)) {
			removeASelectedMsgIntoRAM(msg);
			payload.selected = false;
		} else {
			addASelectedMsgIntoRAM(msg);
			payload.selected = true;
		}
		if (vh instanceof MessageViewHolder) {
			notifyItemChanged(((MessageViewHolder)vh).messageIndex, payload);
		}
		return payload.selected;
	}

	public void handleLoadFailed() {
		Log.i("MessageListAdapter", "start handle load failed data:" + thumbLoadFailures.size());
		// Snapshot the pending failures first. loadThumbAfterDownloadIt removes entries from
		// thumbLoadFailures, and doing that while iterating the map directly would throw
		// ConcurrentModificationException.
		ArrayList<ThumbLoadFailed> delatList = new ArrayList<>();
		for (Map.Entry<String, ThumbLoadFailed> entry : thumbLoadFailures.entrySet()) {
			delatList.add(entry.getValue());
		}
		for (ThumbLoadFailed f : delatList) {
		    // Replays run with isResend true, so a row that is still not visible is only recorded
		    // again and gets no new delayed retry.
		    loadThumbAfterDownloadIt(f.getMsg(),f.isRef(),f.getDoNotScale(),f.getWh(),true);
        }
	}

	/**
	 * True as soon as one selected message satisfies JudgeReadMsgCantSave. It returns false when
	 * nothing has been selected.
	 */
	public boolean hasOnlyReadMessageInSelectedList() {
		if (chatMessageMap != null) {
			for (Map.Entry<String, ChatMessage> entry : chatMessageMap.entrySet()) {
				ChatMessage chatMessage = entry.getValue();
				boolean result = UserManager.getInstance().JudgeReadMsgCantSave(chatMessage);
				if (result) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * True when no message id has been registered as blocking collect, including before the set
	 * exists.
	 */
	public boolean isAllowCollect() {
		return collectProhibitedIds == null||collectProhibitedIds.size()<=0;
	}

	public boolean isAllowDelete() {
		return deleteProhibitedIds == null || deleteProhibitedIds.size() <= 0;
	}

	public boolean isAllowRemoteDestroy() {
		return pathStrings == null||pathStrings.size()<=0;
	}

	public boolean isAllowTransmit() {
		return groupNameTexts == null || groupNameTexts.size() <= 0;
	}

	/**
	 * Reports the value stored by setListInIdle.
	 */
	public boolean isListInIdle() {
		return showAvatar;
	}

	public boolean isLoadImageWhenListInIdleMode() {
		return loadImageWhenListInIdleMode;
	}

	/**
	 * Mode 1 is select mode. ModeHolder starts at 0, which is the normal mode.
	 */
	public boolean isSelectMode() {
		return currentMode.getMode() == 1;
	}

	/**
	 * An empty id is never selected.
	 */
	public boolean isSelected(String msgId) {
		if (TextUtils.isEmpty(msgId)) {
			return false;
		}
		if (chatMessageMap != null && chatMessageMap.size() != 0) {
			return chatMessageMap.containsKey(msgId);
		}
		return false;
	}

	/**
	 * Loads a downloaded thumbnail into the row showing the message. The visible row is found by
	 * vhId first, then by adapter position. When isRef is true, the target is always the inherited
	 * avatarView. If neither lookup yields a known holder type, the request is stored in
	 * thumbLoadFailures so handleLoadFailed can replay it. Only a first attempt (isResend false)
	 * also schedules a retry 200 ms later, so replays cannot chain further retries.
	 */
	public void loadThumbAfterDownloadIt(ChatMessage messageForFinal, final boolean isRef, boolean doNotScale, int[] wh, boolean isResend) {
		RecyclerView.ViewHolder holder = findVisibleViewHolderByCompareVhId(messageForFinal.getUniqueId());
		ChatMessageItem tmp = findMessageItem(messageForFinal.getUniqueId());
		if(holder == null){
			Log.w("MessageListAdapter","find by compare failed and find it again:"+messageForFinal.getmSeqNO());
			// indexOf gives -1 when the item is not in messageItems, which ends the load here.
			int index = messageItems.indexOf(tmp);
			if(index<0){
				Log.w("MessageListAdapter","illegal index:"+index);
				return;
			}
			Log.i("MessageListAdapter","check fp:"+findFirstVisiblePosition()+",lp:"+findLastVisiblePosition()+",index:"+index);
			// This returns null for a position that is not laid out. A null holder matches none of
			// the instanceof checks and is recorded as a failure below.
			holder = recyclerView.findViewHolderForAdapterPosition(index);
		}
		ImageView targetView;
		if (holder instanceof ImageBubbleHolder) {
			targetView = isRef ? (((ImageBubbleHolder) holder).avatarView) : (((ImageBubbleHolder) holder).imageView);
		} else if (holder instanceof ImageViewHolder) {
			targetView = isRef ? (((ImageViewHolder) holder).avatarView) : (((ImageViewHolder) holder).imageView);
		} else if (holder instanceof LeftFileViewHolder) {
			targetView = isRef ? (((LeftFileViewHolder) holder).avatarView) : (((LeftFileViewHolder) holder).imageView);
		} else if (holder instanceof FileDownloadHolder) {
			targetView = isRef ? (((FileDownloadHolder) holder).avatarView) : (((FileDownloadHolder) holder).iconView1);
		} else if (holder instanceof FileRightHolder) {
			targetView = isRef ? (((FileRightHolder) holder).avatarView) : (((FileRightHolder) holder).thumbView);
		} else if (holder instanceof FileViewHolder) {
			targetView = isRef ? (((FileViewHolder) holder).avatarView) : (((FileViewHolder) holder).statusIconView);
		} else if (holder instanceof BaseMessageViewHolder) {
			if (isRef) {
				targetView = (((BaseMessageViewHolder) holder).avatarView);
			} else {
				Log.w("MessageListAdapter", "illegal state");
				return;
			}
		} else {
			thumbLoadFailures.put(messageForFinal.getUniqueId(),new ThumbLoadFailed(messageForFinal,isRef,doNotScale,wh));
			Log.w("MessageListAdapter", "return other:" + holder+",id:"+messageForFinal.getUniqueId()+",att:"+messageForFinal.getmSeqNO()+",is resend:" + isResend+",is ref:"+isRef);
			if (!isResend) {
				recyclerView.postDelayed(() -> postMessageEvent(messageForFinal, isRef, doNotScale, wh), 200);
			}
			return;
		}
		// A successful target clears any earlier failure for this id, so handleLoadFailed does not
		// load it twice.
		if(thumbLoadFailures.containsKey(messageForFinal.getUniqueId())){
			Log.w("MessageListAdapter","we remove failed task:"+messageForFinal.getmSeqNO());
			thumbLoadFailures.remove(messageForFinal.getUniqueId());
		}
		if ("file".equals(messageForFinal.getType())) {
			GlideImageManager.getInstance().refreshFileIcon(messageForFinal, targetView, isRef);
		} else {
				AkeyChatUtils.loadChatMessageBitmap(messageForFinal, targetView, getPlaceholderBitmap(), isRef, doNotScale, wh);
		}
	}

	/**
	 * Mirror of addASelectedMsgIntoRAM. It does nothing before anything has been selected, and it
	 * keeps selectedCount from going below zero.
	 */
	public void removeASelectedMsgIntoRAM(ChatMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
			Log.w("MessageListAdapter", "illegal msg:" + msg);
			return;
		}
		if (chatMessageMap == null) {
			return;
		}
		chatMessageMap.remove(msg.getUniqueId());
		if (UserManager.getInstance().JudgeReadMsgCantSave(msg)) {
			if (selectedCount > 0) {
				selectedCount--;
			}
		}
		// Track selected messages whose status is not normal
		if (!IMMessage.isNormalStatus(msg.getStatus())) {
			Log.i("MessageListAdapter", "tempSelectedFailedMsgSet is " + msg.getUniqueId());
			selectedIds.remove(msg.getUniqueId());
		}
	}

	public void removeCollectProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (collectProhibitedIds == null) {
			return;
		}

		collectProhibitedIds.remove(id.hashCode());
	}

	public void removeDeleteProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (deleteProhibitedIds == null) {
			return;
		}

		deleteProhibitedIds.remove(id.hashCode());
	}

	public void removeRemoteDestroyProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (pathStrings == null) {
			return;
		}
		pathStrings.remove(id.hashCode());
	}

	public void removeTransmitProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (groupNameTexts == null) {
			return;
		}
		groupNameTexts.remove(id.hashCode());
	}

	public void setAvatarLongClickListener(View.OnLongClickListener avatarLongClickListener) {
		this.avatarLongClickListener2 = avatarLongClickListener;
	}

	public void setCopyOriginalContentListener(
			View.OnLongClickListener longChatClickListener) {
		this.avatarLongClickListener = longChatClickListener;
	}

	public void setFileClickListener(ItemClickListener fileClickListener) {
		this.fileClickListener = fileClickListener;
	}

	public void setImageClickListener(ItemClickListener imageClickListener) {
		this.imageClickListener = imageClickListener;
	}

	public void setLeftAudioClickListener(
			ItemClickListener leftAudioClickListener) {
		this.audioClickListener = leftAudioClickListener;
	}

	public void setLeftAvatarClickListener(
			ItemClickListener leftAvatarClickListener) {
		this.leftAvatarClickListener = leftAvatarClickListener;
	}

	public void setLeftBurnClickListener(ItemClickListener leftBurnClickListener) {
		this.contactClickListener = leftBurnClickListener;
	}

	public void setListInIdle(boolean isSelect) {
		this.showAvatar = isSelect;
	}

	public void setLoadImageWhenListInIdleMode(boolean loadImageWithAvatar) {
		this.loadImageWhenListInIdleMode = loadImageWithAvatar;
	}

	public void setMessageContentLongClickListener(
			View.OnLongClickListener msgContentLongClickListener) {
		this.longClickListener = msgContentLongClickListener;
	}

	public void setOpenTranslateSendListener(
			View.OnClickListener openTranslateSendListener) {
		this.openTranslateSendListener = openTranslateSendListener;
	}

	public void setRedPacketClickListener(ItemClickListener luckListener) {
		redPacketClickListener = luckListener;

	}

	public void setRefAudioCLickListener(ItemClickListener quotedAudioListener) {
		this.quotedAudioClickListener = quotedAudioListener;
	}

	public void setRefFileCLickListener(ItemClickListener quotedListener) {
		this.audioListener = quotedListener;

	}

	public void setRefImageClickListener(ItemClickListener refImageListener) {
		this.quotedImageClickListener = refImageListener;
	}

	public void setRefTextClickListener(ItemClickListener refTextClickListener) {
		this.notifyListener = refTextClickListener;
	}

	public void setRefVideoCLickListener(ItemClickListener refArticleListener) {
		this.articleClickListener2 = refArticleListener;
	}

	public void setRightAudioClickListener(
			ItemClickListener rightAudioClickListener) {
		this.deleteListener = rightAudioClickListener;
	}

	public void setRightAvatarClickListener(
			ItemClickListener rightAvatarClickListener) {
		this.avatarClickListener = rightAvatarClickListener;
	}

	public void setRightBurnClickListener(ItemClickListener rightBurnClickListener) {
		this.replyListener = rightBurnClickListener;
	}

	public void setSelectListener(ItemClickListener selectOperListener) {
		this.selectClickListener = selectOperListener;
	}

	public void setSentFailedClickListener(
			ItemClickListener imageFailedSendListener) {
		this.avatarClickListener2 = imageFailedSendListener;
	}

	public void setShareWebListener(ItemClickListener chatShareWebListener) {
		this.cardClickListener = chatShareWebListener;
	}

	public void setTopic(AKTopic mTopic) {
		this.topic = mTopic;
	}

	public void setTranslateRetryListener(View.OnClickListener openTranslatePayListener) {
		this.clickListener = openTranslatePayListener;
	}

	public void setVideoClickListener(ItemClickListener messageVideoClickListener) {
		this.textClickListener = messageVideoClickListener;

	}

	public void setmArticleListener(ItemClickListener mArticleListener) {
		this.articleClickListener = mArticleListener;
	}

	public void setmCallClickListener(ItemClickListener mCallClickListener) {
		this.burnListener = mCallClickListener;
	}

	public void setmCardListener(ItemClickListener mCardListener) {
		this.articleClickListener3 = mCardListener;
	}

    private static final String TAG = "MessageListAdapter";

    private boolean enabled = true;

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
            this.clickAudioMessageId = "";
            MessageViewHolder oldVh = findVisibleViewHolderByCompareVhId(oldId);
            if (oldVh != null) {
                ReadStatusPayload payload = new ReadStatusPayload();
                payload.clicked = false;
                // The payload carries clicked=false so the row can switch off its mark in a
                // partial rebind. If the old row is no longer visible, nothing is notified here.
                notifyItemRangeChanged(oldVh.messageIndex, 1, payload);
                Log.i(TAG, "check p-handle-old:" + oldVh.messageIndex + ",total:" + getItemCount());
            }
        }
        this.clickAudioMessageId = mClickAudioMessageId;
        if (!TextUtils.isEmpty(clickAudioMessageId)) {
            MessageViewHolder mvh = findVisibleViewHolderByCompareVhId(clickAudioMessageId);

            if (mvh != null) {
                ReadStatusPayload payload = new ReadStatusPayload();
                payload.clicked = true;
                notifyItemRangeChanged(mvh.messageIndex, 1, payload);
                Log.i(TAG, "check p-handle-new:" + mvh.messageIndex + ",total:" + getItemCount());
            }
        }
    }

    public  void setmReceiptClickListener(ItemClickListener listener){
        contentClickListener = listener;
    }

    public void setmRefHeadLongClickListener(View.OnLongClickListener listener){
        contentLongClickListener = listener;
    }

    public void setmReviewClickListener(ItemClickListener listener){
        this.receivedBubbleListener = listener;
    }

    public void setmVoteListener(ItemClickListener listener){
        this.cardTouchListener = listener;
    }

    /**
     * Payload for a partial rebind of an audio row. clicked is true for the row that became the
     * clicked audio message and false for the one that lost it.
     * Payload for a read-status change on an audio or base row.
     */
    public static class ReadStatusPayload {
        boolean clicked;

        boolean read;
    }

    /**
     * Rebinds the visible row of the download with the DownloadInfo itself as payload. Only
     * FileViewHolder and FileRightHolder rows are updated. info must not be null, since its id is
     * read first.
     */
    public void updateItemWhenDownloadingFile(DownloadInfo info) {
        MessageViewHolder mv = findVisibleViewHolderByCompareVhId(info.getUniID());
        if (mv instanceof FileViewHolder)
            notifyItemRangeChanged(((FileViewHolder) mv).messageIndex, 1, info);
        else if (mv instanceof FileRightHolder) {
            notifyItemRangeChanged(((FileRightHolder) mv).messageIndex, 1, info);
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
            notifyItemRangeChanged(((ImageBubbleHolder) mv).messageIndex, 1, update);
        else if (mv instanceof FileRightHolder) {
            notifyItemRangeChanged(((FileRightHolder) mv).messageIndex, 1, update);
        } else if (mv instanceof FileDownloadHolder) {
            Log.i(TAG, "check right video:" + update.transferType + "," + update.progress);
            notifyItemRangeChanged(((FileDownloadHolder) mv).messageIndex, 1, update);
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
            selectIcon = v.findViewById(R.id.iv_msg_select);
            this.viewType = viewType;
            identificationIcon = v.findViewById(R.id.identification_icon);
            userIdentification = v.findViewById(R.id.user_identification);
            // the head layout is only shown in group chats
            View headLayout = v.findViewById(R.id.head_layout);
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
            rootLayout = v.findViewById(R.id.root_layout);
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

    class SingleSignImageHolder extends SelectableViewHolder {
        private TextView timeView;

        public SingleSignImageHolder(View v, int viewType) {
            super(v, viewType);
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

    class ShareHolder extends MessageViewHolder {
        private TextView titleText;
        private TextView descText;
        private ImageView thumbnailView;
        private ImageView iconView;

        public ShareHolder(View v, int viewType) {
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

    class ReceivedChatViewHolder extends BaseMessageViewHolder {
        private ImageView burnButton;
        private TextView burnTitleView;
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
