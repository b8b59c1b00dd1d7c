package app.network;

import ak.im.module.NotifyLogUploadResultBean;

import java.util.Map;

public interface LogUploadResultService {
    /**
     * pParams is passed whole, so the caller decides every key that is sent.
     */
    @nf.f_2("app/log/collect_result")
    dc.z<NotifyLogUploadResultBean> notifyResult(@nf.u_2 Map<String,String> pParams);
}
