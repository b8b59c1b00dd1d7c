package ak.im.net;

import app.redpacket.BaseResponse;
import app.redpacket.DensityUtils;
import app.redpacket.RedPackageThemeData;
import app.redpacket.RedPacketDetailResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The wallet service of red packets: the user's fortune, the packets sent and received, one packet's
 * claims, and the packet themes.
 */
public interface WealedgerApi {

    @GET("obtain_fortune_data")
    Observable<DensityUtils> obtainFortuneData();

    /**
     * page counts from 0.
     */
    @GET("obtain_pocket_list")
    Observable<BaseResponse> obtainPocketList(@Query("page") int page);

    @GET("get_pocket_detail")
    Observable<RedPacketDetailResponse> getPocketDetail(@Query("wallet_id") String walletId);

    @GET("get_pocket_theme")
    Observable<RedPackageThemeData> getPocketTheme();
}
