package ak.im.utils;

import ak.im.sdk.manager.AccountManager2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import app.network.QrCodeApi;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * QR codes of users and groups ({"ver":2,"bi":hex of Base64 of {"type","name"}}, the form that
 * AkeyChatUtils reads back), drawn with zxing.
 */
public class QRCodeUtil {
    private static final int SIZE = 600;

    /** The content of the code of a user ("userinfo") or group ("groupinfo") with this id. */
    public static String getQRCodeEncrypedContent(String id, String type) {
        JSONObject inner = new JSONObject();
        inner.put("type", type);
        inner.put("name", id);
        String b64 = Base64.encodeToString(inner.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        StringBuilder hex = new StringBuilder();
        for (byte b : b64.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b & 0xff));
        JSONObject outer = new JSONObject();
        outer.put("ver", 2);
        outer.put("bi", hex.toString());
        return outer.toJSONString();
    }

    /** Black modules on white; a logo, when given, is drawn in the middle. */
    public static Bitmap encodeAsBitmap(String content, Bitmap logo) {
        return encode(content, logo, Color.WHITE);
    }

    /** The same on a transparent background. */
    public static Bitmap encodeAsBitmapT(String content, Bitmap logo) {
        return encode(content, logo, Color.TRANSPARENT);
    }

    private static Bitmap encode(String content, Bitmap logo, int background) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException e) {
            Log.w("QRCodeUtil", "encode failed:" + e.getMessage());
            return null;
        }
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = m.get(x, y) ? Color.BLACK : background;
        }
        Bitmap bm = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        if (logo != null) {
            int side = w / 5;
            Bitmap l = Bitmap.createScaledBitmap(logo, side, side, true);
            new android.graphics.Canvas(bm).drawBitmap(l, (w - side) / 2f, (h - side) / 2f, null);
        }
        return bm;
    }

    /**
     * The code for content as the server draws it (app/get_qr_code: a Base64 picture or its
     * address), on the io thread of the caller's choice.
     */
    public static Observable<Bitmap> getQRCode(String content) {
        String base = AccountManager2.getInstance().getBaseURL();
        QrCodeApi api = new Retrofit.Builder().baseUrl(base)
                .client(HttpURLTools.getOkHttpClientBuilder(base, AccountManager2.getInstance().getAccessToken(), false).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(QrCodeApi.class);
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        return api.getQRCode(params).map(r -> {
            if (r.qrCode == null) throw new IllegalStateException("no qr code");
            byte[] data = r.qrCode.startsWith("http") ? HttpURLTools.getBytesFromHttpsUrl(r.qrCode, 15000, null, null)
                    : Base64.decode(r.qrCode.substring(r.qrCode.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap bm = ImageUtil.bytesToBitmap(data);
            if (bm == null) throw new IllegalStateException("bad qr code picture");
            return bm;
        });
    }

    /** The text of the QR code in a picture file; an error when it holds none. */
    public static Observable<String> recognizeQRCode(String imagePath) {
        return Observable.fromCallable(() -> {
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(imagePath);
            if (bm == null) throw new IllegalStateException("can not read " + imagePath);
            return bm;
        }).flatMap(QRCodeUtil::readQRCodeInfoFromBitmapByRX);
    }

    /** The text of the QR code in a picture; an error when it holds none. */
    public static Observable<String> readQRCodeInfoFromBitmapByRX(Bitmap bitmap) {
        return Observable.fromCallable(() -> {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return new MultiFormatReader().decode(bb, hints).getText();
        });
    }
}
