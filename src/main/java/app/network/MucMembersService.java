/*
 * Retrofit declaration of a GET that fetches the member list for a callId, emitting a
 * MucMembersResult.
 */
package app.network;

import ak.smack.MucMembersResult;
import retrofit2.http.GET;
import retrofit2.http.Query;
import io.reactivex.Observable;

public interface MucMembersService {
    @GET("app/get_openmcu_members")
    Observable<MucMembersResult> getMUCMembers(@Query("callId") String callId);
}
