/*
 * Declares the Retrofit endpoints the app calls on its server: approval workflows (permission,
 * create, list, query, operate, signatures), sign-up and SMS-based password reset, fraud tips,
 * upgrade rules, statistics, error reports, node discovery and a speed probe. Retrofit turns each
 * method into an HTTP call against the base URL set by AkApiFactory, returning an RxJava 2
 * Observable or Flowable, so nothing is sent until a subscriber subscribes. Methods typed
 * Response<ResponseBody> hand back the raw status and body instead of a parsed bean.
 */
package ak.im.net;

import ak.im.module.ApprovalDetailsBean;
import ak.im.module.ApprovalListBean;
import ak.im.module.BaseReturn;
import ak.im.module.ParallelApprovalPermission;
import ak.im.module.RequestSignUpResult;
import ak.im.module.ResetPwdData;
import ak.im.module.SystemFraudTipData;
import ak.im.module.UpdateResult;
import ak.im.module.WorkflowCreateResult;
import ak.im.module.WorkflowData;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.Map;

import app.network.DiscoverNodeResponse;

import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import retrofit2.Response;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.FieldMap;
import retrofit2.http.GET;
import retrofit2.http.Body;

public interface AkApi {

    @GET("app/getworkflowpermission")Observable<ParallelApprovalPermission> checkSignPermission(@Query("workflowid") String workflowId);

    @POST("app/workflowcreate")Observable<WorkflowCreateResult> createWorkflowData(@QueryMap Map<String,String> data);

    /**
     * Form-encoded: workflowid and operate go into the POST body as fields, while the map entries
     * are appended to the URL query string.
     */
    @FormUrlEncoded
    @POST("app/workflowcreatorprocess")Observable<ApprovalDetailsBean> creatorProgress(@Field("workflowid") String workflowId,
                                                                                       @Field("operate") String operateProgress, @QueryMap Map<String,String> data);

    /**
     * Same path as signUp but sent as POST; every map entry goes into the query string, not the
     * body.
     */
    @POST("app/register_user")Flowable<BaseResult> doSignUp(@QueryMap Map<String,String> password);

    @GET("app/workflowquery")Observable<ApprovalDetailsBean> getApprovalDetails(@Query("workflowid") String workflowId, @Query("support_parallel") boolean isSupport);

    /**
     * firstworkflowid and count page through the list; the boolean is sent as the text true or
     * false.
     */
    @GET("app/workflowlist")Observable<ApprovalListBean> getApprovalList(@Query("type") String type, @Query("firstworkflowid") String firstWorkflowId, @Query
            ("count") int limitCount, @Query("support_parallel") boolean isSupport);

    @GET("app/new_query_workflowdefine")Observable<WorkflowData> getNewWorkflowData(@Query("result_md5") String resultMd5);

    @GET("app/reset_pwd_req")Flowable<ResetPwdData> getReqIdForResetPassword();

    @POST("app/reset_pwd_req")Flowable<ResetPwdData> getSMSCodeForResetPassword(@QueryMap Map<String,String> data);

    @GET("app/get_fraud_warm")Observable<SystemFraudTipData> getSystemFraudTip(@QueryMap Map<String,Object> params);

    @Headers("Content-Type: application/json")
    @POST("app/client_upgrade/get_rule")Observable<UpdateResult> getUpdateRole(@Body Map<String,Object> data);

    /**
     * Every map entry becomes a form field in the request body.
     */
    @FormUrlEncoded
    @POST("app/workflowoperatorprocess")Observable<BaseResult> opeatorProgress(@FieldMap Map<String, String> data);

    /**
     * Unlike opeatorProgress, the map here goes into the URL query, not a form body.
     */
    @POST("app/workflowoperatorprocessnormalsequence")Observable<BaseResult> operateForStepByStep(@QueryMap Map<String,String> data);

    @POST("app/report")Observable<BaseReturn> postStatistics(@Body Map<String,Object> data);

    /**
     * Relative paths resolve against the factory's base URL; discovery and detect carry no app/
     * prefix.
     */
    @GET("discovery")Observable<Response<ResponseBody>> queryDiscoverInstance(@QueryMap Map<String, String> data);

    @POST("app/new_reset_pwd")Flowable<ResetPwdData> resetPwd(@QueryMap Map<String,String> data);

    @GET("app/register_user")Flowable<RequestSignUpResult> signUp(@QueryMap Map<String,String> data);

    @GET("detect")Observable<Response<ResponseBody>> speedTest();

    /**
     * Multipart: approvaldata is sent as one part whose content type comes from the RequestBody,
     * and params stay in the URL query.
     */
    @Multipart
    @POST("app/workflowoperatorprocessparallel")Observable<BaseResult> submitSignatureData(@QueryMap Map<String,String> params, @Part("approvaldata") RequestBody
            payload);

    /**
     * Same shape as submitSignatureData, but sent to the sequence endpoint.
     */
    @Multipart
    @POST("app/workflowoperatorprocesssequence")Observable<BaseResult> submitStepByStepSignatureData(@QueryMap Map<String,String> params, @Part("approvaldata") RequestBody payload);

    /**
     * The body is sent exactly as given, so the caller chooses its media type.
     */
    @POST("app/discovery_error")Observable<Response<ResponseBody>> upLoadDiscoverError(@Body RequestBody payload);

    @POST("app/abnormal")Observable<Response<ResponseBody>> upLoadException(@Body RequestBody errorPayload);

    @POST("omCenterJava/nodeInfo/list")Observable<DiscoverNodeResponse> updateNodes(@Body RequestBody payload);

    @POST("app/reset_pwd_check_smscode")Flowable<ResetPwdData> verifySMSCodeForResetPwd(@QueryMap Map<String,String> data);

    @POST("app/register_verify_smscode")Flowable<BaseResult> verifySMSCodeForSignUp(@QueryMap Map<String,String> data);

}
