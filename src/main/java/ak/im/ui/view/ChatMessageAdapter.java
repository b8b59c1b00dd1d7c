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

import ak.im.res.DimenRes;
import ak.im.res.DrawableRes;
import ak.im.res.IdRes2;
import ak.im.res.StringRes;
import ak.im.listener.ItemClickListener;
import ak.im.utils.UserNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.ProgressBar;
import ak.im.utils.GroupReceiptHelper;
import ak.im.res.ColorRes;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.utils.ValueConvertUtils;
import app.redpacket.RedPackageTheme;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import androidx.core.content.ContextCompat;
import com.asim.protobuf.Akeychat;
import ak.im.module.Role;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.RoleManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import ak.im.event.TransferType;
import ak.im.sdk.manager.AKeyManager;
import java.util.LinkedHashMap;
import java.util.Map;
import ak.im.module.DownloadInfo;

/**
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
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    /**
     * Holder for the vote layout; its fields stay null until createRecvVoteHolder fills them.
     */
    class ReceiptViewHolder extends BaseMessageViewHolder {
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

        private TextView titleText;

        private ImageView securityIcon;
    }

	class LeftFileViewHolder extends BaseMessageViewHolder {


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

    class AudioMessageHolder extends BaseMessageViewHolder {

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
    // decides which matches Linkify turns into links
    Linkify.MatchFilter linkMatchFilter = (s, start, end) -> isNotLinkPrefix(s, start, end);



    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Adapter positions index straight into this list.
     */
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
        this.avatarSize = ValueConvertUtils.dipToPX(context, 50.0F);
        this.minDisplayImgHeight = ValueConvertUtils.dipToPX(context, 30.0F);
        this.avatarWidth = ValueConvertUtils.dipToPX(context, 0.0F);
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

    private ItemClickListener replyClickListener = null;

    private ItemClickListener videoClickListener = null;

    private ItemClickListener locationClickListener = null;

    /**
     * Message unique id to the last progress value passed to updateItemWhenSendingFile. It is used
     * only to skip repeated values.
     */
    HashMap<String,Integer> idIndex = new HashMap<String,Integer>();

    /**
     * Holder for a centred time tip row between messages.
     */
    class TimeTipHolder extends MessageViewHolder{


        //tip
        private TextView tipText;

        private TimeTipHolder(View convertView, int msgType) {
            super(convertView, msgType);
        }
    }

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

    class CardHolder extends MessageViewHolder{
        TextView titleText;
        TextView abstractText;
        ImageView imageView;
        TextView viewAllText;
        View rootView;

        public CardHolder(View itemView, int msgType) {
            super(itemView, msgType);
        }
    }

    class ArticleHolder extends MessageViewHolder{
        ArticleMultiView articleView;

        private ArticleHolder(View convertView, int msgType) {
            super(convertView, msgType);
        }
    }

    class ArticleHolder2 extends BaseMessageViewHolder{
        private ImageView avatarImage;
        private TextView senderNameView;
        private TextView timeView;
        private TextView articleTitleView;
        private TextView articleDescView;
        private ImageView articleImageView;
        private ImageView securityIconView;
        private ImageView sentFailedIcon;
        private View contentLayout;

        public ArticleHolder2(View itemView, int msgType) {
            super(itemView, msgType);
        }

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

        private View articleLayout;

        private TextView contentText;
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
        holder.contentView = convertView.findViewById(IdRes2.ref_head);
        // findViewById returns null if the layout lacks this id, and any later use of the field
        // then throws NullPointerException.
        holder.avatarView = (ImageView) convertView.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(IdRes2.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(IdRes2.et_expandable_text);
        holder.typeIconView = (ImageView) convertView.findViewById(IdRes2.iv_icon);
        holder.thumbView = (ImageView) convertView.findViewById(IdRes2.right_file_icon);
        // Fields are matched to layout ids as written here. When changing the layout, go by these
        // ids, not the field names.
        holder.nameView = (TextView) convertView.findViewById(IdRes2.rightfile_receipts_txt);
        holder.timeView = (TextView) convertView.findViewById(IdRes2.right_filename);
        holder.statusView = (TextView) convertView.findViewById(IdRes2.right_filesize);
        holder.infoLayout = (LinearLayout) convertView.findViewById(IdRes2.btn_right_file);
        holder.sizeTextView = (TextView) convertView.findViewById(IdRes2.btn_right_time);
        holder.avatarView5 = (ImageView) convertView.findViewById(IdRes2.rightfile_sent_failed_img);
        holder.statusIconView = (ImageView) convertView.findViewById(IdRes2.rightfile_sending_progress_img);
        holder.sendIconView = (ImageView) convertView.findViewById(IdRes2.rightfile_security_img);
        holder.downloadIconView = (ImageView) convertView.findViewById(IdRes2.atten_msg_img);
        holder.fileStateText = (TextView) convertView.findViewById(IdRes2.right_filestate);
        holder.progressBar = (ProgressBar) convertView.findViewById(IdRes2.right_download_progress);
        holder.progressText = (TextView) convertView.findViewById(IdRes2.right_download_progress_txt);
        holder.speedTextView = (TextView) convertView.findViewById(IdRes2.only_read_status);
        holder.lockIconView = (ImageView) convertView.findViewById(IdRes2.receipts_icon);
        holder.layoutA = convertView.findViewById(IdRes2.file_download_btn);
        holder.layoutB= convertView.findViewById(IdRes2.file_save_btn);
        holder.layoutC = convertView.findViewById(IdRes2.file_open_btn);
        holder.layoutD = convertView.findViewById(IdRes2.file_download_layout);
        holder.layoutE = convertView.findViewById(IdRes2.file_btn_layout);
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
                    imageView.setImageResource(DrawableRes.ic_encrypted_noshot);
                }else {
                    imageView.setImageResource(DrawableRes.ic_encrypted_burn);
                }
            }else {
                imageView.setImageResource(DrawableRes.ic_encrypted_burn);
            }

        }else if("video".equals(msgType)){
            imageView.setImageResource(DrawableRes.ic_encrypted_video);
        }else if("audio".equals(msgType)){
            imageView.setImageResource(DrawableRes.ic_encrypted_audio);
        }else if("file".equals(msgType)){
            imageView.setImageResource(DrawableRes.ic_encrypted_file);
        }else if("image".equals(msgType)){
            imageView.setImageResource(DrawableRes.ic_encrypted_img);
        }else{
            imageView.setImageResource(DrawableRes.ic_encrypted_txt);
        }
    }

    /**
     * Lint warning about touch listeners without performClick is silenced for this method.
     */
    @SuppressLint("ClickableViewAccessibility")
    private ImageBubbleHolder createImageHolder(View convertView, int msgType) {

        ImageBubbleHolder holder = new ImageBubbleHolder(convertView,msgType);
        holder.contentView = convertView.findViewById(IdRes2.ref_head);
        holder.avatarView = (ImageView) convertView.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(IdRes2.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(IdRes2.et_expandable_text);
        // Background container of the right-hand image bubble.
        holder.contentView2 = convertView.findViewById(IdRes2.layout_right_image_bg);
        holder.leftIconView = (ImageView) convertView.findViewById(IdRes2.iv_icon);
        holder.progressTextView = (TextView) convertView.findViewById(IdRes2.receipts_txt);
        holder.imageView = (ImageView) convertView.findViewById(IdRes2.iv_right_image_thumb);
        holder.iconView1 = (ImageView) convertView.findViewById(IdRes2.sent_failed_img);
        holder.iconView2 = (ImageView) convertView.findViewById(IdRes2.sending_progress_img);
        holder.iconView3 = (ImageView) convertView.findViewById(IdRes2.security_img);
        holder.percentView2 = (TextView) convertView.findViewById(IdRes2.progress_txt);
        holder.textView = (TextView) convertView.findViewById(IdRes2.btn_right_time);
        holder.iconView4 = (ImageView) convertView.findViewById(IdRes2.atten_msg_img);
        holder.infoLayout = (LinearLayout) convertView.findViewById(IdRes2.ll_msg_time);
        // Root layout of the image row, held as a RelativeLayout.
        holder.overlayLayout = (RelativeLayout) convertView.findViewById(IdRes2.rl_img_root);
        holder.percentView = (TextView) convertView.findViewById(IdRes2.only_read_status);
        holder.iconView = (ImageView) convertView.findViewById(IdRes2.receipts_icon);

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
                tv.setText(ResourceUtils.getString(context, StringRes.on_remote_destroy));
                return;
            }
            if("peer_received".equals(msg.getReadStatus())) {
                // In an unstable chat whose message is private, peer_received sets neither text
                // nor icons, so the views keep whatever they showed before.
                if(!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy()) {
                    tv.setText(ResourceUtils.getString(context, StringRes.recv_receipts));
                    int drawables = DrawableRes.unread_single;
                    receiptsReadIcon.setImageResource(drawables);
                    // Only the unread-slot icon switches to the white variant. bindReceipts passes
                    // the same ImageView for both slots, so this second call decides what is
                    // shown.
                    receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.unread_single_white:drawables);
                }
            }else if("peer_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context,StringRes.read_receipts));
                int drawables = DrawableRes.read_single;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.read_single_white:drawables);
            }
            else if("peer_destroyed".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context,StringRes.destroy_receipts));
            }
            else if("remote_destory_status".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, StringRes.remote_destroy_status));
            }
            else{
                // An unrecognised or empty single-chat read status counts as only sent and hides
                // both icons.
                tv.setText(ResourceUtils.getString(context,StringRes.sent_receipts));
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

                    tv.setText(ResourceUtils.getString(context,StringRes.someone_destroy));
                }
                else if("all_remote_destroyed".equals(msg.getReadStatus())) {
                    tv.setText(ResourceUtils.getString(context,StringRes.all_destroy));
                }
                else
                {
                    tv.setText(ResourceUtils.getString(context,StringRes.all_undestroy));

                }
            }
            else if ("read".equals(msg.getReadStatus()) || "unread".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, StringRes.all_unread));
                int drawables = DrawableRes.unread_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.unread_group_white:drawables);
            } else if ("someone_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, StringRes.someone_read));
                int drawables = DrawableRes.some_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.some_read_group_white:drawables);
            } else if ("all_read".equals(msg.getReadStatus())) {
                tv.setText(ResourceUtils.getString(context, StringRes.all_read));
                int drawables = DrawableRes.all_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.all_read_group_white:drawables);
            } else {
                tv.setText(ResourceUtils.getString(context, StringRes.someone_read));
                int drawables = DrawableRes.some_read_group;
                receiptsReadIcon.setImageResource(drawables);
                receiptsUnreadIcon.setImageResource(isWhite?DrawableRes.some_read_group_white:drawables);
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

        int colorId = ColorRes.topic_color;
        int color;
        // getColor(int, Theme) only exists from API 23. Older devices use the single-argument
        // form, which later releases deprecated.
        if(Build.VERSION.SDK_INT >= 23){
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
        holder.timeView = (TextView) convertView.findViewById(IdRes2.time);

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
        holder.contentView = convertView.findViewById(IdRes2.ref_head);
        holder.avatarView = (ImageView) convertView.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(IdRes2.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(IdRes2.et_expandable_text);
        holder.iconView = (ImageView) convertView.findViewById(IdRes2.iv_icon);
        holder.receiptsText = (TextView) convertView.findViewById(IdRes2.receipts_txt);
        holder.mimoSenderView = (TextView) convertView.findViewById(IdRes2.mimoSenderTV);
        holder.contentText = (EmojiconTextView) convertView.findViewById(IdRes2.btn_right_text);
        holder.sentFailedIcon = (ImageView) convertView.findViewById(IdRes2.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) convertView.findViewById(IdRes2.sending_progress_img);
        holder.securityBottomIcon = (ImageView) convertView.findViewById(IdRes2.security_img_bottom);
        holder.securityIcon = (ImageView) convertView.findViewById(IdRes2.security_img);
        holder.attentionView = (ImageView) convertView.findViewById(IdRes2.atten_msg_img);
        holder.mimoTypeView = (ImageView) convertView.findViewById(IdRes2.mimoTypeIV);
        holder.timeRightView = (TextView) convertView.findViewById(IdRes2.btn_right_time_right);
        holder.timeBottomView = (TextView) convertView.findViewById(IdRes2.btn_right_time_bottom);
        // The RelativeLayout with id btn_right_text_long_click_id; its cast fails if the layout
        // uses another view type there.
        holder.contentLayout = (RelativeLayout) convertView.findViewById(IdRes2.btn_right_text_long_click_id);
        holder.aiTagLayout = (LinearLayout) convertView.findViewById(IdRes2.ai_tag);
        holder.receiptsIconRight = (ImageView) convertView.findViewById(IdRes2.receipts_icon_right);
        holder.receiptsIconBottom = (ImageView) convertView.findViewById(IdRes2.receipts_icon_bottom);
        // Translation text and its container are looked up separately, so the container's
        // visibility can be switched apart from the text.
        holder.contentTranslateText = (TextView) convertView.findViewById(IdRes2.content_translate_txt);
        holder.contentTranslateLayout = convertView.findViewById(IdRes2.content_translate_layout);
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
            holder.selectView.setTag(msg);
            holder.articleView.clearListener();
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.selectView.setOnClickListener(selectClickListener);
        }else {
            holder.selectView.setOnClickListener(null);
            holder.selectView.setClickable(false);
            holder.selectLayout.setVisibility(View.GONE);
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
        holder.iconView = (ImageView) converView.findViewById(IdRes2.iv_icon);
        holder.contentText = (TextView) converView.findViewById(IdRes2.btn_right_text);
        holder.timeBottomView = (TextView) converView.findViewById(IdRes2.btn_right_time_bottom);
        holder.securityBottomView = (ImageView) converView.findViewById(IdRes2.security_img_bottom);
        converView.setTag(holder);
        return holder;
    }

    //**********************CardHolder
    private void bindCardHolder(ChatMessage msg, CardHolder holder) {
        bindArticleContent(msg,holder.titleText,holder.imageView,holder.abstractText);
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
            holder.selectView.setOnClickListener(selectClickListener);
            holder.selectView.setTag(msg);
            holder.selectLayout.setVisibility(View.VISIBLE);
        }else{
            holder.selectLayout.setVisibility(View.GONE);
            holder.selectIcon.setSelected(false);
            holder.selectView.setOnClickListener(null);
            holder.selectView.setClickable(false);
            if(longClickListener != null)
                holder.rootView.setOnLongClickListener(longClickListener);
            if(articleClickListener != null)
                holder.rootView.setOnClickListener(articleClickListener);
        }
    }

    private SendVideoViewHolder createSendVideoHolder(View convertView,int msgType) {
        SendVideoViewHolder holder = new SendVideoViewHolder(convertView,msgType);
        holder.contentView = convertView.findViewById(IdRes2.ref_head);
        holder.avatarView = (ImageView) convertView.findViewById(IdRes2.reply_pic);
        holder.quoteSenderName = (TextView) convertView.findViewById(IdRes2.reply_name);
        holder.quoteContentText = (TextView) convertView.findViewById(IdRes2.et_expandable_text);
        holder.videoBgLayout = convertView.findViewById(IdRes2.layout_right_video_bg);
        holder.iconView = (ImageView) convertView.findViewById(IdRes2.iv_icon);
        holder.receiptsText = (TextView) convertView.findViewById(IdRes2.receipts_txt);
        holder.videoThumbView = (ImageView) convertView.findViewById(IdRes2.iv_right_video_thumb);
        holder.sentFailedIcon = (ImageView) convertView.findViewById(IdRes2.sent_failed_img);
        holder.sendingProgressIcon = (ImageView) convertView.findViewById(IdRes2.sending_progress_img);
        holder.progressText = (TextView) convertView.findViewById(IdRes2.progress_txt);
        holder.securityIcon = (ImageView) convertView.findViewById(IdRes2.security_img);
        holder.attentionView = (ImageView) convertView.findViewById(IdRes2.atten_msg_img);
        holder.timeView = (TextView) convertView.findViewById(IdRes2.btn_right_time);
        holder.onlyReadStatusView = (TextView) convertView.findViewById(IdRes2.only_read_status);
        holder.receiptsIconView = (ImageView) convertView.findViewById(IdRes2.receipts_icon);
        convertView.setTag(holder);
        return holder;

    }

    private void bindSenderArticle(ChatMessage msg, ArticleHolder2 holder) {
        User user = getMessageUser(msg);
        bindSenderName(msg, user, holder.senderNameView);
        bindStatusIcons(msg, holder.securityIconView, holder.sentFailedIcon);
        bindArticleContent(msg, holder.articleTitleView, holder.articleImageView, holder.articleDescView);
        // The avatar flag is true only when the context is a NewUnStableChatActivity or a
        // ChatActivity.
        displayAvatar(holder.avatarImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        // The timestamp must be a decimal long string. Null or non-numeric text makes parseLong
        // throw NumberFormatException and aborts the bind.
        holder.timeView.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
        // The tag is set before the listeners, so the long-click and click handlers can read the
        // message from the view.
        holder.contentLayout.setTag(msg);
        if (isSelectMode()) {
            // In select mode, applySelectMode handles the content and avatar. None of the normal
            // listeners below are attached.
            applySelectMode(holder.contentLayout, holder.avatarImage);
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
        holder.tipText = (TextView) convertView.findViewById(IdRes2.tv_time_tip);
        convertView.setTag(holder);
        return holder;
    }

    ModeHolder currentMode = new ModeHolder();

    public int selectedCount = 0;

    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();

    private HashMap<String, ChatMessage> chatMessageMap;

    class AudioViewHolder extends BaseMessageViewHolder {
        private TextView msg_nickname_txt;
        private ImageView img_icon;
        private TextView audio_length_txt;
        private ImageView audio_img;
        private TextView timestamp_txt;
        private RelativeLayout audio_layout;
        private ImageView security_img, iv_status;

        public AudioViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private RelativeLayout contentLayout;

        private ImageView securityIcon;

        private TextView contentText;

        private ImageView unreadIcon;

        private TextView timeView;

        private TextView footerText;

        private ImageView failedIcon;

        private ImageView avatarView;
    }

    class TipsHolder extends MessageViewHolder {
        private TextView txt_tips;
        private ImageView iv_weixin_QR;
        private ImageView iv_status;
        private TextView tv_bubble_tail, msg_nick_name_txt;

        public TipsHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ReceivedLocationViewHolder extends BaseMessageViewHolder {
        private View rr_avatar_holder;
        private TextView tv_bubble_tail;
        private ImageView iv;
        private ImageView secureImg;
        private ImageView isread_img;
        private ImageView user_avatar;
        private ImageView iv_bubble;
        private ImageView red_packet_content_bg;
        private TextView content_txt, msg_nickname_txt;
        private RelativeLayout red_packet_bg;

        public ReceivedLocationViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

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

    }

    class CardHolder2 extends BaseMessageViewHolder {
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

        public CardHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }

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
     * Adds the quoted-message header views. Tips and hint rows extend MessageViewHolder directly,
     * so they have none.
     * Base for message rows that carry content, a quote block and an avatar. Several payload
     * branches fall back to this type.
     */
    class BaseMessageViewHolder extends MessageViewHolder {

        protected View refHeadView;
        protected ImageView quotePicView;
        protected TextView quoteSenderName;
        protected TextView quoteContentText;

        public BaseMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

		protected View contentView;

		protected ImageView avatarView;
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
            GlideImageManager.getInstance().displayImage(chatArticleInfo.articleImgKey, ColorRes.image_loading, imageView);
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
                    user_icon.setImageResource(DrawableRes.ic_default_male);
                else {
                    if ("Female".equals(user.getGender())) {
                        user_icon.setImageResource(DrawableRes.ic_default_female);
                    } else if ("Male".equals(user.getGender())) {
                        user_icon.setImageResource(DrawableRes.ic_default_male);
                    } else {
                        user_icon.setImageResource(DrawableRes.ic_user_avatar);
                    }
                }
                return;
            } else if ("group".equals(card.cardType)) {
                user_icon.setImageResource(DrawableRes.ic_default_group);
            } else if ("channel".equals(card.cardType)) {
                user_icon.setImageResource(DrawableRes.ic_default_channel);
                return;
            } else if ("bot".equals(card.cardType)) {
                user_icon.setImageResource(DrawableRes.ic_default_bot);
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
        GlideImageManager.getInstance().displayImage(redPacketUrl, DrawableRes.ic_default_red_packet_message, holder.iv_bubble);
        GlideImageManager.getInstance().displayImage(redPacketContentBg, -1, holder.red_packet_content_bg);
        bindAvatar(holder.user_avatar, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        holder.iv_bubble.setTag(msg);
        holder.rr_avatar_holder.setTag(msg);
        holder.itemView.setTag(msg);
        if (isSelectMode()) {
            // Select mode clears listeners on the row and the avatar only.
            clearClickListeners(holder.itemView, holder.user_avatar);
        } else {
            if (longClickListener != null) {
                holder.rr_avatar_holder.setOnLongClickListener(longClickListener);
                holder.iv_bubble.setOnLongClickListener(longClickListener);
            }
            if (redPacketClickListener != null) {
                holder.rr_avatar_holder.setOnClickListener(redPacketClickListener);
                holder.rr_avatar_holder.setOnTouchListener(redPacketClickListener);
                holder.iv_bubble.setOnClickListener(redPacketClickListener);
                holder.iv_bubble.setOnTouchListener(redPacketClickListener);
                holder.itemView.setOnClickListener(redPacketClickListener);
                holder.itemView.setOnTouchListener(redPacketClickListener);
            }
            if (avatarLongClickListener2 != null) {
                holder.user_avatar.setOnLongClickListener(avatarLongClickListener2);
            }
        }
        // The white bubble background is shown only for messages with an attachment. It is cleared
        // otherwise, so a recycled row does not keep it.
        if (msg.getAttachment() == null) {
            holder.red_packet_bg.setBackground(null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(context, DrawableRes.message_left_white_bg);
            holder.red_packet_bg.setBackground(drawable);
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
                    txt_read.setText(ResourceUtils.getString(context, StringRes.on_remote_destroy));
                } else if ("peer_received".equals(msg.getReadStatus())) {
                    // In an unstable chat with privacy on, peer_received sets no text, so the
                    // label keeps whatever text the recycled view already held.
                    if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy())
                        txt_read.setText(ResourceUtils.getString(context, StringRes.recv_receipts));
                } else if ("peer_read".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, StringRes.read_receipts));
                } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, StringRes.destroy_receipts));
                } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                    txt_read.setText(ResourceUtils.getString(context, StringRes.remote_destroy_status));
                } else {
                    txt_read.setText(ResourceUtils.getString(context, StringRes.sent_receipts));
                }
            } else {
                if(GroupReceiptHelper.isShowGroupReceipt(chatType)){
                    txt_read.setVisibility(View.VISIBLE);
                    if ("on_destroy".equals(msg.getStatus())) {
                        if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.someone_destroy));
                        } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.all_destroy));
                        } else {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.all_undestroy));
                        }
                    } else {
                        if ("read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.all_unread));
                        } else if ("unread".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.all_unread));
                        } else if ("someone_read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.someone_read));
                        } else if ("all_read".equals(msg.getReadStatus())) {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.all_read));
                        } else {
                            txt_read.setText(ResourceUtils.getString(context, StringRes.someone_read));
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
            return ResourceUtils.getString(context, StringRes.xinlang);
        if (curB.contains("weixin"))
            return ResourceUtils.getString(context, StringRes.weixin);
        if (curB.contains("github.com"))
            return ResourceUtils.getString(context, StringRes.github);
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
                return getDlpHeight(21, chatMessage);
            }

            if ("text".equals(name)) {
                StringUtils.ifWebAddress(((ChatMessage) item.getValue()).getContent());
                return 16;
            } else if ("mimo_text".equals(name)) {
                return 16;
            } else if ("image".equals(name)) {
                return getDlpHeight(17, chatMessage);
            } else if ("audio".equals(name)) {
                return 18;
            } else if ("video".equals(name)) {
                return getDlpHeight(19, chatMessage);
            } else if ("file".equals(name)) {
                return getDlpHeight(20, chatMessage);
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
                measureWidth = context.getResources().getDimension(DimenRes.recv_review_vote_body_width);
                margin = ValueConvertUtils.dip2px(90.0f);
            } else {
                measureWidth = context.getResources().getDimension(DimenRes.send_review_vote_body_width);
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
        hintHolder.history_msg_txt = (TextView) v.findViewById(IdRes2.history_msg_hint);
        hintHolder.item_view = v.findViewById(IdRes2.item_view);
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
        recvArticleHolder.refHeadView = v.findViewById(IdRes2.ref_head);
        recvArticleHolder.quotePicView = (ImageView) v.findViewById(IdRes2.reply_pic);
        recvArticleHolder.quoteSenderName = (TextView) v.findViewById(IdRes2.reply_name);
        recvArticleHolder.quoteContentText = (TextView) v.findViewById(IdRes2.et_expandable_text);
        recvArticleHolder.iv_icon = (ImageView) v.findViewById(IdRes2.iv_icon);
        recvArticleHolder.security_img = (ImageView) v.findViewById(IdRes2.security_img);
        recvArticleHolder.atten_msg_img = (ImageView) v.findViewById(IdRes2.atten_msg_img);
        recvArticleHolder.iv_single_article_img = (ImageView) v.findViewById(IdRes2.iv_single_article_img);
        recvArticleHolder.nickname_txt = (TextView) v.findViewById(IdRes2.msg_nickname_txt);
        recvArticleHolder.tv_title = (TextView) v.findViewById(IdRes2.tv_title);
        recvArticleHolder.tv_abstract = (TextView) v.findViewById(IdRes2.tv_abstract);
        recvArticleHolder.timestamp_txt = (TextView) v.findViewById(IdRes2.timestamp_txt);
        recvArticleHolder.single_article_layout = v.findViewById(IdRes2.single_article_layout);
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

    class AudioHolder extends MessageViewHolder {
        private ImageView dateIcon, dividerIcon;
        private TextView dateText, rightText, contentView;
        public AudioHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder3 extends BaseMessageViewHolder {

        private ImageView avatarView7, attentionView, failedIcon, articleImageView;
        private TextView nameView, contentText, timeView, descView, extraText,
                actionText;
        private View articleLayout;

        public ArticleHolder3(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ReceivedTextHolder extends BaseMessageViewHolder {
        private ImageView avatarView8, failedIcon, attentionView;
        private TextView nameView, contentText, timeView, extraText,
                footerText;
        private View reviewLayout;

        public ReceivedTextHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Adds file-transfer state text, a progress bar and percent text. updateUploadProgress drives
     * them for FileRightHolder.
     * Shared base for the left and right file rows. It exposes the progress bar and text views
     * that the download payload updates.
     */
    public class FileBaseViewHolder extends BaseMessageViewHolder {
        public TextView fileStateText;
        public ProgressBar progressBar;

        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressText;
        }

        protected TextView progressText;

        private FileBaseViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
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

    class ImageMessageHolder extends BaseMessageViewHolder {
        private ImageView iconView,securityView,attentionView,singleImageView,appLogoView;
        private View singleLayout;
        private TextView appNameView,nicknameView,titleView, timestampView, abstractView;
        public ImageMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class SignedTextViewHolder extends SelectableViewHolder {

        private TextView timeView, nameView;

        public SignedTextViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    /**
     * Cached by getAudioDrawable. It is null until first requested.
     */
    Drawable audioDrawable = null;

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
        articleHolder.contentView=inflate.findViewById(IdRes2.ref_head);
        articleHolder.avatarView=inflate.findViewById(IdRes2.reply_pic);
        articleHolder.quoteSenderName=inflate.findViewById(IdRes2.reply_name);
        articleHolder.quoteContentText=inflate.findViewById(IdRes2.et_expandable_text);
        articleHolder.avatarView7 = (ImageView) inflate
                .findViewById(IdRes2.iv_icon);
        articleHolder.nameView = (TextView) inflate
                .findViewById(IdRes2.msg_nickname_txt);
        articleHolder.contentText = (TextView) inflate
                .findViewById(IdRes2.article_title);
        articleHolder.descView = (TextView) inflate
                .findViewById(IdRes2.article_desc);
        articleHolder.articleImageView = (ImageView) inflate
                .findViewById(IdRes2.article_img);
        articleHolder.attentionView = (ImageView) inflate
                .findViewById(IdRes2.atten_msg_img);
        articleHolder.extraText = (TextView) inflate
                .findViewById(IdRes2.article_from);
        articleHolder.actionText = (TextView) inflate
                .findViewById(IdRes2.article_url);
        articleHolder.failedIcon = (ImageView) inflate.findViewById(IdRes2.security_img);
        articleHolder.timeView = (TextView) inflate
                .findViewById(IdRes2.timestamp_txt);
        articleHolder.articleLayout = inflate.findViewById(IdRes2.article_view);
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
            imageView.setImageResource(DrawableRes.ic_user_selected);
        } else {
            imageView.setImageResource(DrawableRes.ic_user_unselect);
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
        receivedText.contentView=inflate.findViewById(IdRes2.ref_head);
        receivedText.avatarView=inflate.findViewById(IdRes2.reply_pic);
        receivedText.quoteSenderName=inflate.findViewById(IdRes2.reply_name);
        receivedText.quoteContentText=inflate.findViewById(IdRes2.et_expandable_text);
        receivedText.avatarView8 = (ImageView) inflate
                .findViewById(IdRes2.iv_icon);
        receivedText.failedIcon = (ImageView) inflate.findViewById(IdRes2.security_img);
        receivedText.attentionView = (ImageView) inflate
                .findViewById(IdRes2.atten_msg_img);
        receivedText.nameView = (TextView) inflate
                .findViewById(IdRes2.msg_nickname_txt);
        receivedText.contentText = (TextView) inflate
                .findViewById(IdRes2.tv_review_subject);
        receivedText.extraText = (TextView) inflate
                .findViewById(IdRes2.tv_review_op1);
        receivedText.footerText = (TextView) inflate
                .findViewById(IdRes2.tv_review_op2);
        receivedText.timeView = (TextView) inflate
                .findViewById(IdRes2.timestamp_txt);

        receivedText.reviewLayout = inflate.findViewById(IdRes2.review_view);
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
                context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_padding_right2),
                bubbleView.getPaddingBottom());
        bubbleView.setBackgroundResource(DrawableRes.message_right_green_bg);
        ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();
        // The top margin is changed only when the parent is a LinearLayout. Other parents keep
        // their margin.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_margin_top);
        }
        updateQuoteLayout(quoteView, wh, true, imageView, isSmall, true);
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
        imageMessage.contentView=inflate.findViewById(IdRes2.ref_head);
        imageMessage.avatarView=inflate.findViewById(IdRes2.reply_pic);
        imageMessage.quoteSenderName=inflate.findViewById(IdRes2.reply_name);
        imageMessage.quoteContentText=inflate.findViewById(IdRes2.et_expandable_text);
        imageMessage.iconView = (ImageView) inflate
                .findViewById(IdRes2.iv_icon);
        imageMessage.securityView = (ImageView) inflate
                .findViewById(IdRes2.security_img);
        imageMessage.attentionView = (ImageView) inflate
                .findViewById(IdRes2.atten_msg_img);
        imageMessage.singleImageView = (ImageView) inflate
                .findViewById(IdRes2.iv_single_article_img);
        imageMessage.nicknameView = (TextView) inflate
                .findViewById(IdRes2.msg_nickname_txt);
        imageMessage.titleView = (TextView) inflate
                .findViewById(IdRes2.tv_title);
        imageMessage.abstractView = (TextView) inflate
                .findViewById(IdRes2.tv_abstract);
        imageMessage.timestampView = (TextView) inflate
                .findViewById(IdRes2.timestamp_txt);
        imageMessage.appNameView = (TextView) inflate.findViewById(IdRes2.tv_app_name);
        imageMessage.appLogoView = (ImageView) inflate.findViewById(IdRes2.iv_app_logo);
        imageMessage.singleLayout = inflate
                .findViewById(IdRes2.single_article_layout);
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
            ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_margin_top2);
        }
        updateQuoteLayout(quoteView, wh, false, imageView, isSmall, true);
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
                .findViewById(IdRes2.time);
        signedText.nameView = (TextView) inflate
                .findViewById(IdRes2.name);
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
                ((ImageBubbleHolder) vh).percentView2.setText(ResourceUtils.getString(context, StringRes.default_percent, r.progress));
            }
        } else if (vh instanceof FileDownloadHolder) {
            if(!TransferType.UPLOAD.equals(r.transferType)){
                return ;
            }
            if(r.progress == 100){
                ((FileDownloadHolder) vh).percentView.setVisibility(View.GONE);
            }else {
                ((FileDownloadHolder) vh).percentView.setVisibility(View.VISIBLE);
                ((FileDownloadHolder) vh).percentView.setText(ResourceUtils.getString(context, StringRes.default_percent, r.progress));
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
                    txtText = ResourceUtils.getString(context, StringRes.upload_finish_wait_send);
                }else if(TransferType.ENCRYPT.equals(r.transferType)){
                    txtText = ResourceUtils.getString(context, StringRes.encrypt_finish_wait_upload);
                }
                ((FileRightHolder) vh).fileStateText.setText(txtText);
            }else {
                if (TransferType.UPLOAD.equals(r.transferType)) {
                    txtText = ResourceUtils.getString(context, StringRes.uploading);
                }else if(TransferType.ENCRYPT.equals(r.transferType)){
                    txtText = ResourceUtils.getString(context, StringRes.encrypting);
                }
                ((FileRightHolder) vh).fileStateText.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).fileStateText.setText(txtText);
                ((FileRightHolder) vh).progressBar.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).progressText.setVisibility(View.VISIBLE);
                ((FileRightHolder) vh).progressBar.setProgress(r.progress);
                ((FileRightHolder) vh).progressText.setText(ResourceUtils.getString(context, StringRes.default_percent, r.progress));
            }
        }
    }

    /**
     * Besides the shared quote views, this binds two time views (right of and below the text), two
     * security icons, and the translation result and error views with their retry text.
     */
    private ReceivedTextViewHolder createRecvTextHolder(View inflate, int viewType) {
        ReceivedTextViewHolder recvText= new ReceivedTextViewHolder(inflate, viewType);
        recvText.contentView=inflate.findViewById(IdRes2.ref_head);
        recvText.avatarView=inflate.findViewById(IdRes2.reply_pic);
        recvText.quoteSenderName=inflate.findViewById(IdRes2.reply_name);
        recvText.quoteContentText=inflate.findViewById(IdRes2.et_expandable_text);
        recvText.iconView = (ImageView) inflate
                .findViewById(IdRes2.iv_icon);
        recvText.nicknameView = (TextView) inflate
                .findViewById(IdRes2.msg_nickname_txt);
        recvText.contentView3= inflate
                .findViewById(IdRes2.btn_left_text);
        recvText.leftTimeBottomView = (TextView) inflate
                .findViewById(IdRes2.btn_left_time_bottom);
        recvText.leftTimeRightView = (TextView) inflate
                .findViewById(IdRes2.btn_left_time_right);
        recvText.securityView = (ImageView) inflate.findViewById(IdRes2.security_img);
        recvText.securityBottomView = (ImageView) inflate.findViewById(IdRes2.security_img_bottom);
        recvText.attentionView=inflate.findViewById(IdRes2.atten_msg_img);
        recvText.mimoTypeView=inflate.findViewById(IdRes2.mimoTypeIV);
        recvText.longClickLayout= (RelativeLayout) inflate.findViewById(IdRes2.btn_left_text_long_click_id);
        recvText.waitingView = (ImageView) inflate.findViewById(IdRes2.waiting_img);
        recvText.contentTranslateView =(TextView) inflate.findViewById(IdRes2.content_translate_txt);
        recvText.contentTranslateLayout = inflate.findViewById(IdRes2.content_translate_layout);
        recvText.translateRetryView =(TextView) inflate.findViewById(IdRes2.translate_retry);
        recvText.translateErrorView=(TextView) inflate.findViewById(IdRes2.content_translate_error_txt);
        recvText.translateErrorLayout=inflate.findViewById(IdRes2.content_translate_error_layout);
        inflate.setTag(recvText);
        return recvText;
    }

    private void bindImageProgress(ImageBubbleHolder imageBubbleHolder, int[] wh, ChatMessage chatMessage) {
        ImageView imageView = imageBubbleHolder.imageView;
        View contentView=imageBubbleHolder.contentView;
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
            audioDrawable = context.getResources().getDrawable(DrawableRes.audio_animation_list_left_3);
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
                .findViewById(IdRes2.iv_icon);
        audio. dateText = (TextView) inflate
                .findViewById(IdRes2.msg_nickname_txt);
        audio.contentView = (TextView) inflate
                .findViewById(IdRes2.btn_left_text);

        audio.rightText= (TextView) inflate
                .findViewById(IdRes2.btn_left_time_bottom);
        audio.dividerIcon = (ImageView) inflate.findViewById(IdRes2.security_img_bottom);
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
                    context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_padding_right2),
                    bubbleView.getPaddingBottom());
            bubbleView.setBackgroundResource(DrawableRes.message_right_green_bg);

            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_margin_top);
            }
        } else {
            bubbleView.setPadding(bubbleView.getPaddingLeft(),
                    bubbleView.getPaddingTop(), 0, bubbleView.getPaddingBottom());
            if (iconView instanceof RoundImageView) {
                ((RoundImageView) iconView).setMCornerType(3);
            }
            bubbleView.setBackgroundResource(0);
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = context.getResources().getDimensionPixelOffset(DimenRes.send_bubble_margin_top2);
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
                    GlideImageManager.getInstance().displayImage("", DrawableRes.ic_user_avatar, avatarView);
                    messageViewHolder.identityIcon.setVisibility(View.INVISIBLE);
                    messageViewHolder.identityText.setVisibility(View.INVISIBLE);
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(user, avatarView);
                    String userRoleId = user.getUser_role_id();
                    // The identity views are shown only when the user has a role id, the role
                    // resolves, and identification is open for it. Every other case sets them
                    // INVISIBLE rather than GONE, so they keep their space.
                    if (!android.text.TextUtils.isEmpty(userRoleId)) {
                        Role role = RoleManager.getInstance().getRoleByIdFromDam(userRoleId);
                        if (role != null) {
                            if (RoleManager.getInstance().isOpenIdentification(role)) {
                                // The icon becomes visible even when the role has no head-shot
                                // URL. Then nothing is loaded into it here.
                                messageViewHolder.identityIcon.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(role.getHead_shot_name())) {
                                    messageViewHolder.identityText.setText(role.getHead_shot_name());
                                    messageViewHolder.identityText.setVisibility(View.VISIBLE);
                                }
                                if (!TextUtils.isEmpty(role.getHead_shot_url())) {
                                    messageViewHolder.identityIcon.setVisibility(View.VISIBLE);
                                    GlideImageManager.getInstance().displayUserIdentification(role, messageViewHolder.identityIcon);
                                }
                            } else {
                                messageViewHolder.identityIcon.setVisibility(View.INVISIBLE);
                                messageViewHolder.identityText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            messageViewHolder.identityIcon.setVisibility(View.INVISIBLE);
                            messageViewHolder.identityText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        messageViewHolder.identityIcon.setVisibility(View.INVISIBLE);
                        messageViewHolder.identityText.setVisibility(View.INVISIBLE);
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
	 * Id of the audio message marked as clicked; an empty string means none.
	 */
	private String clickAudioMessageId = "";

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
			notifyItemRangeChanged(holder.position, 1, null);
			Log.i("MessageListAdapter", "check p-handle-old:" + holder.position + ",total:" + getItemCount());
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
					if (vhId.equals(holder.vhId)) {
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
					if (vhId.equals(holder.vhId)) {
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
     * File holder that takes DownloadInfo payloads but not ProgressUpdate payloads.
     * 文件消息
     */
	public class FileViewHolder extends FileBaseViewHolder {
		public TextView nameView;
		public TextView timeView;
		public ImageView statusIconView;
		public TextView fileSizeText;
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

		public FileViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

        public ImageView avatarView;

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

	class ImageViewHolder extends BaseMessageViewHolder {
		private ImageView imageView;
		private RelativeLayout overlayLayout;
		private TextView nameView;
		private ImageView failedIcon;
		private LinearLayout bubbleLayout;
		private ImageView securityIcon;
		private TextView timeView;
		private View rootView;
		private TextView footerText;
		private ImageView iconView;

		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

        private RelativeLayout contentLayout;

        private ImageView avatarView;

        private ImageView attentionView;

        private TextView contentText;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<RecvFileHolder> getChangingDrawables() {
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
			notifyItemChanged(((MessageViewHolder)vh).position, payload);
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

    class ShareHolder extends MessageViewHolder {
        private TextView titleText;
        private TextView descText;
        private ImageView thumbnailView;
        private ImageView iconView;

        public ShareHolder(View v, int viewType) {
            super(v, viewType);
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
