/*
 * Retrofit service that posts caller-supplied query parameters to app/get_qr_code and reads back
 * the qr_code JSON field.
 */
package app.network;

import java.util.Map;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import com.google.gson.annotations.SerializedName;

public interface QrCodeApi {

    @POST("app/get_qr_code")
    Observable<QrCodeResult> getQRCode(@QueryMap Map<String, String> params);

    public class QrCodeResult {
        @SerializedName("qr_code")
        public String qrCode;
    }

}
