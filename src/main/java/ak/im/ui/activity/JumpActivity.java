/*
 * Routes an incoming launch intent either to the running logged-in session or to a fresh
 * MainActivity. onCreate first looks for a wrapped internal intent under a fixed extra key. When
 * logged in, it closes a chat already open with the same peer and re-fires the wrapped intent
 * through a PendingIntent; otherwise it dispatches that intent. For outside intents it reads an
 * openreport link's encrypted query parameters into an OpenReportData, then handles text shares
 * and stream-less intents at once, and resolves a shared stream to a file path off the main thread
 * before dispatching it through dispatchIntent.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.OpenReportData;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.alibaba.fastjson.JSON;

import io.reactivex.disposables.Disposable;

import ak.im.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import ak.im.net.ApiObserver;

import ak.im.utils.AesEcbCipher;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class JumpActivity extends OldActivity {
    /**
     * The intent being handled; it starts as the launch intent and is replaced by the wrapped
     * internal intent when logged out, so dispatchIntent always works on whatever was assigned
     * last.
     */
    Intent intent;
    /**
     * Becomes true only when an openreport link carries all four non-empty parameters;
     * dispatchIntent then runs the report check instead of outside-intent handling.
     */
    boolean handledReport = false;
    /**
     * Handles the intent in place when already logged in by feedback, otherwise starts
     * MainActivity carrying the intent and closes this screen; uri is an optional resolved file
     * path.
     */
    private void dispatchIntent(String uri,boolean isOpenReport){
        Intent it = new Intent(this,MainActivity.class) ;
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
        if(!TextUtils.isEmpty(uri)) {
            // The path goes onto the handled intent, not the MainActivity one, so it reaches
            // MainActivity inside the wrapped extra set below.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri)));
            Log.i(getClass().getSimpleName(), "check got path-final:" + uri);
        }
        Log.i(getClass().getSimpleName(), "action is " + intent.getAction());
        // Both conditions must hold for in-place handling; this branch does not finish the
        // activity.
        if(AKApplication.isAppHadLogin()&&AccountManager2.getInstance().isLoginByFeedBack()){
            if(isOpenReport){//需要做openreport的处理

                AkeyChatUtils.checkReportAfterLogin(getIBaseActivity(),true);
            }else{
                AkeyChatUtils.handleOutsideIntent(intent,this);
            }

        }else {
            // The whole handled intent travels as one extra for MainActivity to act on.
            it.putExtra("enter_main_activity_purpose_key", intent);
            startActivity(it);
            finish();
            // Zero animations make the hand-off to MainActivity show no transition.
            overridePendingTransition(0, 0);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.i(getClass().getSimpleName(),"onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        intent = getIntent();
        String type = "";
        Uri uri = null ;
        handledReport = false;
        // A non-null value means the launch came from inside the app with another intent wrapped
        // inside it.
        Intent ii = intent.getParcelableExtra("anVtcF9pbnRlbnQ=")  ;
        if(ii!=null){
            try{
                if(AKApplication.isAppHadLogin()){
                    // finish() only schedules closing, so the rest of this block still runs.
                    finish();
                    try{
                        String chatType = ii.getStringExtra("message.prop.chattype");
                        String user = "";
                        // The chat type picks which extra names the peer: group uses aim_group,
                        // feedback and single use aim_user, and any other type leaves user empty
                        // so no chat is closed.
                        if("group".equals(chatType)){
                            user = ii.getStringExtra("aim_group");
                        }else if("feedback".equals(chatType)||
                                "single".equals(chatType)){
                            user = ii.getStringExtra("aim_user");
                        }
                        if(!TextUtils.isEmpty(user)){
                            List<WeakReference<Activity>> list = AKApplication.getActivityList();
                            // A cleared weak reference yields null, which the instanceof check
                            // skips.
                            for (WeakReference<Activity> aList : list) {
                                if (aList.get() instanceof BaseChatActivity) {
                                    BaseChatActivity chat = (BaseChatActivity) aList.get();
                                    Log.debug(JumpActivity.class.getSimpleName(),"lwx with is "+user+",activity with "+chat.getWith()) ;
                                    // Only the first chat matching the peer is finished, then the
                                    // loop stops, so the re-sent intent opens a fresh chat.
                                    if(user.equals(chat.getWith())){
                                        chat.finish();
                                        break;
                                    }
                                }

                            }
                        }
                        // FLAG_IMMUTABLE exists from API 23, so older devices get
                        // FLAG_UPDATE_CURRENT alone.
                        PendingIntent pi = PendingIntent.getActivity(this, 0, ii, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
                        pi.send();
                    }catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }else {
                    // Logged out: the wrapped intent replaces the launch intent, and handledReport
                    // is still false here.
                    intent = ii;
                    dispatchIntent(null,handledReport);
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            Log.w(getClass().getSimpleName(),"handle internal intent");
            // Returning here keeps URL parsing and share handling away from internal intents.
            return ;
        }
        //先处理usl
        uri = intent.getData() ;
        if(uri!=null){
            String action = uri.getQueryParameter("type");
            if(!TextUtils.isEmpty(action) && "openreport".equals(action)){
                //首先获取初始数据
                String phoneNum = uri.getQueryParameter("phoneNum");
                String serverId = uri.getQueryParameter("serverId");
                String content = uri.getQueryParameter("ccc");
                try{
                    AKCAppConfiguration configuration = AKCAppConfiguration.INSTANCE;
                    // Both values are decrypted with the configured report key and nonce; if
                    // serverId fails, neither is decrypted and the raw query strings are kept, and
                    // if only phoneNum fails, serverId stays decrypted.
                    serverId = AesEcbCipher.decryptGcm(serverId,configuration.ReportGCMKey(),configuration.ReportGCMNonce(),"AKeyReport");
                    phoneNum= AesEcbCipher.decryptGcm(phoneNum,configuration.ReportGCMKey(),configuration.ReportGCMNonce(),"AKeyReport");
                }catch (Exception e){
                    e.printStackTrace();;
                }
                String company = uri.getQueryParameter("url");
                // All four values must be non-empty; serverId is lower-cased and trimmed before
                // being stored as the current report data.
                if(!TextUtils.isEmpty(phoneNum)&&!TextUtils.isEmpty(serverId)&&
                        !TextUtils.isEmpty(content)&&!TextUtils.isEmpty(company)){
                    OpenReportData openReportData = new OpenReportData(serverId.toLowerCase().trim(),phoneNum,content,company, DateUtils.getRightTime(),false,0);
                    AccountManager2.getInstance().setOpenReportData(openReportData,true);
                    Log.debug(JumpActivity.class.getSimpleName()  ,"OpenReportData:"+ JSON.toJSONString(openReportData));
                    handledReport= true;
                }

            }
        }

        // Processing continues after report parsing so the report flag reaches whichever dispatch
        // path follows.
        type = intent.getType() ;
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A text type with no stream, or a stream whose string form is empty, is treated as a
        // plain text share.
        if(type != null && type.contains("text") && (uri ==null || TextUtils.isEmpty(uri.toString()))){//这种是分享文本的情况
            dispatchIntent(null,handledReport);
            Log.w(getClass().getSimpleName(),"we think it is txt share action");
            return ;
        }
        if(uri==null){
            Log.w(getClass().getSimpleName(),"is other intent");
            dispatchIntent(null,handledReport);
            return ;
        }
        Log.i(getClass().getSimpleName(),"check got path-before:"+uri.getPath()+",type is "+type);
        // A final copy lets the lambda below capture the type.
        String finalType = type;
        // The path is resolved and prepared on an IO thread and delivered on the main thread;
        // onNext dispatches with the path, onError dispatches without one, and the wait dialog
        // shown on subscribe is dismissed on complete or error.
        AkeyChatUtils.getFilePathByUri(this,uri)
                .map(s -> prepareSharedFile(finalType,s))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        dispatchIntent(null,handledReport);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        getIBaseActivity().showPGDialog(null,ResourceUtils.getString(activityContext,R.string.please_wait));
                    }

                    @Override
                    public void onNext(String s) {
                        dispatchIntent(s,handledReport);
                    }
                });
    }

    /**
     * 将 HEIC 图片转为 JPG，并在已登录时最多等待 10 秒直到连接可用。
     */
    private static String prepareSharedFile(String type,String filePath) throws Exception{
        // Only image types whose path ends in .heic, in any case, are converted; a conversion
        // failure is only logged, and the original path is returned either way.
        if(!TextUtils.isEmpty(type)&&type.startsWith("image/")&&filePath.toLowerCase().endsWith(".heic")){
            try{
                Log.i("JumpActivity", "deal heic file:"+filePath);
                ImageUtil.changeImageToJpg(filePath);
            }catch (Exception e){
                Log.i("JumpActivity", "deal heic file failed:"+e.getMessage());
            }

        }
        // Counts one-second waits, for example a connection that becomes usable after three
        // seconds returns after three sleeps; at most ten sleeps happen, and none when not logged
        // in.
        int i=0;
        //等待连接可用
        while(!XMPPConnectionManager.Companion.getInstance().isEffective()){
            if(i<10&&AKApplication.isAppHadLogin()){
                i++;
                Thread.sleep(1000);
            }else{
                break;
            }
        }
        return filePath;
    }
}
