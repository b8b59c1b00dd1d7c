package app.network;

import ak.im.module.BoxBean;
import ak.im.module.BoxInfoBean;
import ak.im.module.BoxMemberListBean;
import ak.im.module.ServerInfoReturn;
import ak.im.utils.HttpURLTools;

import java.util.Map;

import io.reactivex.Observable;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Discovery of servers and boxes, the members of a box, and the links between this server and
 * other boxes.
 */
public interface ApiService {

    /**
     * path is the discovery service's path ("discovery"), domain the name to look up.
     */
    @GET("{path}")
    Observable<BoxBean> discoverBox(@Path("path") String path, @Query("domain") String domain);

    /**
     * host is the discovery service's own host, which the answer's addresses are relative to.
     */
    @GET("discover_server")
    Observable<String> discoverServer(@Query("domain") String domain, @Query("host") String host);

    /**
     * Checks the code of the box's administrator.
     */
    @GET("app/check_box_master")
    Observable<BoxInfoBean> checkBoxMaster(@Query("code") String code);

    /**
     * The box's id, licence and user counts (AccountManager2.getBoxInfo).
     */
    @GET("app/box_info")
    Observable<BoxInfoBean> boxInfo(@Header(HttpURLTools.HEADER_TOKEN) String token);

    /**
     * op is "list", "add" or "delete"; data the page or the member.
     */
    @FormUrlEncoded
    @POST("app/box_member_manager")
    Observable<BoxMemberListBean> boxMemberManager(@Header(HttpURLTools.HEADER_TOKEN) String token,
                                                   @Query("op") String op, @FieldMap Map<String, Object> data);

    /**
     * The same on the base server, e.g. op "cancel" to cancel a member's account.
     */
    @FormUrlEncoded
    @POST("app/box_member_manager_base")
    Observable<BoxMemberListBean> boxMemberManagerBase(@Header(HttpURLTools.HEADER_TOKEN) String token,
                                                       @Query("op") String op, @FieldMap Map<String, Object> data);

    /**
     * The other boxes waiting for this server's answer to their requests.
     */
    @GET("app/request_other_box_info")
    Observable<ServerInfoReturn> requestOtherBoxInfo(@Header(HttpURLTools.HEADER_TOKEN) String token);

    /**
     * This server's own requests to other boxes.
     */
    @GET("app/get_record_info")
    Observable<ServerInfoReturn> getRecordInfo();

    /**
     * Clears the requests of type type ("all").
     */
    @POST("app/clear_req")
    Observable<ServerInfoReturn> clearReq(@Query("type") String type);

    /**
     * Removes the links to other boxes of type type ("all", or one box's server id).
     */
    @POST("app/delete_other_box")
    Observable<ServerInfoReturn> deleteOtherBox(@Header(HttpURLTools.HEADER_TOKEN) String token, @Query("type") String type);

    /**
     * Asks the box serverId to connect with this box; description introduces this box to it.
     */
    @POST("app/request_other_box")
    Observable<ServerInfoReturn> requestOtherBox(@Header(HttpURLTools.HEADER_TOKEN) String token, @Query("server_id") String serverId,
                                                 @Query("description") String description);

    /**
     * Accepts (agree true) or declines the request of the box serverId to connect.
     */
    @POST("app/agree_or_refuse")
    Observable<ServerInfoReturn> agreeOrRefuse(@Header(HttpURLTools.HEADER_TOKEN) String token, @Query("server_id") String serverId,
                                               @Query("agree") boolean agree);

    /**
     * Sets which side's members may add the other side's as friends on the link with the box serverId.
     */
    @POST("app/change_other_box")
    Observable<ServerInfoReturn> changeOtherBox(@Header(HttpURLTools.HEADER_TOKEN) String token, @Query("server_id") String serverId,
                                                @Query("allow_self_add_friend") boolean allowSelf, @Query("allow_other_add_friend") boolean allowOther);
}
