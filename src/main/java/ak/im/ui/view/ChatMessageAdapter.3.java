package ak.im.ui.view;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.IMMessage;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ValueConvertUtils;
import ak.im.res.ColorRes;
import ak.im.res.DimenRes;
import ak.im.res.DrawableRes;
import res.IdRes;
import ak.im.res.StringRes;
import codec.CommonStrings;
import app.redpacket.RedPackageTheme;
import listener.ItemClickListener;
import receipt.ReceiptUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {
    private Context context;
    private String chatType;
    private View.OnLongClickListener longClickListener = null;
    private View.OnLongClickListener avatarLongClickListener2 = null;
    private ItemClickListener textClickListener = null;
    private ItemClickListener avatarClickListener2 = null;
    private ItemClickListener contentClickListener = null;
    private ItemClickListener articleClickListener = null;
    private ItemClickListener redPacketClickListener = null;
    ModeHolder currentMode = new ModeHolder();
    public int selectedCount = 0;
    HashMap<String, Integer> idIndex = new HashMap<>();
    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();
    private HashMap<String, ChatMessage> chatMessageMap;
    private SparseArray<String> deleteProhibitedIds;

    class ArticleHolder2 extends BaseMessageViewHolder {
        private ImageView iv_icon;
        private TextView nickname_txt;
        private ImageView security_img, iv_single_article_img;
        private TextView timestamp_txt, tv_title, tv_abstract;
        private ImageView atten_msg_img;
        private View single_article_layout;

        public ArticleHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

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

    }

    class HintHolder extends MessageViewHolder {
        private TextView history_msg_txt;
        private View item_view;

        private HintHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    /**
     * Adds the quoted-message header views. Tips and hint rows extend MessageViewHolder directly,
     * so they have none.
     */
    class BaseMessageViewHolder extends MessageViewHolder {

        protected View refHeadView;
        protected ImageView quotePicView;
        protected TextView quoteSenderName;
        protected TextView quoteContentText;

        public BaseMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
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
            // ReceiptUtils allows it, and the label is hidden when it does not.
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
                if(ReceiptUtils.isShowGroupReceipt(chatType)){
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
        return CommonStrings.getEmptyString();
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
        hintHolder.history_msg_txt = (TextView) v.findViewById(IdRes.history_msg_hint);
        hintHolder.item_view = v.findViewById(IdRes.item_view);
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
        recvArticleHolder.refHeadView = v.findViewById(IdRes.ref_head);
        recvArticleHolder.quotePicView = (ImageView) v.findViewById(IdRes.reply_pic);
        recvArticleHolder.quoteSenderName = (TextView) v.findViewById(IdRes.reply_name);
        recvArticleHolder.quoteContentText = (TextView) v.findViewById(IdRes.et_expandable_text);
        recvArticleHolder.iv_icon = (ImageView) v.findViewById(IdRes.iv_icon);
        recvArticleHolder.security_img = (ImageView) v.findViewById(IdRes.security_img);
        recvArticleHolder.atten_msg_img = (ImageView) v.findViewById(IdRes.atten_msg_img);
        recvArticleHolder.iv_single_article_img = (ImageView) v.findViewById(IdRes.iv_single_article_img);
        recvArticleHolder.nickname_txt = (TextView) v.findViewById(IdRes.msg_nickname_txt);
        recvArticleHolder.tv_title = (TextView) v.findViewById(IdRes.tv_title);
        recvArticleHolder.tv_abstract = (TextView) v.findViewById(IdRes.tv_abstract);
        recvArticleHolder.timestamp_txt = (TextView) v.findViewById(IdRes.timestamp_txt);
        recvArticleHolder.single_article_layout = v.findViewById(IdRes.single_article_layout);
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

}
