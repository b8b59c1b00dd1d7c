package app.network;

import ak.im.module.UploadFileResult;

public interface UploadFilesService {
    /**
     * The url argument fills the whole relative path, so the caller picks the upload endpoint.
     */
    @nf.o_2("{url}")
    @nf.l_2
    dc.z<UploadFileResult> uploadFiles(
            @nf.s_2("url") String url,
            @nf.q_2 ve.l_2.b_2 file);
}
