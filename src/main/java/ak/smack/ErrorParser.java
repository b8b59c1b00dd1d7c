package ak.smack;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the text of an IQ's error element; the server puts a JSON object there, whose
 * "description" callers show.
 */
public class ErrorParser {

    /**
     * The content of the first &lt;text&gt; element in xml (an IQ's child XML, error included), or
     * null when there is none.
     */
    public static String parseErrorText(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor("<iq>" + xml + "</iq>");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "text".equals(parser.getName())) {
                return parser.nextText();
            }
        }
        return null;
    }
}
