/*
 * Builds AkApi instances bound to one base URL. Each getAKAPI call creates a fresh OkHttpClient
 * through HttpURLTools, optionally carrying the current access token, then wraps it in a Retrofit
 * with the app's Gson converter and RxJava 2 call adapter. The token is read when getAKAPI runs,
 * not on every request.
 */
package ak.im.net;

import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.HttpURLTools;

import app.network.RetrofitRequestBodies;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class AkApiFactory {
    private String baseUrl;
    private boolean useAccessToken;
    private boolean logEnabled;

    public AkApiFactory(String baseUrl, boolean useAccessToken, boolean logEnabled) {
        this.baseUrl = baseUrl;
        this.useAccessToken = useAccessToken;
        this.logEnabled=logEnabled;
    }

    private OkHttpClient.Builder createClientBuilder() {
        // Only when enabled is the token fetched from AccountManager2; otherwise null is passed in
        // its place.
        if (useAccessToken) {
            return HttpURLTools.getOkHttpClientBuilder(baseUrl,
                    AccountManager2.getInstance().getAccessToken(),logEnabled);
        }

        return HttpURLTools.getOkHttpClientBuilder(baseUrl,null,logEnabled);
    }

    public AkApi getAKAPI() {
        // -1 keeps whatever connect timeout the builder already has.
        return getAKAPI(-1);
    }

    public AkApi getAKAPI(int connectTimeoutInSeconds) {
        OkHttpClient.Builder builder = createClientBuilder();
        // Zero or negative leaves the HttpURLTools timeout in place; for example 15 sets a
        // 15-second connect timeout.
        if (connectTimeoutInSeconds > 0) {
            builder = builder.connectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS);
        }
        OkHttpClient client = builder.build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(AkApi.class);
    }



}
