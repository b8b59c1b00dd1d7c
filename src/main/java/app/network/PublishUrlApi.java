package app.network;

import java.util.Map;

import dc.z;

import nf.f_2;
import nf.u_2;

import r6.c_2;

public interface PublishUrlApi {

    @f_2("app/get_publish_url")
    z<PublishUrlResponse> getPublishUrl(@u_2 Map<String, String> params);

    public class PublishUrlInfo {
        @c_2("publishurl")
        public String publishUrl;
    }

    /**
     * The result code and description sit beside the nested publishinfo object.
     */
    public class PublishUrlResponse {
        @c_2("return_code")
        public int returnCode;

        @c_2("description")
        public String description;

        @c_2("publishinfo")
        public PublishUrlInfo publishInfo;
    }
}
