package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;

/**
 * Plain stand-in for the operations center's publishing page and for the app server's invitation calls: the server
 * list of an id (app/get_server_list: this one server, no acceleration servers), the address the invitations point to
 * (app/get_publish_url: this stand-in's /invite), the QR code of a text (app/get_qr_code: a PNG as a data URI) and the
 * page an invitation link opens (/invite?shareinfo=: who invites to which server, or 410 once its expiry has passed).
 */
final class Invites {
    private Invites() { }

    static JsonObject serverList(String id, boolean served) {
        JsonObject r = result(served ? 0 : 1, served ? "success" : "unknown server: " + id);
        if (!served) return r;
        r.addProperty("current_server", "main_server");
        r.addProperty("main", id);
        r.add("acceleration_server", new JsonArray());
        return r;
    }

    static JsonObject publishUrl(String host, int port) {
        JsonObject r = result(0, "success"), info = new JsonObject();
        info.addProperty("publishurl", "https://" + host + ":" + port + "/invite");
        r.add("publishinfo", info);
        return r;
    }

    static JsonObject qrCode(String content) {
        if (content == null || content.isEmpty()) return result(1, "no content");
        try {
            return qrPng(content);
        } catch (Exception e) {
            return result(1, "no QR code: " + e);
        }
    }

    private static JsonObject qrPng(String content) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        JsonObject r = result(0, "success");
        r.addProperty("qr_code", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        return r;
    }

    /** The invitation page: status and text. The link carries the share info as Base64 (its '+' read back from ' '). */
    static Object[] page(String shareinfo) {
        try {
            Akeychat.QRCodeShareInfo info = Akeychat.QRCodeShareInfo.parseFrom(Base64.getDecoder().decode(shareinfo.replace(' ', '+')));
            if (info.getExpiredtime() != -1 && System.currentTimeMillis() > info.getExpiredtime())
                return new Object[]{410, "The invitation has expired."};
            return new Object[]{200, info.getShareuser() + " invites you to the server " + info.getDiscoverId()
                    + (info.getAutoAddFriend() ? " as a friend" : "")};
        } catch (Exception e) {
            return new Object[]{400, "Not an invitation."};
        }
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
