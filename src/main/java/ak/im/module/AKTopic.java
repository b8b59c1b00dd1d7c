package ak.im.module;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A topic ("#name#") that messages of a chat can be started with.
 */
public class AKTopic {
    private static final Pattern TOPIC = Pattern.compile("^\\s*(#[^#\\n]+#)");

    public String topic;

    /**
     * The topic a text starts with, "#" signs included (leading blanks skipped); null when it
     * starts with none. "#abc# hello" gives "#abc#".
     */
    public static String findTopic(String text) {
        if (text == null) return null;
        Matcher m = TOPIC.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public String toString() {
        return "AKTopic{" + topic + "}";
    }
}
