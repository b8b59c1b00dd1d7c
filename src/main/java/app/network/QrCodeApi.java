package app.network;

import java.util.Map;

import dc.z;

import nf.o_2;
import nf.u_2;

import r6.c_2;

public interface QrCodeApi {

    /**
     * Parameters come from the map, and the result carries a single qr_code string.
     */
    @o_2("app/get_qr_code")
    z<QrCodeResult> getQRCode(@u_2 Map<String, String> params);

    public class QrCodeResult {
        @c_2("qr_code")
        public String qrCode;
    }

}
