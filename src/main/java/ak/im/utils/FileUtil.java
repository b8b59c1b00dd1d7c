/*
 * Lays out the app's folders and works on the files in them. Most folder getters join a root (the
 * shared-storage folder or the private files folder), the current account's name and fixed
 * subfolders, create missing folders through dir() on every call and return the path. Chat folders
 * are keyed by the MD5 of the chat partner, and any path that contains "/vault/" counts as a vault
 * path. Name and type helpers classify files by their lowercase extension. Copy, read and write
 * helpers serve the download, gallery and log-upload code, which takes the server, token and
 * download base from AccountManager2.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.event.UploadLogFailedEvent;
import ak.im.event.UploadLogSuccessEvent;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.R;
import ak.im.res.PathConfig;
import ak.im.sdk.manager.AccountManager2;
import ak.im.uitls.AKCAppConfiguration;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Where the app keeps its files, and file helpers. The app root is the app's folder on the shared
 * storage (PathConfig.sdcardRoot), else its private files folder. Below it: cache/, log/,
 * restore/ and one folder per account, which holds the chats' files, audio, emoticons and the
 * vault. Folder paths end with "/".
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /** The user folder's part that the app keeps for files that must not leave it. */
    private static final String VAULT = "vault/";

    /**
     * Callbacks of downloadUseHttpClient: loadProgress for each chunk when the length is known,
     * then result with the path, or errorResult.
     */
    public interface DownloadResult {
        void result(String path);

        void errorResult();

        void loadProgress(int percent);
    }

    /* ------------------------------------------------------------------ folders */

    public static String getAppRootPath() {
        // The shared-storage root wins whenever it is set. Neither branch ends in "/", so callers
        // add one.
        if (PathConfig.sdcardRoot != null) return PathConfig.sdcardRoot;
        return AKApplication.appContext.getFilesDir().getAbsolutePath();
    }

    public static String getAppDataPath() {
        // Always the private files folder, whatever sdcardRoot holds.
        return AKApplication.appContext.getFilesDir().getAbsolutePath();
    }

    public static String getGlobalCachePath() {
        return dir(getAppRootPath() + "/cache/");
    }

    public static String getGlobalLogPath() {
        return dir(getAppRootPath() + "/log/");
    }

    public static String getUserRootPath() {
        // Follows the account AccountManager2 holds at the moment of the call, so the path moves
        // when the account changes.
        return dir(getAppRootPath() + "/" + AccountManager2.getInstance().getUsername() + "/");
    }

    public static String getSandBoxPath() {
        return dir(getUserRootPath() + "sandbox/");
    }

    public static String getAKCachePath(Context context) {
        return dir(context.getCacheDir().getAbsolutePath() + "/");
    }

    public static String getSDCardRootDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The root of a removable card, or null when there is none. */
    public static String getExternalSDCardRootDirectory() {
        // Scans the app's folder on each storage volume; the first removable one wins.
        File[] dirs = AKApplication.appContext.getExternalFilesDirs(null);
        for (File d : dirs) {
            if (d != null && Environment.isExternalStorageRemovable(d)) {
                String p = d.getAbsolutePath();
                // Cuts the app-specific tail to get the volume root, e.g.
                // "/storage/ABCD-1234/Android/data/x/files" gives "/storage/ABCD-1234"; without
                // the marker the whole path is returned.
                int i = p.indexOf("/Android/");
                return i > 0 ? p.substring(0, i) : p;
            }
        }
        return null;
    }

    /** Creates the account's folders; with clear the old ones are removed first. */
    public static void initUserDataFolder(String username, boolean clear) {
        // Built from the given name rather than the current account, so it works before the
        // account is switched.
        String root = getAppRootPath() + "/" + username + "/";
        // With clear, the whole account tree, vault included, is removed before the folders are
        // made again.
        if (clear) deleteFile(root);
        // The "" entry creates the account root itself; the others become its subfolders.
        for (String sub : new String[]{"", "chat/", "audio/", "audio/temp/", "emoticon/", "sandbox/", VAULT}) {
            createDir(new File(root + sub));
        }
    }

    private static String chatPath(String with) {
        // Hashing the partner id gives a folder name free of path characters, and the same partner
        // always maps to the same folder.
        return getUserRootPath() + "chat/" + Md5Util.MD5Encode(with) + "/";
    }

    public static String getImagePathByWith(String with, boolean readOnly) {
        // Read-only pictures go under chat/<md5>/vault/image/, so isVaultPath recognises them.
        return dir(chatPath(with) + (readOnly ? VAULT + "image/" : "image/"));
    }

    public static String getFilePathByWith(String with) {
        return dir(chatPath(with) + "file/");
    }

    public static String getCacheFileByWith(String with) {
        return dir(chatPath(with) + "cache/");
    }

    public static String getUserAudioPath() {
        return dir(getUserRootPath() + "audio/");
    }

    public static String getTempUserAudioPath() {
        return dir(getUserRootPath() + "audio/temp/");
    }

    public static String getEmoticonPath() {
        return dir(getUserRootPath() + "emoticon/");
    }

    public static String getEmoticonPath(String name) {
        return getEmoticonPath() + ImageUtil.decreaseFileNameLength(name);
    }

    private static String publicPath(String type) {
        // One folder named after the app inside the public folder of each media type, e.g.
        // Pictures/<app name>/.
        File d = new File(Environment.getExternalStoragePublicDirectory(type), AKApplication.getAppName());
        return dir(d.getAbsolutePath() + "/");
    }

    public static String getSaveAttachImagePath() {
        return publicPath(Environment.DIRECTORY_PICTURES);
    }

    public static String getSaveAttachVideoPath() {
        return publicPath(Environment.DIRECTORY_MOVIES);
    }

    public static String getSaveAttachAudioPath() {
        return publicPath(Environment.DIRECTORY_MUSIC);
    }

    public static String getSaveAttachFilePath() {
        return publicPath(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getServerLogoPath(String url) {
        // The logo file is named by the MD5 of its address and carries no extension.
        return dir(getGlobalCachePath() + "server_logo/") + Md5Util.MD5Encode(url);
    }

    public static String getStampPath(Context context, String key) {
        return dir(getUserRootPath() + "stamp/") + Md5Util.MD5Encode(key) + ".png";
    }

    /** The node list that the network check of the configuration (netCheck) saved. */
    public static String getTestNodeFilePath() {
        // Only the last path segment of the configured netCheck address becomes the file name in
        // the global cache.
        return getGlobalCachePath() + getFileName(AKCAppConfiguration.INSTANCE.getNetCheck());
    }

    private static String lanPath(String code, Context context, String kind) {
        // Language files live in the private files folder, not the app root, e.g. code "en" with
        // kind "n" gives files/lan/en_n.json.
        return dir(context.getFilesDir().getAbsolutePath() + "/lan/") + code + "_" + kind + ".json";
    }

    public static String getLangResourceFilePathN(String code, Context context) {
        return lanPath(code, context, "n");
    }

    public static String getLangResourceFilePathO(String code, Context context) {
        return lanPath(code, context, "o");
    }

    public static String getLangResourceFilePathD(String code, Context context) {
        return lanPath(code, context, "d");
    }

    public static String genFirmwareSavePath(String name) {
        return dir(getGlobalCachePath() + "firmware/") + name;
    }

    public static String genTempFilePath(String extension) {
        // The extension must carry its dot, e.g. ".jpg" gives temp_<millis>.jpg; two calls in the
        // same millisecond give the same path.
        return getGlobalCachePath() + "temp_" + System.currentTimeMillis() + extension;
    }

    private static String stamp() {
        // A new SimpleDateFormat per call, since one instance must not be shared across threads;
        // Locale.US keeps the digits ASCII. The pattern reaches milliseconds.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String genCaptureImageName() {
        return "IMG_" + stamp() + ".jpg";
    }

    public static String genCaptureAudioName() {
        return "AUD_" + stamp() + ".amr";
    }

    public static String getAvatarTempImageNameBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar.jpg";
    }

    public static String getAvatarTempImageNameForThumbBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar_thumb.jpg";
    }

    /** Where a picked image is cropped to (a shared-storage file the crop screen may write). */
    public static String getImagePickCropAndroidR() {
        // One crop file per account, overwritten by each crop.
        return getSaveAttachImagePath() + "crop_" + AccountManager2.getInstance().getUsername() + ".jpg";
    }

    private static String dir(String path) {
        // Missing parents are created too; the result of mkdirs is not checked, and the path comes
        // back unchanged so callers can chain on it.
        File d = new File(path);
        if (!d.exists()) d.mkdirs();
        return path;
    }

    /* ------------------------------------------------------------------ vault */

    public static boolean isVaultPath(String path) {
        // A plain substring test: the account vault and the read-only chat image folders both
        // match.
        return path != null && path.contains("/" + VAULT);
    }

    /** The place of a file inside the vault of the current account. */
    public static String getVaultPath(String path) {
        if (isVaultPath(path)) return path;
        // Only the file name is kept, so two files of the same name map to one vault path.
        return dir(getUserRootPath() + VAULT) + getFileName(path);
    }

    /** The file that holds a vault path's data: the vault keeps its files in place. */
    public static String getPath(String vaultPath) {
        return vaultPath;
    }

    /** A readable copy of a vault file in the cache, for other apps and players; null on failure. */
    public static File copyVaultFileToTemp(String path) {
        // Copies land in cache/share/ under the source's name; a later copy of the same name
        // replaces the earlier one.
        File out = new File(getGlobalCachePath() + "share/" + getFileName(path));
        try {
            // A source that can't be opened throws, a failed write returns false; both end as
            // null.
            return copyFile(new File(path), out.getAbsolutePath()) ? out : null;
        } catch (IOException e) {
            Log.w(TAG, "copy " + path + " failed:" + e.getMessage());
            return null;
        }
    }

    public static File copyVaultFileToTempForAndroid6(String path) {
        return copyVaultFileToTemp(path);
    }

    /* ------------------------------------------------------------------ names and types */

    public static String getFileName(String path) {
        // Returns the part after the last "/", e.g. "a/b/c.txt" gives "c.txt"; a path without "/"
        // comes back whole, and one ending in "/" gives "".
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** The name a picked document has (its display name), or a time-made one. */
    public static String getFileName(Context context, Uri uri) {
        // The cursor is closed by try-with-resources, which also allows a null cursor; query
        // errors are logged and fall through to the fallback.
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && c.getString(i) != null) return c.getString(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "query " + uri + " failed:" + e.getMessage());
        }
        String last = uri.getLastPathSegment();
        // The last segment goes through getFileName again so no "/" survives in it; with no
        // segment the name is made from the time.
        return TextUtils.isEmpty(last) ? "file_" + System.currentTimeMillis() : getFileName(last);
    }

    private static String extension(String name) {
        String n = getFileName(name);
        int i = n.lastIndexOf('.');
        // Lowercased with Locale.ROOT so "PHOTO.JPG" gives "jpg" under any locale; only the last
        // dot counts ("a.tar.gz" gives "gz"), and a name without a dot gives "".
        return i >= 0 ? n.substring(i + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** The file name of path without its extension; type names the file when it has none. */
    public static String getFileOriginSimpleNameByPath(String path, String type) {
        String n = getFileName(path);
        int i = n.lastIndexOf('.');
        // i > 0 keeps names that start with a dot, such as ".nomedia", whole.
        if (i > 0) n = n.substring(0, i);
        return TextUtils.isEmpty(n) ? type + "_" + System.currentTimeMillis() : n;
    }

    public static String getMIMEType(String path) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(path));
        return mime == null ? "*/*" : mime;
    }

    /**
     * The kind of a file by its extension: folder, picture, video, audio, pdf, xps, epub, word,
     * excel, ppt, txt, web, zip, or other.
     */
    public static String getFileType(String name, boolean isFolder) {
        if (isFolder) return "folder";
        // A name without an extension reaches default and becomes "other".
        switch (extension(name)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return "picture";
            case "mp4": case "3gp": case "mov": case "avi": case "mkv": case "wmv": case "flv": case "m4v":
                return "video";
            case "mp3": case "amr": case "aac": case "wav": case "ogg": case "m4a": case "flac": case "wma":
                return "audio";
            case "pdf":
                return "pdf";
            case "xps":
                return "xps";
            case "epub":
                return "epub";
            case "doc": case "docx": case "wps": case "rtf": case "odt":
                return "word";
            case "xls": case "xlsx": case "csv": case "et": case "ods":
                return "excel";
            case "ppt": case "pptx": case "dps": case "odp":
                return "ppt";
            case "txt": case "log":
                return "txt";
            case "html": case "htm":
                return "web";
            case "zip":
                return "zip";
            default:
                return "other";
        }
    }

    public static int getImageResId(String fileType) {
        // A null kind is treated as "" and gets the document icon; video shares the picture icon.
        switch (fileType == null ? "" : fileType) {
            case "folder":
                return R.drawable.icon_file_folder;
            case "picture":
            case "video":
                return R.drawable.icon_file_picture;
            case "audio":
                return R.drawable.icon_file_music;
            default:
                return R.drawable.icon_file_docu;
        }
    }

    /** Files the app can show itself; everything else has to be opened by another app. */
    public static boolean judgeCanReviewByFileName(String name, boolean isDirectory) {
        // Only "other" is refused, so folders count as viewable.
        return !"other".equals(getFileType(name, isDirectory));
    }

    /** Sizes as B, KB, MB or GB with up to two decimals. */
    public static String longSizeToStr(long size) {
        // Below 1024 the raw count is shown, e.g. 500 gives "500B".
        if (size < 1024) return size + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double s = size;
        int u = -1;
        // Divides until the value is below 1024 or TB is reached, e.g. 1536 gives s = 1.5 with u =
        // 0 (KB).
        while (s >= 1024 && u < units.length - 1) {
            s /= 1024;
            u++;
        }
        String n = String.format(Locale.US, "%.2f", s);
        // Trailing zeros and a bare dot are dropped: "1.50" becomes "1.5", "1.00" becomes "1",
        // "100.00" becomes "100".
        n = n.replaceAll("\\.?0+$", "");
        return n + units[u];
    }

    /** The number of entries of a folder. */
    public static String getDirs(String path) {
        // list() is null for a missing, unreadable or non-folder path, which counts as "0".
        String[] list = new File(path).list();
        return String.valueOf(list == null ? 0 : list.length);
    }

    /* ------------------------------------------------------------------ files */

    public static boolean checkPathValid(String path) {
        // Empty or null paths and missing files give false.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExist(String path) {
        return checkPathValid(path);
    }

    public static boolean fileExist(File file) {
        return file != null && file.exists();
    }

    public static void createDir(File dir) {
        if (dir != null && !dir.exists()) dir.mkdirs();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) delete(new File(path));
    }

    public static void deleteFile(File file) {
        if (file != null) delete(file);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Depth first, so a folder is emptied before it is deleted; failed deletes are not
        // reported.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Throws IOException when src can't be read. */
    public static boolean copyFile(File src, String destPath) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            return copyFile(in, destPath);
        }
    }

    public static boolean copyFile(InputStream in, String destPath) {
        // A null stream counts as a failed copy.
        if (in == null) return false;
        File dest = new File(destPath);
        // The target's folder is created first, so callers may pass a path in a new folder.
        createDir(dest.getParentFile());
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copy to " + destPath + " failed:" + e.getMessage());
            return false;
        } finally {
            // The input is closed in every case, so the caller's stream is consumed and closed.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length; reading stops when it is full or the
            // stream ends, and only the bytes read are decoded as UTF-8.
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
    }

    public static void write(File file, String content, boolean append) throws IOException {
        // The parent folder is created first; append chooses between adding to and replacing the
        // file.
        createDir(file.getParentFile());
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void write(String path, String content) throws IOException {
        write(new File(path), content, false);
    }

    public static void write(File file, InputStream in) throws IOException {
        // Turns copyFile's false into an IOException; the stream is closed either way.
        if (!copyFile(in, file.getAbsolutePath())) throw new IOException("write " + file + " failed");
    }

    public static Bitmap readBitmapFromLocalFile(String path) {
        // Null for a missing file; decodeFile also gives null for data it can't decode.
        if (!checkPathValid(path)) return null;
        return BitmapFactory.decodeFile(path);
    }

    /** At least 50 MB must be free on the storage of the app root. */
    public static boolean checkSdcardCapability() {
        StatFs fs = new StatFs(getAppRootPath());
        // Strictly more than 52,428,800 free bytes on the volume of the app root.
        return fs.getAvailableBytes() > 50L * 1024 * 1024;
    }

    /** The file path of a picked document, copied into the cache when it has no path of its own. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        // Other addresses are copied to cache/picked/ under their display name, so a later pick of
        // the same name replaces the earlier copy.
        String dest = dir(getGlobalCachePath() + "picked/") + getFileName(getFileName(context, uri));
        try {
            // openInputStream throws FileNotFoundException, an IOException, when the document
            // can't be opened.
            return copyFile(context.getContentResolver().openInputStream(uri), dest) ? dest : null;
        } catch (IOException e) {
            Log.w(TAG, "open " + uri + " failed:" + e.getMessage());
            return null;
        }
    }

    /** Account files that can be restored: the JSON files in the restore folder. */
    public static ArrayList<JSONObject> searchRestoreFile() {
        ArrayList<JSONObject> list = new ArrayList<>();
        // The restore folder is not created here; when it is missing the list stays empty.
        File[] files = new File(getAppRootPath() + "/restore/").listFiles();
        if (files == null) return list;
        for (File f : files) {
            try {
                // A file that can't be read or parsed is logged and skipped; the others still
                // load.
                JSONObject o = JSON.parseObject(readFile(f));
                if (o != null) list.add(o);
            } catch (Exception e) {
                Log.w(TAG, "bad restore file " + f.getName());
            }
        }
        return list;
    }

    /* ------------------------------------------------------------------ language */

    public static boolean currentLanguageIsChinese(Context context) {
        Locale l = LocaleHelper.getInstance(context).getCurrentLocale();
        // Only the language is compared, so Chinese of any region counts.
        return "zh".equals(l.getLanguage());
    }

    /** Loads the server's texts for the language now chosen. */
    public static void changeLan() {
        Locale l = LocaleHelper.getInstance(null).getCurrentLocale();
        AKApplication.serverStrings.init(l);
    }

    /* ------------------------------------------------------------------ downloads */

    public static String getDownloadUrlByKey(String key) {
        // Full http or https addresses and null come back unchanged; any other key is appended to
        // the account's download base.
        if (key == null || key.startsWith("http://") || key.startsWith("https://")) return key;
        return AccountManager2.getInstance().getDownloadUrl() + key;
    }

    public static String getArticleUrlByKey(String key) {
        return getDownloadUrlByKey(key);
    }

    /**
     * The address of an attachment's file, and whether it is fetched from the cloud file system
     * of the server (true only where the server offers one and the file may be kept).
     */
    public static Pair<String, Boolean> getDownloadUrlByAtt(Attachment att, boolean canKeep) {
        // Without a key the attachment's source URI serves as the key.
        String key = TextUtils.isEmpty(att.getKey()) ? att.getSrcUri() : att.getKey();
        // Cloud fetching needs both permission to keep the file and a non-empty cloudFS on the
        // current server.
        boolean cloud = canKeep && AccountManager2.getInstance().getServer() != null
                && !TextUtils.isEmpty(AccountManager2.getInstance().getServer().getCloudFS());
        return new Pair<>(getDownloadUrlByKey(key), cloud);
    }

    /** The local file of a picture message. */
    public static String getImgPath(ChatMessage message) {
        Attachment att = message.getAttachment();
        if (att == null) return null;
        // An existing source file wins; otherwise the expected place is the chat's image folder
        // (the vault one for read-only attachments) with a name derived from the key.
        if (checkPathValid(att.getSrcUri())) return att.getSrcUri();
        return getImagePathByWith(message.getWith(), att.isReadOnly()) + ImageUtil.getLocalSrcImageNameByKey(att.getKey());
    }

    private static boolean download(ChatMessage message, String target) {
        Attachment att = message.getAttachment();
        if (att == null) return false;
        // The file may be kept only when antiShot is 0.
        Pair<String, Boolean> url = getDownloadUrlByAtt(att, att.getAntiShot() == 0);
        // Fetches with a 60-second timeout, the access token, the message's server id and the
        // cloud flag.
        byte[] data = HttpURLTools.getBytesFromHttpsUrl(url.first, 60 * 1000, AccountManager2.getInstance().getAccessToken(),
                AccountManager2.getInstance().getServerIdFromChatMessage(message), url.second);
        // An empty body counts as failure, like no body.
        if (data == null || data.length == 0) return false;
        return ImageUtil.saveFile(data, target);
    }

    /** Fetches a picture message's image when it is not on the device yet. */
    public static boolean downloadImageSource(ChatMessage message) {
        String path = getImgPath(message);
        if (path == null) return false;
        // The download runs only when the file is not on the device yet.
        return checkPathValid(path) || download(message, path);
    }

    /** The local file of a quoted message's attachment, fetched when missing; "" when none. */
    public static String downloadReferenceMsgAttach(ChatMessage refMsg, boolean thumb) {
        Attachment att = refMsg.getAttachment();
        if (att == null || TextUtils.isEmpty(att.getKey())) return "";
        // The cache name is the MD5 of the key, with ".thumb" appended for thumbnails, so
        // thumbnail and full file are cached as separate files.
        String target = getCacheFileByWith(refMsg.getWith()) + Md5Util.MD5Encode(att.getKey() + (thumb ? ".thumb" : ""));
        if (checkPathValid(target) || download(refMsg, target)) return target;
        return "";
    }

    /** Copies a message's file into the shared folder of its kind and returns the new path. */
    public static String saveAttachToAkeychatFolder(ChatMessage message) {
        Attachment att = message.getAttachment();
        // Attachments with no source file, or one in the vault, are not exported and give null.
        if (att == null || !checkPathValid(att.getSrcUri()) || isVaultPath(att.getSrcUri())) return null;
        String src = att.getSrcUri();
        // The attachment's own file name is preferred, stripped of any folders.
        String name = TextUtils.isEmpty(att.getFilename()) ? getFileName(src) : getFileName(att.getFilename());
        String folder;
        // Pictures, video and audio go to their media folders; every other kind goes to Downloads.
        switch (getFileType(name, false)) {
            case "picture": folder = getSaveAttachImagePath(); break;
            case "video": folder = getSaveAttachVideoPath(); break;
            case "audio": folder = getSaveAttachAudioPath(); break;
            default: folder = getSaveAttachFilePath();
        }
        File from = isVaultPath(src) ? copyVaultFileToTemp(src) : new File(src);
        // A file of the same name already in that folder is overwritten.
        String dest = folder + name;
        try {
            return from != null && copyFile(from, dest) ? dest : null;
        } catch (IOException e) {
            Log.w(TAG, "copy " + src + " failed:" + e.getMessage());
            return null;
        }
    }

    public static void downloadUseHttpClient(String url, String localPath, boolean withToken, DownloadResult result) {
        try {
            // The token is sent only when withToken is set.
            OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(url,
                    withToken ? AccountManager2.getInstance().getAccessToken() : null, false).build();
            try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // A failed status or missing body reports errorResult before any file is written.
                if (!r.isSuccessful() || r.body() == null) {
                    result.errorResult();
                    return;
                }
                // contentLength is -1 when unknown; then no progress is reported.
                long total = r.body().contentLength();
                File dest = new File(localPath);
                createDir(dest.getParentFile());
                try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Long arithmetic keeps large files from overflowing, e.g. 8192 of 16384
                        // bytes gives 50.
                        if (total > 0) result.loadProgress((int) (done * 100 / total));
                    }
                }
                // Called after both streams are closed, so the file is complete.
                result.result(localPath);
            }
        } catch (Exception e) {
            Log.w(TAG, "download " + url + " failed:" + e.getMessage());
            // The partial file is removed; an exception thrown inside a callback also ends here
            // and triggers errorResult.
            new File(localPath).delete();
            result.errorResult();
        }
    }

    /* ------------------------------------------------------------------ gallery */

    /** Adds a saved picture or video to the gallery. */
    public static void insertIntoMediaStore(Context context, boolean isVideo, boolean isGif, String path, long time) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(path));
        // MediaStore takes seconds, while time is in milliseconds.
        v.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
        // Video wins over gif; anything else is stored as JPEG.
        v.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : isGif ? "image/gif" : "image/jpeg");
        try {
            context.getContentResolver().insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } catch (Exception e) {
            // A failed insert is only logged; the scan broadcast below is still sent.
            Log.w(TAG, "media store insert failed:" + e.getMessage());
        }
        insertMediaStore(context, path);
    }

    /** Lets the media scanner see a saved file. */
    public static void insertMediaStore(Context context, String path) {
        // The broadcast asks the media scanner to index the file at this path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /** Writes a picture through MediaStore (Android 11 on), under the name of fileName. */
    public static void writeToMediaStore(String fileName, File source) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(fileName));
        v.put(MediaStore.MediaColumns.MIME_TYPE, getMIMEType(fileName));
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + AKApplication.getAppName());
        ContentResolver cr = AKApplication.appContext.getContentResolver();
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // Without an entry there is nowhere to write, so the call fails.
        if (uri == null) throw new IOException("no media store entry for " + fileName);
        try (OutputStream out = cr.openOutputStream(uri); InputStream in = new FileInputStream(source)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /* ------------------------------------------------------------------ logs */

    public static void uploadLogFile(String type) throws IOException {
        // The same upload with an empty description; the returned name is dropped.
        uploadLogFile(type, "");
    }

    public static void uploadLogFile(String type, Object activity, boolean forRestart) throws IOException {
        uploadLogFile(type, "");
    }

    /**
     * Zips the log folder and sends it to the app server, then reports the result there
     * (app/log/collect_result). Posts UploadLogSuccessEvent or UploadLogFailedEvent. Returns the
     * uploaded file's name (the feedback screen sends it along).
     */
    public static String uploadLogFile(String type, String description) throws IOException {
        // The zip is built in the global cache under a timestamped name.
        File zip = new File(getGlobalCachePath() + "log_" + stamp() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] logs = new File(getGlobalLogPath()).listFiles();
            // Only regular files directly in the log folder are packed; a missing folder gives an
            // empty zip.
            if (logs != null) for (File f : logs) {
                if (!f.isFile()) continue;
                // Entries are named by file name alone, with no folders.
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                out.closeEntry();
            }
        }
        // Paths are appended directly to base, so it must end with "/".
        String base = AccountManager2.getInstance().getBaseURL();
        String token = AccountManager2.getInstance().getAccessToken();
        boolean ok = false;
        try {
            OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(base, token, false).build();
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                    .addFormDataPart("description", description == null ? "" : description)
                    .addFormDataPart("username", String.valueOf(AccountManager2.getInstance().getUsername()))
                    .addFormDataPart("file", zip.getName(), RequestBody.create(MediaType.parse("application/zip"), zip))
                    .build();
            try (Response r = client.newCall(new Request.Builder().url(base + "app/log/upload").post(body).build()).execute()) {
                // Success means a 2xx status from the upload.
                ok = r.isSuccessful();
            }
            // The outcome is reported in both cases; type is URL-encoded into the query.
            String result = base + "app/log/collect_result?type=" + Uri.encode(type) + "&result=" + (ok ? "1" : "0");
            // If this report call throws, the exception leaves the method even after a successful
            // upload, though the success event is still posted.
            try (Response r = client.newCall(new Request.Builder().url(result).build()).execute()) {
                Log.i(TAG, "log result reported:" + r.code());
            }
        } finally {
            // The zip is deleted and exactly one event is posted whether the upload worked, failed
            // or threw.
            zip.delete();
            EventBusUtils.sendEvent(ok ? new UploadLogSuccessEvent() : new UploadLogFailedEvent());
        }
        if (!ok) throw new IOException("log upload failed");
        // The name of the already deleted zip, which the server received.
        return zip.getName();
    }
}
