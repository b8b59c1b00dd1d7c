package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.module.Group;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.TranslateConfigData;
import ak.im.module.User;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.ExpressionUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ValueConvertUtils;
import ak.im.event.MessageHolder2;
import ak.im.event.WithHolder;
import listener.MessageItemListener;
import receipt.GroupReceiptHelper;
import ak.im.res.ColorRes;
import ak.im.res.DrawableRes;
import ak.im.res.StringRes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.app.CallLog;

/**
 * 会话界面adapter
 * 功能：
 * 1.展示各种消息
 * 2.点击事件
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    /**
     * Reassigned from the activity on every bind in the read-sequence block, and null when the
     * activity has no current session.
     */
    AKSessionBean sessionBean;
    /** 点击的音频消息id */
    private String clickAudioMessageId = "";
    private View.OnLongClickListener longClickListener = null;
    private View.OnClickListener clickListener = null;
    private boolean selectMode = false;
    private boolean firstBind = true;
    /** 展示过的未读消息 */
    private List<ChatMessage> messages = new ArrayList<>();
    private View.OnLongClickListener avatarLongClickListener2 = null;
    private MessageItemListener textMessageClickListener = null;
    private MessageItemListener audioClickListener = null;
    private MessageItemListener replyListener = null;
    private MessageItemListener textClickListener = null;
    private MessageItemListener imageClickListener = null;
    private MessageItemListener fileClickListener = null;
    private MessageItemListener burnClickListener = null;
    private MessageItemListener sentBurnClickListener = null;
    private MessageItemListener avatarClickListener2 = null;
    private MessageItemListener contentClickListener = null;
    private MessageItemListener articleClickListener = null;
    private MessageItemListener selectClickListener = null;
    private MessageItemListener cardMessageClickListener = null;
    private MessageItemListener locationClickListener = null;
    private View.OnLongClickListener contentLongClickListener = null;
    private MessageItemListener cardClickListener = null;
    private MessageItemListener redPacketClickListener = null;
    private MessageItemListener transferClickListener = null;
    private MessageItemListener shareClickListener = null;
    private MessageItemListener signInClickListener = null;
    private MessageItemListener voteClickListener = null;
    private MessageItemListener webpageClickListener = null;
    private View.OnLongClickListener nameLongClickListener = null;
    /**
     * Holds every loading drawable created for a "create" bot message. Entries are only added
     * during binding.
     */
    private ArrayList<ChatItemView> botAnimations = new ArrayList<>();
    Drawable audioPlayDrawable = null;
    Drawable audioDrawable = null;
    Drawable audioAnimFrame = null;
    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();
    /**
     * Link filter for the web pattern pass, delegating each candidate match to isLinkMatch.
     */
    Linkify.MatchFilter match = (s, start, end) -> isLinkMatch(s, start, end);
    /**
     * Indexed directly by position in onBindViewHolder, so it must hold an item at every position
     * the RecyclerView binds.
     */
    private List<ChatMessageItem> messageItems;
    private IBaseActivity chatActivity;
    private Context context;
    /**
     * Adapter-wide chat type used by the read-sequence check and the receipt helpers. Case 16
     * shadows it with the message's own chat type.
     */
    private String chatType;
    private Group group;
    private final int defaultAvatarSize;
    private final int avatarWidth;
    private final int minDisplayImgHeight;
    private LayoutInflater inflater;
    /**
     * Pixel width compared against 1080 for emoji size and against 720 for the sent text bubble
     * width.
     */
    private int screenWidth;
    private RecyclerView recyclerView;

    /**
     * Holder for view type 25, filled by bindArticleHolder3.
     */
    class ArticleHolder3 extends BaseMessageViewHolder {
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
        private View articleLayout;

        public ArticleHolder3(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for received calls, view type 24.
     */
    class CallViewHolder extends BaseMessageViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private ImageView securityIcon;
        private TextView timeText;
        private ImageView callTypeIcon;
        private ImageView missedDot;
        private TextView callStateText;
        private View callLayout;

        public CallViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for view type 27, filled by bindReceivedTextHolder.
     */
    class ReceivedTextHolder extends BaseMessageViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private ImageView securityIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
        private TextView statusText;
        private ImageView attentionIcon;
        private View contentLayout;

        public ReceivedTextHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for view type 26, filled by bindSimpleMessage.
     */
    class ReceiptViewHolder extends BaseMessageViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private ImageView securityIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
        private TextView statusText;
        private ImageView attentionIcon;
        private View contentLayout;

        public ReceiptViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for view type 29, filled by bindImageMessage. The avatar is shown only in group
     * chats.
     */
    class ImageMessageHolder extends BaseMessageViewHolder {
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

        public ImageMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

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
    }

    /**
     * Holder for view type 23, filled by bindCardViewHolder.
     */
    class CardViewHolder extends BaseMessageViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private TextView cardTitleText;
        private TextView cardNameText;
        private TextView cardDescText;
        private TextView timeText;
        private ImageView cardAvatar;
        private View cardLayout;

        public CardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for received files, view type 20.
     */
    public class FileViewHolder extends FileBaseViewHolder {
        public TextView fileNameText;
        public TextView fileSizeText;
        public ImageView fileIcon;
        public ImageView avatar;
        public LinearLayout fileLayout;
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

        public FileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for received video and file previews, view type 19.
     */
    class LeftFileViewHolder extends BaseMessageViewHolder {
        private View fileLayout;
        private TextView nameText;
        private ImageView avatar;
        private ImageView thumbnail;
        private ImageView securityIcon;
        private TextView timeText;
        private TextView readOnlyBadge;
        private ImageView attentionIcon;
        private ImageView videoUnreadDot;

        public LeftFileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder for received voice messages, view type 18.
     */
    class AudioViewHolder extends BaseMessageViewHolder {
        private TextView nameText;
        private ImageView avatar;
        private TextView durationText;
        private ImageView securityIcon;
        private TextView timeText;
        private RelativeLayout audioLayout;
        private ImageView attentionIcon;
        private ImageView unreadDot;

        public AudioViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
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
            holder.messageId = msg.getUniqueId();
            /*绑定msg的消息实体*/
            holder.message = msg;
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
        holder.position = position;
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
                EventBus.getDefault().post(new MessageHolder2(tmpmsg));
            }
        }

        // Each case casts holder to the class built for that view type. The view type and the
        // holder class must stay paired, or the cast throws ClassCastException.
        switch (currentViewType) {
            // 时间
            case 1: {
                ((TimeTipHolder) holder).timeText.setText(((ChatTimeStamp) currentItem.getValue()).timeStampStr);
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
                articleHolder.articleLayout.setTag(msg);
                break;
            }
            // 收到的文字消息
            case 16: {
                // Received text. The emoji size, time placement, translation row, link handling,
                // bubble width and bot loading state are all reset on each bind.
                final ReceivedTextViewHolder textViewHolder = (ReceivedTextViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, textViewHolder.nameText);
                bindMessageBase(textViewHolder, msg);
                SpannableString sp;
                if (msg.getContent() != null) {
                    // Screens at least 1080 px wide render emoji at size 80, narrower ones at 60.
                    // The sent text case uses the same split.
                    if (screenWidth >= 1080) {
                        sp = ExpressionUtils.getExpressionString(context, msg.getContent(), 80);
                    } else {
                        sp = ExpressionUtils.getExpressionString(context, msg.getContent(), 60);
                    }
                    applyTopicSpans(sp, textViewHolder.contentText, msg);
                    textViewHolder.contentText.setText(sp);
                } else {
                    textViewHolder.contentText.setText("");
                    sp = null;
                }
                textViewHolder.contentText.setTag(msg);
                // A value of -1 means the message has no mimo icon.
                int picId = getMimoTalkIcon(msg);
                if (picId != -1) {
                    textViewHolder.mimoIcon.setVisibility(View.VISIBLE);
                    textViewHolder.mimoIcon.setImageResource(picId);
                } else {
                    textViewHolder.mimoIcon.setVisibility(View.GONE);
                }
                textViewHolder.contentContainer.setTag(msg);
                bindAvatar(textViewHolder.avatar, sender, isUnstableChat, textViewHolder);
                // getSecurity is compared with equals on the value itself, so it must be non-null.
                // The final state of securityIcon is settled again by the length check below.
                if (msg.getSecurity().equals("encryption")) {
                    textViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    textViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // Text longer than 10 characters after emoji conversion moves the time under the
                // content. The long time and long security icon are used, and the short ones are
                // hidden. Null content always counts as short.
                if (sp != null && sp.length() > 10) {
                    textViewHolder.shortTimeText.setVisibility(View.GONE);
                    textViewHolder.longTimeText.setVisibility(View.VISIBLE);
                    if (msg.getSecurity().equals("encryption")) {
                        textViewHolder.longSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        textViewHolder.longSecurityIcon.setVisibility(View.GONE);
                    }
                    textViewHolder.securityIcon.setVisibility(View.GONE);
                    // getTimestamp must hold a decimal long. A null or non-numeric value makes
                    // parseLong throw NumberFormatException and ends the bind here. Every case
                    // below parses it the same way.
                    textViewHolder.longTimeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                } else {
                    textViewHolder.longTimeText.setVisibility(View.GONE);
                    textViewHolder.shortTimeText.setVisibility(View.VISIBLE);
                    textViewHolder.longSecurityIcon.setVisibility(View.GONE);
                    if (msg.getSecurity().equals("encryption")) {
                        textViewHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        textViewHolder.securityIcon.setVisibility(View.GONE);
                    }
                    textViewHolder.shortTimeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                }
                // 处理翻译
                int status = msg.getTranslateStatus();
                // The translation row's listeners and the failure row are reset on every bind,
                // because each status below only sets what it needs.
                textViewHolder.translateLayout.setOnClickListener(null);
                textViewHolder.translateLayout.setOnLongClickListener(null);
                textViewHolder.translateFailLayout.setVisibility(View.GONE);
                TranslateConfigData translateConfig = getTranslateConfig();
                // Status 0 and 6 never show a translation. Any other status shows it only when AI
                // translation is supported and the receive-side switch is on. A null config hides
                // it.
                if (status != 0 && status != 6 && UserManager.getInstance().isSupportAiTranslate()
                        && translateConfig != null && translateConfig.getOpenRcv()) {
                    textViewHolder.translateLayout.setVisibility(View.VISIBLE);
                    textViewHolder.translateRetryView.setTag(msg);
                    textViewHolder.translateText.setTextIsSelectable(false);
                    SpannableString showText;
                    switch (status) {
                        // 翻译中
                        case 1:
                            showText = new SpannableString(ResourceUtils.getString(context, StringRes.lng_aitranslate_state_translating));
                            break;
                        // 翻译失败
                        case 3:
                        // Statuses 3 and 4 replace the translation row with the failure row. Each
                        // picks its own failure text, with a trailing space.
                        case 4: {
                            textViewHolder.translateFailLayout.setVisibility(View.VISIBLE);
                            textViewHolder.translateLayout.setVisibility(View.GONE);
                            if (status == 4) {
                                showText = new SpannableString(ResourceUtils.getString(context, StringRes.lng_aitranslate_state_fail_2) + " ");
                            } else {
                                showText = new SpannableString(ResourceUtils.getString(context, StringRes.lng_aitranslate_state_fail_3) + " ");
                            }
                            textViewHolder.translateFailText.setText(showText);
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
                            textViewHolder.translateText.setTextIsSelectable(true);
                            showText = new SpannableString(msg.getContent_translate());
                            break;
                        }
                    }
                    // For statuses 3 and 4 this writes into the translation text whose row was
                    // just hidden.
                    textViewHolder.translateText.setText(showText);
                } else {
                    textViewHolder.translateLayout.setVisibility(View.GONE);
                }
                // content
                String chatType = msg.getChatType();
                // Select mode strips every click and long-click handler and disables the text and
                // its focus. Its widths are each 10 dp below the normal branch: 260/240 vs
                // 270/250, 230/220 vs 240/230, and 270 vs 280.
                if (isSelectMode()) {
                    // translate
                    textViewHolder.translateLayout.setOnClickListener(null);
                    textViewHolder.translateLayout.setOnLongClickListener(null);
                    textViewHolder.contentContainer.setOnLongClickListener(null);
                    textViewHolder.contentContainer.setLongClickable(false);
                    textViewHolder.contentContainer.setOnClickListener(null);
                    textViewHolder.contentContainer.setClickable(false);
                    //文字内容
                    textViewHolder.contentText.setOnLongClickListener(null);
                    textViewHolder.contentText.setLongClickable(false);
                    textViewHolder.contentText.setOnClickListener(null);
                    textViewHolder.contentText.setClickable(false);
                    textViewHolder.contentText.setEnabled(false);
                    textViewHolder.contentText.setFocusable(false);
                    // Density is re-applied before the dp2px calls so their pixel values follow
                    // the adapted density.
                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    // Single and unstable chats hide the avatar and only cap the text width. Other
                    // non-group types also fix the bubble width. Groups show the avatar with
                    // narrower sizes. The inner check reads the same value as the local chatType.
                    if (!"single".equals(chatType) && !"unstable".equals(chatType)) {
                        if (!"group".equals(msg.getChatType())) {
                            textViewHolder.avatar.setVisibility(View.GONE);
                            textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 260.f));
                            // The bubble's layout params are edited in place, with no
                            // setLayoutParams call afterwards.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.bubbleView.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 240.f);
                        } else {
                            textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 230.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.bubbleView.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 220.f);
                            textViewHolder.avatar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        textViewHolder.avatar.setVisibility(View.GONE);
                        textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 270.f));
                    }
                } else {
                    if (longClickListener != null) {
                        // One lambda serves both the container and the text. It reports this
                        // bind's position through notifyItemLongClick rather than handing over
                        // longClickListener itself.
                        View.OnLongClickListener onLongClickListener = view -> notifyItemLongClick(position, view);
                        textViewHolder.contentContainer.setOnLongClickListener(onLongClickListener);
                        textViewHolder.contentText.setOnLongClickListener(onLongClickListener);
                    }
                    // The avatar long-click is assigned only when the listener exists. With a null
                    // listener the avatar keeps whatever it was given earlier.
                    if (avatarLongClickListener2 != null) {
                        textViewHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                    //文字内容
                    Linkify.addLinks(textViewHolder.contentText, ScreenUtils.LINK_PATTERN, "");
                    Linkify.addLinks(textViewHolder.contentText, ScreenUtils.WEB_PATTERN, "http://", match, null);
                    Linkify.addLinks(textViewHolder.contentText, ScreenUtils.getPattern(), "tel:");
                    textViewHolder.contentText.setLinkTextColor(context.getResources().getColor(ColorRes.title_bg));
                    textViewHolder.contentText.setEnabled(true);
                    textViewHolder.contentText.setFocusable(true);
                    AutoSize.autoConvertDensityOfGlobal(chatActivity.getActivity());
                    if (!"single".equals(chatType) && !"unstable".equals(chatType)) {
                        if (!"group".equals(msg.getChatType())) {
                            textViewHolder.avatar.setVisibility(View.GONE);
                            textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 270.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.bubbleView.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 250.f);
                        } else {
                            textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 240.f));
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textViewHolder.bubbleView.getLayoutParams();
                            lp.width = AutoSizeUtils.dp2px(context, 230.f);
                            textViewHolder.avatar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        textViewHolder.avatar.setVisibility(View.GONE);
                        textViewHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 280.f));
                    }
                }
                textViewHolder.contentContainer.setTag(msg);
                textViewHolder.contentText.setTag(msg);
                //bot
                Log.debug("MessageListAdapter", "bot_type is *" + msg.getBot_type() + "*");
                // A "create" bot message in a bot chat shows an animated loading drawable in place
                // of the text, the bubble and both times.
                if ("bot".equals(chatType) && "create".equals(msg.getBot_type())) {
                    textViewHolder.contentText.setVisibility(View.GONE);
                    textViewHolder.botLoadingImage.setVisibility(View.VISIBLE);
                    textViewHolder.longTimeText.setVisibility(View.GONE);
                    textViewHolder.bubbleView.setVisibility(View.GONE);

                    ChatItemView chatItemView = new ChatItemView();
                    // Each such bind creates a new ChatItemView and keeps it in botAnimations, and
                    // nothing here removes entries.
                    botAnimations.add(chatItemView);
                    textViewHolder.botLoadingImage.setImageDrawable(chatItemView);
                    textViewHolder.shortTimeText.setVisibility(View.GONE);
                } else {
                    textViewHolder.botLoadingImage.setVisibility(View.GONE);
                    // The cast assumes botLoadingImage holds either a ChatItemView or no drawable
                    // at all.
                    ChatItemView chatItemView = (ChatItemView) textViewHolder.botLoadingImage.getDrawable();
                    if (chatItemView != null) {
                        chatItemView.stopAnimation();
                    }
                    textViewHolder.contentText.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 收到的图片消息
            case 17: {
                // Received image. The avatar is shown only in group chats.
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                User sender = getSenderUser(msg);
                bindSenderName(msg, sender, imageViewHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    imageViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    imageViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(imageViewHolder.avatar, sender, isUnstableChat, imageViewHolder);
                bindMessageBase(imageViewHolder, msg);
                if (isSelectMode()) {
                    imageViewHolder.imageView.setOnClickListener(null);
                    imageViewHolder.imageView.setOnTouchListener(null);
                    imageViewHolder.imageView.setClickable(false);
                    imageViewHolder.imageView.setOnLongClickListener(null);
                    imageViewHolder.imageView.setLongClickable(false);

                    imageViewHolder.imageOverlay.setOnClickListener(null);
                    imageViewHolder.imageOverlay.setOnTouchListener(null);
                    imageViewHolder.imageOverlay.setClickable(false);
                    imageViewHolder.imageOverlay.setOnLongClickListener(null);
                    imageViewHolder.imageOverlay.setLongClickable(false);
                    //头像
                    imageViewHolder.avatar.setOnLongClickListener(null);
                    imageViewHolder.avatar.setLongClickable(false);
                } else {
                    // Handlers are assigned only when the adapter's listener is non-null. A null
                    // listener leaves whatever the view already had.
                    if (imageClickListener != null) {
                        imageViewHolder.imageView.setOnClickListener(imageClickListener);
                        imageViewHolder.imageView.setOnTouchListener(imageClickListener);
                        imageViewHolder.imageOverlay.setOnClickListener(imageClickListener);
                        imageViewHolder.imageOverlay.setOnTouchListener(imageClickListener);
                    }
                    if (longClickListener != null) {
                        imageViewHolder.imageView.setOnLongClickListener(longClickListener);
                        imageViewHolder.imageOverlay.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        imageViewHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                imageViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                if ("encryption".equals(msg.getSecurity())) {
                    imageViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    imageViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // One scaled size feeds both the bubble layout and the bitmap load, so the bubble
                // and the loaded image agree.
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                bindImageLayout(imageViewHolder, screenWH, msg);
                AkeyChatUtils.loadBitmap(msg, imageViewHolder.imageView, getPlaceholderBitmap(), false, screenWH);

                imageViewHolder.imageView.setTag(msg);
                imageViewHolder.imageOverlay.setTag(msg);

                updateReadOnlyStatus(imageViewHolder.readOnlyBadge, msg);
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
                bindMessageBase(audioHolder, msg);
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
                bindMessageBase(leftFileViewHolder, msg);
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
                updateBubbleBackground(leftFileViewHolder.bubbleView, leftFileViewHolder.fileLayout, imageView, screenWH);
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
                bindMessageBase(fileViewHolder, msg);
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
                            fileViewHolder.fileNameText.setText(ResourceUtils.getString(context, StringRes.cant_get_file_name));
                        }
                    }
                    if (attachment.getFileSize() != null) {
                        fileViewHolder.fileSizeText.setText(attachment.getFileSize());
                    } else {
                        fileViewHolder.fileSizeText.setText(ResourceUtils.getString(context, StringRes.cant_get_file_name));
                    }
                    bindFileIcon(msg, fileViewHolder.fileIcon, false);
                    String fileStatus = msg.getAttachment().getFileStatus();
                    updateDownloadState(fileViewHolder.downloadProgress, fileViewHolder.progressText,
                            fileViewHolder.downloadStatusText, fileStatus, null, null);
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
                bindSenderName(msg, sender, burnViewHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    burnViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    burnViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnViewHolder.avatar, sender, isUnstableChat, burnViewHolder);

                burnViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // An anti-shot value of 1 selects the no-screenshot icon and title. Any other
                // value, or no attachment, shows the burn icon and title.
                if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                    burnViewHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                    burnViewHolder.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                } else {
                    burnViewHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                    burnViewHolder.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                }
                // Select mode shows the selection column and routes taps on selectArea to
                // selectClickListener, with the message on its tag. The content and avatar lose
                // their handlers.
                if (isSelectMode()) {
                    updateSelectIcon(burnViewHolder, isSelected(msg));
                    burnViewHolder.selectLayout.setVisibility(View.VISIBLE);
                    burnViewHolder.selectArea.setTag(msg);
                    burnViewHolder.selectArea.setOnClickListener(selectClickListener);
                    clearClickListeners(burnViewHolder.burnContentLayout, burnViewHolder.avatar);
                } else {
                    burnViewHolder.selectLayout.setVisibility(View.GONE);
                    // Leaving select mode clears the selected state, so a recycled row never shows
                    // as selected.
                    burnViewHolder.selectIcon.setSelected(false);
                    if (burnClickListener != null) {
                        burnViewHolder.burnContentLayout.setOnClickListener(burnClickListener);
                        burnViewHolder.burnContentLayout.setOnTouchListener(burnClickListener);
                    }
                    if (longClickListener != null) {
                        burnViewHolder.burnContentLayout.setOnLongClickListener(longClickListener);
                    }
                    if (avatarLongClickListener2 != null) {
                        burnViewHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                    }
                }
                if (msg.getSecurity().equals("encryption")) {
                    burnViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    burnViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                burnViewHolder.burnContentLayout.setTag(msg);
                break;
            }
            case 23: {
                CardViewHolder cardViewHolder = (CardViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindCardViewHolder(msg, cardViewHolder);
                bindMessageBase(cardViewHolder, msg);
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
                    callViewHolder.selectArea.setTag(msg);

                    callViewHolder.selectArea.setOnClickListener(selectClickListener);
                    callViewHolder.selectLayout.setVisibility(View.VISIBLE);

                    clearClickListeners(callViewHolder.callLayout, callViewHolder.avatar);
                } else {
                    callViewHolder.selectLayout.setVisibility(View.GONE);
                    callViewHolder.selectIcon.setSelected(false);

                    // Outside select mode the select area's listener is removed and it is made
                    // non-clickable.
                    callViewHolder.selectArea.setOnClickListener(null);
                    callViewHolder.selectArea.setClickable(false);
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
                    callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    // A call that went through with a positive duration always shows that
                    // duration. Status codes 8, 7 and 4 are checked only otherwise, and any other
                    // code shows in_call_not_get.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_duration_x, DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (code == 8) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_not_accept));
                    } else if (callLog.getStatusCode() == 7) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.passitive_cancel));
                    } else if (callLog.getStatusCode() == 4) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.initiative_refuse));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.in_call_not_get));
                    }
                    // Rows built from a CallLog never show the missed dot.
                    callViewHolder.missedDot.setVisibility(View.GONE);
                } else if (msg.getCallInfo() != null) {
                    // Only call type "video_p2p" counts as video. Everything else uses the audio
                    // icon and the audio timeout text.
                    boolean isVedio = "video_p2p".equals(msg.getCallInfo().getCallType());
                    if (isVedio) {
                        callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_video_call);
                    } else {
                        callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    }

                    if ("accepted".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_duration_x, DateUtils.getCallDurHms(msg.getCallInfo().getLength())));
                    } else if ("cancel".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.passitive_cancel));
                    } else if ("reject".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.initiative_refuse));
                    } else if ("timeout".equals(msg.getCallInfo().getCallStatus())) {
                        if (isVedio) {
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.video_call_not_accept));
                        } else {
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_not_accept));
                        }
                    } else if ("mcu_audio_create".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.lng_sipmcu_created));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_opposite));
                    }
                    // The missed dot needs both an unread message and a "timeout" status.
                    if ("unread".equals(msg.getReadStatus()) && "timeout".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.missedDot.setVisibility(View.VISIBLE);
                    } else {
                        callViewHolder.missedDot.setVisibility(View.GONE);
                    }
                } else {
                    callViewHolder.missedDot.setVisibility(View.GONE);
                    callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.incoming_call));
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
                bindArticleHolder3(msg, articleHolder);
                bindMessageBase(articleHolder, msg);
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
                bindSimpleMessage(msg, receiptViewHolder);
                bindMessageBase(receiptViewHolder, msg);
                break;
            }
            case 27: {
                ReceivedTextHolder receivedTextHolder = (ReceivedTextHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindReceivedTextHolder(msg, receivedTextHolder);
                bindMessageBase(receivedTextHolder, msg);
                break;
            }
            case 28: {
                ArticleHolder2 articleHolder = (ArticleHolder2) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindImageHolder(msg, articleHolder);
                bindMessageBase(articleHolder, msg);
                break;
            }
            case 29: {
                ImageMessageHolder imageMessageHolder = (ImageMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindImageMessage(msg, imageMessageHolder);
                bindMessageBase(imageMessageHolder, msg);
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
                bindSenderName(msg, sender, burnViewHolder.nameText);
                if (!"group".equals(msg.getChatType())) {
                    burnViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    burnViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnViewHolder.avatar, sender, isUnstableChat, burnViewHolder);

                burnViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // The icon is chosen by bindBurnIcon from the item type, unlike case 21, which
                // chooses it by anti-shot.
                bindBurnIcon(burnViewHolder.burnIcon, currentType, msg);
                // No click or long-click handlers are set here in either mode. The select area
                // receives only its tag, not selectClickListener.
                if (isSelectMode()) {
                    updateSelectIcon(burnViewHolder, isSelected(msg));
                    burnViewHolder.selectLayout.setVisibility(View.VISIBLE);
                    burnViewHolder.selectArea.setTag(msg);
                } else {
                    burnViewHolder.selectLayout.setVisibility(View.GONE);
                    burnViewHolder.selectIcon.setSelected(false);
                }
                if (msg.getSecurity().equals("encryption")) {
                    burnViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    burnViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    burnViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                burnViewHolder.burnContentLayout.setTag(msg);
                break;
            }
            case 31: {
                final ReceivedDigestViewHolder digestHolder = (ReceivedDigestViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // Digest rows never enter select mode: the selection column is always hidden and
                // unselected.
                digestHolder.selectLayout.setVisibility(View.GONE);
                digestHolder.selectIcon.setSelected(false);
                bindSenderName(msg, sender, digestHolder.nameText);
                digestHolder.contentText.setText(msg.getContent());
                digestHolder.contentText.setTextColor(ContextCompat.getColor(context, ColorRes.gray_99));
                digestHolder.contentText.setTag(msg);
                bindAvatar(digestHolder.avatar, sender, isUnstableChat, digestHolder);
                if (avatarLongClickListener2 != null) {
                    digestHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                }
                if (longClickListener != null) {
                    digestHolder.contentText.setOnLongClickListener(longClickListener);
                }
                if (msg.getSecurity().equals("encryption")) {
                    digestHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    digestHolder.securityIcon.setVisibility(View.GONE);
                }
                digestHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                break;
            }
            // 发送的文字消息
            case 32: {
                // Sent text. The status picks between the resend icon, the sending animation and
                // receipt views.
                final SentMultiViewHolder sentViewHolder = (SentMultiViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                if (!"group".equals(msg.getChatType())) {
                    sentViewHolder.avatar.setVisibility(View.GONE);
                    // The 230 dp bubble width applies only to non-group chats on screens at least
                    // 720 px wide. Narrower screens keep the layout's width.
                    if (screenWidth >= 720) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sentViewHolder.bubbleView.getLayoutParams();
                        lp.width = ValueConvertUtils.dip2px(230.f);
                    }
                } else {
                    sentViewHolder.avatar.setVisibility(View.VISIBLE);
                }

                // 回复信息
                bindReplyView(sentViewHolder, msg);

                //发送状态
                if ("error".equals(msg.getStatus())) {
                    // The sending icon's drawable must be an AnimationDrawable. It is stopped
                    // before hiding. In the in-progress branch it is started only when not already
                    // running, so a rebind does not restart it.
                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingIcon.getDrawable();
                    animationDrawable.stop();
                    sentViewHolder.sendingIcon.setVisibility(View.GONE);

                    sentViewHolder.resendIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptText.setVisibility(View.GONE);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentViewHolder.resendIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptText.setVisibility(View.GONE);

                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingIcon
                            .getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    final AnimationDrawable animationDrawable = (AnimationDrawable) sentViewHolder.sendingIcon.getDrawable();
                    animationDrawable.stop();
                    sentViewHolder.resendIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingIcon.setVisibility(View.GONE);                  // already sent

                    // Receipt views are updated only once a message has left the error and
                    // in-progress states. chatWith is the message's with value taken at the top.
                    updateTextReceiptViews(sentViewHolder.receiptText, sentViewHolder.shortReceiptIcon, sentViewHolder.longReceiptIcon, msg, chatWith, false);
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.attentionIcon.setVisibility(View.GONE);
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
                    sentViewHolder.originalLayout.setVisibility(View.VISIBLE);
                    sentViewHolder.originalText.setText(msg.getOriginal_content());
                } else {
                    sentViewHolder.originalLayout.setVisibility(View.GONE);
                }
                //mimo icon
                int mimoIconId = getMimoTalkIcon(msg);
                if (mimoIconId != -1) {
                    sentViewHolder.mimoIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.mimoIcon.setImageResource(mimoIconId);
                } else {
                    sentViewHolder.mimoIcon.setVisibility(View.GONE);
                }
                sentViewHolder.contentText.setTag(msg);
                sentViewHolder.contentContainer.setTag(msg);

                bindAvatar(sentViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, sentViewHolder);
                // This must stay after the status block. It reads the receipt icon visibility that
                // updateTextReceiptViews left, then moves that icon to its short or long position.
                // In the error and in-progress branches it reads whatever the views already had.
                boolean hasReceiptIcon = sentViewHolder.shortReceiptIcon.getVisibility() == View.VISIBLE
                        || sentViewHolder.longReceiptIcon.getVisibility() == View.VISIBLE;
                // Sent text switches to the long layout above 8 characters, two fewer than the
                // received threshold of 10.
                if (sp != null && sp.length() > 8) {
                    // 长消息：时间显示在内容下方
                    sentViewHolder.shortTimeText.setVisibility(View.GONE);
                    if (hasReceiptIcon) {
                        sentViewHolder.shortReceiptIcon.setVisibility(View.GONE);
                        sentViewHolder.longReceiptIcon.setVisibility(View.VISIBLE);
                    }
                    //security
                    sentViewHolder.securityIcon.setVisibility(View.GONE);
                    if ("encryption".equals(msg.getSecurity())) {
                        sentViewHolder.longSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentViewHolder.longSecurityIcon.setVisibility(View.GONE);
                    }
                    //time
                    sentViewHolder.longTimeText.setVisibility(View.VISIBLE);
                    sentViewHolder.longTimeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                } else {
                    if (hasReceiptIcon) {
                        sentViewHolder.shortReceiptIcon.setVisibility(View.VISIBLE);
                        sentViewHolder.longReceiptIcon.setVisibility(View.GONE);
                    }
                    //time
                    sentViewHolder.longTimeText.setVisibility(View.GONE);
                    sentViewHolder.shortTimeText.setVisibility(View.VISIBLE);
                    //security
                    if ("encryption".equals(msg.getSecurity())) {
                        sentViewHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentViewHolder.securityIcon.setVisibility(View.GONE);
                    }
                    sentViewHolder.longSecurityIcon.setVisibility(View.GONE);
                    sentViewHolder.shortTimeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                }
                // Select mode clears the touch handlers on the content and its receipt and resend
                // views. Its widths are 10 dp below normal mode: 290/190 vs 300/200.
                if (isSelectMode()) {
                    clearTouchListeners(sentViewHolder.contentText, sentViewHolder.receiptText, sentViewHolder.resendIcon);
                    clearTouchListeners(sentViewHolder.contentContainer, sentViewHolder.receiptText, sentViewHolder.resendIcon);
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
                        sentViewHolder.resendIcon.setOnClickListener(avatarClickListener2);
                        sentViewHolder.resendIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (longClickListener != null) {
                        sentViewHolder.contentContainer.setOnLongClickListener(longClickListener);
                        sentViewHolder.contentText.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentViewHolder.receiptText.setOnClickListener(contentClickListener);
                        sentViewHolder.receiptText.setOnTouchListener(contentClickListener);
                    }

                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.LINK_PATTERN, "");
                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.WEB_PATTERN, "http://", match, null);
                    Linkify.addLinks(sentViewHolder.contentText, ScreenUtils.getPattern(), "tel:");
                }
                // The link color is set in both modes. Received text sets it only outside select
                // mode.
                sentViewHolder.contentText.setLinkTextColor(context.getResources().getColor(ColorRes.login_anim_color));
                sentViewHolder.contentContainer.setTag(msg);
                sentViewHolder.contentText.setTag(msg);
                sentViewHolder.resendIcon.setTag(msg);
                // Sent text never shows a sender name.
                sentViewHolder.nameText.setVisibility(View.GONE);
                // The feedback view appears only in feedback chats, for accounts allowed to handle
                // feedback, on messages whose fromHD is "bot".
                if ("feedback".equals(msg.getChatType())
                        && AccountManager2.getInstance().canDealFeedback()
                        && "bot".equals(msg.getFromHD())) {
                    sentViewHolder.feedbackView.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.feedbackView.setVisibility(View.GONE);
                }
                break;
            }
            // 发送的图片消息
            case 33: {
                // Sent image.
                final ImageBubbleHolder sentImageViewHolder = (ImageBubbleHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentImageViewHolder.sendingIcon.setVisibility(View.GONE);
                    sentImageViewHolder.resendIcon.setVisibility(View.VISIBLE);
                    sentImageViewHolder.receiptText.setVisibility(View.GONE);
                } else if (msg.getStatus().equals("inprogress")) {
                    sentImageViewHolder.resendIcon.setVisibility(View.GONE);
                    sentImageViewHolder.sendingIcon.setVisibility(View.VISIBLE);
                    sentImageViewHolder.receiptText.setVisibility(View.GONE);

                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.sendingIcon
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentImageViewHolder.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();

                    sentImageViewHolder.resendIcon.setVisibility(View.GONE);
                    sentImageViewHolder.sendingIcon.setVisibility(View.GONE);
                    // The last argument is true for image and video-preview rows, and false for
                    // voice and file rows.
                    updateVideoTextViews(sentImageViewHolder.receiptText, sentImageViewHolder.receiptIcon, msg, chatWith, true);
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentImageViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentImageViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentImageViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    sentImageViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The upload tip is hidden on every bind of a sent image.
                sentImageViewHolder.uploadTipText.setVisibility(View.GONE);

                bindReplyView(sentImageViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentImageViewHolder.imageView, sentImageViewHolder.receiptText, sentImageViewHolder.resendIcon);
                    clearTouchListeners(sentImageViewHolder.imageOverlay, sentImageViewHolder.receiptText, sentImageViewHolder.resendIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        sentImageViewHolder.resendIcon.setOnClickListener(avatarClickListener2);
                        sentImageViewHolder.resendIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (imageClickListener != null) {
                        sentImageViewHolder.imageView.setOnClickListener(imageClickListener);
                        sentImageViewHolder.imageView.setOnTouchListener(imageClickListener);
                        sentImageViewHolder.imageOverlay.setOnClickListener(imageClickListener);
                        sentImageViewHolder.imageOverlay.setOnTouchListener(imageClickListener);
                    }
                    if (longClickListener != null) {
                        sentImageViewHolder.imageView.setOnLongClickListener(longClickListener);
                        sentImageViewHolder.imageOverlay.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentImageViewHolder.receiptText.setOnClickListener(contentClickListener);
                        sentImageViewHolder.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentImageViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, sentImageViewHolder);
                sentImageViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                if (!"group".equals(msg.getChatType())) {
                    sentImageViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentImageViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                AkeyChatUtils.loadBitmap(msg, sentImageViewHolder.imageView, getPlaceholderBitmap(), false, screenWH);

                bindImageProgress(sentImageViewHolder, screenWH, msg);

                sentImageViewHolder.imageView.setTag(msg);
                sentImageViewHolder.imageOverlay.setTag(msg);
                sentImageViewHolder.resendIcon.setTag(msg);

                updateReadOnlyStatus(sentImageViewHolder.readOnlyBadge, msg);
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
                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.sendingIcon
                            .getDrawable();
                    progress.stop();
                    sentViewHolder.sendingIcon.setVisibility(View.GONE);

                    sentViewHolder.resendIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptText.setVisibility(View.GONE);
                } else if (!msg.getStatus().equals("inprogress")) {
                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.sendingIcon
                            .getDrawable();
                    progress.stop();

                    sentViewHolder.resendIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingIcon.setVisibility(View.GONE);    // already sent
                    updateVideoTextViews(sentViewHolder.receiptText, sentViewHolder.receiptIcon, msg, chatWith, false);
                } else {
                    sentViewHolder.resendIcon.setVisibility(View.GONE);
                    sentViewHolder.sendingIcon.setVisibility(View.VISIBLE);
                    sentViewHolder.receiptText.setVisibility(View.GONE);

                    final AnimationDrawable progress = (AnimationDrawable) sentViewHolder.sendingIcon
                            .getDrawable();
                    if (!progress.isRunning()) {
                        progress.start();
                    }
                }
                if ("encryption".equals(msg.getSecurity())) {
                    sentViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    sentViewHolder.attentionIcon.setVisibility(View.GONE);
                }

                bindReplyView(sentViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentViewHolder.audioLayout, sentViewHolder.receiptText, sentViewHolder.resendIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        sentViewHolder.resendIcon.setOnClickListener(avatarClickListener2);
                        sentViewHolder.resendIcon.setOnTouchListener(avatarClickListener2);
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
                        sentViewHolder.receiptText.setOnClickListener(contentClickListener);
                        sentViewHolder.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                sentViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // A sent voice message must carry an attachment.
                sentViewHolder.durationText.setText(DateUtils.getAudioDur(msg.getAttachment().getAudioLength()));

                boolean isClicked = msg.getUniqueId().equals(clickAudioMessageId);
                updateAudioPlayIcon(isClicked, sentViewHolder);

                if (!"group".equals(msg.getChatType())) {
                    sentViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentViewHolder.avatar.setVisibility(View.VISIBLE);
                }

                sentViewHolder.audioLayout.setTag(msg);
                sentViewHolder.resendIcon.setTag(msg);
                break;
            }
            // 发送的视频/文件预览消息
            case 35: {
                // Sent video or file preview.
                final FileDownloadHolder sentFileViewHolder = (FileDownloadHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    progress.stop();

                    sentFileViewHolder.sendingIcon.setVisibility(View.GONE);
                    // The upload tip is hidden on error and once sent, but left as it is while in
                    // progress.
                    sentFileViewHolder.uploadTipView.setVisibility(View.GONE);
                    sentFileViewHolder.resendIcon.setVisibility(View.VISIBLE);
                    sentFileViewHolder.receiptText.setVisibility(View.GONE);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentFileViewHolder.resendIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingIcon.setVisibility(View.VISIBLE);
                    sentFileViewHolder.receiptText.setVisibility(View.GONE);

                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    if (!progress.isRunning()) {
                        progress.start();
                    }
                } else {
                    final AnimationDrawable progress = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    progress.stop();
                    sentFileViewHolder.resendIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingIcon.setVisibility(View.GONE);
                    sentFileViewHolder.uploadTipView.setVisibility(View.GONE);
                    updateVideoTextViews(sentFileViewHolder.receiptText, sentFileViewHolder.receiptIcon, msg, chatWith, true);
                }

                if ("encryption".equals(msg.getSecurity())) {
                    sentFileViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentFileViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.attentionIcon.setVisibility(View.GONE);
                }

                bindReplyView(sentFileViewHolder, msg);

                if (isSelectMode()) {
                    clearTouchListeners(sentFileViewHolder.thumbnail, sentFileViewHolder.receiptText, sentFileViewHolder.resendIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        sentFileViewHolder.resendIcon.setOnClickListener(avatarClickListener2);
                        sentFileViewHolder.resendIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (textClickListener != null) {
                        sentFileViewHolder.thumbnail.setOnClickListener(textClickListener);
                        sentFileViewHolder.thumbnail.setOnTouchListener(textClickListener);
                    }
                    if (longClickListener != null) {
                        sentFileViewHolder.thumbnail.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentFileViewHolder.receiptText.setOnClickListener(contentClickListener);
                        sentFileViewHolder.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                int[] screenWH = AkeyChatUtils.calculateScaledSize(msg);
                final ImageView imageView = sentFileViewHolder.thumbnail;
                // The bubble background and the thumbnail load share one scaled size.
                bindBubbleBackground(sentFileViewHolder.bubbleView, sentFileViewHolder.fileLayout, imageView, screenWH);
                // user avatar
                bindAvatar(sentFileViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, sentFileViewHolder);

                sentFileViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                AkeyChatUtils.loadBitmap(msg, imageView, getPlaceholderBitmap(), false, screenWH);
                if (!"group".equals(msg.getChatType())) {
                    sentFileViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentFileViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                sentFileViewHolder.thumbnail.setTag(msg);
                sentFileViewHolder.resendIcon.setTag(msg);

                updateReadOnlyStatus(sentFileViewHolder.readOnlyBadge, msg);
                break;
            }
            // 发送的文件消息
            case 36: {
                // Sent file.
                final SentFileViewHolder sentFileViewHolder = (SentFileViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                if ("error".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentFileViewHolder.sendingIcon.setVisibility(View.GONE);
                    sentFileViewHolder.resendIcon.setVisibility(View.VISIBLE);              // 发送失败
                    sentFileViewHolder.receiptText.setVisibility(View.GONE);
                } else if (!"inprogress".equals(msg.getStatus())) {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentFileViewHolder.resendIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingIcon.setVisibility(View.GONE);                       // sent
                    updateVideoTextViews(sentFileViewHolder.receiptText, sentFileViewHolder.receiptIcon, msg, chatWith, false);
                } else {
                    sentFileViewHolder.resendIcon.setVisibility(View.GONE);
                    sentFileViewHolder.sendingIcon.setVisibility(View.VISIBLE);               // sending
                    sentFileViewHolder.receiptText.setVisibility(View.GONE);
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentFileViewHolder.sendingIcon
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                }

                if (msg.getSecurity().equals("encryption")) {
                    sentFileViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(msg.getmAttention())) {
                    sentFileViewHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    sentFileViewHolder.attentionIcon.setVisibility(View.GONE);
                }
                Attachment attachment = msg.getAttachment();
                if (attachment != null) {
                    if (msg.isDirectory()) {
                        sentFileViewHolder.fileNameText.setText(attachment.getFolderName());
                    } else {
                        String filename = attachment.getFilename();
                        if (filename != null) {
                            sentFileViewHolder.fileNameText.setText(filename);
                        } else {
                            sentFileViewHolder.fileNameText.setText(ResourceUtils.getString(context, StringRes.cant_get_file_name));
                        }
                    }
                    if (msg.getAttachment().getFileSize() != null) {
                        sentFileViewHolder.fileSizeText.setText(msg.getAttachment().getFileSize());
                    } else {
                        // A sent file with no size shows empty text.
                        sentFileViewHolder.fileSizeText.setText("");
                    }
                    bindFileIcon(msg, sentFileViewHolder.fileIcon, false);
                }
                bindReplyView(sentFileViewHolder, msg);
                if (isSelectMode()) {
                    Log.debug("MessageListAdapter", "isSelectMode true");
                    clearTouchListeners(sentFileViewHolder.fileLayout, sentFileViewHolder.receiptText, sentFileViewHolder.resendIcon);
                } else {
                    Log.debug("MessageListAdapter", "isSelectMode false");
                    if (avatarClickListener2 != null) {
                        sentFileViewHolder.resendIcon.setOnClickListener(avatarClickListener2);
                    }
                    if (longClickListener != null) {
                        sentFileViewHolder.fileLayout.setOnLongClickListener(longClickListener);
                    }
                    if (fileClickListener != null) {
                        sentFileViewHolder.fileLayout.setOnClickListener(fileClickListener);
                        sentFileViewHolder.fileLayout.setOnTouchListener(fileClickListener);
                    }
                    if (contentClickListener != null) {
                        sentFileViewHolder.receiptText.setOnClickListener(contentClickListener);
                        sentFileViewHolder.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentFileViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, sentFileViewHolder);
                // The file status is read from the attachment without the null check used above,
                // so a sent file must carry an attachment.
                String status = msg.getAttachment().getFileStatus();
                updateDownloadState(sentFileViewHolder.downloadProgress, sentFileViewHolder.progressText,
                        sentFileViewHolder.downloadStatusText, status, null, null);
                if (!"group".equals(msg.getChatType())) {
                    sentFileViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentFileViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                sentFileViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentFileViewHolder.fileLayout.setTag(msg);
                sentFileViewHolder.resendIcon.setTag(msg);

                updateReadOnlyStatus(sentFileViewHolder.readOnlyBadge, msg);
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
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.sendingIcon.setVisibility(View.GONE);

                    sentValue.receiptText.setVisibility(View.GONE);
                    sentValue.resendIcon.setVisibility(View.VISIBLE);
                    if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                        sentValue.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                        sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                    } else {
                        sentValue.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                        sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                    }
                    // sending
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentValue.resendIcon.setVisibility(View.GONE);
                    sentValue.sendingIcon.setVisibility(View.VISIBLE);
                    sentValue.receiptText.setVisibility(View.GONE);
                    if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                        sentValue.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                        sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                    } else {
                        sentValue.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                        sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                    }
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();

                    sentValue.resendIcon.setVisibility(View.GONE);
                    sentValue.sendingIcon.setVisibility(View.GONE);                       // sent

                    // For any destroy value other than "burn_after_read", neither the receipt text
                    // nor the burn icon is touched on this bind.
                    if ("burn_after_read".equals(msg.getDestroy())) {
                        // chatType here is the adapter's field. Single-chat receipts need the
                        // privacy-show switch and isSingleMessageNotAiBot. Group receipts are
                        // tried next. Otherwise the receipt is hidden.
                        if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                            sentValue.receiptText.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.recv_receipts));
                            } else if ("peer_read".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.read_receipts));
                            } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.destroy_receipts));
                            } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.remote_destroy_status));
                            } else {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.sent_receipts));
                            }
                            if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                sentValue.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                            } else {
                                sentValue.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                            }
                        } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                            sentValue.receiptText.setVisibility(View.VISIBLE);
                            // The "on_destroy" status selects the remote-destroy wording. In that
                            // branch the burn icon and title are not refreshed.
                            if ("on_destroy".equals(msg.getStatus())) {
                                if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_destroy));
                                } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_destroy));
                                } else {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_undestroy));
                                }
                            } else {
                                if ("read".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_unburn));
                                } else if ("someone_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_burn));
                                } else if ("all_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_burn));
                                } else {
                                    // Unknown read statuses fall back to the someone_burn text.
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_burn));
                                }
                                if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                    sentValue.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                    sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                                } else {
                                    sentValue.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                    sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                                }
                            }
                            sentValue.receiptText.setTag(msg);
                        } else {
                            sentValue.receiptText.setVisibility(View.GONE);
                            if (msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1) {
                                sentValue.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.no_shot_msg_title));
                            } else {
                                sentValue.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                sentValue.burnTitleText.setText(ResourceUtils.getString(context, StringRes.burn_after_read_msg_title));
                            }
                        }
                    }
                }
                // bindBurnInfo also receives the security icon, so this case sets no security
                // visibility itself.
                bindBurnInfo(msg, sentValue.infoView, sentValue.securityIcon);
                if (isSelectMode()) {
                    updateSelectIcon(sentValue, isSelected(msg));
                    sentValue.selectArea.setOnClickListener(selectClickListener);
                    sentValue.selectArea.setTag(msg);

                    sentValue.selectLayout.setVisibility(View.VISIBLE);

                    clearTouchListeners(sentValue.burnContentLayout, sentValue.receiptText, sentValue.resendIcon);
                } else {
                    sentValue.selectArea.setOnClickListener(null);
                    sentValue.selectArea.setClickable(false);

                    sentValue.selectLayout.setVisibility(View.GONE);
                    sentValue.selectIcon.setSelected(false);
                    if (avatarClickListener2 != null) {
                        sentValue.resendIcon.setOnClickListener(avatarClickListener2);
                        sentValue.resendIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (sentBurnClickListener != null) {
                        sentValue.burnContentLayout.setOnClickListener(sentBurnClickListener);
                        sentValue.burnContentLayout.setOnTouchListener(sentBurnClickListener);
                    }
                    if (longClickListener != null) {
                        sentValue.burnContentLayout.setOnLongClickListener(longClickListener);
                    }
                    if (contentClickListener != null) {
                        sentValue.receiptText.setOnClickListener(contentClickListener);
                        sentValue.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                //user avatar
                bindAvatar(sentValue.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.avatar.setVisibility(View.GONE);
                } else {
                    sentValue.avatar.setVisibility(View.VISIBLE);
                }
                // time stamp
                sentValue.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentValue.burnContentLayout.setTag(msg);
                sentValue.resendIcon.setTag(msg);
                break;
            }
            // 发送的名片
            case 39: {
                final CardMessageHolder sentCardViewHolder = (CardMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindCardMessage(msg, sentCardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyView(sentCardViewHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentCardViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentCardViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 发送的通话消息
            case 40: {
                // Sent call. The outgoing code and status mappings differ from the received call
                // case.
                final CallMessageHolder callViewHolder = (CallMessageHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindAvatar(callViewHolder.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, callViewHolder);
                callViewHolder.callStateText.setSelected(false);
                // A null message gets the audio icon and call_opposite text here, but the calls
                // after this block dereference it.
                if (msg != null && msg.getCallLog() != null) {
                    CallLog callLog = msg.getCallLog();
                    callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    // Outgoing rows check codes 3, 6 and 8, a different set from the received
                    // side, and fall back to void_cancle.
                    if (callLog.getDuration() > 0 && callLog.isGoThrough()) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_duration_x, DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (callLog.getStatusCode() == 3) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.passitive_refuse));
                    } else if (callLog.getStatusCode() == 6) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.initiative_cancel));
                    } else if (callLog.getStatusCode() == 8) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_stop));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.void_cancle));
                    }
                } else if (msg != null && msg.getCallInfo() != null) {
                    boolean isVedio = "video_p2p".equals(msg.getCallInfo().getCallType());
                    if (isVedio) {
                        callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_video_call);
                    } else {
                        callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    }
                    if ("accepted".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_duration_x, DateUtils.getCallDurHms(msg.getCallInfo().getLength())));
                    } else if ("cancel".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.initiative_cancel));
                    } else if ("reject".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.passitive_refuse));
                    } else if ("timeout".equals(msg.getCallInfo().getCallStatus())) {
                        if (isVedio) {
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.video_call_not_accept));
                        } else {
                            // An outgoing audio timeout shows initiative_cancel. A video timeout
                            // shows video_call_not_accept.
                            callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.initiative_cancel));
                        }
                    } else if ("mcu_audio_create".equals(msg.getCallInfo().getCallStatus())) {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.lng_sipmcu_created));
                    } else {
                        callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_opposite));
                    }
                } else {
                    callViewHolder.callTypeIcon.setImageResource(DrawableRes.ic_audio_call);
                    callViewHolder.callStateText.setText(ResourceUtils.getString(context, StringRes.call_opposite));
                }
                if ("encryption".equals(msg.getSecurity())) {
                    callViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    callViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if (isSelectMode()) {
                    updateSelectIcon(callViewHolder, isSelected(msg));
                    callViewHolder.selectArea.setOnClickListener(selectClickListener);
                    callViewHolder.selectArea.setTag(msg);

                    callViewHolder.selectLayout.setVisibility(View.VISIBLE);

                    callViewHolder.callLayout.setOnClickListener(null);
                    callViewHolder.callLayout.setClickable(false);
                    callViewHolder.callLayout.setOnLongClickListener(null);
                    callViewHolder.callLayout.setLongClickable(false);
                } else {
                    callViewHolder.selectLayout.setVisibility(View.GONE);
                    callViewHolder.selectIcon.setSelected(false);

                    callViewHolder.selectArea.setOnClickListener(null);
                    // Outside select mode the select area's listener is removed and long-click is
                    // turned off.
                    callViewHolder.selectArea.setLongClickable(false);
                    if (cardClickListener != null) {
                        callViewHolder.callLayout.setOnClickListener(cardClickListener);
                    }
                    if (longClickListener != null) {
                        callViewHolder.callLayout.setOnLongClickListener(longClickListener);
                    }
                }
                callViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // 头像
                if (!"group".equals(msg.getChatType())) {
                    callViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    callViewHolder.avatar.setVisibility(View.VISIBLE);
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
                    articleViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleViewHolder.contentLayout.setTag(msg);
                break;
            }
            case 42: {
                final RightMessageViewHolder rightValue = (RightMessageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindRightMessageHolder(msg, rightValue, UserManager.getInstance().getUserMe());
                bindReplyView(rightValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    rightValue.avatar.setVisibility(View.GONE);
                } else {
                    rightValue.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 43: {
                final LeftMessageViewHolder leftValue = (LeftMessageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindLeftMessageHolder(msg, leftValue, UserManager.getInstance().getUserMe());
                bindReplyView(leftValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    leftValue.avatar.setVisibility(View.GONE);
                } else {
                    leftValue.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 44: {
                final SentCustomViewHolder customValue = (SentCustomViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindSentCustomMessage(msg, customValue, UserManager.getInstance().getUserMe());
                bindReplyView(customValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    customValue.avatar.setVisibility(View.GONE);
                } else {
                    customValue.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 45: {
                final SentTransferViewHolder sentValue = (SentTransferViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindShareMessageHolder(msg, sentValue, UserManager.getInstance().getUserMe());
                bindReplyView(sentValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.avatar.setVisibility(View.GONE);
                } else {
                    sentValue.avatar.setVisibility(View.VISIBLE);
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
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.sendingIcon.setVisibility(View.GONE);
                    sentValue.receiptText.setVisibility(View.GONE);
                    sentValue.resendIcon.setVisibility(View.VISIBLE);
                    bindBurnIcon(sentValue.burnIcon, currentType, msg);
                } else if ("inprogress".equals(msg.getStatus())) {
                    sentValue.resendIcon.setVisibility(View.GONE);
                    sentValue.sendingIcon.setVisibility(View.VISIBLE);
                    sentValue.receiptText.setVisibility(View.GONE);
                    bindBurnIcon(sentValue.burnIcon, currentType, msg);
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    if (!loadingImageDrawable.isRunning()) {
                        loadingImageDrawable.start();
                    }
                } else {
                    final AnimationDrawable loadingImageDrawable = (AnimationDrawable) sentValue.sendingIcon
                            .getDrawable();
                    loadingImageDrawable.stop();
                    sentValue.resendIcon.setVisibility(View.GONE);
                    sentValue.sendingIcon.setVisibility(View.GONE);
                    if ("burn_after_read".equals(msg.getDestroy())) {
                        if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                            sentValue.receiptText.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.recv_receipts));
                            } else if ("peer_read".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.read_receipts));
                            } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.destroy_receipts));
                            } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.remote_destroy_status));
                            } else {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.sent_receipts));
                            }
                            bindBurnIcon(sentValue.burnIcon, currentType, msg);
                        } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                            sentValue.receiptText.setVisibility(View.VISIBLE);
                            if ("on_destroy".equals(msg.getStatus())) {
                                if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_destroy));
                                } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_destroy));
                                } else {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_undestroy));
                                }
                            } else {
                                if ("read".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_unburn));
                                } else if ("someone_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_burn));
                                } else if ("all_destroyed".equals(msg.getReadStatus())) {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_burn));
                                } else {
                                    sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_burn));
                                }
                                bindBurnIcon(sentValue.burnIcon, currentType, msg);
                            }
                            sentValue.receiptText.setTag(msg);
                        } else {
                            sentValue.receiptText.setVisibility(View.GONE);
                        }
                    } else if (AccountManager2.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, chatWith)) {
                        sentValue.receiptText.setVisibility(View.VISIBLE);
                        // getStatus and getReadStatus are compared with equals on the value, so
                        // both must be non-null in this branch. "on_destroy" wins unless the read
                        // status is already "remote_destory_status".
                        if (msg.getStatus().equals("on_destroy") && !msg.getReadStatus().equals("remote_destory_status")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.on_remote_destroy));
                        } else if (msg.getReadStatus().equals("peer_received")) {
                            // For an unstable-chat privacy message, the "peer_received" text is
                            // not set and the view keeps its previous text.
                            if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy()) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.recv_receipts));
                            }
                        } else if (msg.getReadStatus().equals("peer_read")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.read_receipts));
                        } else if (msg.getReadStatus().equals("peer_destroyed")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.destroy_receipts));
                        } else if (msg.getReadStatus().equals("remote_destory_status")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.remote_destroy_status));
                        } else {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptHelper.isShowGroupReceipt(chatType)) {
                        sentValue.receiptText.setVisibility(View.VISIBLE);
                        if (msg.getStatus().equals("on_destroy")) {
                            if (msg.getReadStatus().equals("someone_remote_destroyed")) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_destroy));
                            } else if (msg.getReadStatus().equals("all_remote_destroyed")) {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_destroy));
                            } else {
                                sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_undestroy));
                            }
                        } else if (msg.getReadStatus().equals("read")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_unread));
                        } else if (msg.getReadStatus().equals("someone_read")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_read));
                        } else if (msg.getReadStatus().equals("all_read")) {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.all_read));
                        } else {
                            sentValue.receiptText.setText(ResourceUtils.getString(context, StringRes.someone_read));
                        }
                        sentValue.receiptText.setTag(msg);
                    } else {
                        sentValue.receiptText.setVisibility(View.GONE);
                    }
                }
                bindBurnInfo(msg, sentValue.infoView, sentValue.securityIcon);
                if (isSelectMode()) {
                    updateSelectIcon(sentValue, isSelected(msg));
                    sentValue.selectArea.setOnClickListener(selectClickListener);
                    sentValue.selectArea.setTag(msg);
                    sentValue.selectLayout.setVisibility(View.VISIBLE);
                    clearTouchListeners(sentValue.burnContentLayout, sentValue.receiptText, sentValue.resendIcon);
                } else {
                    sentValue.selectArea.setOnClickListener(null);
                    sentValue.selectArea.setClickable(false);
                    sentValue.selectLayout.setVisibility(View.GONE);
                    sentValue.selectIcon.setSelected(false);
                    // Outside select mode only the receipt text gets a handler. The burn content
                    // layout and the resend icon get none here.
                    if (contentClickListener != null) {
                        sentValue.receiptText.setOnClickListener(contentClickListener);
                        sentValue.receiptText.setOnTouchListener(contentClickListener);
                    }
                }
                bindAvatar(sentValue.avatar, UserManager.getInstance().getUserMe(), isUnstableChat, holder);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.avatar.setVisibility(View.GONE);
                } else {
                    sentValue.avatar.setVisibility(View.VISIBLE);
                }
                sentValue.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                sentValue.burnContentLayout.setTag(msg);
                sentValue.resendIcon.setTag(msg);
                break;
            }
            // 分享卡片
            case 47: {
                ShareHolder receivedDigestHolder = (ShareHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // Share cards never enter select mode: the selection column is always hidden and
                // unselected.
                receivedDigestHolder.selectLayout.setVisibility(View.GONE);
                receivedDigestHolder.selectIcon.setSelected(false);
                receivedDigestHolder.contentText.setText(msg.getContent());
                receivedDigestHolder.contentText.setTextColor(ContextCompat.getColor(context, ColorRes.gray_99));
                receivedDigestHolder.contentText.setTag(msg);
                bindAvatar(receivedDigestHolder.avatar, sender, isUnstableChat, receivedDigestHolder);
                if (longClickListener != null) {
                    receivedDigestHolder.contentText.setOnLongClickListener(longClickListener);
                }
                if (avatarLongClickListener2 != null) {
                    receivedDigestHolder.avatar.setOnLongClickListener(avatarLongClickListener2);
                }
                if (msg.getSecurity().equals("encryption")) {
                    receivedDigestHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    receivedDigestHolder.securityIcon.setVisibility(View.GONE);
                }
                receivedDigestHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                break;
            }
            // 收到的DLP消息
            case 48: {
                BurnLeftViewHolder burnLeftViewHolder = (BurnLeftViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                // The holder binds its own DLP content. bindMessageBase then applies the shared
                // parts.
                burnLeftViewHolder.bindReceivedMsgDLP(isUnstableChat, msg);
                bindMessageBase(burnLeftViewHolder, msg);
                break;
            }
            case 49: {
                final RedPacketViewHolder sentValue = (RedPacketViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();

                bindRedPacketHolder(msg, sentValue, UserManager.getInstance().getUserMe());
                bindReplyView(sentValue, msg);
                if (!"group".equals(msg.getChatType())) {
                    sentValue.avatar.setVisibility(View.GONE);
                } else {
                    sentValue.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 50: {
                ReceivedLocationViewHolder receivedLocationHolder = (ReceivedLocationViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                bindReceivedLocation(msg, receivedLocationHolder, UserManager.getInstance().getUserMe());
                bindSenderName(msg, getSenderUser(msg), receivedLocationHolder.nameText);
                bindReplyView(receivedLocationHolder, msg);
                if (!"group".equals(msg.getChatType())) {
                    receivedLocationHolder.avatar.setVisibility(View.GONE);
                } else {
                    receivedLocationHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 签到
            case 51: {
                SignedTextViewHolder signedTextHolder = (SignedTextViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                User sender = getSenderUser(msg);
                // getSenderUser must return non-null here, since getNickName is called directly.
                signedTextHolder.nameText.setText(sender.getNickName());
                signedTextHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                bindSignInMessage(signedTextHolder, msg, sender, isUnstableChat);
                break;
            }
            case 52: {
                SignedImageViewHolder signedImageHolder = (SignedImageViewHolder) holder;
                ChatMessage msg = (ChatMessage) currentItem.getValue();
                signedImageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
                // The signed image row is always bound with the current user, not the message
                // sender.
                bindSignInMessage(signedImageHolder, msg, UserManager.getInstance().getUserMe(), isUnstableChat);
                break;
            }
            // 未读消息分隔条
            case 53: {
                ((HintHolder) holder).titleText.setText(ResourceUtils.getString(context, StringRes.lng_message_unread_banner_title));
                break;
            }
            // Unlisted view types bind nothing beyond the shared steps above the switch.
            default:
                break;
        }
    }
}
