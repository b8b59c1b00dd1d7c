package ak.im.module;

import java.security.MessageDigest;

/**
 * The phone's own software key.
 */
public class ASKey extends AKey {
    public ASKey(String name, String path) {
        super("akey.sw", name, path);
    }

    /**
     * Gives the key its serial number: the upper-case hex SHA-256 of the user name and the key
     * name, so that one user's key on one phone always has the same number.
     */
    public void generateSN(String userName) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((userName + ":" + name).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02X", d[i] & 0xff));
            serialNumber = sb.toString();
        } catch (Exception e) {
            serialNumber = null;
        }
    }
}
