package app.network;

import ak.im.FeedBackActivity;
import ak.im.module.RestfulResult;
import ak.im.module.Server;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ResourceUtils;

import app.network.NetworkUtils;
import ak.im.net.ApiObserver;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class FeedBackPresenter {
    private FeedBackActivity activity;

    public FeedBackPresenter(FeedBackActivity activity) {
        this.activity = activity;
    }

    /**
     * description and logUrl are passed through unchanged, and a retry after a host change calls
     * this method again with the same pair.
     */
    public void queryApplyInfo(final String description, final String logUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(AccountManager2.getInstance().getOssCenterHost());

        final OkHttpClient okHttpClient = HttpURLTools.getOkHttpClientBuilder(sb.toString(), AccountManager2.getInstance().getAccessToken(), false).build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sb.toString())
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        FeedBackService service = retrofit.create(FeedBackService.class);
        String deviceType = "Android";
        final Server server = AccountManager2.getInstance().getServer();
        String userName = AccountManager2.getInstance().getUsername();

        // A missing enterprise id or username is sent as an empty string instead of null, so
        // Retrofit still includes the query parameter.
        String enterpriseID=null;
        if (server != null && server.getEnterpriseId() != null){
            enterpriseID = server.getEnterpriseId();
        }
        String module = "";
        String productType = "boxtalk";
        String resource = AccountManager2.getInstance().getResource();
        service.sendFeedBack(enterpriseID == null ? "" : enterpriseID, userName == null ? "" : userName, deviceType, productType, module, resource, description, logUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<RestfulResult>() {
                    @Override
                    public void onComplete() {
                        activity.getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The request is rebuilt against the new host only when the device has
                        // network and changeNewOssCenterHost returns true; the progress dialog
                        // stays open during that retry. Otherwise the failure message is shown.
                        if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                            if (AccountManager2.getInstance().changeNewOssCenterHost()) {
                                queryApplyInfo(description, logUrl);
                                return;
                            }
                        }
                        activity.clear(ResourceUtils.getString(activity, R.string.submit_failed));
                        activity.getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onNext(RestfulResult pResult) {
                        activity.getIBaseActivity().dismissPGDialog();
                        if (pResult.getReturnCode() != 0) {
                            activity.clear(pResult.getDescription());
                        } else {
                            activity.getIBaseActivity().showToast(ResourceUtils.getString(activity, R.string.submit_success));
                            activity.finish();
                        }
                        // This runs for every response that reaches onNext, whatever its return
                        // code, and not on failure.
                        AccountManager2.getInstance().saveNewOssCenterHost();
                    }

                });
    }
}
