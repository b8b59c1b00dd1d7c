package ak.im.ui.view;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ValueConvertUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import listener.ItemClickListener;
import ak.im.res.BroadcastHelper;
import ak.im.res.ColorRes;
import ak.im.res.DimenRes;
import res.IdRes;

import java.util.ArrayList;

/**
 * RecyclerView adapter for chat message rows. Each message kind has its own holder type, a create
 * method that finds its child views, and a bind method. Every bind applies or strips listeners
 * depending on select mode.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private Context context;
    private final int minDisplayImgHeight;
    private final int avatarWidth;
    private final int bottomPaddingPx;
    private View.OnLongClickListener longClickListener= null;
    private View.OnLongClickListener avatarLongClickListener = null;
    private ItemClickListener textClickListener = null;
    private ItemClickListener avatarClickListener = null;
    private ItemClickListener contentClickListener = null;
    private ItemClickListener articleClickListener = null;
    private ItemClickListener cardClickListener = null;
    private ItemClickListener cardTouchListener = null;
    private ItemClickListener burnListener = null;
    private ItemClickListener audioListener = null;
    private ArrayList<RecvFileHolder> botAnimations = new ArrayList<>();
    Drawable audioPlayDrawable = null;
    Drawable audioAnimRight3 = null;
    ModeHolder currentMode = new ModeHolder();
    public int selectedCount = 0;
    AKSessionBean sessionBean;

    /**
     * Holds the receipt row views. The constructor assigns none of these fields, so they must be
     * set before bindReceiptMessage runs, or it throws NullPointerException.
     */
    class ReceiptViewHolder extends BaseMessageViewHolder {
        private ImageView avatarView3;
        private TextView nameView;
        private View cardView;
        private TextView contentText;
        private ImageView attentionImageView;
        private TextView footerText;
        private ImageView securityIcon;
        private TextView extraText;
        private TextView timeView;

        public ReceiptViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }
    }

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
    }

    /**
     * Looks each child up once when the row is created. Every id must exist in the inflated
     * layout: findViewById returns null for a missing one, and the bind for this type then throws
     * NullPointerException.
     */
    private ArticleMessageHolder createArticleHolder(View myView,int viewType){
        ArticleMessageHolder holder = new ArticleMessageHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.articleImageView = myView.findViewById(IdRes.article_img);
        holder.articleTitleView = myView.findViewById(IdRes.article_title);
        holder.articleUrlView = myView.findViewById(IdRes.article_url);
        holder.articleFromView = myView.findViewById(IdRes.article_from);
        holder.articleDescView = myView.findViewById(IdRes.article_desc);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.articleView = myView.findViewById(IdRes.article_view);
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
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.failedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.progressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.avatarView4 = myView.findViewById(IdRes.avatar_imgview);
        holder.nameView = myView.findViewById(IdRes.nick_name_txt);
        holder.cardTypeText = myView.findViewById(IdRes.card_type_txt);
        holder.akeyIdText = myView.findViewById(IdRes.akey_id_txt);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.cardView = myView.findViewById(IdRes.card_view);
        holder.receiptsIconView = myView.findViewById(IdRes.receipts_icon);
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

    class CardMessageHolder extends BaseMessageViewHolder {
        private ImageView securityIcon;
        private TextView timeView;
        private ImageView failedIcon;
        private View cardView;
        private ImageView attentionView;
        private ImageView receiptsIconView;
        private TextView nameView;
        private ImageView avatarView4;
        private TextView receiptsText;
        private TextView akeyIdText;
        private ImageView iconView;
        private TextView cardTypeText;
        private ImageView progressIcon;

        public CardMessageHolder(View itemView,int viewType) {
            super(itemView,viewType);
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
    }

    private LeftMessageViewHolder createReviewHolder(View myView ,int viewType) {
        LeftMessageViewHolder holder = new LeftMessageViewHolder(myView, viewType);
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.reviewSubjectView = myView.findViewById(IdRes.tv_review_subject);
        holder.reviewOp1View = myView.findViewById(IdRes.tv_review_op1);
        holder.reviewOp2View = myView.findViewById(IdRes.tv_review_op2);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.reviewView = myView.findViewById(IdRes.review_view);
        holder.receiptsIconView = myView.findViewById(IdRes.receipts_icon);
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
            float width = ((float) subTV.getPaint().measureText(info.getSubject()) + 0.5f);
            float screenWidth ;
            int spaceWidth;
            // Received and sent rows use different body-width dimensions. The 90dp reserved space
            // is the same in both branches.
            if ("recv_message".equals(msg.getDir())){
                screenWidth = context.getResources().getDimension(DimenRes.recv_review_vote_body_width);
                spaceWidth = ValueConvertUtils.dip2px(90.0f);
            }
            else {
                screenWidth = context.getResources().getDimension(DimenRes.send_review_vote_body_width);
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
                b2.f_2 options = new b2.f_2();
                options.diskCacheStrategy(n1.a_2.c);
                // One resource serves as both the placeholder and the error image.
                int defaultRes = ColorRes.image_loading;
                options.error(defaultRes);
                options.placeholder(defaultRes);
                g1.c_2.with(BroadcastHelper.get()).load(attachment.getArticleTitleImg()).apply(options).into(titleImgView);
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
    }

    private SentTransferViewHolder createSendShareWebHolder(View myView,int viewType){
        SentTransferViewHolder holder = new SentTransferViewHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.singleImageView = myView.findViewById(IdRes.iv_single_article_img);
        holder.titleView = myView.findViewById(IdRes.tv_title);
        holder.abstractView = myView.findViewById(IdRes.tv_abstract);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.appNameView = myView.findViewById(IdRes.tv_app_name);
        holder.appLogoView = myView.findViewById(IdRes.iv_app_logo);
        holder.singleLayout = myView.findViewById(IdRes.single_article_layout);
        holder.receiptsIconView = myView.findViewById(IdRes.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

    private ReceivedRedPacketViewHolder createSendVoteHolder(View myView,int viewType){
        ReceivedRedPacketViewHolder holder = new ReceivedRedPacketViewHolder(myView,viewType);
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.voteSubjectView = myView.findViewById(IdRes.tv_vote_subject);
        holder.voteOp1View = myView.findViewById(IdRes.tv_vote_op1);
        holder.voteOp2View = myView.findViewById(IdRes.tv_vote_op2);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.voteView = myView.findViewById(IdRes.vote_view);
        holder.receiptsIconView = myView.findViewById(IdRes.receipts_icon);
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
    }

    private CardHolder2 createSendArticleHolder(View myView, int viewType){
        CardHolder2 holder = new CardHolder2(myView,viewType);
        holder.refHeadView = myView.findViewById(IdRes.ref_head);
        holder.replyPicView = myView.findViewById(IdRes.reply_pic);
        holder.replyNameView = myView.findViewById(IdRes.reply_name);
        holder.expandableTextView = myView.findViewById(IdRes.et_expandable_text);
        holder.iconView = myView.findViewById(IdRes.iv_icon);
        holder.receiptsText = myView.findViewById(IdRes.receipts_txt);
        holder.sentFailedIcon = myView.findViewById(IdRes.sent_failed_img);
        holder.sendingProgressIcon = myView.findViewById(IdRes.sending_progress_img);
        holder.securityIcon = myView.findViewById(IdRes.security_img);
        holder.attentionView = myView.findViewById(IdRes.atten_msg_img);
        holder.singleImageView = myView.findViewById(IdRes.iv_single_article_img);
        holder.titleView = myView.findViewById(IdRes.tv_title);
        holder.abstractView = myView.findViewById(IdRes.tv_abstract);
        holder.timeView = myView.findViewById(IdRes.timestamp_txt);
        holder.singleLayout = myView.findViewById(IdRes.single_article_layout);
        holder.receiptsIconView = myView.findViewById(IdRes.receipts_icon);
        myView.setTag(holder);
        return holder;
    }

}
