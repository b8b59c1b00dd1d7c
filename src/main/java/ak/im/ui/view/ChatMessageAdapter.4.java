package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import ak.im.event.TransferType;
import ak.im.res.DimenRes;
import ak.im.res.DrawableRes;
import res.IdRes2;
import ak.im.res.StringRes;
import titleView.ItemClickListener;
import java.util.List;

/**
 * Adapter for the chat message list. Each create method binds a holder's views by id and tags the
 * root view with its holder, and partial updates arrive as ProgressUpdate payloads.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    private List<ChatMessageItem> messageItems;
    private Context context;
    private boolean showAvatar = true;
    private ItemClickListener leftAvatarClickListener = null;
    private ItemClickListener avatarClickListener = null;
    private ItemClickListener fileClickListener = null;
    private ItemClickListener contactClickListener = null;
    private ItemClickListener replyListener = null;
    private ItemClickListener avatarClickListener2 = null;
    private String chatType;
    private Group group;
    private RecyclerView recyclerView;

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

    class FileDownloadHolder extends BaseMessageViewHolder {
        private ImageView iconView1,imageView,leftIconView,iconView2,iconView4,iconView3,iconView5;
        private TextView sizeView, textView, percentView,progressTextView;
        private View infoLayout;
        private FileDownloadHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImageBubbleHolder extends BaseMessageViewHolder {
        private ImageView iconView1,imageView,iconView2,iconView3,iconView4;
        private TextView percentView2,percentView,textView,progressTextView;
        private View contentView2;
        private LinearLayout infoLayout;
        private RelativeLayout overlayLayout;
        private ImageView leftIconView,iconView;
        private ImageBubbleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }


    /**
     * Progress is shown as a percent, and only 100 counts as finished. transferType is compared
     * against TransferType constants.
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

    class FileRightHolder extends FileBaseViewHolder {
        private View layoutA,layoutB,layoutC,layoutD,layoutE;
        private TextView nameView,sizeTextView,timeView,speedTextView,statusView;
        private ImageView thumbView,typeIconView,statusIconView,avatarView5,sendIconView,downloadIconView,lockIconView;
        private LinearLayout infoLayout;

        private FileRightHolder(View itemView, int viewType) {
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
}
