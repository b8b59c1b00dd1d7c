/*
 * Base Retrofit callback that routes responses by HTTP status. Successful responses go to
 * onSuccess. Other responses become a Throwable that carries the response message and go to
 * onFailure, the same method that receives network errors. Subclasses must also implement
 * onLoading.
 */
package app.network;

import retrofit2.Call;
import retrofit2.Callback;

import retrofit2.Response;

/**
 * Retrofit callback 自定义
 *
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            //服务器返回错误
            onFailure(call, new Throwable(response.message()));
        }
    }

    @Override
    public abstract void onFailure(Call<T> call, Throwable t);

    //成功
    public abstract void onSuccess(Call<T> call, Response<T> response);

    //上传下载进度
    public abstract void onLoading(long total, long progress);
}
