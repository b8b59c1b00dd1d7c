/*
 * Foreground service that keeps a voice-call notification with id 10 on screen. onCreate builds
 * and promotes it, a null intent or the action "stop_fg_service" stops the service, and onDestroy
 * clears the same id.
 */
package ak.im.service;

import ak.im.sdk.manager.NoticeManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import ak.im.res.BroadcastHelper;
import ak.im.R;

public class VoipFgService extends Service
{
	private Notification foregroundNotification = null;
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.w("VoipFgService", "create notification service");
		foregroundNotification = NoticeManager.getInstance().
				dispatchVoipCallNotify(this, ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notice_voice_call), 10);
		// From Android 14 a foreground service type must be passed, so the microphone type is
		// given there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			startForeground(10, foregroundNotification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
		}
		else
		{
			startForeground(10, foregroundNotification);
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.w("VoipFgService", "destroy notification service");
		NoticeManager.getInstance().clearVoipCallNotify(10);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// A null intent carries no command, so the service stops itself.
		if (intent == null)
		{
			Log.i("VoipFgService", "intent is null, stop the service");
			stopSelf();
		}
		else if ("stop_fg_service".equals(intent.getAction()))
		{
			Log.w("VoipFgService", "onStartCommand -> STOP");
			stopForeground(true);
			stopSelf();
		}
		else
		{
			Log.w("VoipFgService", "onStartCommand -> START");
		}
		// START_NOT_STICKY keeps the system from recreating the service after its process is
		// killed.
		return START_NOT_STICKY;
	}
}
