package ak.im.ui.view;

import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import listener.ItemClickListener;
import receipt.ReceiptConfig;
import ak.im.res.ColorRes;
import ak.im.res.DrawableRes;
import res.IdRes2;
import ak.im.res.StringRes;

/**
 * RecyclerView adapter for chat message rows. Each create*Holder method looks up a layout's child
 * views once, stores them in a holder and tags the row view with it. The bind methods then fill
 * the views per message and switch between select and normal mode.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder>{
    private AKTopic topic;
    private Context context;
    private IBaseActivity chatActivity;
    private String chatType;
    private View.OnLongClickListener longClickListener = null;
    private View.OnLongClickListener avatarLongClickListener2 = null;
    private ItemClickListener replyClickListener = null;
    private ItemClickListener articleClickListener = null;
    private ItemClickListener selectClickListener = null;
    private ItemClickListener quotedAudioClickListener = null;
    private ItemClickListener quotedImageClickListener = null;
    private ItemClickListener fileClickListener = null;
    private ItemClickListener videoClickListener = null;
    private ItemClickListener imageClickListener = null;
    private ItemClickListener audioClickListener = null;
    private ItemClickListener locationClickListener = null;
    private ItemClickListener cardClickListener = null;
    private boolean showAvatar = true;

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
        // group receipts apply if ReceiptConfig allows them for chatType. If neither holds, the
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
        }else if(ReceiptConfig.isShowGroupReceipt(chatType)){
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

}
