package ak.im.utils;

import android.text.TextUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;

/** Unpacking of zip files (folders sent as one file), with or without a password. */
public class ZipUtil {

    public static void unZipFile(String zipPath, String targetFolder) throws IOException {
        unZipFile(zipPath, targetFolder, null);
    }

    public static void unZipFile(String zipPath, String targetFolder, String password) throws IOException {
        FileUtil.createDir(new File(targetFolder));
        try (ZipFile zip = TextUtils.isEmpty(password) ? new ZipFile(zipPath) : new ZipFile(zipPath, password.toCharArray())) {
            // the folder preview asks for the password on "need password" and again on "Wrong Password"
            if (TextUtils.isEmpty(password) && zip.isEncrypted()) throw new IOException("unzip " + zipPath + ": need password");
            zip.extractAll(targetFolder);
        } catch (ZipException e) {
            throw new IOException("unzip " + zipPath + " failed: "
                    + (e.getType() == ZipException.Type.WRONG_PASSWORD ? "Wrong Password" : e.getMessage()), e);
        }
    }
}
