/*
 * Sends sign-in requests for groups over the current XMPP connection and blocks until the matching
 * reply arrives or the default reply timeout passes, so its request methods must run off the main
 * thread. baseIQRequest does the shared send-and-wait work. signIn, getGroupSignInfoFromServer and
 * getSingleSignDataFromServer keep the reply only if it is the expected request class, then unwrap
 * its protobuf payload. The reset path shows a confirm dialog, runs resetSignInfoToServer on a new
 * thread and posts the outcome back to the main thread as a toast.
 */
package ak.im.sdk.manager;

import ak.im.module.UserSignInfo;
import ak.im.ui.activity.BaseActivity;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.smack.ErrorParser;
import ak.smack.SignInRequest;
import ak.smack.SignRankingRequest;
import ak.smack.SignResetRequest;
import ak.smack.SingleSignRequest;
import ak.view.AKeyDialog;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

import ak.im.R;

public class SignManager
{
	public static String SUCCESS = "success";
	public static String FAILED = "failed";
	public static int DEFAULT_ERROR_CODE = 20500;
	/**
	 * Returns the reply IQ, or null when the connection is missing or not authenticated, the send
	 * fails, no reply comes within the timeout, or waiting throws. The collector is created before
	 * sending and filtered on the stanza id, so a fast reply cannot arrive unseen; every path that
	 * created it cancels it.
	 */
	public Object baseIQRequest(IQ iq)
	{
		Object obj = null;
		XMPPConnection xmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();
		if (xmppConnection != null && xmppConnection.isAuthenticated())
		{
			StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
			try
			{
				xmppConnection.sendStanza(iq);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				Log.w("SignManager", "encounter excp(fail) when reset group sign .");
				collector.cancel();
				return null;
			}
			try
			{
				obj = (IQ)collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
				collector.cancel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				collector.cancel();
			}
		}
		else
		{
			Log.w("SignManager", "connection is null or not authenticated sign failed");
		}
		return obj;
	}
	public Akeychat.MucSignInResponse signIn(String groupId, boolean isNeedChatNote)
	{
		Object reply = baseIQRequest(new SignInRequest(groupId, isNeedChatNote));
		// A null reply or any other reply class, such as an error IQ, gives a null response.
		SignInRequest signInRequest = reply instanceof SignInRequest ? (SignInRequest)reply : null;
		Akeychat.MucSignInResponse response = null;
		if (signInRequest != null)
		{
			response = signInRequest.getMResponse();
		}
		return response;
	}
	public List<UserSignInfo> getGroupSignInfoFromServer(String groupId, Akeychat.RankingType rankingType)
	{
		Object reply = baseIQRequest(new SignRankingRequest(groupId, rankingType));
		SignRankingRequest signRankingRequest = reply instanceof SignRankingRequest ? (SignRankingRequest)reply : null;
		if (signRankingRequest == null)
		{
			return null;
		}
		Akeychat.MucSignInRankingResult result = signRankingRequest.getmResult();
		int returnCode = result.getResult();
		// An empty ranking returns null rather than an empty list, as does a missing reply, so
		// callers must null-check.
		if (result.getUserRankingListCount() == 0)
		{
			return null;
		}
		List<Akeychat.UserMucSignInInfo> signData = result.getUserRankingListList();
		ArrayList<UserSignInfo> signInfos = new ArrayList<>();
		for (int i = 0; i < signData.size(); i++)
		{
			Akeychat.UserMucSignInInfo info = signData.get(i);
			// Rank comes from list position and starts at 1: the third entry gets rank 3.
			UserSignInfo userSignInfo = new UserSignInfo(info, i + 1);
			signInfos.add(userSignInfo);
		}
		return signInfos;
	}
	public Akeychat.MucSignInRecordResponse getSingleSignDataFromServer(String jid, String resource)
	{
		Object reply = baseIQRequest(new SingleSignRequest(jid, resource));
		SingleSignRequest singleSignRequest = reply instanceof SingleSignRequest ? (SingleSignRequest)reply : null;
		if (singleSignRequest == null)
		{
			return null;
		}
		return singleSignRequest.getMResponse();
	}
	public void handleResetSignData(BaseActivity activity, String tips, String groupId)
	{
	
		AKeyDialog akeyDialog = new AKeyDialog(activity);
		akeyDialog.setTip(tips).setPositiveButton(ResourceUtils.getString(activity, R.string.confirm),
				v -> {
					// The reset blocks on the network, so it runs on a new thread rather than in
					// the click handler.
					new Thread(() -> resetSignData(groupId, activity, akeyDialog, v)).start();
				
				}).
				setNegativeButton(ResourceUtils.getString(activity, R.string.cancel), v -> dismissDialog(akeyDialog, v)).
				setCanceledOnTouchOutside(true)
				.show();
	}
	private void resetSignData(String groupId,
							   BaseActivity activity,
							   AKeyDialog akeyDialog,
							   View v)
	{
		String errText = resetSignInfoToServer(groupId);
		// resetSignInfoToServer returns the SUCCESS and FAILED constants themselves, which are
		// mapped to localized text; any other string is server text and is shown as it is.
		if (errText == SignManager.SUCCESS)
		{
			errText = ResourceUtils.getString(activity, R.string.reset_sign_success);
			resetGroupSignData();
		}
		else if (errText == SignManager.FAILED)
		{
			errText = ResourceUtils.getString(activity, R.string.reset_sign_failed);
		}
		final String toastText = errText;
		// The toast and the dismiss touch views, so they are posted to the main looper from this
		// worker thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			activity.getIBaseActivity().showToast(toastText);
			akeyDialog.dismiss();
		});
	}
		private static void dismissDialog(AKeyDialog dialog,View v){
		dialog.dismiss();
	}
	public void resetGroupSignData()
	{
	}
	/*从服务器重置群数据*/
	public String resetSignInfoToServer(String groupId)
	{
		// Returns SUCCESS, FAILED, or text from the server; unlike baseIQRequest it only requires
		// a connection, not an authenticated one.
		SignResetRequest signResetRequest = new SignResetRequest(groupId);
		XMPPConnection xmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();
		if (xmppConnection == null)
		{
			return SignManager.FAILED;
		}
		StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(signResetRequest.getStanzaId()));
		try
		{
			xmppConnection.sendStanza(signResetRequest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.w("SignManager", "encounter excp(fail) when reset group sign .");
			collector.cancel();
			return SignManager.FAILED;
		}
		IQ result = null;
		SignResetRequest resultSignResetRequest;
		try
		{
			result = (IQ)collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			// A null result after a timeout casts without error and reaches the null check below;
			// a reply of another IQ class throws ClassCastException here instead.
			resultSignResetRequest = (SignResetRequest)result;
			collector.cancel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.w("SignManager", "encounter excp(fail) when parse reset sign info result");
			collector.cancel();
			XMPPError error = null;
			if (result != null)
			{
				error = result.getError();
			}
			// A ClassCastException means the reply was some other IQ, so its error child XML is
			// parsed for text that may be JSON with a description field.
			if (e instanceof ClassCastException)
			{
				if (error != null)
				{
					String text = null;
					try
					{
						text = ErrorParser.parseErrorText(result.getChildElementXML().toString());
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
					if (!TextUtils.isEmpty(text))
					{
						try
						{
							JSONObject obj = JSON.parseObject(text);
							if (obj != null)
							{
								text = obj.getString("description");
								return text;
							}
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
							// Text that is not JSON is returned raw.
							return text;
						}
					}
				}
				else
				{
					Log.w("SignManager", "unknown error happened-reset-sign");
				}
			}
			return SignManager.FAILED;
		}
		// no reply within the timeout
		if (resultSignResetRequest == null)
		{
			return SignManager.FAILED;
		}
		Akeychat.OpBaseResult opr = resultSignResetRequest.getmUpdateResult().getResult();
		int returnCode = opr.getReturnCode();
		// Return code 0 is success; any other code yields the server's description.
		if (returnCode == 0)
		{
			return SignManager.SUCCESS;
		}
		else
		{
			return opr.getDescription();
		}
	}
	public static SignManager getInstance()
	{
		return SignManager.InstanceHolder.s_instance;
	}
	/**
	 * The holder class defers creating the instance until getInstance first reads it, with the
	 * JVM's class initialization guarding creation.
	 */
	static class InstanceHolder
	{
		static final SignManager s_instance = new SignManager();
	}
}
