package ak.im.utils;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.Attachment;
import ak.im.module.BoxBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.ConfigManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.BackgroundTask;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import com.asim.protobuf.Akeychat;
import reactive.Observable2;

import ak.im.event.ToastEvent;

import res.AnimIds;
import res.StringRes;
import ak.im.res.BroadcastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import rxfunctions.Function;

import rxadapter.RxCallAdapterFactory;

import ak.im.net.HttpLogger;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import app.network.RetryInterceptor;
import network.ApiService;

import observer.ApiObserver;

import names.UserNameUtils;

import converter.ConverterFactory;
import protoconverter.ProtoConverterFactory;

import schedulers.Schedulers;
import androidschedulers.AndroidSchedulers;

public final class AkeyChatUtils
{
    private static String TAG = "AkeyChatUtils";

    public static void destroyGroup(String jid){
        // Messages are hidden before the group is destroyed.
        MessageManager.getInstance().hideAllMessagesByGroup(jid);
        GroupManager.getInstance().destroyOneGroup(jid, false);
    }

    /**
     * 销毁对应群组所有的消息，先弹出确认对话框
     *
     * @param t 相应的activity
     * @param g 销毁消息的群组
     */
    public static void destroyGroupAllMsgs(final IBaseActivity t, Group g){
        final Group group = g;
        // A null group is treated as expired: the user gets the group_expired toast and no dialog
        // opens.
        if(group==null){
            Log.w(TAG,"group is not exist; ");
            AkeyChatUtils.showToast(ResourceUtils.getString(t.getContext(),StringRes.group_expired));
            return;
        }
        final AKeyDialog dlg = new AKeyDialog(t.getContext());
        dlg.setTitle(ResourceUtils.getString(t.getContext(), StringRes.destroy_group_all_messages));
        dlg.setMessage(ResourceUtils.getString(t.getContext(), StringRes.destroy_group_all_messages_dialog_message));
        // Touching outside does not dismiss the dialog, so the user must pick OK or cancel.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setPositiveButton(ResourceUtils.getString(t.getContext(),StringRes.ok), v -> AkeyChatUtils.confirmClearGroupMessages(dlg,group,v))
                .setNegativeButton(ResourceUtils.getString(t.getContext(),StringRes.cancel), v -> AkeyChatUtils.dismissDialogClick(dlg,v));
        dlg.show();
    }

    public static Observable2<BoxBean> discoverBox(String url, String domain){
        if (TextUtils.isEmpty(url)){
            Log.w(TAG,"base url is empty");
            // An empty URL returns null, not an Observable, so callers must check for null before
            // subscribing.
            return null;
        }

        Log.i(TAG, "will discover server from:"+url);
        OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(url, ConfigManager.getInstance().getAccessToken(),true);
        List<Interceptor> iceptors = okhttpBuilder.interceptors();
        for (Interceptor ic : iceptors){
            // Existing RetryInterceptor instances are taken out so the single one added below,
            // with a count of 3, is the only retry layer.
            if (ic instanceof RetryInterceptor){
                iceptors.remove(ic);
                Log.i(TAG,"we remove a retry interceptor");
            }
        }
        okhttpBuilder.addInterceptor(new RetryInterceptor(3));
        // Connect, read and write are each capped at 5 s, so one attempt fails fast before the
        // retry interceptor repeats it.
        okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);

        OkHttpClient okHttpClient= okhttpBuilder.build();

        ApiService service = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(ConverterFactory.create())
                .build()
                .create(ApiService.class);
        Observable2<BoxBean> boxObservable = service.discoverBox("discovery",domain);

