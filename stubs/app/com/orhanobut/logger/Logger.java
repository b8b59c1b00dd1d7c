/*
 * Stand-in for the Logger library's Logger (com.orhanobut.logger, not served on Maven Central):
 * pretty-prints JSON and XML to the log, through android.util.Log. Written from the callers in
 * this project (ak.im.utils.Log).
 */
package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Pretty-prints JSON objects or arrays and XML with a two-space indent to Log.d, one call per
 * line, under the tag set by t() on the same thread for the next print only, else "Logger". Unlike
 * the library, this stub prints no box border, thread or method lines.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "Logger";
    private static final int INDENT = 2;
    /** Tag for the next print only. */
    private static final ThreadLocal<String> oneShotTag = new ThreadLocal<>();

    private Logger() {
    }

    /** Uses tag for the next print on this thread. */
    public static void t(String tag) {
        oneShotTag.set(tag);
    }

    public static void json(String json) {
        String out;
        if (json == null || json.trim().isEmpty()) {
            out = "Empty/Null json content";
        } else {
            try {
                String s = json.trim();
                if (s.startsWith("[")) {
                    out = new JSONArray(s).toString(INDENT);
                } else {
                    out = new JSONObject(s).toString(INDENT);
                }
            } catch (JSONException e) {
                out = "Invalid Json: " + json;
            }
        }
        print(out);
    }

    public static void xml(String xml) {
        String out;
        if (xml == null || xml.trim().isEmpty()) {
            out = "Empty/Null xml content";
        } else {
            try {
                Source in = new StreamSource(new StringReader(xml));
                StreamResult result = new StreamResult(new StringWriter());
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(INDENT));
                transformer.transform(in, result);
                out = result.getWriter().toString().replaceFirst(">", ">\n");
            } catch (Exception e) {
                out = "Invalid xml: " + xml;
            }
        }
        print(out);
    }

    private static void print(String message) {
        String tag = oneShotTag.get();
        oneShotTag.remove();
        if (tag == null) tag = DEFAULT_TAG;
        for (String line : message.split("\n")) {
            Log.d(tag, line);
        }
    }
}
