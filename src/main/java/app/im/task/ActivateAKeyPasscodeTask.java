/*
 * Background task that checks an AKey passcode and, when it passes, turns the security mode on,
 * handing an Integer code to the callback on the main thread. For type "akey.passcode.secmode_2"
 * the check is skipped and the mode is enabled directly. A failed check is put down to the network
 * or to the passcode, depending on whether the XMPP connection is effective.
 */
package app.im.task;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import ak.im.listener.ResultCodeCallback;

import ak.im.R;

public class ActivateAKeyPasscodeTask extends BaseAsyncTask<String, Void, Integer>
{
	private ProgressDialog progressDialog;
	// 3=正常，激活密码正确，2=网络原因失败，1=AKey端密码错误

	private Context context;
	private ResultCodeCallback callback;
	private String passcodeType;

	public ActivateAKeyPasscodeTask(Context context, String passcodeType, ResultCodeCallback callback)
	{
		this.context = context;
		this.callback = callback;
		this.passcodeType = passcodeType;
	}

	@Override protected Integer doInBackground(String... strings)
	{

		// 3=正常，激活密码正确，2=网络原因失败，1=AKey端密码错误
		boolean success;
		// Starts as the network-failure code, so an exception from active, including one from a
		// missing strings[0], returns 2.
		int result = 2;
		if (!passcodeType.equals("akey.passcode.secmode_2"))
		{
			try
			{
				success = AKeyManager.getInstance().active(strings[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return result;
			}
		}
		else
		{
			success = true;
		}
		if (!success)
		{
			// When active returned false, an ineffective connection keeps 2; otherwise the
			// passcode is taken as wrong.
			if (XMPPConnectionManager.Companion.getInstance().isEffective() == false)
			{
				Log.w("ActivateAKeyPasscodeTask", "activate passcodeSwitch failed for newwork failed");
			}
			else
			{
				Log.w("ActivateAKeyPasscodeTask", "activate passcodeSwitch failed for error passcode ");
				result = 1;
			}
		}
		else
		{
			result = enableSecMode();
		}
		return result;
	}
	/**
	 * Always reports 3 once setSecMode returns.
	 */
	private Integer enableSecMode()
	{
		int result;
		AKeyManager.getInstance().setSecMode(context, "running_switch_on");
		result = 3;
		return result;
	}
	@Override protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		try
		{
			// The dialog is shown only in plain mode, and cancel is guarded so a problem with the
			// dialog does not stop the callback.
			progressDialog.cancel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (callback != null)
		{
			callback.onResult(result);
		}
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        // Only the three known types get a message; any other type shows the title alone.
        if (passcodeType.equals("akey.passcode.secmode_2")) {
            progressDialog.setMessage(context.getText(R.string.waiting_open_secmode));
        } else {
            if (passcodeType.equals("akey.passcode.secmode") || passcodeType.equals("akey.passcode.binding")) {
                progressDialog.setMessage(context.getText(R.string.waiting_verify_passcode));
            }
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Without plain-mode support the dialog is created but never shown.
        if (AccountManager2.getInstance().isSupportPlainMode()) {
            if (context instanceof Activity) {
                AutoSizeUtils2.cancelAutoSize((Activity) context);
            }
            progressDialog.show();
        }
    }
}