        return boxObservable;
    }

    /**
     * 不带token、使用系统默认主机名校验并打印请求日志的发现接口
     *
     * @param url 要请求的服务端url
     * @param domain 要发现的域名
     * @return 发现结果
     */
    public static Observable2<BoxBean> discoverBoxNew(String url, String domain){
        // Uses no access token and false for the third flag, unlike discoverBox. There is no
        // empty-URL check here, so an empty url reaches Retrofit's baseUrl.
        OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(url, null,false);
        okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS);
        // The platform default hostname verifier replaces whatever the builder had installed.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        okhttpBuilder.hostnameVerifier(hostnameVerifier);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        // BODY level logs full request and response bodies through HttpLogger.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        okhttpBuilder.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient= okhttpBuilder.build();

        ApiService service = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(RxCallAdapterFactory.create())
                .addConverterFactory(ConverterFactory.create())
                .build()
                .create(ApiService.class);
        Observable2<BoxBean> boxObservable = service.discoverBox("discovery",domain);

        return boxObservable;
    }

    // 使用系统默认的主机名校验
    public static final HostnameVerifier TRUST_ALL_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            // Every check is delegated to the platform default verifier, so this accepts exactly
            // the hostnames the default accepts.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * @param url 要请求的服务端url
     * @param domain 要发现的域名
     * @return 发现结果
     */
    public static Observable2<String> discoverServerFromRemote(String url, String domain) {
        String discUrl = null;
        if (TextUtils.isEmpty(url)){
            Log.w(TAG,"base url is empty");
            // An empty URL returns null, not an Observable, so callers must check for null before
            // subscribing.
            return null;
        }
        // Lowercasing makes the scheme and host checks below case-insensitive. The same lowercased
        // string is used as the Retrofit base URL.
        discUrl = url.toLowerCase();

        Log.i(TAG, "will discover server from:"+discUrl+domain);
        try{
            OkHttpClient.Builder okhttpBuilder = HttpURLTools.getOkHttpClientBuilder(discUrl, ConfigManager.getInstance().getAccessToken(),false);
            List<Interceptor> iceptors = okhttpBuilder.interceptors();
            for (Interceptor ic : iceptors){
                // Existing RetryInterceptor instances are taken out so the single one added below,
                // with a count of 3, is the only retry layer.
                if (ic instanceof RetryInterceptor){
                    iceptors.remove(ic);
                    Log.i(TAG,"we remove a retry interceptor");
                }
            }
            okhttpBuilder.addInterceptor(new RetryInterceptor(3));
            okhttpBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(5000L, TimeUnit.MILLISECONDS);

            OkHttpClient okHttpClient= okhttpBuilder.build();

            ApiService service = new Retrofit.Builder()
                    .baseUrl(discUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxCallAdapterFactory.create())
                    .addConverterFactory(ProtoConverterFactory.create())
                    .build()
                    .create(ApiService.class);

            // 取 "scheme://" 之后的部分
            String domainInner="";
            if(discUrl.contains(":")) {
                String[] strS = discUrl.split(":");
                if(strS[1].length()>2) {
                    domainInner = strS[1].substring(2);
                }else{
                    Log.d(TAG, "url is short " + strS[1]);
                }
            }
            Log.d(TAG,"domain is "+domainInner);
            Observable2<String> boxObservable = service.discoverServer(domain,domainInner);
            return boxObservable;
        }catch(Exception e){
            Log.d(TAG,"baseUrl is error, "+discUrl);
            e.printStackTrace();
            // The caught exception goes through the map step instead of being thrown here, so
            // callers always get an Observable back from this branch.
            return Observable2.just("").map(s -> rethrowAsException(e, s));
        }
    }

    public static void dispatchBotMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        // No notification is raised while the sender's chat is the one currently open.
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            // Only the part before "@" is used as the bot name, for example "helper@host" gives
            // "helper".
            AKBot bot = BotManager.getSingleton().getBotByName(from.split("@")[0]);
            NoticeManager.getInstance().dispatchBotMessageNotify(bot, play);
        }
    }

    public static void dispatchChannelMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            AKChannel channel = ChannelManager.getSingleton().getChannelByName(from.split("@")[0]);
            NoticeManager.getInstance().dispatchChannelMessageNotify(channel, play);
        }
    }

    public static void dispatchFeedbackMsg(String from, boolean play){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from -single is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        AKSessionBean session = SessionManager.getInstance().getAKSession(from);
        // When feedback handling is enabled, auto-reply feedback sessions are dropped before the
        // current-chat check, so they never notify.
        if(ConfigManager.getInstance().canDealFeedback() && session.getFeedbackSession()!=null
                && session.getFeedbackSession().isIs_auto_reply()){
            Log.i(TAG,"dispatchFeedbackMsg drop ,is ai reply");
            return;
        }
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser+",play:"+play);
            NoticeManager.getInstance().dispatchFdMessageNotify(from, false, play);
        }
    }

    public static void dispatchNotificationMsg(ChatMessage message, boolean play){
        if(message==null){
            Log.w(TAG,"from is null");
            return;
        }
        NoticeManager.getInstance().dispatchNotificationNotify(message, play);
    }

    public static void dispatchSingleMsg(String from, boolean play, boolean vibrate){
        if(TextUtils.isEmpty(from)){
            Log.w(TAG,"from -single is null");
            return;
        }
        String currentChatUser = AKApplication.getsCurrentChatUser();
        if(!from.equals(currentChatUser)){
            Log.d(TAG,"new message notice from "+from+" dispatch,current chat user:"+currentChatUser);
            User user = UserManager.getInstance().getUserIncontacters(from);
            NoticeManager.getInstance().dispatchIMMessageNotify(user, false, play, vibrate);
        }
    }

    public static void downloadAndSaveCircleImage(String url, String serverId){
        try
        {
            final String token = ConfigManager.getInstance().getAccessToken();
            final String finalUrlStr = GlideImageManager.getInstance().getRealUrl(url);
            final File f = new File(FileUtil.getServerLogoPath(url));

            final InputStream is = HttpURLTools.getInputStreamFromOkHttpsUrl(finalUrlStr,15000,token,serverId);
            // Every call writes to the same temp_server file, overwriting the previous download.
            File saveFile = new File(FileUtil.getGlobalCachePath()+"/temp_server");
            FileUtil.write(saveFile,is);
            Bitmap src = BitmapFactory.decodeFile(saveFile.getPath());
            Bitmap dde = Bitmap.createBitmap(src.getWidth(),src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dde);
            Paint paint = new Paint();
            Rect bitmap_rect = new Rect(0,0,src.getWidth(),src.getHeight());
            paint.setAntiAlias(true);
            // Clearing with alpha 0 makes everything outside the circle transparent.
            c.drawARGB(0,255,255,255);
            paint.setColor(Color.WHITE);
            // The radius is half the width, centred on the image. For 200x100 this is radius 100
            // at (100,50), so on non-square images the circle follows the width.
            c.drawCircle(src.getWidth()/2,src.getHeight()/2,src.getWidth()/2, paint);
            // 只保留圆形区域内的原图
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(src,bitmap_rect,bitmap_rect,paint);
            FileOutputStream out = new FileOutputStream(f);

            // PNG keeps the transparent corners. The quality value 100 has no effect for PNG.
            dde.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            // Any failure, including a download or decode error, is logged and swallowed. No icon
            // is written and the caller is not told.
            e.printStackTrace();
        }
    }
    public static void downloadServerIcon(String url,String serverId){
        downloadAndSaveCircleImage(url,serverId);
    }


    private static int defaultValue = 55;
    /**
     * Density is read once from system resources when the class loads. For example, dp 10 at
     * density 2.75 gives 27.5, which rounds to 28.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;



    public static int dp2Px(int dp) {
        return Math.round(dp * density);
    }

    private static void onWatchSomeoneMsgClick(User user, IBaseActivity activity, Group group){
        watchSomeoneMsg(user, activity.getActivity(), group);
    }

    private static void onKickMemberConfirm(AKeyDialog dlg, GroupUser user, Group group, IBaseActivity activity, View v){
        // The dialog is dismissed before the background task starts, so it is not left open during
        // the kick.
        dlg.dismiss();
        new BackgroundTask(() -> kickMemberFromGroup(user, group), StringRes.kiking_member, false, activity)
                .execute(new String[]{"kik-mem"});
    }

    private static void showKickDialogIfConnected(GroupUser user, Group group, IBaseActivity activity){
        // Another member gets the kick dialog. The current user gets the owner dialog instead.
        // Either dialog opens only while connected.
        if(!user.getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())){
            if(checkIsConnected()){
                showKickMemberDialog(user, group, activity);
            }
        }else if(checkIsConnected()){
            showKickOwnerDialog(user, activity, group.getName());
        }
    }

    private static void dismissOnClick(AKeyDialog dlg, View v){
        dlg.dismiss();
    }


    public static void displayTitleAfterImageClick(View header,
                                              View back, Activity ctx, int headerTransDownAnim, int backTransUpAnim, int btnuptoselfcenterAnim) {
        AnimRes topAnim;
        topAnim = new AnimRes(header.getContext(),AnimIds.translate_down_current);
        topAnim.setInterpolator(new LinearInterpolator());
        // Fill-after keeps the header and the back button at their end positions after the
        // animation.
        topAnim.setFillAfter(true);
        topAnim.startAnimation(header);
        AnimRes btnAnim;
        btnAnim = new AnimRes(back.getContext(),AnimIds.translate_up_current_btn);
        btnAnim.setInterpolator(new LinearInterpolator());
        btnAnim.setFillAfter(true);
        btnAnim.startAnimation(back);

    }




    /**
     * 弹出菜单，非本人时加入"添加/取消特别关注"选项
     * @param menuOptions 菜单项
     * @param user 目标用户
     * @param act 当前activity
     * @param group 所在群组
     */
    public static void doAddOrCancelSpecialAttentionOperation(ArrayList<AKeyMenuOperation> menuOptions , final User user, final Activity act,
                                                         final Group group){
        if(user==null||group==null||act==null||menuOptions==null){
            Log.w(TAG, "some var is null,pls check them-do add-or cancel");
            return;
        }
        String myName = ConfigManager.getInstance().getUsername();
        // The attention toggle is appended only for other users. Either way, menuOptions is
        // changed by the caller's list.
        if(!myName.equals(user.getName())){
            if(group.isMemberInAttentionList(user.getName())){
                final String cancel_attentionStr = ResourceUtils.getString(act,StringRes.cancel_attention_list);
                menuOptions.add(new AKeyMenuOperation(cancel_attentionStr, () -> cancelMemberAttention(group,user)));
            }else{
                final String attentionStr = ResourceUtils.getString(act,StringRes.add_attention_list);
                menuOptions.add(new AKeyMenuOperation(attentionStr, () -> addMemberAttention(group,user)));
            }
        }

        // Labels are copied in list order, so the "which" index from the dialog maps straight back
        // into menuOptions.
        String[] strs = new String[menuOptions.size()];
        int index = 0;
        for(AKeyMenuOperation ope3 : menuOptions){
            strs[index] = ope3.getmName();
            index++;
        }

        // Auto-size is cancelled for this activity before the AlertDialog is built.
        AutoSizeUtils2.cancelAutoSize(act);
        new AlertDialog.Builder(act)
                .setItems(strs,
                        (dialog, which) -> runMenuOperation(menuOptions,dialog,which))
                .show();
    }

    /**
     *
     * @param art 要转发的文章
     * @param jid 转发到哪个会话
     * @param ctx 当前activity
     * @param with 当前会话
     */
    public static void doTransmitArticle(final IMMessage.ArticleMsgInfo art, final String jid, final Activity ctx, String with){
        String errorCode = checkSendMessagePermission(jid, with, "articles", "never_burn");

        // 检查通过时返回 "C-S-M-P"，否则返回错误提示
        if(!"C-S-M-P".equals(errorCode)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(errorCode));
            return;
        }

        ChatMessage message = MessageManager.generateOneArticleMessage(art,with,jid);

        AkeyChatUtils.startChatActivity(ctx,jid,message,with, null);
    }


    public static boolean doTransmitMessages(List<ChatMessage> messages, final String jid, final IBaseActivity activity, String with){
        // needVerify is null here, so each message decides its own existence check. Always returns
        // true.
        doTransmitMsgs(messages,jid, activity.getActivity(), with,null,false);
        return true;
    }

    /**  消息转发
     * @param msg 要转发的消息
     * @param jid 转发到哪个会话
     * @param ctx 位于哪个activity，用于事件转递
     * @param with  当前会话的用户名字
     * @param burn 是否检查消息是否存在
     */
    public static void doTransmitMsg(final ChatMessage msg,final String jid,final Activity ctx,String with,boolean burn){

        ArrayList<ChatMessage> msgs = new ArrayList<>();
        msgs.add(msg);
        // The burn argument is passed as needVerify and controls the existence check. The trailing
        // burn argument is always false.
        doTransmitMsgs(msgs,jid, ctx, with, burn,false);
    }
    public static void doTransmitMsgs(final List<ChatMessage> msgs, final String jid, final Activity ctx, final String with, final Boolean needVerify, final boolean burn){


        // The checks and any image download run on the io scheduler. The result is handled on the
        // main thread.
        Observable2.just(msgs)
                .map(new Function<List<ChatMessage>, String>() {
                    @Override
                    public String apply(@NonNull List<ChatMessage> messages) throws Exception {
                        String errorCode="";
                        for(ChatMessage msg:messages){
                            boolean isRepeat;
                            // An explicit needVerify overrides the per-message setting for every
                            // message in the list.
                            if(needVerify==null)
                                isRepeat = msg.isNeedCheckWhetherMsgExist();
                            else
                                isRepeat = needVerify;

                            errorCode = checkSendPermissionAndChatMessageExist(jid, with, msg.getType(), msg.getDestroy(), msg.getUniqueId(), isRepeat);

                            // Stops at the first message that fails, so later messages are not
                            // checked or downloaded.
                            if(!"C-S-M-P".equals(errorCode)){
                                return errorCode;
                            }
                            String type = msg.getType();
                            Attachment att = msg.getAttachment();
                            boolean isEn = !MessageManager.isNewEncMsg(att);
                            // 自己发给自己的消息总是需要下载原图
                            if(msg.getFrom().equals(msg.getWith()) && UserManager.getInstance().getUserMe().getJID().equals(msg.getFrom())){
                                isEn = true;
                            }

                            if(att!=null&&"image".equals(type)&&isEn){
                                Log.i(TAG,"is need to download");
                                if (!FileUtil.downloadImageSource(msg)){
                                    return StringUtils.getStrByResId(StringRes.download_failed);
                                }
                            }

                        }
                        // An empty list returns "", which is not "C-S-M-P", so it ends up as a
                        // toast with empty text.
                        return errorCode;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>(){

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG,"doTransmitMessages failed ,reason is "+e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String errorCode) {
                        if(!"C-S-M-P".equals(errorCode)){
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(errorCode));

                            return;
                        }else {
                            // Only a single message with an explicit needVerify opens the chat
                            // with that message. Every other case goes through the batch path.
                            if (msgs.size()==1&&needVerify!=null){
                                startChatActivity(ctx,jid,msgs.get(0),with,null);
                            }else{
                                // The cast requires msgs to be an ArrayList on this path. The
                                // activity is finished after the batch starts.
                                startChatActivity(ctx,jid,null,with,null,"dHJhbnNtaXRfbXNncw==",(ArrayList<ChatMessage>)msgs);//普通转发
                                ctx.finish();
                            }
                        }
                    }
                });

    }

    public static Observable2<Object> flatRecognisedQRCodeData(String qrText){
        // Parsing runs in map and the result is resolved in flatMap, so nothing happens until
        // subscription.
        return Observable2.just(qrText).map(s -> parseQrJson(s))
                .flatMap(qrJson ->  handleQrObject(qrJson));

    }

    public static void exportCSV(Group group, Akeychat.MucReviewInfo info, IBaseActivity baseActivity){
        if(info==null){
            Log.w(TAG,"info is empty");
            return;
        }
        if(group==null){
            Log.w(TAG,"your group is null pls check it");
            return;
        }
        Akeychat.MucReviewResult reviewResult = info.getResult();
        if(reviewResult==null){
            Log.w(TAG,"empty result");
            AkeyChatUtils.showToast(StringRes.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userMucReviewResultList = reviewResult.getUserReviewResultListList();
        if(userMucReviewResultList==null||userMucReviewResultList.size()==0){
            Log.w(TAG,"empty vote list");
            AkeyChatUtils.showToast(StringRes.nothing_feedback);
            return;
        }
        StringBuilder sb = null;

        for(Akeychat.UserMucReviewResult result:userMucReviewResultList){
            if(result.getMucReviewItemListCount()==0)
                continue;
            // The header is built only when the first reviewer with items appears. If no reviewer
            // has items, sb stays null and the nothing_feedback toast is shown.
            if(sb==null){
                sb = new StringBuilder();
                sb.append(ResourceUtils.getString(baseActivity.getContext(),StringRes.review_subject))
                        .append(",").append(ResourceUtils.getString(baseActivity.getContext(),StringRes.review_expert_name));
                List<Akeychat.MucReviewItem> items = info.getMucReviewItemListList();
                // Columns are subject, expert name, one column per item (name and max score), then
                // feedback.
                for(Akeychat.MucReviewItem item:items){
                    sb.append(",").append(StringUtils.getStrByResId(StringRes.review_index_name_x,item.getName(),item.getMaxScore()));
                }
                sb.append(",").append(ResourceUtils.getString(baseActivity.getContext(),StringRes.review_feedback)).append("\r\n");
            }
            GroupUser gu = group.getMemberByName(result.getReviewer());
            // Reviewers not found in the group are skipped. If every reviewer is skipped, the file
            // holds only the header.
            if(gu!=null) {
                sb.append(info.getSubject());
                List<Akeychat.MucReviewItem> theItems2 = result.getMucReviewItemListList();
                sb.append(",").append(UserNameUtils.getGroupUserDisplayNameWithoutOrgGroupIgnorRemark(gu));
                // Scores are written in the reviewer's own item order, which must match the
                // header's item order to line up.
                for (Akeychat.MucReviewItem item : theItems2) {
                    sb.append(",").append(item.getCurrentScore());
                }
                // Rows end with CRLF.
                sb.append(",").append(result.getFeedback()).append("\r\n");
            }
        }

        if(sb == null) {
            AkeyChatUtils.showToast(StringRes.nothing_feedback);
            return;
        }
        String subjectName = handleFileName(info.getSubject());
        // The subject is capped at 64 characters before it goes into the file name.
        if(subjectName.length()>64){
            subjectName = subjectName.substring(0,64);
        }
        String fileName = String.format(StringUtils.getStrByResId(StringRes.review_index_x_sub),subjectName);
        String fileFolderWithRoomName = FileUtil.getFilePathByWith(group.getName());
        File file = new File(fileFolderWithRoomName+fileName);
        int index = 1;
        //为防覆盖
        while (file.exists()){
            fileName = String.format(StringUtils.getStrByResId(StringRes.review_index_x_sub),subjectName + "-"+index);
            file = new File(fileFolderWithRoomName+fileName);
            index++;
        }
        Log.i(TAG,"file path is "+file.getPath());
        try{
            File outFile = File.createTempFile("vft",fileName,BroadcastHelper.get().getCacheDir());
            FileOutputStream fos = new FileOutputStream(outFile);
            // The UTF-8 BOM lets spreadsheet tools detect the encoding.
            byte[] uft8Bom = {(byte)0xef, (byte)0xbb, (byte)0xbf};
            fos.write(uft8Bom);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(sb.toString());
            osw.flush();
            fos.close();
            osw.close();
            // The plaintext temp copy in the cache is encrypted into the vault path for file, then
            // deleted.
            FileUtil.Companion.encryptFile(outFile.getAbsolutePath(), FileUtil.Companion.getPath(FileUtil.getVaultPath(file.getPath())),null);
            outFile.delete();

        }catch(Exception e){
            e.printStackTrace();
            Log.w(TAG,"export csv file exception");
        }

        MessageManager mMgr = MessageManager.getInstance();

        // The file message points at the plain file path, not the temp file.
        ChatMessage attacheFileMessage = mMgr.generateOneFileMessage(file.getPath(), null, null, "never_burn", "", null,false,false);

        prepareTransmitMsg(attacheFileMessage,baseActivity.getActivity());

    }

    public static SpannableString formatText(String text, String key, int colorKey,
                                             final View.OnClickListener l) {
        Spannable span = new SpannableString(text);
        int start,end;
        // Matching is case-insensitive and only the first occurrence is styled. key must occur in
        // text, or start is -1 and setSpan throws.
        start = text.toLowerCase().indexOf(key.toLowerCase());
        end = start+key.length();
        span.setSpan(new ForegroundColorSpan(colorKey), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD) ,start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(l!=null) {
            ClickableSpan sp = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    l.onClick(widget);
                }
            };
            span.setSpan(sp, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return (SpannableString)span;
    }
}
