package ak.im.ui.view;
import ak.im.module.ChatMessage;
import ak.im.module.DownloadInfo;
import ak.im.module.Group;
import ak.im.module.TranslateConfigData;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import common.CommonStrings;
import listener.ItemClickListener;
import ak.im.res.ColorRes;
import ak.im.res.DimenRes;
import ak.im.res.DrawableRes;
import res.IdRes2;
import ak.im.res.StringRes;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private Context context;
    private IBaseActivity chatActivity;
    private Group group;
    private final int avatarWidth;

    private ItemClickListener audioClickListener = null;
    private ItemClickListener textClickListener = null;
    private ItemClickListener cardTouchListener = null;
    private View.OnLongClickListener contentLongClickListener = null;
    ModeHolder currentMode = new ModeHolder();
    private SparseArray<String> collectProhibitedIds;
    private SparseArray<String> groupNameTexts;
    /**
     * Linkify keeps a match only when this filter returns true.
     */
    Linkify.MatchFilter linkMatchFilter = (s, start, end) -> isNotLinkPrefix(s,start,end);

    class SelectableViewHolder extends BaseMessageViewHolder {

        View selectIcon;
        View signRoot;
        ImageView avatarView;
        TextView signMessageView;
        TextView signTimesView;



        public SelectableViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            selectIcon = itemView.findViewById(IdRes2.iv_msg_select);
            // Hidden on creation, so rows start out of select mode until a bind shows the icon.
            selectIcon.setVisibility(View.GONE);
            signRoot = itemView.findViewById(IdRes2.sign_root);
            avatarView = itemView.findViewById(IdRes2.iv_icon);
            signMessageView = itemView.findViewById(IdRes2.passMessage);
            signTimesView = itemView.findViewById(IdRes2.signTimes);

        }
    }

    private AudioViewHolder createAudioViewHolder(View itemView, int viewType) {
        AudioViewHolder holder = new AudioViewHolder(itemView,viewType);
        // The reply preview views are looked up in every holder type that can quote a message. For
        // burn, call and plain burn-received rows they are not bound.
        holder.refHead = itemView.findViewById(IdRes2.ref_head);
        holder.replyPic = itemView.findViewById(IdRes2.reply_pic);
        holder.replyName = itemView.findViewById(IdRes2.reply_name);
        holder.replyText = itemView.findViewById(IdRes2.et_expandable_text);
        holder.audioLayout = itemView.findViewById(IdRes2.rl_left_audio);
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_audio);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.audioButton = itemView.findViewById(IdRes2.btn_left_audio);
        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        holder.unreadImage = itemView.findViewById(IdRes2.unread_msg_img);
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
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_burn);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.burnButton = itemView.findViewById(IdRes2.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(IdRes2.left_burn_title);
        holder.burnLayout = itemView.findViewById(IdRes2.new_burn_left_view);

        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        itemView.setTag(holder);
        return holder;
    }


    private void updateDownloadState(ProgressBar progressBar, TextView downloadProgressTxt, TextView tvFileState, String downloadState, DownloadInfo downloadInfo, ImageView msgUnreadlTV) {
        // Red is the default for every state. Only "download" switches it to green. Because this
        // runs on each bind, a recycled row never keeps the green from an earlier state.
        tvFileState.setTextColor(ContextCompat.getColor(context, ColorRes.red));
        // States are compared with the literal on the left, so a null or unknown state falls
        // through to the last branch. That branch shows empty text and a hidden bar.
        if("download".equals(downloadState)) {
            Log.i("MessageListAdapter","set download");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context,StringRes.file_downloaded));
            tvFileState.setTextColor(ContextCompat.getColor(context,ColorRes.main_green));
            // The unread marker is optional and is hidden only once the file is downloaded. The
            // other states leave it as it was.
            if(msgUnreadlTV!=null)
                msgUnreadlTV.setVisibility(View.GONE);
        }else if("undownload".equals(downloadState)){
            Log.i("MessageListAdapter","set un-download");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context, StringRes.file_undownload));
        }else if("file_decryping".equals(downloadState)){
            Log.i("MessageListAdapter","set dec-file");

            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
            tvFileState.setText(ResourceUtils.getString(context,StringRes.decrypting));
        }else if("inprogress".equals(downloadState)){
            if(downloadInfo!=null) {
                progressBar.setVisibility(View.VISIBLE);
                downloadProgressTxt.setVisibility(View.VISIBLE);
                tvFileState.setText(ResourceUtils.getString(context, StringRes.downloading));
                progressBar.setProgress(downloadInfo.progress);
                // The percentage text is clamped to 100. The bar gets the raw value, and
                // ProgressBar clamps it to its own max.
                downloadProgressTxt.setText(ResourceUtils.getString(context, StringRes.default_percent, Math.min(100, downloadInfo.progress)));
            }else{
                Log.i("MessageListAdapter","set downloading-file-2");
                tvFileState.setText(ResourceUtils.getString(context,StringRes.file_undownload));
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                downloadProgressTxt.setVisibility(View.GONE);
            }
        }else{
            Log.i("MessageListAdapter","set empty");
            tvFileState.setText(CommonStrings.getEmptyString());
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            downloadProgressTxt.setVisibility(View.GONE);
        }
    }

    private CallViewHolder createLeftCallViewHolder(View itemView,int viewType) {
        CallViewHolder holder = new CallViewHolder(itemView,viewType);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_txt);
        holder.callIcon = itemView.findViewById(IdRes2.btn_left_call);
        holder.callText = itemView.findViewById(IdRes2.txt_left_call);
        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.left_time);
        holder.unreadHint = itemView.findViewById(IdRes2.unreadHintIV);
        holder.callLayout = itemView.findViewById(IdRes2.left_call_view);
        itemView.setTag(holder);
        return holder;
    }

    private void refreshFileIcon2(final ChatMessage msg, final ImageView imageView,boolean needLongClickEvent){
        GlideImageManager.getInstance().refreshFileIcon(msg,imageView,needLongClickEvent);
    }
    private CardViewHolder createCardViewHolder(View itemView,int viewType) {
        CardViewHolder holder =  new CardViewHolder(itemView, viewType);
        holder.refHead = itemView.findViewById(IdRes2.ref_head);
        holder.replyPic = itemView.findViewById(IdRes2.reply_pic);
        holder.replyName = itemView.findViewById(IdRes2.reply_name);
        holder.replyText = itemView.findViewById(IdRes2.et_expandable_text);

        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        holder.cardAvatar = itemView.findViewById(IdRes2.avatar_imgview);
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_txt);
        holder.cardNickname = itemView.findViewById(IdRes2.nick_name_txt);
        holder.cardType = itemView.findViewById(IdRes2.card_type_txt);
        holder.cardAkeyId = itemView.findViewById(IdRes2.akey_id_txt);
        holder.timeView = itemView.findViewById(IdRes2.timestamp_txt);
        holder.cardLayout = itemView.findViewById(IdRes2.card_view);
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
                int paddingTimestamp = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_offsetX);
                newWh[0] = wh[0] + avatarWidth + paddingTimestamp;
                double rate =wh[0]>0? newWh[0] *1.0/ wh[0]:1.0;
                newWh[1] = (int) (rate * wh[1]);
            } else {
                int timeStamp = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_min_h);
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
                setLeftAudioBubble(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            } else {
                setLeftBubbleRounded(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
            }
        } else {
            if (isAudio) {
                setRightAudioBubble(imageView, sizeReferenceView, wh, bottomLinearLayout, isSmall);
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

    private BurnLeftViewHolder createBurnLeftViewHolder(View itemView, int viewType) {
        BurnLeftViewHolder holder = new BurnLeftViewHolder(itemView,viewType);
        holder.refHead = itemView.findViewById(IdRes2.ref_head);
        holder.replyPic = itemView.findViewById(IdRes2.reply_pic);
        holder.replyName = itemView.findViewById(IdRes2.reply_name);
        holder.replyText = itemView.findViewById(IdRes2.et_expandable_text);
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_burn);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.burnButton = itemView.findViewById(IdRes2.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(IdRes2.left_burn_title);
        holder.burnLayout = itemView.findViewById(IdRes2.new_burn_left_view);

        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        itemView.setTag(holder);
        return holder;
    }

    private void setLeftBubbleRounded(ImageView imageView, View sizeReferenceView, int[] wh, View bottomLinearLayout, boolean isSmall) {
        // The padding pushes the content past the bubble's tail on the received side.
        sizeReferenceView.setBackgroundResource(DrawableRes.message_left_white_bg);
        sizeReferenceView.setPadding(context.getResources().getDimensionPixelOffset(DimenRes.recv_bubble_padding_left2),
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
                holder.signTimesView.setText(ResourceUtils.getString(chatActivity.getContext(), StringRes.group_sign_in_success));
            } else {
                holder.signTimesView.setText(ResourceUtils.getString(chatActivity.getContext(), StringRes.group_sign_in_time, signInInfo.getContinuousSigninCount(), signInInfo.getAllSigninCount()));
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

        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_burn);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.burnButton = itemView.findViewById(IdRes2.btn_left_burn);
        holder.burnTitleView = itemView.findViewById(IdRes2.left_burn_title);
        holder.burnLayout = itemView.findViewById(IdRes2.new_burn_left_view);

        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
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
        holder.refHead = itemView.findViewById(IdRes2.ref_head);
        holder.replyPic = itemView.findViewById(IdRes2.reply_pic);
        holder.replyName = itemView.findViewById(IdRes2.reply_name);
        holder.replyText = itemView.findViewById(IdRes2.et_expandable_text);

        holder.fileLayout = itemView.findViewById(IdRes2.btn_left_file);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        // File rows use a different security-icon id from the other message types.
        holder.securityImage = itemView.findViewById(IdRes2.left_security_img);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.fileIcon = itemView.findViewById(IdRes2.left_file_icon);
        holder.fileNameView = itemView.findViewById(IdRes2.left_filename);
        holder.fileSizeView = itemView.findViewById(IdRes2.left_filesize);
        holder.nicknameView = itemView.findViewById(IdRes2.left_msg_nickname_file);
        holder.fileStateView = itemView.findViewById(IdRes2.left_filestate);
        holder.unreadImage = itemView.findViewById(IdRes2.unread_file_img);
        holder.progressBar = itemView.findViewById(IdRes2.download_progress);
        holder.progressText = itemView.findViewById(IdRes2.download_progress_txt);
        holder.readOnlyStatus = itemView.findViewById(IdRes2.only_read_status);
        holder.downloadButton = itemView.findViewById(IdRes2.file_download_btn);
        holder.saveButton = itemView.findViewById(IdRes2.file_save_btn);
        holder.openButton = itemView.findViewById(IdRes2.file_open_btn);
        holder.downloadLayout = itemView.findViewById(IdRes2.file_download_layout);
        holder.buttonLayout = itemView.findViewById(IdRes2.file_btn_layout);
        holder.stopDownloadIcon = itemView.findViewById(IdRes2.file_stop_download_icon);

        itemView.setTag(holder);
        return holder;
    }
    private void bindImageMessage(ImageViewHolder holder, int[] wh, ChatMessage chatMessage) {
        ImageView imageView = holder.thumbnailView;
        View imageLayoutBg = holder.refHead;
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
        holder.refHead = itemView.findViewById(IdRes2.ref_head);
        holder.replyPic = itemView.findViewById(IdRes2.reply_pic);
        holder.replyName = itemView.findViewById(IdRes2.reply_name);
        holder.replyText = itemView.findViewById(IdRes2.et_expandable_text);
        holder.imageBackground = itemView.findViewById(IdRes2.layout_left_image_bg);
        holder.nicknameView = itemView.findViewById(IdRes2.msg_nickname_image);
        holder.avatarView = itemView.findViewById(IdRes2.iv_icon);
        holder.thumbnailView = itemView.findViewById(IdRes2.iv_left_image_thumb);
        holder.securityImage = itemView.findViewById(IdRes2.security_img);
        holder.timeView = itemView.findViewById(IdRes2.btn_left_time);
        holder.attentionImage = itemView.findViewById(IdRes2.atten_msg_img);
        holder.timeLayout = itemView.findViewById(IdRes2.ll_msg_time);
        holder.imageRoot = itemView.findViewById(IdRes2.rl_img_root);
        holder.readOnlyStatus = itemView.findViewById(IdRes2.only_read_status);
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
            sizeReferenceView.setBackgroundResource(DrawableRes.message_left_white_bg);
            sizeReferenceView.setPadding(context.getResources().getDimensionPixelOffset(DimenRes.recv_bubble_padding_left2),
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
    }

    class CardViewHolder extends BaseMessageViewHolder {

        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView securityImage;
        private ImageView cardAvatar;
        private TextView timeView;
        private TextView cardNickname;
        private TextView cardAkeyId;
        private TextView cardType;
        private ImageView attentionImage;
        private View cardLayout;

        public CardViewHolder(View itemView,int viewType) {
            super(itemView,viewType);
        }
    }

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
    }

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
    }
}
