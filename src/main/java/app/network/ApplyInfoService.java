package app.network;

import ak.im.module.ApplyResult;

public interface ApplyInfoService {
    /**
     * The userName argument is sent as id_card, not as a user name.
     */
    @nf.f_2("app/queryapplyuserrequest")
    dc.z<ApplyResult> getApplyInfoList (@nf.t_2("phonenumber") String phoneNumber, @nf.t_2("id_card") String userName);
}
