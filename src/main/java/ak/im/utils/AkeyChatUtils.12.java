package ak.im.utils;

import app.adapter.OtherBoxAdapter;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.OtherBoxNotice;
import ak.im.module.ServerInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.AddBoxActivity;
import ak.im.ui.activity.DealAddBoxActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import dc.z;

import event.BoxInfoRefreshEvent;
import event.OtherBoxNoticeEvent;
import ak.im.event.ReceivedMessage;
import event.ToastEventFactory;
import names.UserNameUtils;
import ak.im.res.BroadcastHelper;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes2;
import ak.im.res.LayoutRes;
import res.StringRes;
import observer.ApiObserver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.pjsip.pjsua2.app.VoIpManager;

import task.ExitMixinTask;

public final class AkeyChatUtils {


    public static ApiObserver<Akeychat.OpBaseResult> opResultObserver;
    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AKApplication.context;
    @RequiresApi(api = 21)
    private static JobScheduler jobScheduler;
    private static final Canvas canvas = new Canvas();
    private static int defaultSize = 55;

    /**
     * Flags the exit as a wanted logout before anything is hidden or torn down. The top activity
     * may be null; then no progress dialog is shown, but the exit task still starts.
     */
    public static void selfDestruct(String reason){
        VoIpManager.setIsWantLogout(true);

        final Activity ac=AKApplication.getTopActivity();

        if(ac != null){
            // Hides the current screen and leaves a transparent background so only the
            // non-cancelable progress dialog showing the reason is visible while the exit runs.
            ac.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            ac.getWindow().getDecorView().setBackgroundResource(ColorRes.transparent_absolute);
            AKeyPGDialog pgDialog = new AKeyPGDialog(ac);
            pgDialog.setHintText(reason);
            pgDialog.setCancelable(false);
            pgDialog.show();
        }
        ExitMixinTask task = new ExitMixinTask(ac,1,true,true,true);
        task.start();
    }

    /**
     * Hides one other activity, shows the exiting dialog unless ib reports isDestroyOldVersion,
     * then starts the exit task. isRestart is passed straight to the task.
     */
    public static void securityExit(final Activity ac,IBaseActivity ib,boolean isRestart){
        VoIpManager.setIsWantLogout(true);
        List<WeakReference<Activity>> activityList = AKApplication.getActivityList();
        Activity tempActivity;
        if(activityList!=null){
            for(WeakReference<Activity> activity: activityList){
                tempActivity = activity.get();
                if(tempActivity!=ac) {
                    // only the first activity other than the given one is hidden
                    tempActivity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    tempActivity.getWindow().getDecorView().setBackgroundResource(ColorRes.transparent_absolute);
                    break;
                }
            }
        }
        // When isDestroyOldVersion is true, no progress dialog is shown and the exit task still
        // starts.
        if(!ib.isDestroyOldVersion()){
            ib.showPGDialog(ResourceUtils.getString(ac, StringRes.exiting_mixin));
        }


        ExitMixinTask task = new ExitMixinTask(ac,1,isRestart,true);
        task.start();
    }

    /**
     * The extra keys "purpose", "aim_group" and "is_video" are the contract with UserListActivity
     * and must match what it reads.
     */
    public static void selectUserForAVCall(Activity ac, String aim_group, boolean is_video){
        Intent intent = new Intent(ac, UserListActivity.class);
        intent.putExtra("purpose", "voip_call");
        intent.putExtra("aim_group", aim_group);
        intent.putExtra("is_video", is_video);
        ac.startActivity(intent);
    }

