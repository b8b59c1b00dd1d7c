/*
 * Checks whether the network can reach a URL through HttpURLTools.canOpenUrl behind a cancelable
 * progress dialog; subclasses handle the Boolean in onPostExecute. A 60-second timer and the
 * dialog's cancel listener both set timedOut, which forces the result to false. Cancelling the
 * dialog also cancels the task, so AsyncTask calls onCancelled instead of onPostExecute.
 */
package app.im.task;

import ak.im.utils.EventBusUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import ak.im.event.ToastEvent;

import java.util.Timer;
import java.util.TimerTask;

import ak.im.R;

/**
 * 验证网络
 */
public abstract class CheckNetTask extends AsyncTask<Void, Boolean, Boolean>
{
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Volatile because the timer thread and the main thread write it while the background thread
	 * reads it.
	 */
	private volatile boolean timedOut;
	private Timer timeoutTimer;
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		@Override public void onCancel(DialogInterface dialog)
		{
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.cancel));
			timedOut = true;
			// Cancelling with interruption lets a blocked canOpenUrl be interrupted, and the
			// dialog is dismissed here because onProgressUpdate may never run.
			cancel(true);
			progressDialog.dismiss();
		}
	};
	
	public CheckNetTask(Context context)
	{
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
	}
	
	private void startTimeoutTimer()
	{
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				timedOut = true;
			}
		}, 1000 * 60);
	}
	
	@Override protected Boolean doInBackground(Void... params)
	{
		Thread.currentThread().setName("ak-check-net");
		boolean value = false;
		try
		{
			startTimeoutTimer();
			if (timedOut)
			{
				if (!isCancelled())
				{
					Log.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
					cancel(true);
				}
			}
			value = HttpURLTools.canOpenUrl();
			// A check that ends after the minute is reported false even if the URL opened: a
			// canOpenUrl that returns true at 70 s still yields false.
			if (timedOut)
			{
				if (!isCancelled())
				{
					Log.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
					value = false;
				}
			}
		}
		catch (Exception e)
		{
			value = false;
		}
		// The timer is cancelled on every path so its thread does not outlive the task.
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}
		// Publishing dismisses the dialog on the main thread before onPostExecute runs.
		publishProgress(true);
		return value;
	}
	
	@Override protected void onProgressUpdate(Boolean... values)
	{
		try
		{
			if (timedOut)
			{
				if (!isCancelled())
				{
					Log.d("CHECK NET", "check net is cancel in update:" + isCancelled());

				}
			}
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			Log.e("CHECK NET", "check net update error");
		}
		super.onProgressUpdate(values);
	}
	
	@Override protected void onPreExecute()
	{
		progressDialog.setTitle(ResourceUtils.getString(context, R.string.please_wait));
		progressDialog.setMessage(ResourceUtils.getString(context, R.string.checknet_ing));
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
		super.onPreExecute();
	}
	
	@Override protected abstract void onPostExecute(Boolean result);
}
