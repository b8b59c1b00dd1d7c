/*
 * Shows an attachment management fragment for one chat peer. init wires the back and
 * select-or-cancel title buttons, parseIntent reads the purpose, peer id and directory id and
 * resolves a session id, then showAttachFragment hands these to the fragment as arguments. The
 * activity registers on the event bus in onResume and unregisters in onDestroy; meanwhile it
 * forwards removal, message-flag and thumbnail events to the fragment and sets the right button's
 * text from matching result entries. Security changes, checked on each resume and through a
 * registered listener, go to finishWhenUnSe.
 */
package ak.im.ui.activity;

import ak.im.module.AKSessionBean;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.view.ApprovalView;
import ak.im.ui.view.AttachFileManageAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ak.im.event.ArrayHolder;
import ak.im.event.ChatMessageFlags;
import ak.im.event.ImageSendRequest;
import ak.im.event.ResultEntry;
import ak.im.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AttachManageActivity extends SlideBaseActivity implements ApprovalView
{
	private String sessionId;
	private AttachFileManageFragment attachFragment;
	private String peerId;
	private TextView backButton = null;
	private TextView selectOrCancelButton = null;
	private long directoryId;
	private String purpose;

	private void showAttachFragment()
	{

		Intent intent = getIntent();
		attachFragment = new AttachFileManageFragment();
		Bundle budle = new Bundle();
		budle.putString("purpose", purpose);
		budle.putString("with", peerId);
		budle.putString("session_id", sessionId);
		budle.putInt("MsgType", 4);
		budle.putLong("directory_id", directoryId);
		// A missing flag extra is passed on as 1.
		budle.putInt("flag", intent.getIntExtra("flag", 1));
		attachFragment.setArguments(budle);
		// commitAllowingStateLoss lets the fragment be added even if the activity state has
		// already been saved.
		getSupportFragmentManager().beginTransaction().
				replace(R.id.content_layout, attachFragment).commitAllowingStateLoss();
	}

	private void parseIntent()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			purpose = intent.getStringExtra("purpose");
			peerId = intent.getStringExtra("with");
			// With no peer id the method returns early, leaving directoryId at 0 and sessionId
			// null for the fragment.
			if (TextUtils.isEmpty(peerId))
			{
				Log.w("AttachManageActivity", "with is null.");
				return;
			}
			directoryId = intent.getLongExtra("directory_id", 0);
			AKSessionBean session = SessionManager.getInstance().getAKSession(peerId);
			if (session != null)
				sessionId = session.getSessionId();
			// Falls back to a generated id when the peer has no session or the session has an
			// empty id.
			if (TextUtils.isEmpty(sessionId))
				sessionId = SessionManager.getInstance().generateSessionID(peerId);
			Log.i("AttachManageActivity", "sessionId:" + sessionId);
		}
	}

	private void onBackClick(View view)
	{
		finish();
	}

	private void onSelectOrCancelClick(View view)
	{
		// The fragment decides what the right-hand title button does; attachFragment is set during
		// init.
		attachFragment.onClickRightMenu(view);
	}

	private void init()
	{
		backButton = (TextView) findViewById(R.id.tv_title_back);
		backButton.setOnClickListener(this::onBackClick);
		selectOrCancelButton = findViewById(R.id.select_or_cancel_tv);
		selectOrCancelButton.setOnClickListener(this::onSelectOrCancelClick);
		parseIntent();
		showAttachFragment();
	}

	public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos)
	{
		return attachFragment.getViewHolderByPos(pos);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.attach_manage_activity);
			init();
			// The listener is registered only after init succeeded; a failure above skips it and
			// closes the screen.
			getIBaseActivity().registerSecurityChangedListener(() ->
			{
				handleSecurityChanged();
			});
		}
		catch (Exception e)
		{
			Log.w("AttachManageActivity", "AttachManageActivity onCreate");
			e.printStackTrace();
			finish();

		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ResultEntry entry)
	{
		// Entries whose type is not this screen's fragment are logged and ignored.
		if (!AttachFileManageFragment.class.toString().equals(entry.getType()))
		{
			Log.i("AttachManageActivity", "refresh action not for me:" + entry.getType());
			return;
		}
		// Only entries with the value "articleTitle" change the button, using the entry's result
		// as its text.
		if ("articleTitle".equals(entry.getValue()))
		{
			selectOrCancelButton.setText(entry.getResult());
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onResume.
		EventBusUtils.unregister(this);
	}

	@Override
	public void doChange(int lastIndex, int currentIndex)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		handleSecurityChanged();
		// onResume runs many times and EventBus throws on registering the same subscriber twice,
		// hence the check.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ArrayHolder holder)
	{
		attachFragment.reMoveObject(holder);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChatMessageFlags flags)
	{
		attachFragment.refreshView4NewData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ImageSendRequest imageSendRequest)
	{
		attachFragment.handleThumbLoadOverEvent(imageSendRequest);
	}

	private void handleSecurityChanged()
	{
		finishWhenUnSe();
	}

	@Override
	public void finish()
	{
		super.finish();
	}

}
