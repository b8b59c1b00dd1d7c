/*
 * Collects a short verification remark for a request and hands it back to the calling screen as an
 * activity result. The caller supplies "aim_user" and "ver_type" extras. Confirming first checks
 * the contact limit, skipped when "ver_type" is "join_group_ver", and then checks the remark
 * length. A valid confirm returns RESULT_OK with "ver_tips_key" and "aim_user", while the title
 * back button and the back key return RESULT_CANCELED. While the screen is resumed, a broadcast
 * receiver repaints the title bar whenever the status update action arrives.
 */
package ak.im.ui.activity;

import ak.im.event.SwitchToMainEvent;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TipsInputActivity extends SlideBaseActivity
{
	private TextView titleBack = null;

	private Button confirmButton = null;

	private String verType;
	private String aimUser = null;
	private EditText tipsEditText= null;
	/**
	 * Starts true, and init clears it for group join requests, so onConfirmClick then skips the
	 * contact-limit dialog.
	 */
	boolean checkFriendLimit = true;

	/**
	 * Counts UTF-16 chars: 20 passes, 21 shows the invalid-remark toast and returns false, and
	 * empty text passes.
	 */
	private boolean checkTipsLength()
	{
		Editable ed = tipsEditText.getText();
		if (ed.toString().length() > 20) {
			getIBaseActivity().showToast(ResourceUtils.getString(this, R.string.request_remark_message_invalid));
			return false;
		}
		return true;
	}

	/**
	 * Positive button of the contact-limit dialog: closes the dialog, switches to the main
	 * activity and posts SwitchToMainEvent for other listeners.
	 */
	private void onLimitDialogConfirm(View v) {
		getIBaseActivity().dismissAlertDialog();
		AkeyChatUtils.switchToMainActivity(this);
		EventBusUtils.sendEvent(new SwitchToMainEvent());
	}

	private void onLimitDialogCancel(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	private void onConfirmClick(View v) {
		// The limit check runs before the length check, so an over-limit user sees the dialog even
		// when the remark is valid.
		if(!AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())&&checkFriendLimit)
		{
			getIBaseActivity().showAlertDialog(ResourceUtils.getString(this,
					R.string.friend_num_hint, AccountManager2.getInstance().getLimitNumForFriend()), ResourceUtils.getString(this,
					R.string.do_delete), ResourceUtils.getString(this, R.string.cancel), this::onLimitDialogConfirm, this::onLimitDialogCancel);
			return;
		}
		if (!checkTipsLength()) {
			return;
		}
		// Closes the soft keyboard before the screen finishes.
		getIBaseActivity().closeInput();
		Intent intent=new Intent();
		// These extra keys are what the caller reads back from the result Intent.
		intent.putExtra("ver_tips_key",tipsEditText.getText().toString());
		intent.putExtra("aim_user",aimUser);
		setResult(RESULT_OK,intent);
		finish();
	}

	protected void init() {
		// If the extras are absent, aimUser is returned as null, and a null verType leaves the
		// friend-limit check on.
		aimUser = getIntent().getStringExtra("aim_user");
		verType = getIntent().getStringExtra("ver_type");
		Log.i("TipsInputActivity", " key,jid:" + aimUser + ",type:" + verType);
		titleBack = (TextView) findViewById(R.id.tv_title_back);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				TipsInputActivity.this.setResult(RESULT_CANCELED,intent);
				finish();
			}
		});
		confirmButton=(Button)findViewById(R.id.add_user_cfm_btn);
		tipsEditText = (EditText) findViewById(R.id.add_user_tips_txt);

		if( "join_group_ver".equals(verType))
		{
			titleBack.setText(ResourceUtils.getString(this, R.string.request_join));
			checkFriendLimit=false;
		}

		confirmButton.setOnClickListener(this::onConfirmClick);
	}
	@Override
	public void onBackPressed() {
		Intent intent=new Intent();
		setResult(RESULT_CANCELED,intent);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.ver_tips_input_layout);
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so title updates only happen while this screen
		// is in the foreground.
		unregisterReceiver(secModeReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter_dynamic = new IntentFilter();
		filter_dynamic.addAction(ActionConstants.aukeyStatusUpdateAction);
		AkeyChatUtils.registerNewReceiver(TipsInputActivity.this,secModeReceiver, filter_dynamic);
		// Repaints on every resume, because broadcasts sent while paused were not received.
		updateTitleStyle();
	}

	private BroadcastReceiver secModeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(ActionConstants.aukeyStatusUpdateAction.equals(action))
			{
				updateTitleStyle();
			}

		}
	};
	/**
	 * Relies on titleBack being set by init, which runs in onCreate before the first onResume; the
	 * colour choice depends only on whether getSecMode() equals "running_switch_on".
	 */
	private void updateTitleStyle(){
		View v=findViewById(R.id.main_head);
		if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())){
			v.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBack.setBackgroundResource(R.drawable.sec_title_selector);
		}else {
			v.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

}
