/*
 * Checks an account and an 18-character ID number, then asks the account's application server for
 * the matching apply records and hands them to the view. Each query builds its own OkHttp client
 * and Retrofit instance from the server host, port and access token held by AccountManager2. The
 * request runs on the io scheduler and its results arrive on the Android main thread. A progress
 * dialog is opened once validation passes and is closed in onError or onComplete.
 */
package app.presenter;

import ak.im.module.ApplyItem;
import ak.im.module.ApplyResult;
import ak.im.module.Server;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.HttpURLTools;

import android.text.TextUtils;

import app.network.ApplyInfoService;
import app.presenter.contract.ApplyQueryPresenter;
import app.presenter.view.ApplyListView;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import ak.im.net.ApiObserver;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.ArrayList;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApplyInfoPresenterImpl implements ApplyQueryPresenter{

    private ApplyListView view;

    /**
     * initView runs during construction, so the view must be ready to set itself up before the
     * presenter exists.
     */
    public ApplyInfoPresenterImpl(ApplyListView applyListView) {
        this.view = applyListView;
        applyListView.initView();
    }

    @Override
    public void queryApplyInfo(String account, String idNo) {
        if(TextUtils.isEmpty(account)){
            view.getIBaseActivity().showToast(R.string.phone_should_not_be_null);
            return;
        }else{
            // Length is checked before the pattern so a short number gets its own message.
            // matches() tests the whole string, so 17 digits plus a digit, x or X passes, for
            // example "12345678901234567X". A 19-character string passes the length test but fails
            // the pattern.
            if(idNo.length() < 18){
                view.getIBaseActivity().showToast(R.string.illegal_id_no_len);
                return;
            }else if(!idNo.matches("(\\d{17}[0-9xX])")){
                view.getIBaseActivity().showToast(R.string.illegal_id_no);
                return;
            }
        }
        // Only reached after validation, so an invalid input never opens a dialog that would need
        // closing.
        view.getIBaseActivity().showPGDialog(R.string.querying_pls_wait);
        Server server = AccountManager2.getInstance().getServer();
        StringBuilder b = new StringBuilder();
        // The base URL is scheme, host, colon, port and a trailing slash. Retrofit expects the
        // slash so that relative endpoint paths resolve under it.
        b.append("https://").append(server.getAppSrvHost())
                .append(":").append(server.getAppSrvPort()).append("/");
        String baseUrl = b.toString();
        // The access token is read again on every query, so a refreshed token takes effect on the
        // next call.
        OkHttpClient okHttpClient = HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken()
                ,false).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApplyInfoService service = retrofit.create(ApplyInfoService.class);
        // map follows subscribeOn, so extractApplyItems runs on the io thread and only the
        // delivery to the observer is moved to the main thread.
        service.getApplyInfoList(account,idNo)
                .map(res->extractApplyItems(res))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ArrayList<ApplyItem>>(){

                    @Override
                    public void onNext(ArrayList<ApplyItem> applyItems) {
                        // The dialog stays open here; onComplete, which follows a successful
                        // emission, closes it.
                        view.refreshUIAfterQuerySuccess(applyItems);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        view.refreshUIAfterQueryFailed();
                    }

                    @Override
                    public void onComplete() {
                        view.getIBaseActivity().dismissPGDialog();
                    }
                });
    }

    /**
     * Declared to throw Exception so it fits an RxJava map function. Anything it throws ends the
     * stream in onError.
     */
    private static ArrayList<ApplyItem> extractApplyItems(ApplyResult result) throws Exception{
        return result.getApplyItems();
    }

    @Override
    public void destroy() {

    }
}