    /**
     * Saving runs on the io scheduler and the result is handled on the main thread, so the toast
     * and MediaStore calls happen there. The toast text depends on the message type: image, video,
     * audio and file each get their own, and any other type sends a toast with null text.
     */
    public static void saveAsMsgAttachment(final ChatMessage msg){
        z.create(emitter -> saveAttachToFolder(msg,emitter))
                .subscribeOn(ed.b_2.io())
                .observeOn(gc.a_2.mainThread())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String  fullPath) {
                        Log.i(TAG,"onNext");
                        if(TextUtils.isEmpty(fullPath) || !FileUtil.checkPathValid(fullPath)) {
                            Log.w(TAG,"illegal state:" + fullPath);
                        }
                        String msg_txt = null;
                        // GIFs are flagged so the MediaStore entry keeps the gif type. Audio is
                        // never inserted into the MediaStore; only the toast names its folder.
                        if ("image".equals(msg.getType())) {
                            boolean isGif = "image/gif".equals(msg.getAttachment().getAkcType());
                            FileUtil.insertIntoMediaStore(appContext, false,isGif,fullPath, System.currentTimeMillis());
                            msg_txt = StringUtils.getStrByResId(StringRes.image_has_saved_as) + FileUtil.getSaveAttachImagePath() + StringUtils.getStrByResId(StringRes.folder);
                        }
                        else if ("video".equals(msg.getType())) {
                            FileUtil.insertIntoMediaStore(appContext,true,false,fullPath,System.currentTimeMillis());
                            msg_txt = StringUtils.getStrByResId(StringRes.video_has_saved_as) + FileUtil.getSaveAttachVideoPath() + StringUtils.getStrByResId(StringRes.folder);
                        }
                        else if ("audio".equals(msg.getType())) {
                            msg_txt = StringUtils.getStrByResId(StringRes.audio_has_saved_as) + FileUtil.getSaveAttachAudioPath() + StringUtils.getStrByResId(StringRes.folder);
                        }
                        else if ("file".equals(msg.getType())) {
                            // A saved "file" that turns out to be an image goes into the image
                            // store. Any other file uses the generic insert.
                            boolean isImg = ImageUtils.isImage(fullPath);
                            if(isImg) {
                                FileUtil.insertIntoMediaStore(appContext, false,false,fullPath,System.currentTimeMillis());
                            }else {
                                FileUtil.insertMediaStore(appContext, fullPath);
                            }
                            msg_txt = StringUtils.getStrByResId(StringRes.file_has_saved_as) + FileUtil.getSaveAttachFilePath() + StringUtils.getStrByResId(StringRes.folder);
                        }
                        EventSender.sendEvent(ToastEventFactory.newToastEvent(msg_txt));
                        Log.i(TAG, "save attach success");
                    }
                });

    }

    /**
     * Lazy: nothing is written until the returned stream is subscribed.
     */
    public static z<String> saveWebViewBitmap(Bitmap bitmap,String fileName) {
        return z.just(bitmap).map(bitmapToSave -> saveBitmapAsImage(fileName, bitmapToSave));
    }

    public static void sendAKShareContent(ActivitySupport support, String jid, String content, Intent intent) {
        sendMediaMessages(z.create(emitter -> emitAkShareMessage(jid, content, intent, emitter)), support, jid, content);
    }

    /**
     * Sends a user's contact card as an encrypted, never-burn message. Off-server mode shows the
     * server-off dialog instead. The assistant account cannot be sent as a card. Any exception
     * while building the card is only logged, and nothing is sent.
     */
    public static void sendCard(IBaseActivity mActivity, User user) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(mActivity.getActivity());
            return;
        }
        String mJid = user.getJID();
        if (isAKeyAssistant(mJid)) {
            mActivity.showToast(ResourceUtils.getString(mActivity.getActivity(), StringRes.card_customerservice_hint, UserNameUtils.getUserDisplayNameWithoutOrgGroup(user)));
            return;
        }
        try {
            ChatMessage message = new ChatMessage();
            JSONObject json = new JSONObject();
            // Keeps only the local part of the JID, e.g. "bob@host" becomes "bob".
            message.setWith(mJid.split("@")[0]);
            message.setReadStatus("read");
            message.setDir("send_message");
            message.setFrom(UserManager.getInstance().getUserMe().getJID());
            message.setType("card");
            message.setDestroy("never_burn");
            message.setmAttention(null);
            message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
            message.setTimestamp(DateUtils.getRightTime() + "");
            message.setSecurity("encryption");
            MessageManager.setSecurity(message, true);
            message.setUniqueId(StringUtils.genMessageUniqueId());
            String serverId = null;
            String nameStr = user.getName();
            // A name of the form "alice#box1" carries its server: serverId becomes "box1" and the
            // displayed name becomes "alice". A name containing "#" with nothing after it, such as
            // "alice#", keeps its full name and no serverId. A name without "#" uses the current
            // enterprise ID.
            if (!TextUtils.isEmpty(user.getName()) && user.getName().contains("#")) {
                String[] name = user.getName().split("#");
                if (name.length > 1) {
                    serverId = name[1];
                    nameStr = name[0];
                }
            } else {
                serverId = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
            }
            json.put("name", nameStr);
            json.put("nickname", user.getDisplayName());
            json.put("akeyid", user.getAkeyId());
            json.put("photo_thumb_url", user.getHeadImgThumb());
            json.put("card_type", "single");
            // The serverId key is left out entirely when it is empty, not written as an empty
            // value.
            if (!TextUtils.isEmpty(serverId)){
                json.put("serverId", serverId);
            }
            message.setContent(json.toJSONString());
            message.loadsCardInfo(json.toString());
            GlobalValueProvider.setForwardTip(message.getUniqueId(), StringRes.dialog_share_card);
            prepareTransmitMsg(message, mActivity.getActivity());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Plain text goes straight to a message only when type contains "text" and there is no usable
     * path. Anything else first resolves the Uri to a file path, and the message is built from
     * that path.
     */
    public static void sendAkeyIMMessage(ActivitySupport support, String jid, final Uri path, String type, String content , Intent realIntent, boolean isFile) {
        z<ChatMessage> observable;
        if(type != null && type.contains("text") && (path == null || TextUtils.isEmpty(path.getPath()))) {
            observable = z.create(emitter -> emitShareContentMessage(type,jid, content, realIntent, emitter));
        } else {
            observable = getFilePathByUri(support, path).map(filePath -> buildShareContentMessage(isFile, type, jid, content, realIntent, filePath));
        }

        sendMediaMessages(observable,support,jid,content);
    }

    /**
     * Builds a copy of msg as a message the user sends to themselves in a single chat, stores it
     * and announces it. Returns fallbackMsg instead when cloning fails or the attachment's source
     * file is not local yet, with a toast in both cases.
     */
    private static ChatMessage collectMessage(ChatMessage msg, ChatMessage fallbackMsg) throws Exception{
        ChatMessage tmpMsg;
        try {
            tmpMsg = (ChatMessage) msg.clone();
        } catch (CloneNotSupportedException e) {
            EventSender.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.unkown_error)));
            return fallbackMsg;
        }
        String mChatType = msg.getType();
        Attachment mCurrentAttachment = msg.getAttachment();
        if (mCurrentAttachment != null && !"text".equals(mChatType)) {
            String srcUri = mCurrentAttachment.getSrcUri();
            // An empty srcUri is let through; only a non-empty path that is not valid asks the
            // user to download the file first.
            if (!FileUtil.checkPathValid(srcUri) && !TextUtils.isEmpty(srcUri)) {
                EventSender.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.download_file_before_collect)));
                return fallbackMsg;
            }
        }
        // Media copies get a fixed placeholder text as content. Text messages keep their own
        // content.
        if ("video".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(StringRes.you_send_a_video));
        } else if ("file".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(StringRes.you_send_a_file));
        } else if ("audio".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(StringRes.you_send_a_voice));
        } else if ("image".equals(mChatType)) {
            tmpMsg.setContent(ak.im.utils.StringUtils.getStrByResId(StringRes.you_send_a_picture));
        }


        // Clears reply, mention and sequence data so the copy carries nothing from the original
        // conversation.
        tmpMsg.setStatus("inprogress");
        tmpMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        tmpMsg.setWith(UserManager.getInstance().getUserMe().getJID());
        tmpMsg.setChatType("single");
        tmpMsg.setDir("send_message");
        tmpMsg.setReplyInfo(null);
        tmpMsg.setmAttention(null);
        tmpMsg.setmBeAtJidsList(null);
        tmpMsg.setmSeqNO(-1L);

        tmpMsg.setReadStatus("message_default_receipt");

        // Encryption is decided for the user's own JID, since the copy is addressed to self. The
        // encrypt version is set only when encrypting.
        boolean isEncryption = needEncryption("single",tmpMsg.getWith());
        tmpMsg.setSecurity(isEncryption?"encryption":"plain");
        MessageManager.setSecurity(tmpMsg,isEncryption);
        if(isEncryption)
            tmpMsg.setEncryptVer(1L);
        long time = DateUtils.getRightTime();
        tmpMsg.setTime(DateUtils.getDate(time));
        tmpMsg.setTimestamp("" + time);

        if ("text".equals(mChatType)) {
            tmpMsg.setAttachment(null);
        } else if (tmpMsg.getAttachment() != null) {
            // The attachment is rebuilt from its dumped form before its file key is blanked and
            // its version reset to 0.
            tmpMsg.setAttachment(Attachment.loads(tmpMsg.getAttachment().dumps(false)));
            tmpMsg.getAttachment().setFileKeyBase64("");
            tmpMsg.getAttachment().setVerson(0);
        }
        // A new unique id keeps the copy distinct from the original message.
        tmpMsg.setUniqueId(StringUtils.genMessageUniqueId());
        tmpMsg.setMsgStorage("");



        // The id comes from the store, so the message must be saved before the event is sent and
        // the id recorded. The collect map is keyed by the new unique id.
        tmpMsg.setId(""+MessageManager.getInstance().saveIMMessage(tmpMsg));

        ReceivedMessage rMsg = new ReceivedMessage(tmpMsg);
        EventSender.sendEvent(rMsg);
        MessageManager.getInstance().getCollectMsg().put(tmpMsg.getUniqueId(), tmpMsg.getUniqueId());
        return tmpMsg;
    }

    /**
     * The gradient is vertical from y = 0 to the text size, e.g. 0 to 42 px for a 42 px font.
     * Lines below that are clamped to the last color. The white base color is overridden by the
     * shader when the span draws.
     */
    public static void setGradientText(TextView mTextView,String text,final int[] colors){
        SpannableString mSpannableString = new SpannableString(text);
        Shader mShader = new LinearGradient(0, 0, 0, mTextView.getTextSize(), colors, null, Shader.TileMode.CLAMP);

        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(Color.WHITE){
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setShader(mShader);
            }
        };
        // Inclusive at both ends, so text later inserted at either edge also takes the gradient.
        mSpannableString.setSpan(mForegroundColorSpan, 0, mSpannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mTextView.setText(mSpannableString);
    }

    public static void setSearchBoxHint(EditText editText) {
        Context context = editText.getContext();
        String searchHintText = ResourceUtils.getString(context, StringRes.search);
        Drawable drawable = context.getResources().getDrawable(DrawableRes.search_icon);
        // ImageSpan draws at the drawable's bounds, so they must be set to its intrinsic minimum
        // size or the icon has no size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ImageSpan span = new ImageSpan(drawable);
        // The leading space is a placeholder that the image span at [0, 1) replaces with the
        // search icon.
        SpannableStringBuilder builder = new SpannableStringBuilder(" " + searchHintText);
        builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        editText.setHint(builder);
    }

    public static void setTextColor(TextView textView, int colorId) {
        if (textView == null) {
            return;
        }
        // From API 23 the two-argument getColor is used; older versions only have the
        // single-argument one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(textView.getResources().getColor(colorId, null));
        } else {
            textView.setTextColor(textView.getResources().getColor(colorId));
        }
    }

    /**
     * The authority "<package>.FileProvider" must match the provider declared for the app, or
     * getUriForFile throws. NEW_TASK allows a non-activity context. The grant flags let the chosen
     * app open the content URI.
     */
    public static void shareToPhone(String imagePath, Context context) {
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(imagePath)));
        shareIntent.setType("image/*");
        context.startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * country, when given, is {code, name}. Otherwise the name comes from the stored region, then
     * the stored country name, then a lookup by the stored code, in that order. For example
     * "China" and "86" give "China +86".
     */
    public static void showCountryName(TextView countryTextView, String[] country) {
        int color1 = Color.parseColor("#33383D");
        ForegroundColorSpan selfColorSpan = new ForegroundColorSpan(color1);
        ForegroundColorSpan countryCodeSpan = new ForegroundColorSpan(BroadcastHelper.get().getResources().getColor(ColorRes.bonchat_txt_gray));
        String countryStr = "";
        String countryNameRes = "";
        String countryCodeRes = "";
        if (country != null) {
            countryCodeRes = country[0];
            countryNameRes = country[1];
        } else {
            List<String> rN = AKApplication.getCountryDateByRegion(AccountManager2.getInstance().getCountryRegion());
            countryCodeRes = AccountManager2.getInstance().getCountryCode();
            if (rN != null) {
                countryNameRes = rN.get(0);
            } else if (!TextUtils.isEmpty(AccountManager2.getInstance().getCountryName())) {
                countryNameRes = AccountManager2.getInstance().getCountryName();
            } else {
                countryNameRes = (String) AKApplication.getCountryDate(countryCodeRes).get(0);
            }
        }
        countryStr = String.format("%s +%s", countryNameRes, countryCodeRes);
        SpannableString sNative = new SpannableString(countryStr);
        countryTextView.setText(sNative);
    }

    /**
     * Shows an inline banner for an inter-box notice on the given activity, or on the top activity
     * when ac is null. Notices with an empty server id are ignored, and no event is sent for them.
     */
    public static void showDialog(OtherBoxNotice otherBoxNotice, Activity ac) {
        Log.i(TAG,"show dialog is "+otherBoxNotice);
        Activity topActivity = ac;
        if (topActivity == null) {
            topActivity = AKApplication.getTopActivity();
        }
        if (TextUtils.isEmpty(otherBoxNotice.getNotice().getServerId())) {
            Log.i(TAG,"OtherBoxNotice server id is empty,"+otherBoxNotice);
            return;
        }
        EventSender.sendEvent(new OtherBoxNoticeEvent());
        Akeychat.NoticeType noticeType = otherBoxNotice.getNotice().getNoticeType();
        // Apply records the server as pending in the wait-deal map, keyed by server id. Both apply
        // and rejected then ask box info to refresh.
        if (noticeType == Akeychat.NoticeType.interconnection_rejected || noticeType == Akeychat.NoticeType.interconnection_apply) {
            if (noticeType == Akeychat.NoticeType.interconnection_apply) {
                ServerInfo wp = new ServerInfo(otherBoxNotice.getNotice().getServerId(), otherBoxNotice.getNotice().getContent(), true, true, OtherBoxAdapter.Companion.getPENDING(), 1,0);
                AccountManager2.getInstance().getCurrentWaitDealServerInfo().put(wp.getServer_id(), wp);
            }
            BoxInfoRefreshEvent refresh = new BoxInfoRefreshEvent();
            EventSender.sendEvent(refresh);
        }
        // A cancel only drops the pending entry and never shows a banner.
        if (noticeType == Akeychat.NoticeType.interconnection_cancel) {
            AccountManager2.getInstance().getCurrentWaitDealServerInfo().remove(otherBoxNotice.getNotice().getServerId());
            return;
        }


        // On an activity where the banner is not allowed, the notice is kept as pending so it can
        // be shown later, except on AddBoxActivity, where it is dropped.
        if (!isNotRestrictedActivity(topActivity)) {
            if (!(topActivity instanceof AddBoxActivity)) {
                AccountManager2.pendingBoxNotice = otherBoxNotice;
            }
            Log.i(TAG,"judgeCanShowFloatDialogInActivity is false");
            return;
        }
        List<View> tagList = new ArrayList<>();
        if (topActivity != null && !topActivity.isFinishing()) {
            Activity currentActivity = topActivity;
            ViewGroup viewGroup = (ViewGroup) topActivity.getWindow().getDecorView();

            // Existing banners are recognized by the "dialog_tag" tag. A child with no tag throws
            // a NullPointerException on toString, which is caught so the scan goes on.
            for (int i = viewGroup.getChildCount(); i >= 0; i--) {
                try {
                    if ("dialog_tag".equals(viewGroup.getChildAt(i).getTag().toString())) {
                        tagList.add(viewGroup.getChildAt(i));
                    }
                } catch (NullPointerException e) {}
            }
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("dbgview", "acount is " + viewGroup.getChildCount());
                    View view = currentActivity.getLayoutInflater().inflate(LayoutRes.float_dialog_layout, null);
                    TextView cancel_text = (TextView) view.findViewById(IdRes2.cancel);
                    TextView sure_text = (TextView) view.findViewById(IdRes2.sure);
                    TextView content = (TextView) view.findViewById(IdRes2.content);
                    TextView introduce = (TextView) view.findViewById(IdRes2.introduce);
                    Akeychat.NoticeMessage noticeMessage = otherBoxNotice.getNotice();
                    final String serverId = noticeMessage.getServerId();
                    content.setText(addColorToStr(noticeMessage.getNotice(), serverId));
                    final String noticeContent = noticeMessage.getContent();
                    Log.i(TAG,"dbgcontent is "+noticeContent);
                    if (!TextUtils.isEmpty(noticeContent)) {
                        introduce.setText(noticeContent);

                    }
                    // Only interconnection_accepted, rejected and apply set cancel text.
                    // common_type just has a "know" button that dismisses.
                    switch (noticeMessage.getNoticeType()) {
                        case common_type:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.know));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                            });
                            break;
                        case interconnection_accepted:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.box_content_50));
                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.dismiss));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                                Intent intent = new Intent(currentActivity, SearchActivity.class);
                                currentActivity.startActivity(intent);
                            });
                            break;
                        case interconnection_rejected:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.box_content_53));
                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.dismiss));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;

                                viewGroup.removeView(view);
                                Intent intent = new Intent(currentActivity, DealAddBoxActivity.class);
                                intent.putExtra("server_info", new Gson().toJson(new ServerInfo(serverId, "", false, false, OtherBoxAdapter.Companion.getREQUEST(), 1, 0)));
                                currentActivity.startActivity(intent);

                            });
                            break;
                        case interconnection_apply:
                            sure_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.box_content_7));

                            cancel_text.setText(ResourceUtils.getString(BroadcastHelper.get().getResource(), StringRes.box_content_49));
                            sure_text.setOnClickListener(v -> {
                                AccountManager2.pendingBoxNotice = null;
                                viewGroup.removeView(view);
                                // When boxes are disabled, accepting an apply shows a dialog that
                                // can open the URL from getM5MBase instead of the deal screen.
                                if (!AccountManager2.boxEnabled) {
                                    currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AKeyDialog dialog = new AKeyDialog(currentActivity);
                                            dialog.setTitle(ResourceUtils.getString(currentActivity, StringRes.box_content_42));
                                            dialog.setMessage(ResourceUtils.getString(currentActivity, StringRes.box_content_43, AccountManager2.getInstance().getM5MBase()));
                                            dialog.setPositiveButton(ResourceUtils.getString(currentActivity, StringRes.box_content_19), v -> {
                                                Intent intent = new Intent();
                                                intent.setAction("android.intent.action.VIEW");
                                                intent.setData(Uri.parse(AccountManager2.getInstance().getM5MBase()));
                                                currentActivity.startActivity(intent);
                                            });
                                            dialog.setNegativeButton(ResourceUtils.getString(currentActivity, StringRes.cancel), (View.OnClickListener) v -> dialog.dismiss());
                                            dialog.show();
                                        }
                                    });
                                } else {

                                    ServerInfo wp = new ServerInfo(serverId, noticeContent, true, true, OtherBoxAdapter.Companion.getPENDING(), 1, 0);
                                    String jpWp = new Gson().toJson(wp);
                                    Intent intent = new Intent(currentActivity, DealAddBoxActivity.class);
                                    intent.putExtra("server_info", jpWp);
                                    intent.putExtra("isfromdialog", true);
                                    currentActivity.startActivity(intent);
                                }
                            });
                            break;
                    }
                    // Every dismissal clears the pending notice so it is not shown again.
                    cancel_text.setOnClickListener(v -> {
                        AccountManager2.pendingBoxNotice = null;
                        viewGroup.removeView(view);
                    });
                    // The banner spans the full width and is 130 dp high.
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils2.dip2px(130.0F));
                    view.setLayoutParams(lp);
                    view.setTag("dialog_tag");
                    // Old banners found before posting are removed first, so at most one banner is
                    // on screen. The notice stays pending until a button clears it.
                    for (View v : tagList) {
                        viewGroup.removeView(v);
                    }
                    AccountManager2.pendingBoxNotice = otherBoxNotice;
                    viewGroup.addView(view);
                    Log.i("dbgview", "count is " + viewGroup.getChildCount());
                }
            });
        }
    }

    /**
     * In off-server mode the server-off dialog is shown instead of the image chooser.
     */
    public static void showDialogChooseImage(IBaseActivity mIBaseActivity) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            showServerOffDialog(mIBaseActivity.getActivity());
            return;
        }
        showDialogChooseImage(mIBaseActivity, null);
    }

}
