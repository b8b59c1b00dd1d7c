package ak.im.module;

import java.util.Arrays;

/**
 * Answer of the content check of an image or a text (nickname): code (501 and 502 refuse the
 * image), message and content texts, and for a text the words it matched (data.match).
 */
public class CheckImgResult {
    private int code;
    private String message;
    private String content;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return content;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String[] match;

        public String[] getMatch() {
            return match;
        }
    }

    @Override
    public String toString() {
        return "CheckImgResult{code=" + code + ", message=" + message + ", content=" + content
                + ", match=" + (data == null ? null : Arrays.toString(data.match)) + "}";
    }
}
