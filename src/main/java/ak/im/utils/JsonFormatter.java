package ak.im.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonFormatter {

    /** JSON text indented for the log; other text is returned as it is. */
    public static String formatJson(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!(t.startsWith("{") || t.startsWith("["))) return text;
        try {
            return JSON.toJSONString(JSON.parse(t), SerializerFeature.PrettyFormat);
        } catch (Exception e) {
            return text;
        }
    }
}
