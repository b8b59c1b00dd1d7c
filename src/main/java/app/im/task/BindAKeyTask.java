/*
 * Binds an AKey to the signed-in user in the background and reports an Integer code: 113 bound,
 * 112 not bound, 110 Bluetooth connection lost, 114 no working AKey. Bluetooth keys use binding
 * with the default passcode. On success that path also creates an RSA key, pushes AKey info to the
 * server on a side thread, posts an "update.info" event and opens the security mode. Other keys
 * use bindAKey with the passcode switch "off", first generating a serial number for an ASKey from
 * the user name when it has none. onPostExecute turns the code into a toast and passes true to the
 * callback only for 113.
 */
package app.im.task;

import ak.im.module.AKey;
import ak.im.module.ASKey;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.module.RSAKey;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import ak.im.event.DefaultTextHolder;
import ak.im.event.ToastEvent;

import ak.im.listener.BooleanResultCallback;

import org.greenrobot.eventbus.EventBus;

import ak.im.R;

public class BindAKeyTask extends BaseAsyncTask<Void, Void, Integer>
{
	private ProgressDialog progressDialog;
	private Context context;
	private AKey aKey;
	private BooleanResultCallback callback;

	public BindAKeyTask(Context context, AKey akey, BooleanResultCallback callback)
	{
		this.context = context;
		this.aKey = akey;
		this.callback = callback;
	}

	@Override protected Integer doInBackground(Void... params)
	{
		// The key is made the working key before any bind call; a NoWorkingAKey thrown by those
		// calls becomes 114.
		AKeyManager.getInstance().setWorkingAKey(aKey);
		// Stays 112 when bindAKey returns false.
		int result = 112;
		try
		{
			if ("akey.bt".equals(aKey.getType())){
				result = bindAKeyViaBluetooth();
			}else {
                boolean isbind = false;
                User myinfo = UserManager.getInstance().getUserMe();
                if (TextUtils.isEmpty(aKey.getSerialNumber()))
                {
                    if (aKey instanceof ASKey)
                        ((ASKey) aKey).generateSN(myinfo.getName());
                }
                isbind = AKeyManager.getInstance().bindAKey(aKey.getName(), StringUtils.getDefaultPasscode(), "off");
                if (isbind)
                {
                    myinfo.setBindingID(aKey.getName());
                    myinfo.setPasscodeSwitch(false);

                    UserManager.getInstance().setUserMe(myinfo);
                    AKeyManager.getInstance().setWorkingAKey(aKey);
                    result = 113;
                }
            }

		}
		catch (AKeyManager.NoWorkingAKey e)
		{
			e.printStackTrace();
			result = 114;
		}
		return result;
	}
	
	private int bindAKeyViaBluetooth() throws AKeyManager.NoWorkingAKey
	{
		int result = 112;
		boolean isbind = false;
		try
		{
			isbind = AKeyManager.getInstance().binding(aKey.getName(), StringUtils.getDefaultPasscode());
			// Stays 112 even on success; 113 is set only after the user record is updated below.
			result = 112;
		}
		catch (ConnectionDisconnectedException e)
		{
			e.printStackTrace();
			// isbind stays false, so the else branch below clears the working key and 110 is
			// returned.
			result = 110;
		}
		if (isbind)
		{
			User myinfo = UserManager.getInstance().getUserMe();
			myinfo.setBindingID(aKey.getName());
			Log.w("BindAKeyTask","binding id:" + aKey.getName());
			myinfo.setPasscodeSwitch(false);
			RSAKey key = AKeyManager.getInstance().initKey();
			if (key != null)
			{
				myinfo.setPublicKey(key.getPublicKey());
				AKeyManager.getInstance().saveMyIdAndPrivateKey(key.getN(), key.getD());
			}
			// 最多尝试三次更新至服务器，无论成功与否，无需告知用户。每次失败后，均sleep100ms。
			new Thread()
			{
				// Runs apart from the task so the result does not wait on the server; an
				// interrupted sleep is only logged and the loop goes on.
				@Override public void run()
				{
					for (int i = 1; i <= 3; ++ i)
					{
						if (AKeyManager.updateUserAkeyRelatedInfo(0))
						{
							break;
						}
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
			
			result = 113;
			UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
			EventBus.getDefault().post(new DefaultTextHolder("update.info"));
			AKeyManager.getInstance().openSecMode(context);
		}
		else
		{
			Log.e("BindAKeyTask", "abKeyBind  setWorkingAKey(null");
			AKeyManager.getInstance().setWorkingAKey(null);
		}
		return result;
	}

	@Override protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		try
		{
			// Cancel failures are swallowed so the toast and the callback still happen.
			progressDialog.cancel();
		}
		catch (Exception e)
		{
		}
		String bindTips = "";
		switch (result)
		{
			case 114:
				bindTips = context.getResources().getString(R.string.no_office_bind_abkey_failure);
				break;
			case 110:
				bindTips = context.getResources().getString(R.string.connection_exception_bind_abkey_failure);
				break;
			case 111:
				bindTips = context.getResources().getString(R.string.network_bind_abkey_failure);
				break;
			case 112:
				bindTips = context.getResources().getString(R.string.no_binding_id_but_akey_binded);
				break;
			case 113:
				bindTips = ResourceUtils.getString(context,R.string.akey_bind_succ);
				break;
			default:
				break;
		}
		// An unknown code sends an empty toast text.
		EventBusUtils.sendEvent(ToastEvent.newToastEvent(bindTips));
		if (callback != null)
		{
			callback.onResult(113 == result);
		}
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
		progressDialog.setMessage(context.getText(R.string.wait_binding));
		progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // If show throws, the task runs on without a dialog.
        try
        {
            progressDialog.show();
        }
        catch (Exception e)
        {
        }
    }
}
