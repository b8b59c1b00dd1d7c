package ak.im.res;

import ak.application.AKApplication;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on the shared storage, or null while that storage is not mounted (the launcher
 * then tells the user and stops).
 */
public final class PathConfig {
    public static String sdcardRoot = findSdcardRoot();

    private static String findSdcardRoot() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File dir = AKApplication.appContext.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }
}
