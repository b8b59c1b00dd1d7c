package app.network;

import ak.im.module.ThirdAppInfo;

public interface ThirdAppInfoService {
    /**
     * The value sent as app_id is whatever appIdHashed holds. No hashing happens here.
     */
    @nf.f_2("app/query_appinfo")
    dc.z<ThirdAppInfo> queryInfo(@nf.t_2("app_id")String appIdHashed);
}
