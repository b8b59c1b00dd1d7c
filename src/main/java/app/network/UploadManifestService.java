package app.network;

import ak.im.module.UploadFileResult;

public interface UploadManifestService {
    /**
     * The url argument fills the whole relative path. cm is sent alongside the file part.
     */
    @nf.o_2("{url}")
    @nf.l_2
    dc.z<UploadFileResult> uploadManifest(
            @nf.s_2("url") String url,
            @nf.q_2 ve.l_2.b_2 file,
            @nf.t_2("cm") String cm);
}
