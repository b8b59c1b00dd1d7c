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

import dc.j_2;
import dc.z;

import java.util.Map;

import app.network.DiscoverNodeResponse;

import nf.k_2;
import nf.l_2;
import nf.o_2;
import nf.q_2;
import nf.t_2;
import nf.u_2;

import retrofit2.Response;

import ve.m_2;
import ve.n_2;

/**
 * Paths are relative to the base URL given to AkApiFactory. The strings in the annotations are the
 * server's names, so renaming a Java parameter changes nothing on the wire, but editing a string
 * does.
 */
public interface AkApi {

    @nf.f_2("app/getworkflowpermission")z<ParallelApprovalPermission> checkSignPermission(@t_2("workflowid") String workflowId);

    @o_2("app/workflowcreate")z<WorkflowCreateResult> createWorkflowData(@u_2 Map<String,String> data);

    @nf.e_2
    @o_2("app/workflowcreatorprocess")z<ApprovalDetailsBean> creatorProgress(@nf.c_2("workflowid") String workflowId,
                                                                                       @nf.c_2("operate") String operateProgress, @u_2 Map<String,String> data);

    /**
     * app/register_user is also used by signUp. Each method's return type selects how its response
     * is parsed.
     */
    @o_2("app/register_user")j_2<BaseResult> doSignUp(@u_2 Map<String,String> password);

    @nf.f_2("app/workflowquery")z<ApprovalDetailsBean> getApprovalDetails(@t_2("workflowid") String workflowId, @t_2("support_parallel") boolean isSupport);

    @nf.f_2("app/workflowlist")z<ApprovalListBean> getApprovalList(@t_2("type") String type, @t_2("firstworkflowid") String firstWorkflowId, @t_2
            ("count") int limitCount, @t_2("support_parallel") boolean isSupport);

    @nf.f_2("app/new_query_workflowdefine")z<WorkflowData> getNewWorkflowData(@t_2("result_md5") String resultMd5);

    /**
     * app/reset_pwd_req is shared with getSMSCodeForResetPassword and differs only in the method
     * annotation.
     */
    @nf.f_2("app/reset_pwd_req")j_2<ResetPwdData> getReqIdForResetPassword();

    @o_2("app/reset_pwd_req")j_2<ResetPwdData> getSMSCodeForResetPassword(@u_2 Map<String,String> data);

    @nf.f_2("app/get_fraud_warm")z<SystemFraudTipData> getSystemFraudTip(@u_2 Map<String,Object> params);

    /**
     * The JSON content type is declared explicitly for this body.
     */
    @k_2("Content-Type: application/json")
    @o_2("app/client_upgrade/get_rule")z<UpdateResult> getUpdateRole(@nf.a_2 Map<String,Object> data);

    @nf.e_2
    @o_2("app/workflowoperatorprocess")z<BaseResult> opeatorProgress(@nf.d_2 Map<String, String> data);

    @o_2("app/workflowoperatorprocessnormalsequence")z<BaseResult> operateForStepByStep(@u_2 Map<String,String> data);

    @o_2("app/report")z<BaseReturn> postStatistics(@nf.a_2 Map<String,Object> data);

    /**
     * Response keeps the status code and headers available to the caller alongside the body.
     */
    @nf.f_2("discovery")z<Response<n_2>> queryDiscoverInstance(@u_2 Map<String, String> data);

    @o_2("app/new_reset_pwd")j_2<ResetPwdData> resetPwd(@u_2 Map<String,String> data);

    @nf.f_2("app/register_user")j_2<RequestSignUpResult> signUp(@u_2 Map<String,String> data);

    /**
     * "detect" and "discovery" have no "app/" prefix, so they resolve directly under the base URL.
     */
    @nf.f_2("detect")z<Response<n_2>> speedTest();

    /**
     * The server reads the payload part under the name "approvaldata". The same name is used by
     * submitStepByStepSignatureData.
     */
    @l_2
    @o_2("app/workflowoperatorprocessparallel")z<BaseResult> submitSignatureData(@u_2 Map<String,String> params, @q_2("approvaldata") m_2
            payload);

    @l_2
    @o_2("app/workflowoperatorprocesssequence")z<BaseResult> submitStepByStepSignatureData(@u_2 Map<String,String> params, @q_2("approvaldata") m_2 payload);

    @o_2("app/discovery_error")z<Response<n_2>> upLoadDiscoverError(@nf.a_2 m_2 payload);

    @o_2("app/abnormal")z<Response<n_2>> upLoadException(@nf.a_2 m_2 errorPayload);

    /**
     * This path also lies outside "app/".
     */
    @o_2("omCenterJava/nodeInfo/list")z<DiscoverNodeResponse> updateNodes(@nf.a_2 m_2 payload);

    @o_2("app/reset_pwd_check_smscode")j_2<ResetPwdData> verifySMSCodeForResetPwd(@u_2 Map<String,String> data);

    @o_2("app/register_verify_smscode")j_2<BaseResult> verifySMSCodeForSignUp(@u_2 Map<String,String> data);

}
