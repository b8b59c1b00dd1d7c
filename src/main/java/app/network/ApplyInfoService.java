/*
 * Retrofit declaration of a GET request that looks up apply records by phone number and id_card,
 * emitting an ApplyResult.
 */
package app.network;

import ak.im.module.ApplyResult;
import retrofit2.http.GET;
import retrofit2.http.Query;
import io.reactivex.Observable;

public interface ApplyInfoService {
    @GET("app/queryapplyuserrequest")
    Observable<ApplyResult> getApplyInfoList (@Query("phonenumber") String phoneNumber, @Query("id_card") String userName);
}
