/*
 * Drives an Android account-application screen: it checks the form fields held by the view,
 * fetches a server request id for the phone number, and runs an SMS resend countdown. It turns
 * chosen photos into scaled image files in the cache and posts the form and the three images as
 * one multipart request. Blocking network and file work runs on the RxJava io scheduler, and
 * results come back on the Android main thread. The request id in reqId and the three cache files
 * named from the account resource are state shared across these steps. A reqId from
 * getSmsVerifyCode must exist before startCommit will submit when the SMS service is on.
 */
package app.presenter;

import ak.im.module.RestfulResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import ak.im.utils.Md5Util;

import app.presenter.contract.ApplyPresenter;
import app.presenter.contract.IdNumberChecker;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Function;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import app.network.ApplyApi;
import app.network.RetrofitRequestBodies;

import ak.im.net.ApiObserver;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import retrofit2.Retrofit;

import okhttp3.RequestBody;

import app.presenter.view.ApplyView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AccountApplyPresenterImpl implements ApplyPresenter {
    private String tag="IAccountApplyPresenterImpl";
    private ApplyView view;
    /**
     * Selects the image slot that the next chosen photo fills: 1 is the ID front, 2 the ID back, 3
     * the organisation certificate. The constructor sets it to -1, which matches none of these.
     */
    private short currentImageType;
    private IdNumberChecker idNoValidator;
    /**
     * Read and written only through the synchronized isCountingDown and setCountingDown; while
     * true, getSmsVerifyCode returns without sending.
     */
    private volatile boolean countingDown;
    /**
     * Start value of the resend countdown; the loop emits 60 down to 0, so 61 ticks about one
     * second apart.
     */
    private int countdownSeconds=60;
    /**
     * Observer of the running countdown, kept so that cancelCountDownTimer can dispose it.
     */
    private ApiObserver countDownDisposable;
    /**
     * Request id from the server for the current phone number; set by getSmsVerifyCode and by
     * buildApplyParams, and read by startCommit and submitAccountApply.
     */
    private String reqId=null;


    public AccountApplyPresenterImpl(ApplyView view){
        this.view=view;
        currentImageType=(short)-1;
        // ID number validation is handed to a separate checker that is given the same view.
        idNoValidator=new IdNumberPresenter(view);
    }

    @Override
    public Observable<RestfulResult> doAccountApply(final ApplyRequest request) {

        StringBuilder url=new StringBuilder();
        url.append("https://");
        Server server = AccountManager2.getInstance().getServer();
        url.append(server.getAppSrvHost());
        url.append(":");
        url.append(server.getAppSrvPort());
        url.append("/app/");

        // The client builder gets the base URL and the account access token, and it retries when a
        // connection fails.
        OkHttpClient.Builder builder = HttpURLTools.getOkHttpClientBuilder(url.toString(), AccountManager2.getInstance().getAccessToken(), false);
        builder.retryOnConnectionFailure(true);
        OkHttpClient build = builder.build();
        Retrofit retrofit=new Retrofit.Builder().client(build).baseUrl(url.toString()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory (RetrofitRequestBodies.getAKGsonConvertFactory()).build();
        ApplyApi applyApi = retrofit.create(ApplyApi.class);
        List<File> files=new ArrayList<>(11);
        files.add(getIDFrontFile());
        files.add(getIDBackFile());
        files.add(getOrgNameFile());
        Map<String,RequestBody> map=new HashMap<>();

        File file=getIDFrontFile();
        RequestBody imgBody= RetrofitRequestBodies.generateImageFileRequestBody(file,null);
        // Each image key differs only in the file name, so the three entries stay separate because
        // the three cache names have different prefixes (idfront-, idback, org).
        map.put("Filedata\"; filename=\""+file.getName(), imgBody);

        file=getIDBackFile();
        imgBody= RetrofitRequestBodies.generateImageFileRequestBody(file,null);
        map.put("Filedata\"; filename=\""+file.getName(), imgBody);


        file=getOrgNameFile();
        imgBody=RetrofitRequestBodies.generateImageFileRequestBody(file,null);
        map.put("Filedata\"; filename=\""+file.getName(), imgBody);

        // Text fields come from the ApplyRequest built by buildApplyParams, not from the view, so
        // they are the values read when submission started.
        map.put("reqid",RetrofitRequestBodies.generatePostParamsRequestBody(request.getReqId()));
        map.put("smscode",RetrofitRequestBodies.generatePostParamsRequestBody(request.getSMSCode()));
        map.put("password",RetrofitRequestBodies.generatePostParamsRequestBody(request.getPassword()));
        map.put("name",RetrofitRequestBodies.generatePostParamsRequestBody(request.getNickname()));
        map.put("sex",RetrofitRequestBodies.generatePostParamsRequestBody(request.getGander()));
        map.put("group",RetrofitRequestBodies.generatePostParamsRequestBody(request.getGroup()));
        map.put("id_card", RetrofitRequestBodies.generatePostParamsRequestBody(request.getIDNO()));
        map.put("remark",RetrofitRequestBodies.generatePostParamsRequestBody(request.getRemark()));

        return applyApi.apply("applyuser",map);
    }

    /**
     * Shows the processed bitmap in the view slot that matches currentImageType; type -1 or any
     * other value is only logged.
     */
    private void showChosenImage(Bitmap bitmap) throws Exception {
        short type=getCurrentSetImageType();

        if(type==1){
            view.setIDFrontImage(bitmap);
        }else if(type==2){
            view.setIDBackImage(bitmap);
        }else if(type==3){
            view.setOrgCertifyImage(bitmap);
        }else{
            Log.w(tag,"other type ,ignore");
        }
    }

    /**
     * Synchronized together with isCountingDown, so the countdown thread and the main thread see
     * the same flag.
     */
    private synchronized void setCountingDown(boolean countDown){
        this.countingDown=countDown;
    }


    /***
     * check if phone number legal
     * @return true if account is legal,or else false
     */
    @Override
    public boolean checkAccount() {
        // Reads the phone number from the view; only an empty value fails, and the format is not
        // checked.
        return !TextUtils.isEmpty(this.view.getPhoneNumber());
    }


    @Override
    public boolean checkGander() {
        return !TextUtils.isEmpty(this.view.getGender());
    }


    /***
     * check if id number is legal
     * @return true when id number is legal,or else false
     */
    @Override
    public short checkIDNO() {
        // Returns the checker's code unchanged; startCommit treats only 0 as valid.
        return this.idNoValidator.checkIDNO();
    }


    @Override
    public boolean checkName() {
        return !TextUtils.isEmpty(this.view.getName());
    }

    @Override
    public boolean checkOrgName() {
        return !TextUtils.isEmpty(this.view.getOrgName());
    }


    /***
     * check if password is legal
     * @return true if password is legal, or else false
     */
    @Override
    public boolean checkPassword() {
        return !TextUtils.isEmpty(this.view.getPassword());
    }


    @Override
    public boolean checkSmsVerifyCode() {
        return !TextUtils.isEmpty(this.view.getSmsVerifyCode());
    }


    @Override
    public void destroy() {
       // A zero-delay timer on the io scheduler moves the file deletions off the calling thread;
       // the countdown is cancelled first, then any of the three cache images that exist are
       // deleted.
       Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe(aLong -> {
               //cancel count down
               cancelCountDownTimer();
               //delete apply files
               File verFile=getIDFrontFile();
               if (verFile!=null){
                   if (verFile.exists()){
                       verFile.delete();
                   }
               }
               verFile=getIDBackFile();
               if (verFile!=null){
                   if (verFile.exists()){
                       verFile.delete();
                   }
               }

               verFile=getOrgNameFile();
               if (verFile!=null){
                   if (verFile.exists()){
                       verFile.delete();
                   }
               }

       });
    }

    /**
     * Wraps an already known server as a one-item Observable, so getRequestId can treat both
     * branches alike.
     */
    private static void emitServer(Server server, ObservableEmitter x) throws Exception {
        x.onNext(server);
        x.onComplete();
    }

    /**
     * Turns the blocking getRequestId into emitter events: a thrown error goes to onError and
     * stops, otherwise the id is emitted and the stream completes.
     */
    private void emitRequestId(String phoneNumber, ObservableEmitter x) throws Exception {
        String reqId=null;
        try{
            reqId=getRequestId(phoneNumber);
        }catch(final Throwable t){
            t.printStackTrace();
            x.onError(t);
            return;
        }
        x.onNext(reqId);
        x.onComplete();
    }


    /**
     * Makes a GET request to /app/applyuser?phonenumber=… on the app server and returns the reqid
     * field when return_code is 0; any other code throws with the server's description as message.
     */
    @Override
    public String getRequestId(final String phoneNumber) throws Throwable {
        Observable obs;
        Server server = AccountManager2.getInstance().getServer();
        // With an effective server the stored one is reused; otherwise discovery starts from the
        // current enterprise's discover IP.
        if(server.isEffective()){
            //use server's http host
            obs=Observable.create(x -> emitServer(server, x));

        }else {
            obs=AccountManager2.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP, true, true);
        }
        // A null discovery Observable ends the call with the generic operation-failed message.
        if (obs==null){
            throw new Throwable(StringUtils.getStrByResId(R.string.net_err_op_failed));
        }
        // Subscribed with no observer; the URL below is then built from AccountManager2's server
        // again, not from the value emitted here.
        obs.subscribe();
        StringBuilder url=new StringBuilder();
        url.append("https://");
        url.append(AccountManager2.getInstance().getServer().getAppSrvHost());
        url.append(":");
        url.append(AccountManager2.getInstance().getServer().getAppSrvPort());
        url.append("/app/applyuser");
        url.append("?");
        url.append("phonenumber="+phoneNumber);
        Log.i(tag, "get sms verf reqid url:"+url.toString());
        // A null response body is turned into the retry-later SMS failure message.
        byte[] bytes=HttpURLTools.getBytesFromHttpsUrl(url.toString(),10000,null,null);
        if(bytes==null){
            Log.d(tag,"get user:"+phoneNumber+" 's sms verf reqid failed,bytes is null");
            throw new Throwable(StringUtils.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));

        }
        String retStr=new String(bytes);
        String desStr=null;
        String reqId=null;
        // Starts at -1 so that a body that fails to parse keeps a nonzero code and ends in the
        // throw below, with desStr still null or whatever was read before the failure.
        int returnCode=-1;
        JSONObject jo;
        JSONTokener jsonTokener=new JSONTokener(retStr);
        try {
            jo = (JSONObject)jsonTokener.nextValue();
            returnCode=jo.getInt("return_code");
            desStr=jo.getString("description");
            reqId=jo.getString("reqid");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: {"return_code":0,"description":"ok","reqid":"r1"} returns "r1";
        // {"return_code":5,"description":"busy",...} throws a Throwable with message "busy".
        if (returnCode==0){
            Log.i(tag,"we get return code  0 in getting sms verification code,return code:"+returnCode+",des:"+desStr+",reqid:"+reqId);
            return reqId;
        }else {
            Log.i(tag,"we get return code not 0 in getting sms verification code,return code:"+returnCode+",des:"+desStr+",reqid:"+reqId);
            throw new Throwable(desStr);
        }

    }

    /***
     * get sms verification code
     */
    @Override
    public void getSmsVerifyCode(String phoneNumber) {
        // A running countdown blocks another request, so the SMS button does nothing until the
        // countdown ends.
        if (isCountingDown()){
            Log.w(tag,"is waiting sms code pls wait");
            return;
        }
        // Checks the view's phone field, while the request itself uses the phoneNumber argument.
        if(!checkAccount()){
            view.showToastView(StringUtils.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        Log.i(tag, "will send sms to this phone:"+phoneNumber);
        // The SMS button stays disabled until the request id arrives or the request fails, and is
        // then enabled again.
        view.disableSMSCodeView();
        getSmsVerifyCodeObservable(phoneNumber).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<String>() {
            @Override
            public void onNext(String x) {
                // An empty id counts as an unknown error; the countdown runs only for a non-empty
                // id.
                if(!TextUtils.isEmpty(x)){
                    reqId=x;
                    view.enableSMSCodeView();
                    // Without SMS service the id is kept but no countdown starts, so the button is
                    // usable at once.
                    if(!AccountManager2.isSupportSmsService()){
                        Log.w(tag,"internal version return");
                        return;
                    }
                    // Set before the countdown starts, so a second tap already sees the flag.
                    setCountingDown(true);
                    countDownDisposable=new ApiObserver<Integer>() {
                        @Override
                        public void onNext(Integer x) {
                            view.updateGetSmsCodeText(x);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e!=null) {
                                e.printStackTrace();
                            }
                            Log.w(tag,"count down exception");
                        }

                        @Override
                        public void onComplete() {
                            Log.i(tag,"on complete");
                        }
                    };
                    // The countdown loop runs on an io thread and each tick goes to the main
                    // thread to update the button text.
                    Observable.create(x1 -> countDown(x1)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countDownDisposable);
                }else{
                    Log.w(tag,"some unknow exception happen");
                    view.showToastView(StringUtils.getStrByResId(R.string.unkown_excp));
                }
            }

            // Emits the seconds left, then sleeps one second, for each value from countdownSeconds
            // down to 0; the flag is cleared only after the loop ends.
            private void countDown(ObservableEmitter x) throws Exception {
                int seconds=countdownSeconds;
                while (seconds>=0){
                    x.onNext(seconds);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    seconds--;
                }
                x.onComplete();
                // Runs after onComplete has been emitted, on the io thread, through the
                // synchronized setter.
                setCountingDown(false);
            }

            @Override
            public void onError(Throwable e) {
                if (e!=null) {
                    // On failure the button is enabled again and the error message is shown as a
                    // toast.
                    view.enableSMSCodeView();
                    view.showToastView(e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private synchronized boolean isCountingDown(){
        return countingDown;
    }

    @Override
    public void cancelCountDownTimer() {
        // Disposing stops further ticks from reaching the view; a null or already disposed
        // observer is left as is.
        if(countDownDisposable!=null&&!countDownDisposable.isDisposed()) {
            countDownDisposable.dispose();
        }

    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(final String phoneNumber) {
        // Deferred form of getRequestId: the network call runs only when subscribed, on whatever
        // scheduler the subscriber picks.
        return Observable.create(x -> emitRequestId(phoneNumber, x));
    }

    @Override
    public void handleApplyResult(RestfulResult ret) {
        Log.i(tag,"account apply result:"+ret);
        view.dismissCommitDialog();
        // Return code 0 closes this screen and opens the query screen with the phone number and ID
        // number; any other code shows the server's description.
        if(ret.getReturnCode()==0){
            view.finishActivity();
            view.intentToQueryActivity(view.getPhoneNumber(),view.getIDNO());
        }else{
            view.showToastView(ret.getDescription());
        }
    }

    @Override
    public void handleSelectCountry(String countryName,String countryCode, String countryPos) {
        AccountManager2.getInstance().setCountryDate(countryCode, countryName, countryPos);
        // Example: country code "86" is shown as "(+86)".
        String countryNum = "(+"+countryCode+")";
        view.setCountryTxt(countryNum);
    }

    private ApplyRequest buildApplyParams(String reqid) throws Exception {
        // Stores the id used for this submission; this is how the id fetched without SMS service
        // is also kept in the field.
        reqId=reqid;
        ApplyRequest fItem = ApplyRequest.newBuilder();
        String phoneNumber = view.getPhoneNumber();
        String smsCode = view.getSmsVerifyCode();
        String passwd = view.getPassword();
        String nickname=view.getName();
        String gander=view.getGender();
        String IDNO=view.getIDNO();
        String group=view.getOrgName();
        String remark=view.getRemark();

        fItem.setReqid(reqid).setSMSCode(smsCode)
                .setPassword(passwd).setNickname(nickname)
                .setGander(gander).setGroup(group).setIDNO(IDNO)
                .setRemark(remark);
        return fItem;

    }

    @Override
    public void handleSomethingAfterChooseImage(final Uri imageUri){
        // The path is resolved on an io thread; an empty path shows the unknown-error toast,
        // otherwise it goes to the String overload.
        Observable.<String>create(x -> emitPathFromUri(imageUri,x)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(path -> onImagePathReady(path), e -> {
            Log.w(tag, "resolve image path failed");
            view.showToastView(StringUtils.getStrByResId(R.string.unkown_excp));
        });
    }

    private static void emitPathFromUri(Uri uri, ObservableEmitter x) throws Exception {
        String path = FileUtil.getPath(BroadcastHelper.get(), uri);
        // An empty path is reported as an error, so onImagePathReady only gets a non-empty path.
        if(TextUtils.isEmpty(path)) { x.onError(new Exception("error path")); return; }
        x.onNext(path);
        x.onComplete();
    }

    private void onImagePathReady(String path) throws Exception {
        handleSomethingAfterChooseImage(path);
    }

    @Override
    public File getCurrentSetImageFile() {
        short type=getCurrentSetImageType();
        // Same type-to-slot mapping as showChosenImage; for any other type it returns null.
        if(type==1){
            return getIDFrontFile();
        }else if(type==2){
            return getIDBackFile();
        }else if(type==3){
            return getOrgNameFile();
        }else{
            Log.w(tag,"unknow type");
        }
        return null;
    }

    @Override
    public short getCurrentSetImageType() {
        return currentImageType;
    }

    /***
     * get id back file
     * @return the instance of id back file
     */
    @Override
    public File getIDBackFile() {
        return new File(getIDBackFileName());
    }

    @Override
    public String getIDBackFileName() {
        return FileUtil.getGlobalCachePath()+"idback"+ActionConstants.processId+ Md5Util.MD5Encode(AccountManager2.getInstance().getResource());
    }

    /***
     * get id front file
     * @return the instance of id front file
     */
    @Override
    public File getIDFrontFile() {
        return new File(getIDFrontFileName());
    }

    @Override
    public String getIDFrontFileName() {
        // Each name is the global cache path plus a fixed prefix, the process id and the MD5 of
        // the account resource, so the same account and process always give the same three paths.
        return FileUtil.getGlobalCachePath()+"idfront-"+ActionConstants.processId+ Md5Util.MD5Encode(AccountManager2.getInstance().getResource());
    }

    /***
     * get organization certify file
     * @return the instance of organization certify file
     */
    @Override
    public File getOrgNameFile() {
        return new File(getOrgNameFileName());
    }

    @Override
    public String getOrgNameFileName() {
        return FileUtil.getGlobalCachePath()+"org"+ActionConstants.processId+Md5Util.MD5Encode(AccountManager2.getInstance().getResource());
    }


    /***
     * handle result after start commit
     */
    @Override
    public void startCommit(){
        //check if phone number blank
        if(!checkAccount()){
            view.showToastView(StringUtils.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        // The request-id and SMS code checks apply only when the SMS service is supported; without
        // it the id is fetched during submission.
        if (AccountManager2.isSupportSmsService()){

            //check sms verification code sent before
            if (TextUtils.isEmpty(reqId)){
                view.showToastView(StringUtils.getStrByResId(R.string.pls_get_sms_ver_code));
                return;

            }

            //check if sms verification code is blank
            if (!checkSmsVerifyCode()) {
                view.showToastView(StringUtils.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            }

            //check if sms verification code's length legal
            int smsVerCodeSize= view.getSmsVerifyCode().length();
            // Only the length is checked here: at least 4 characters.
            if (smsVerCodeSize<4){
                view.showToastView(StringUtils.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }
        }

        //check if passwd is null
        if(!checkPassword()){
            view.showToastView(StringUtils.getStrByResId(R.string.passwd_not_null));
            return;
        }

        //check passwd's length
        int passwdSize= view.getPassword().length();
        // Length must be 6 to 15 inclusive; for example 5 or 16 characters are rejected.
        if (passwdSize<6||passwdSize>15){
            view.showToastView(StringUtils.getStrByResId(R.string.pwd_length_less));
            return;
        }

        //check if nickname null
        if(!checkName()){
            view.showToastView(StringUtils.getStrByResId(R.string.nickname_not_null));
            return;
        }

        //check nickname's count
        String nickname= view.getName();
        int nickSize=nickname.length();
        if (nickSize>5){
            view.showToastView(StringUtils.getStrByResId(R.string.name_len_overflow));
            return;
        }

        //check nickname's composed
        if(!nickname.matches("[\\u4e00-\\u9fa5]+")){//regex check if txt is chinese
            view.showToastView(StringUtils.getStrByResId(R.string.name_should_be_chinese_word));
            return;
        }

        //check gander selected
        if (!checkGander()) {
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_gander));
            return;
        }

        //check id number validity
        short idNOCode=checkIDNO();
        // A nonzero code returns with no toast from this method.
        if (idNOCode!= 0){
            return;
        }

        //check org name inputted
        if (!checkOrgName()){
            view.showToastView(StringUtils.getStrByResId(R.string.org_name_should_not_be_empty));
            return;
        }

        //check remark length
        int remarkCount=view.getRemark().length();
        // At most 100 characters; the count is put into the hint, for example 120 gives a message
        // formatted with 120.
        if (remarkCount>100){
            view.showToastView(String.format(StringUtils.getStrByResId(R.string.apply_info_remark_overflow_hint), remarkCount));
            return;
        }

        // All three images must be valid paths in the fixed order front, back, certificate, and
        // only the first missing one is reported.
        if (!FileUtil.checkPathValid(getIDFrontFileName())){
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_id_front));
            return;
        }

        if (!FileUtil.checkPathValid(getIDBackFileName())){
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_id_back));
            return;
        }

        if (!FileUtil.checkPathValid(getOrgNameFileName())) {
            view.showToastView(StringUtils.getStrByResId(R.string.pls_choose_org_certify));
            return;
        }

        this.view.showCommitDialog();
        submitAccountApply();

    }

    private void submitAccountApply() {
        String phoneNumber=view.getPhoneNumber();


        Observable smsVerifyObservable;
        // With SMS service the stored reqId is used; without it a fresh id is fetched by phone
        // number, so no SMS code is needed.
        if (AccountManager2.isSupportSmsService()){
            smsVerifyObservable=Observable.create(x -> {
                x.onNext(reqId);
                x.onComplete();
            });
        }else {
            smsVerifyObservable=getSmsVerifyCodeObservable(phoneNumber);
        }

        // Chain: request id, then ApplyRequest from the view's fields, then the multipart upload,
        // then handleApplyResult on the main thread, with the network work on an io thread.
        smsVerifyObservable
                .map(new Function<String,ApplyRequest>() {
                    @Override
                    public ApplyRequest apply(String reqid) throws Exception {
                        return buildApplyParams(reqid);
                    }
                })
                .flatMap(new Function<ApplyRequest, Observable<RestfulResult>>() {
                    @Override
                    public Observable<RestfulResult> apply(ApplyRequest request) {
                        return doAccountApply(request);
                    }
                })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new ApiObserver<RestfulResult>() {
            @Override
            public void onNext(RestfulResult x) {
                handleApplyResult(x);
            }

            @Override
            public void onError(Throwable e) {
                // Any failure in the chain, from getting the id to the upload, puts the view back
                // to its pre-commit state before the message is shown.
                view.refreshViewAfterFailed();
                if (e!=null) {
                    e.printStackTrace();
                    view.showToastView(e.getMessage());
                }
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /***
     * handle something after choose photo
     * @param imagePath choosen image path
     */
    @Override
    public void handleSomethingAfterChooseImage(final String imagePath) {
        final File orgFile=getCurrentSetImageFile();
        Observable.<Bitmap>create(x -> emitScaledBitmap(imagePath, orgFile, x)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> showChosenImage(bitmap), e -> {
                    Log.w(tag, "load chosen image failed");
                    view.showToastView(StringUtils.getStrByResId(R.string.unkown_excp));
                });
    }

    /**
     * Reads the image, scales it, turns portrait images 90 degrees, saves the result over the
     * target cache file and emits the bitmap that was saved.
     */
    private void emitScaledBitmap(String imagePath, File orgFile, ObservableEmitter observableEmitter) throws Exception {
        Bitmap bitmap= FileUtil.readBitmapFromLocalFile(imagePath);
        Log.i(tag, "bitmap w:"+bitmap.getWidth()+",h:"+bitmap.getHeight());
        int w=bitmap.getWidth();
        int h=bitmap.getHeight();
        // A landscape photo wider than 1280 or taller than 720 is fitted into 1280x720, a portrait
        // one into 720x1280, keeping its proportions. For example, 4000x3000 becomes 960x720.
        if (w>=h&&(w>1280||h>720)){
            bitmap=ImageUtil.zoomBitmapV2(bitmap,1280,720);
        }else if (w<h&&(w>720||h>1280)){
            bitmap=ImageUtil.zoomBitmapV2(bitmap,720,1280);
        }
        Log.i(tag,"after scale bitmap w:"+bitmap.getWidth()+",h:"+bitmap.getHeight());
        // Uses the original dimensions, so a 3000x4000 photo is first fitted into 720x1280
        // (960x1280) and then turned to landscape.
        if (w<h){
            bitmap=ImageUtil.rotaingImageView(90,bitmap);
        }

        // Overwrites the file picked by getCurrentSetImageFile before the call, so a later change
        // of image type does not redirect this save.
        ImageUtil.saveImage(bitmap,orgFile.getAbsolutePath());
        observableEmitter.onNext(bitmap);
        observableEmitter.onComplete();
    }

    /***
     * set current set image type
     * @param type the type of verification code image
     */
    @Override
    public void setCurrentSetImageType(short type) {
        // Must be set before an image is chosen, because both the target file and the view slot
        // depend on it.
        this.currentImageType=type;
    }


    /***
     * verify sms code
     * @param reqId get reqId string when send sms code
     * @param smsCode sms code inputted by user
     * @return code fail,service excp,succ and other different warning info produced by service
     */
    @Override
    public String verifySmsCodeValidity(String reqId,String smsCode) {

        //get sms verification code
        StringBuilder url=new StringBuilder();
        url.append("https://");
        url.append(AccountManager2.getInstance().getServer().getAppSrvHost());
        url.append(":");
        url.append(AccountManager2.getInstance().getServer().getAppSrvPort());
        url.append("/app/register_verify_smscode");
        Log.d(tag, "get sms verification code verifying result url:"+url.toString());
        StringBuilder param=new StringBuilder();
        param.append("reqid="+reqId);
        param.append("&");
        param.append("smscode="+smsCode);

        Log.i(tag, "before http post");
        // Posts reqid and smscode as form parameters to /app/register_verify_smscode.
        String retStr= HttpURLTools.sendHttpsPost(url.toString(),param.toString());
        // A null or empty response gives "failure_server_excp", which callers can tell apart from
        // "failure" and "success".
        if (retStr==null||retStr.isEmpty()){
            Log.d(tag,"get verify result failed,bytes is null");
            return "failure_server_excp";

        }
        String desStr=null;
        int returnCode=-1;
        JSONObject jo;
        JSONTokener jsonTokener=new JSONTokener(retStr);
        try {
            jo = (JSONObject)jsonTokener.nextValue();
            returnCode=jo.getInt("return_code");
            desStr=jo.getString("description");

        } catch (JSONException e) {
            e.printStackTrace();
            return "failure";
        } catch (Exception e) {
            e.printStackTrace();
            return "failure";
        }

        // Code 0 gives "success"; any other code gives the server's description, which may be any
        // text.
        if (returnCode==0){
            Log.d(tag,"we get return code  0 in getting sms verification code,return code:"+returnCode+",des:"+desStr);
            return "success";
        }else {
            Log.d(tag,"we get return code not 0 in getting sms verification code,return code:"+returnCode+",des:"+desStr);
            return desStr;
        }
    }

}
