/*
 * Builds a WealedgerApi for the YLT base URL held by AccountManager2, always attaching the current
 * access token with logging off. Each call makes a new client and Retrofit, reading the URL and
 * token at that moment.
 */
package ak.im.net;

import ak.im.sdk.manager.AccountManager2;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;

import app.network.RetrofitRequestBodies;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class WealedgerApiFactory {

    private static OkHttpClient.Builder createClientBuilder() {
        // Logs only whether a token exists, never its value.
        Log.d("WealedgerRetrofit","token set: "+ (AccountManager2.getInstance().getAccessToken() != null));
        return HttpURLTools.getOkHttpClientBuilder(AccountManager2.getInstance().getYLTBaseURL(),
                AccountManager2.getInstance().getAccessToken(),false);
    }

    public static WealedgerApi getWealedgerAPI() {
        OkHttpClient client = createClientBuilder().build();

        return new Retrofit.Builder()
                .baseUrl(AccountManager2.getInstance().getYLTBaseURL())
                .addConverterFactory(RetrofitRequestBodies.getAKGsonConvertFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(WealedgerApi.class);
    }



}
