package app.network;

import java.util.Map;

import retrofit2.Response;

/**
 * 文件上传接口
 */
public interface PutFileService {

    /**
     * The path argument fills {path} after the leading slash. params and the body go with each
     * call.
     */
    @nf.p_2("/{path}")
    dc.z<Response<String>> putBodyFile(@nf.s_2("path") String path, @nf.u_2 Map<String, String> params, @nf.a_2 ve.m_2 file);
}
