package ak.im.utils;

import ak.im.R;
import ak.im.sdk.manager.UserManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Shares the own ID (or a picture of the invite card) to other apps through the system's share
 * sheet.
 */
public class ShareAsimIdHelper {
    private static final String TAG = "ShareAsimIdHelper";
    private final Activity activity;
    private final Context context;
    private final Bitmap picture;

    public ShareAsimIdHelper(Activity activity, Context context) {
        this(activity, context, 0, null);
    }

    /** type 1 shares the picture instead of the ID text. */
    public ShareAsimIdHelper(Activity activity, Context context, int type, Bitmap picture) {
        this.activity = activity;
        this.context = context;
        this.picture = type == 1 ? picture : null;
    }

    /** The system share sheet is used; there is no share service to set up. */
    public static void initSocializeSharePlatform() {
        Log.i(TAG, "sharing goes through the system share sheet");
    }

    /** Shares; id is the ID to share, or empty for the own one. withChooser asks for the app each time. */
    public void startShare(boolean withChooser, String id) {
        if (picture != null) {
            String path = FileUtil.getAKCachePath(context) + System.currentTimeMillis() + ".jpg";
            if (ImageUtil.saveImage(picture, path)) AkeyChatUtils.shareToPhone(path, activity);
            return;
        }
        String shareId = TextUtils.isEmpty(id) ? UserManager.getInstance().getUserMe().getAkeyId() : id;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, ResourceUtils.getString(context, R.string.asimid) + ": " + shareId);
        activity.startActivity(withChooser ? Intent.createChooser(send, null) : send);
    }
}
