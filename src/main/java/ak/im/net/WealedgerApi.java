package ak.im.net;

import app.redpacket.BaseResponse;
import app.redpacket.FortuneResponse;
import app.redpacket.PayDialogParams;
import app.redpacket.RedPackageThemeData;
import app.redpacket.RedPacketDetailResponse;
import app.redpacket.RedPacketSendResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The wallet service of red packets: the user's fortune, the packets sent and received, one packet's
 * claims, and the packet themes.
 */
public interface WealedgerApi {

    @GET("obtain_fortune_data")
    Observable<FortuneResponse> obtainFortuneData();

    /**
     * page counts from 0.
     */
    @GET("obtain_pocket_list")
    Observable<BaseResponse> obtainPocketList(@Query("page") int page);

    @GET("get_pocket_detail")
    Observable<RedPacketDetailResponse> getPocketDetail(@Query("wallet_id") String walletId);

    @GET("get_pocket_theme")
    Observable<RedPackageThemeData> getPocketTheme();

    /**
     * Checks that the wallet can pay sum for num shares; answers the balance for the pay dialog.
     */
    @FormUrlEncoded
    @POST("check_red_pocket")
    Observable<PayDialogParams> checkRedPocket(@Field("sum") String sum, @Field("num") String num);

    /**
     * Sends a packet (sum, num, title, theme, type, pay password, to, sessionType); answers the
     * packet's message body.
     */
    @FormUrlEncoded
    @POST("send_red_pocket")
    Observable<RedPacketSendResponse> sendRedPocket(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("set_pay_password")
    Observable<BaseResult> setPayPassword(@Field("password") String password);
}
