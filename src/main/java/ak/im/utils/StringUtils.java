package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager2;
import ak.im.uitls.AKCAppConfiguration;

import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Text helpers. Account names may carry the server id after "#" ("alice#srv2"); a user's JID is
 * the name at the XMPP domain of the current server, a group's at "conference." of that domain.
 */
public class StringUtils {
    /** Separates an account name from the id of the server it belongs to. */
    private static final String SPLICER = "#";
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");
    private static final Pattern CLASSIFY_NAME = Pattern.compile("^[\\p{L}\\p{N}_\\- ]+$");

    public static String getStrByResId(int resId) {
        return ResourceUtils.getString(AKApplication.getResourceForString(), resId);
    }

    public static String getStrByResId(int resId, Object... formatArgs) {
        return ResourceUtils.getString(AKApplication.getResourceForString(), resId, formatArgs);
    }

    public static String getEmptyStr() {
        return "";
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, or a value whose text is empty. */
    public static boolean isNullOrEmpty(Object o) {
        return o == null || o.toString().length() == 0;
    }

    /** Null, empty or only blanks. */
    public static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !empty(s);
    }

    public static String doEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String domain() {
        return AccountManager2.getInstance().getServer().getXmppDomain();
    }

    public static String getJidByName(String name) {
        if (name == null || name.contains("@")) return name;
        return name + "@" + domain();
    }

    public static String getGroupNameBySimpleName(String simpleName) {
        if (simpleName == null || simpleName.contains("@")) return simpleName;
        return simpleName + "@conference." + domain();
    }

    public static String getUserNameByJid(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /** The phone number in an account name: without domain, server id and country prefix. */
    public static String getCellphoneByName(String name) {
        String n = getUserNameByJid(name);
        if (n == null) return null;
        if (n.contains(SPLICER)) n = n.substring(0, n.indexOf(SPLICER));
        int dash = n.lastIndexOf('-');
        return dash >= 0 ? n.substring(dash + 1) : n;
    }

    public static boolean isContainsSplicer(String name) {
        return name != null && name.contains(SPLICER);
    }

    /** A search key of the form "name:server" with a name before the colon. */
    public static boolean isContainsSplicerName(String keyword) {
        return keyword != null && keyword.indexOf(':') > 0;
    }

    /** The id a group's session has for this user when no session is open yet. */
    public static String getSessionIdByName(String groupSimpleName, String username) {
        return Md5Util.MD5Encode(groupSimpleName + SPLICER + username);
    }

    /** The group list is one step ahead of ours: the change can be applied without a full sync. */
    public static boolean dontNeedSyncAllGroup(long localVersion, long remoteVersion, int step) {
        return remoteVersion - localVersion == step;
    }

    public static String genMessageUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Where a text cut inside these characters (the last four before a length limit) may fall:
     * the index of the first character that starts a surrogate pair, or the length when none does.
     */
    public static int string2Asii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isHighSurrogate(s.charAt(i))) return i;
        }
        return s.length();
    }

    /** Each UTF-16 unit as four lower-case hex digits, e.g. "d83d". */
    public static String string2Unicode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) sb.append(String.format("%04x", (int) s.charAt(i)));
        return sb.toString();
    }

    public static String generateListString(List<?> list, String separator) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(o);
        }
        return sb.toString();
    }

    /** Letters, digits, "_", "-" and blanks only. */
    public static boolean checkString(String s) {
        return s != null && CLASSIFY_NAME.matcher(s).matches();
    }

    /** Full-width characters to their half-width forms. */
    public static String toSemiangle(String s) {
        if (s == null) return null;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') c[i] = ' ';
            else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') c[i] = (char) (c[i] - 0xFEE0);
        }
        return new String(c);
    }

    public static boolean bonchatJudgePhone(String s) {
        return s != null && PHONE.matcher(s.trim()).matches();
    }

    /** The name cut to limit characters, with "..." when it was longer. */
    public static String dealNameWithLimit(String name, int limit) {
        if (name == null || name.length() <= limit) return name;
        return name.substring(0, limit) + "...";
    }

    /** The part of the typed source that still fits after current within max characters. */
    public static String getInputContent(String current, String source, int max) {
        int room = Math.max(0, max - (current == null ? 0 : current.length()));
        return source.length() <= room ? source : source.substring(0, room);
    }

    /** The ten digits in random order, for a keypad. */
    public static List<String> randomArr() {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) digits.add(String.valueOf(i));
        Collections.shuffle(digits);
        return digits;
    }

    public static boolean checkMD5(String md5, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString().equalsIgnoreCase(md5);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean ifWebAddress(String s) {
        return s != null && Patterns.WEB_URL.matcher(s.trim()).matches();
    }

    /** The path after the download address it starts with, or "" for another address. */
    public static String parseForDownloadKey(String downloadPrefix, String path) {
        if (TextUtils.isEmpty(downloadPrefix) || path == null || !path.startsWith(downloadPrefix)) return "";
        return path.substring(downloadPrefix.length());
    }

    /**
     * The passcode a new security key is bound with. It is a setting of the app configuration;
     * without it there is none (null).
     */
    public static String getDefaultPasscode() {
        Object v = AKCAppConfiguration.INSTANCE.getConfig().get("defaultPasscode");
        return v == null ? null : v.toString();
    }
}
