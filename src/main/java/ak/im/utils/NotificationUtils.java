/*
 * Wraps a Context to post a full-screen, call-category notification on Android O and later.
 * sendNotificationFullScreen first creates channel "channel_1" with high importance. It then
 * builds a notification whose PendingIntent opens MainActivity with the call details as extras,
 * and posts it under a fixed id. Below O, nothing is posted.
 */
package ak.im.utils;

import ak.im.ui.activity.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import ak.im.res.BroadcastHelper;
import ak.im.res.DrawableRes2;
import ak.im.R;

public class NotificationUtils extends ContextWrapper {
    /**
     * Filled lazily by getNotificationManager and reused afterwards.
     */
    private NotificationManager notificationManager;
    public static final String TAG = NotificationUtils.class.getSimpleName();
    private Context context;

    public NotificationUtils(Context base) {
        super(base);
        context = base;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        }
        return notificationManager;
    }

    public void clearAllNotifiication()
    {
        NotificationManager manager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
        // Cancels every notification this app has posted, not only the call notification.
        manager.cancelAll();
    }

    /**
     * Create channel
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        // The id must match the "channel_1" passed to the builder. Re-creating an existing channel
        // id does not add a second channel.
        NotificationChannel channel = new NotificationChannel("channel_1",
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.sip_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        getNotificationManager().createNotificationChannel(channel);
    }

    public  Notification getChannelNotificationQ(String title,String content,String caller,String callStr,String callPurpose,int type,boolean isGroup) {

        Intent intent = new Intent(NotificationUtils.this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "purpose" extra is added only for group calls, so one-to-one calls arrive without
        // it.
        if(isGroup){
            intent.putExtra("purpose","voip_group");
        }

        intent.putExtra("caller",caller);
        intent.putExtra("callStr",callStr);
        intent.putExtra("callPurpose",callPurpose);
        intent.putExtra("type",type);
        PendingIntent pi;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent
            // whose extras are replaced by the latest call.
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The full-screen intent reuses the same PendingIntent as the tap action, together with
        // high priority and the call category.
        Notification notification = new NotificationCompat.Builder(this, "channel_1")
                .setSmallIcon(DrawableRes2.app_logo)
                .setContentTitle(title)
                .setTicker(content)
                .setContentText(content)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)//这里有优先级的设置
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pi)
                .setFullScreenIntent(pi,true)//与上面的高优先级同用
                .build();
        return notification;
    }


    /**
     * Send a notification
     */
    public void sendNotificationFullScreen(String title,String content,String caller,String callStr,String callPurpose,int type,boolean isGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = getChannelNotificationQ(title,content,caller,callStr,callPurpose,type,isGroup);
            // The fixed id 1 makes each new call notification replace the previous one.
            getNotificationManager().notify(1, notification);
        }
    }
}
