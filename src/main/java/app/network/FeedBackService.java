package app.network;

import ak.im.module.RestfulResult;

public interface FeedBackService {
    /**
     * Every argument is sent under the name beside it. The presenter passes "" for module, and for
     * a missing enterprise id or username.
     */
    @nf.o_2("oss/server/upload_client_log")
    dc.z<RestfulResult> sendFeedBack(@nf.t_2("enterprise_id") String enterpriseId, @nf.t_2("username") String username, @nf.t_2("device_type") String deveice_type, @nf.t_2("product_type") String product_type, @nf.t_2("module") String module, @nf.t_2("resource") String resource, @nf.t_2("description") String description, @nf.t_2("log_url") String log_url);
}
