package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ResourceUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import e.DensityUtils;
import ak.im.res.DimenRes;
import ak.im.res.DrawableRes;
import ak.im.res.IdRes2;
import ak.im.res.StringRes;
import l.ItemClickListener;
import o.UserNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds chat messages to recycled view holders. Every listener field starts null and stays null
 * until one is registered, so each must be null-checked before use.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    /**
     * Holder for the vote layout; its fields stay null until createRecvVoteHolder fills them.
     */
    class ReceiptViewHolder extends ChatViewHolder {
        private ImageView avatarView3;
        private ImageView failedIcon;
        private ImageView attentionImageView;
        private TextView nameView;
        private TextView contentText;
        private TextView timeView;
        private View cardView;
        private TextView extraText;
        private TextView footerText;


        public ReceiptViewHolder(View rootView, int viewOfBelongsTo) {
            super(rootView, viewOfBelongsTo);
        }
    }

    class LeftFileViewHolder extends ChatViewHolder {


        private View rootView;
        private ImageView avatarView2;
        private ImageView failedIcon;
        private ImageView securityIcon;
        private ImageView attentionView;
        private ImageView imageView;
        private TextView timeView;
        private TextView nameView;
        private TextView footerText;

        public LeftFileViewHolder(View rootView, int viewOfBelongsTo) {
            super(rootView, viewOfBelongsTo);
        }
    }


    class CallMessageHolder extends ChatViewHolder {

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

    class AudioMessageHolder extends ChatViewHolder {

        private ImageView securityView;
        private ImageView iconView;
        private ImageView attentionView;
        private TextView timeText;
        private TextView audioButton;
        private TextView fileName;
        private RelativeLayout audioLayout;
        private ImageView downloadIcon;
        private ImageView errorIcon;
        private ImageView playIcon;

        private AudioMessageHolder(View rootView1, int viewOfBelongsTo) {
            super(rootView1, viewOfBelongsTo);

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
     * long click listener
     */
    private View.OnLongClickListener longClickListener = null;
    /**
     * click listener
     */
    private View.OnClickListener clickListener = null;
    private View.OnClickListener openTranslateSendListener = null;
    private boolean loadImageWhenListInIdleMode = false;
    private boolean showAvatar = true;
    private View.OnLongClickListener avatarLongClickListener2 = null;
    Linkify.MatchFilter linkMatchFilter = (s, start, end) -> isNotLinkPrefix(s, start, end);



    private List<ChatMessage> messages = new ArrayList<>();
    private List<ChatMessageItem> messageItems = null;
    private IBaseActivity chatActivity = null;
    private RecyclerView recyclerView = null;
    private Context context;
    private ItemClickListener leftAvatarClickListener = null;
    private ItemClickListener avatarClickListener = null;
    private ItemClickListener audioClickListener = null;
    private ItemClickListener deleteListener = null;

    private HashMap<String, ChatMessage> messageMap;
    private SparseArray<String> deleteProhibitedIds;
    private String keyword = "";


    AKSessionBean sessionBean;
    private String chatType;
    private Group group;

    private ItemClickListener textClickListener = null;
    private ItemClickListener imageClickListener = null;
    private ItemClickListener fileClickListener = null;
    private ItemClickListener contactClickListener = null;
    private ItemClickListener replyListener = null;
    private ItemClickListener avatarClickListener2 = null;
    private ItemClickListener contentClickListener = null;
    private ItemClickListener articleClickListener3 = null;
    private ItemClickListener articleClickListener = null;
    private ItemClickListener selectClickListener = null;
    private ItemClickListener cardClickListener = null;
    private ItemClickListener cardTouchListener = null;
    private View.OnLongClickListener contentLongClickListener = null;
    private ItemClickListener burnListener = null;
    private ItemClickListener receivedBubbleListener = null;
    private ItemClickListener redPacketClickListener = null;
    private ItemClickListener quotedAudioClickListener = null;
    private ItemClickListener audioListener = null;
    private ItemClickListener articleClickListener2 = null;
    private ItemClickListener quotedImageClickListener = null;
    private ItemClickListener notifyListener = null;
    private View.OnLongClickListener avatarLongClickListener = null;
    private ArrayList<RecvFileHolder> botAnimations = new ArrayList<>();
    Drawable audioPlayDrawable = null;
    Drawable audioDrawableLeft = null;
    Drawable audioAnimLeft = null;
    Drawable audioAnimRight3 = null;
    HashMap<String, Integer> indexMap = new HashMap<>();
    /**
     * Keyed by string; entries stay until they are removed.
     */
    private HashMap<String, ThumbLoadFailed> thumbLoadFailedMap = new HashMap<>();
    ModeHolder modeHolder = new ModeHolder();
    public int counter = 0;
    private Set<String> idSet = new HashSet<>();
    /**
     * Fixed at construction from the context's density, so later density changes do not update
     * them.
     */
    private final int avatarSize;
    private final int minDisplayImgHeight;


    private final int avatarWidth;
    private final int bottomPaddingPx;
    private LayoutInflater inflater;

    private SparseArray<String> groupNameTexts;
    private int screenWidth;
    private SparseArray<String> pathStrings;
    private SparseArray<String> collectProhibitedIds;
    private AKTopic topic;


    /**
     * groupOrSessionBean is cast to Group only when chatType is "group", so it must be a Group
     * then or the cast throws. For other chat types group stays null, and buildSenderName falls
     * back to the organisation-qualified name.
     */
    public ChatMessageAdapter(IBaseActivity activity, List<ChatMessageItem> messages_items, String chatType, Object
            groupOrSessionBean, PullDownList recyclerView) {
        this.messageItems = messages_items;
        this.chatActivity = activity;
        this.context = activity.getContext();
        this.chatType = chatType;
        if ("group".equals(chatType))
            this.group = (Group) groupOrSessionBean;
        // Sizes are converted once from dp to px with the context's density: 50 dp for the avatar,
        // 30 dp for the minimum image height.
        this.avatarSize = DensityUtils.dipToPx(context, 50.0F);
        this.minDisplayImgHeight = DensityUtils.dipToPx(context, 30.0F);
        this.avatarWidth = DensityUtils.dipToPx(context, 0.0F);
        this.bottomPaddingPx = DensityUtils.dipToPx(context, 0.0F);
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
            return DrawableRes.ic_msg_wechat;
        } else if ("mimo_sms".equals(mimoTalkChatType)) {
            return DrawableRes.ic_msg_sms;
        } else if ("mimo_email".equals(mimoTalkChatType)) {
            return DrawableRes.ic_msg_email;
        } else if ("mimo_thuraya".equals(mimoTalkChatType)) {
            return DrawableRes.ic_msg__thuraya;
        } else if ("mimo_bd".equals(mimoTalkChatType)) {
            return DrawableRes.ic_msg_big_dipper;
        } else if ("mimo_whatsapp".equals(mimoTalkChatType)) {
            return DrawableRes.ic_msg_whatsapp;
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
        holder.contentView = view.findViewById(IdRes2.ref_head);
        holder.avatarView = view.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = view.findViewById(IdRes2.reply_name);
        holder.quoteContentText = view.findViewById(IdRes2.et_expandable_text);

        holder.rootView = (View) view.findViewById(IdRes2.layout_left_video_bg);
        holder.nameView = (TextView) view.findViewById(IdRes2.msg_nickname_video);
        holder.avatarView2 = view.findViewById(IdRes2.iv_icon);
        holder.imageView = view.findViewById(IdRes2.iv_left_video_thumb);
        holder.securityIcon = view.findViewById(IdRes2.security_img);
        holder.attentionView = view.findViewById(IdRes2.atten_msg_img);

        holder.timeView = view.findViewById(IdRes2.btn_left_time);
        holder.failedIcon = view.findViewById(IdRes2.unread_videomsg_img);
        holder.footerText = view.findViewById(IdRes2.only_read_status);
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
                    timeLayoutParams.leftMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mr_with_bg_small) :
                            context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mr_with_bg_small);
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
                    timeLayoutParams.topMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mb_with_bg) :
                            context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mb_with_bg);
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
                timeLayoutParams.rightMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mr_with_bg_normal) :
                        context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mr_with_bg_normal);
                timeLayoutParams.bottomMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mb_with_bg) :
                        context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mb_with_bg);
            }
        } else {
            imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            timeLayoutParams.leftMargin = 0;
            timeLayoutParams.topMargin = 0;
            timeLayoutParams.bottomMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mb_without_bg) :
                    context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mb_without_bg);
            timeLayoutParams.rightMargin = sendMsg ? context.getResources().getDimensionPixelSize(DimenRes.send_img_time_layout_mr_without_bg) :
                    context.getResources().getDimensionPixelSize(DimenRes.rcv_img_time_layout_mr_without_bg);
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
        holder.contentView = view.findViewById(IdRes2.ref_head);
        holder.avatarView = view.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = view.findViewById(IdRes2.reply_name);
        holder.quoteContentText = view.findViewById(IdRes2.et_expandable_text);
        holder.avatarView3 = view.findViewById(IdRes2.iv_icon);
        holder.failedIcon = view.findViewById(IdRes2.security_img);
        holder.attentionImageView = view.findViewById(IdRes2.atten_msg_img);
        holder.nameView = view.findViewById(IdRes2.msg_nickname_txt);
        holder.contentText = view.findViewById(IdRes2.tv_vote_subject);
        holder.extraText = view.findViewById(IdRes2.tv_vote_op1);
        holder.footerText = view.findViewById(IdRes2.tv_vote_op2);
        holder.timeView = view.findViewById(IdRes2.timestamp_txt);
        holder.cardView = view.findViewById(IdRes2.card_view);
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
            return UserNameUtils.getUserDisplayNameWithOrg(u);
        }
    }

    /**
     * The playback state views are bound here; the layout must provide rl_right_audio and
     * btn_right_audio.
     */
    private AudioMessageHolder createAudioHolder(View view, int viewType) {
        AudioMessageHolder holder = new AudioMessageHolder(view, viewType);
        /**reply*/
        holder.contentView = view.findViewById(IdRes2.ref_head);
        holder.avatarView = view.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = view.findViewById(IdRes2.reply_name);
        holder.quoteContentText = view.findViewById(IdRes2.et_expandable_text);

        holder.audioLayout = view.findViewById(IdRes2.rl_right_audio);
        holder.iconView = view.findViewById(IdRes2.iv_icon);
        holder.fileName = view.findViewById(IdRes2.receipts_txt);
        holder.audioButton = view.findViewById(IdRes2.btn_right_audio);
        holder.errorIcon = view.findViewById(IdRes2.sent_failed_img);
        holder.downloadIcon = view.findViewById(IdRes2.sending_progress_img);

        holder.securityView = view.findViewById(IdRes2.security_img);
        holder.attentionView = view.findViewById(IdRes2.atten_msg_img);
        holder.timeText = view.findViewById(IdRes2.btn_right_time);
        holder.playIcon = view.findViewById(IdRes2.receipts_icon);

        view.setTag(holder);
        return holder;
    }


    /**
     * A new drawable is loaded on each call and replaces the one held in audioPlayDrawable.
     */
    private Drawable getAudioRightDrawable() {
        Drawable drawable = context.getResources().getDrawable(DrawableRes.audio_play_anim_right);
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
        holder.iconView = view.findViewById(IdRes2.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(IdRes2.receipts_txt);
        holder.burnButton = (ImageView) view.findViewById(IdRes2.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(IdRes2.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(IdRes2.new_burn_right_view);
        holder.sentFailedView = (ImageView) view.findViewById(IdRes2.sent_failed_img);
        holder.sendingView = (ImageView) view.findViewById(IdRes2.sending_progress_img);

        holder.securityView = (ImageView) view.findViewById(IdRes2.security_img);
        holder.attentionView = (ImageView) view.findViewById(IdRes2.atten_msg_img);
        holder.timeView = (TextView) view.findViewById(IdRes2.btn_right_time);
        holder.receiptsIconView = view.findViewById(IdRes2.receipts_icon);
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
            Drawable drawable = context.getResources().getDrawable(DrawableRes.audio_animation_list_right_3);
            // Resource drawables start with empty bounds; sizing them to the minimum width and
            // height gives them an area to draw in.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            this.audioAnimRight3 = drawable;
            return drawable;
        }
    }

    private CallMessageHolder createCallHolder(View view, int viewType) {
        CallMessageHolder holder = new CallMessageHolder(view, viewType);
        holder.iconView = view.findViewById(IdRes2.iv_icon);
        holder.callView = (ImageView) view.findViewById(IdRes2.btn_right_call);
        holder.callTitleView = (TextView) view.findViewById(IdRes2.right_call_title);
        holder.securityView = (ImageView) view.findViewById(IdRes2.security_img);
        holder.timeView = (TextView) view.findViewById(IdRes2.btn_right_time);
        holder.callLayout = (View) view.findViewById(IdRes2.right_call_view);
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
        holder.iconView = view.findViewById(IdRes2.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(IdRes2.receipts_txt);
        holder.burnButton = (ImageView) view.findViewById(IdRes2.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(IdRes2.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(IdRes2.new_burn_right_view);
        holder.sentFailedView = (ImageView) view.findViewById(IdRes2.sent_failed_img);
        holder.sendingView = (ImageView) view.findViewById(IdRes2.sending_progress_img);

        holder.securityView = (ImageView) view.findViewById(IdRes2.security_img);
        holder.attentionView = (ImageView) view.findViewById(IdRes2.atten_msg_img);
        holder.timeView = (TextView) view.findViewById(IdRes2.btn_right_time);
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
            stringId = StringRes.user_card;
        } else if ("group".equals(cardType)) {
            stringId = StringRes.group_card;
        } else if ("channel".equals(cardType)) {
            stringId = StringRes.channel_card;
        } else if ("bot".equals(cardType)) {
            stringId = StringRes.bot_card;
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

}
