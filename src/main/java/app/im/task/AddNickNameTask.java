/*
 * Saves a remark nickname through UserManager in the background behind a non-cancelable progress
 * dialog; subclasses must supply onPostExecute to handle the Boolean result.
 */
package app.im.task;

import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ak.im.R;

public abstract class AddNickNameTask extends AsyncTask<Void, Boolean, Boolean>
{
	private ProgressDialog progressDialog;
	private Context context;
	private String nickname;
	private String remarkName;

	public AddNickNameTask(Context context, String name, String remarkName)
	{
		this.context = context;
		this.nickname = name;
		this.remarkName = remarkName;
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
	}

	@Override protected Boolean doInBackground(Void... params)
	{
		Thread.currentThread().setName("add-nick-task");
		Boolean value = false;
		value = UserManager.getInstance().setUserRemarkNickName(nickname, remarkName);
		// The progress value is ignored; publishing only triggers the dialog dismissal on the main
		// thread before onPostExecute.
		publishProgress(true);
		return value;
	}

	@Override protected void onProgressUpdate(Boolean... values)
	{
		progressDialog.dismiss();
		super.onProgressUpdate(values);
	}

	@Override protected void onPreExecute()
	{
		progressDialog.setTitle(ResourceUtils.getString(context,R.string.please_wait));
		progressDialog.setMessage(ResourceUtils.getString(context,R.string.nickname_remark_update));
		progressDialog.show();
		super.onPreExecute();
	}

	@Override protected abstract void onPostExecute(Boolean result);
}
