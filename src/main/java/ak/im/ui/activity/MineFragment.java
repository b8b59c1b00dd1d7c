/*
 * Builds the profile screen inside a host that implements ActivityHost: onCreateView inflates the
 * layout, stores the views in fields, wires click handlers that mostly open another activity, and
 * then calls refreshMyInfoView to fill the header from the current user. refreshMyInfoView is what
 * sets currentUser, and the role, invite-code, QR and box-purchase paths read that field, so they
 * depend on it having run first. Role-dependent widgets are recomputed by onRoleChangedEvent,
 * feedback visibility is recomputed on every onResume, and the new-version label follows
 * UpdateManager's LiveData. isExist reports whether the view has been built and the fragment not
 * yet destroyed.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.NewManageOnlineDeviceActivity;
import ak.im.module.EnterpriseInfo;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.view.OnlineDeviceAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ShareAsimIdHelper;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.asim.protobuf.Akeychat;

import ak.im.event.RefreshEvent;

import ak.im.R;

import java.util.ArrayList;
import java.util.List;

import app.config.FlavorConfig;

/**
 * @类名 我界面的fragment
 * @描述 我界面的fragment
 */

public class MineFragment extends BaseFragment {

	TextView versionText;
	private IBaseActivity baseActivity;
	private View headLayoutView = null;

	private LinearLayout headLayout;
	private LinearLayout deviceLayout = null;
	private ImageView avatarImg = null;
	private ImageView sexIcon = null;
	private TextView nickText = null;
	private TextView asimIdText = null;
	private TextView shareAkchatText = null;
	private TextView tempText = null;
	private LinearLayout enterpriseLayout = null;
	private OnlineDeviceAdapter onlineSessionAdapter = null;
	private TextView buyBoxText;
	private View vipSatelliteView;
	private View checkPositionView;
	private ListView onlineDeviceList = null;
	/**
	 * Handed by reference to onlineSessionAdapter when that adapter is built in onCreateView.
	 */
	private List<OnlineSession> onlineSessions = new ArrayList<>();
	/**
	 * Null until refreshMyInfoView finds a user, either in memory or stored locally under the
	 * account's username.
	 */
	private User currentUser = null;
	private View feedbackLayout;
	private TextView enterpriseNameText = null;
	private TextView reqBoxText;

	private TextView reqPaopaoText;
	private View feedbackPaopaoView;
	private View operatorLine;

	private View caView;
	private View broadcastView;
	/**
	 * Set to true once onCreateView has built and filled the view, and back to false in onDestroy.
	 */
	private boolean existFlag = false;

	/**
	 * 点击我的头像，进行个人信息设置
	 */
	private void onProfileClick(View view) {
		startActivity(new Intent(mContext, ProfileActivity.class));
	}

	/**
	 * 点击在线设备
	 */
	private void onDeviceClick(View view) {
		startActivity(new Intent(mContext, NewManageOnlineDeviceActivity.class));
	}

	/**
	 * 点击消息群发
	 */
	private void onBroadcastClick(View view) {
		startActivity(new Intent(getContext(), BroadcastMessageActivity.class));
	}

	/**
	 * 点击证书管理
	 */
	private void onCertClick(View view) {
		startActivity(new Intent(getContext(), CertManageActivity.class));
	}

	/**
	 * 点击离线邀请码
	 */
	private void onInviteCodeClick(View view) {
		Intent intent = new Intent();
		intent.setClass(mContext, InviteCodeActivity.class);
		startActivity(intent);
	}

	/**
	 * 点击所加入的企业
	 */
	private void onEnterpriseClick(EnterpriseInfo info, View view) {
		// On the "boxtalk" flavor the QR payload is the account's discovery id instead of the
		// enterprise's discovery server IP. Either value is passed with type "server".
		String serviceip = FlavorConfig.isFlavor("boxtalk") ? AccountManager2.getInstance().getDiscoveryId() : info.discoverServerIP;
		AkeyChatUtils.startQRCodeActivity(getActivity(), "server", serviceip, null);
	}


	/**
	 * 如果aksim id不为空，则显示，否则显示asim id未设置
	 */
	private void showAsimId() {
		// With no user the label keeps whatever text it already had.
		if (currentUser == null) {
			return;
		}
		String asimId = currentUser.getAkeyId();
		// A null or empty id shows the "not set" string instead of an empty label.
		if (TextUtils.isEmpty(asimId)) {
			asimIdText.setText(ResourceUtils.getString(mContext, R.string.asimid_not_set));
		} else {
			if (asimId.length() > 0) {
				asimIdText.setText(asimId);
			}
		}
	}

	private void hideCaView() {
		caView.setVisibility(View.GONE);
	}

	/**
	 * The role is looked up from the current user's role id, so currentUser must be non-null. A
	 * role that allows sharing enables the invite-code text in the light colour, and one that
	 * forbids it disables and greys it. When no role is found the text stays enabled. The click
	 * listener is attached in every case, but a disabled view does not deliver clicks.
	 */
	private void refreshShareAkchat() {
		if (isFeatureEnabled()) {
			Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
			if (role != null) {
				if (role.isShare_invitation_code()) {
					shareAkchatText.setEnabled(true);
					shareAkchatText.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
				} else {
					shareAkchatText.setEnabled(false);
					shareAkchatText.setTextColor(getResources().getColor(R.color.grey));
				}
			} else {
				shareAkchatText.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
				shareAkchatText.setEnabled(true);
			}
			shareAkchatText.setOnClickListener(this::onInviteCodeClick);
		}
	}

	/**
	 * A null role leaves the broadcast entry's visibility as it was.
	 */
	private void refreshBroadcastVisibility(Role role) {
		if (role == null) {
			return;
		}
		if (role.isAllow_group_send()) {
			broadcastView.setVisibility(View.VISIBLE);
		} else {
			broadcastView.setVisibility(View.GONE);
		}
	}

	/**
	 * On a non-master device the row is hidden and any open device-management screen is closed
	 * through AKApplication. On a master device it is shown, except on the "boxtalk" flavor, where
	 * it keeps the GONE state set in onCreateView.
	 */
	private void refreshDeviceLayout() {
		if (!AccountManager2.getInstance().isMasterDevice()) {
			deviceLayout.setVisibility(View.GONE);
			AKApplication.finishDeviceActivity();
		} else if (!FlavorConfig.isFlavor("boxtalk")) {
			deviceLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setBackgroundRes(int resid) {
		bgView.setBackgroundResource(resid);
	}

	private View bgView;

	private ImageView dlpIcon;

	/**
	 * The null check lets this run safely before onCreateView has assigned the icon.
	 */
	private void refreshDlpIcon(boolean visible) {
		if (dlpIcon != null) {
			DLPManger.setUserDLPIcon(dlpIcon, visible);
		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement ActivityHost.
		baseActivity = ((ActivityHost) getActivity()).getIBaseActivity();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_slide_menu, container,false);
		View ll_start_settings = view.findViewById(R.id.ll_start_settings);
		operatorLine = view.findViewById(R.id.line_operator);
		//设置
		ll_start_settings.setOnClickListener(this::onSettingsClick);

		versionText = view.findViewById(R.id.tv_mine_asim_version);
		// Observing with the fragment's view as owner ties updates to the view's lifecycle. A null bean, upgrade
		// 0, or a popup the account hides all keep the version text hidden.
		UpdateManager.UpdateManagerHolder.getInstance().getUpdateBeanLiveData().observe(getViewLifecycleOwner(), this::showUpdateVersion);

		dlpIcon = view.findViewById(R.id.iv_user_dlp);

		enterpriseLayout = view.findViewById(R.id.my_enterprise_layout);
		enterpriseNameText = view.findViewById(R.id.my_enterprise_name_txt);
		TextView buyEnterpriseText = view.findViewById(R.id.tv_buy_enterprise);
		TextView tv_feedback = view.findViewById(R.id.tv_feedback);
		// This visible state is temporary: refreshMyInfoView hides the layout again whenever it
		// finds a user.
		enterpriseLayout.setVisibility(View.VISIBLE);

		ImageView iv_modify = view.findViewById(R.id.iv_modify);
		iv_modify.setOnClickListener(this::onProfileEditClick);
		headLayoutView = view.findViewById(R.id.ll_head);
		headLayoutView.setOnClickListener(this::onProfileClick);
		//设备
		deviceLayout = view.findViewById(R.id.user_device_layout);
		deviceLayout.setOnClickListener(this::onDeviceClick);

		//头像
		avatarImg = view.findViewById(R.id.user_avatar_img);
		//sex_icon
		sexIcon = view.findViewById(R.id.sex_icon);
		//二维码
		ImageView qrCodeImg = view.findViewById(R.id.qr_code);
		// 昵称
		nickText = view.findViewById(R.id.tv_my_nick);
		// 离线
		shareAkchatText = view.findViewById(R.id.tv_share_akchat);
		// AsimId
		asimIdText = view.findViewById(R.id.tv_asimid);
		//aksim id layout
		LinearLayout asimIdLayout = view.findViewById(R.id.user_asimid_layout);

		headLayout = view.findViewById(R.id.ll_share_akchat);
		vipSatelliteView = view.findViewById(R.id.tvVipSatellite);
		checkPositionView = view.findViewById(R.id.tvCheckMyPosition);

		bgView = view.findViewById(R.id.rl_bg);
		caView = view.findViewById(R.id.tv_ca);

		buyBoxText = view.findViewById(R.id.buy_boxtalk);
		// If the current user is the box master, the invite-code screen opens. Otherwise a browser
		// is sent to the M5M base plus "/app/mallBoxPurchase?boxid=<enterprise id>&from=1". Any
		// exception, for example from a null user or server, is caught and logged, so the click
		// then does nothing.
		buyBoxText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (currentUser.getName().equals(AccountManager2.getInstance().getBoxMasterName())) {
						Intent intent = new Intent(getActivity(), BoxInviteCodeActivity.class);
						startActivity(intent);
					} else {
						String url = AccountManager2.getInstance().getM5MBase() + "/app/mallBoxPurchase?boxid=" + AccountManager2.getInstance().getServer().getEnterpriseId() + "&from=1";
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(url);
						intent.setData(content_url);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("MineFragment", "buyBox error is " + e.getMessage());
				}
			}
		});

		broadcastView = view.findViewById(R.id.tv_broadcast_message);
		broadcastView.setOnClickListener(this::onBroadcastClick);

		// The certificate entry is always hidden here, although its click listener is still wired.
		hideCaView();
		caView.setOnClickListener(this::onCertClick);
		//在线设备
		onlineDeviceList = view.findViewById(R.id.lv_online_device);
		onlineDeviceList.setVisibility(View.GONE);
		// On the "boxtalk" flavor the device row starts hidden, and refreshDeviceLayout never
		// makes it visible on that flavor.
		if (FlavorConfig.isFlavor("boxtalk")) {
			deviceLayout.setVisibility(View.GONE);
		}
		onlineSessionAdapter = new OnlineDeviceAdapter(mContext, onlineSessions);
		//asim 与 aksim
		asimIdText.setLongClickable(false);
		asimIdText.setOnClickListener(this.asimIdClickListener);

		//二维码
		qrCodeImg.setOnClickListener(this::onQrCodeClick);
		managerBoxView = view.findViewById(R.id.start_manager_boxtalk);
		managerBoxView.setOnClickListener(this::onManagerBoxClick);
		// 登录盒子
		reqBoxText = view.findViewById(R.id.req_box);
		//放泡泡的view
		reqPaopaoText = view.findViewById(R.id.req_paopao_txt);
		/**意见反馈view**/
		feedbackLayout = view.findViewById(R.id.contact_feedback_layout);
		//放意见反馈泡泡的view
		feedbackPaopaoView = view.findViewById(R.id.feedback_paopao_txt);
		// A static handler is enough here because it uses only singletons and the top activity,
		// not the fragment.
		feedbackLayout.setOnClickListener(MineFragment::onFeedbackClick);
		// Both bubble views must already be looked up, which is why this call comes after their
		// findViewById lines.
		showReqFromOtherBox();

		// Must run after all view lookups, because it writes to the name, avatar, gender, box and
		// device views.
		refreshMyInfoView();
		existFlag = true;
		// This runs after refreshMyInfoView, which leaves currentUser null when no user is available.
		if (currentUser != null) {
			refreshShareAkchat();
		}

		// isFeatureEnabled returns true, so this branch never hides the layout.
		if (!isFeatureEnabled()) {
			headLayout.setVisibility(View.GONE);
		}

		// The share row is always hidden, so its click handler only takes effect if something
		// later makes the row visible.
		View llShareAsim = view.findViewById(R.id.ll_share_asim);
		llShareAsim.setVisibility(View.GONE);
		llShareAsim.setOnClickListener(this::onShareAsimClick);

		TextView serverIdView = view.findViewById(R.id.server_id_view);
		// With a server, the line reads "<login_server_id label> <enterprise id>". Without a
		// server, the line is hidden.
		if(AccountManager2.getInstance().getServer()==null){
			serverIdView.setVisibility(View.GONE);
		}else{
			serverIdView.setText(ResourceUtils.getString(mContext, R.string.login_server_id)+" "+AccountManager2.getInstance().getServer().getEnterpriseId());
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		existFlag = false;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Feedback support is checked again on every resume, so a change made elsewhere shows up
		// when the user returns to this screen.
		refreshFeedbackUi();
	}

	/**
	 * Reapplies the three role-dependent parts: broadcast entry, device row and invite-code text.
	 * It reads currentUser's role id, so refreshMyInfoView must already have set it.
	 */
	public void onRoleChangedEvent() {

		Role existRole = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
		refreshBroadcastVisibility(existRole);
		refreshDeviceLayout();
		refreshShareAkchat();
	}

	public void refreshFeedbackUi() {
		Log.debug("MineFragment", "supportFeedback " + AccountManager2.getInstance().supportNormalFeedback());
		// When feedback is supported, the row and its divider are shown and the bubble is cleared.
		// When it is not, the row and divider are hidden and the bubble is left as it was.
		if (AccountManager2.getInstance().supportNormalFeedback()) {
			feedbackLayout.setVisibility(View.VISIBLE);
			operatorLine.setVisibility(View.VISIBLE);
			feedbackPaopaoView.setVisibility(View.GONE);
		} else {
			feedbackLayout.setVisibility(View.GONE);
			operatorLine.setVisibility(View.GONE);
		}
	}

	public void refreshMyInfoView() {
		// Hidden on every refresh before any user lookup, so they stay hidden even when no user is
		// found.
		checkPositionView.setVisibility(View.GONE);
		vipSatelliteView.setVisibility(View.GONE);
		currentUser = UserManager.getInstance().getUserMe();
		// Falls back to the locally stored user for the account's username. If that is also
		// missing, it posts a RefreshEvent and returns, leaving the rest of the header untouched.
		if (currentUser == null) {
			Log.w("MineFragment", "getUserMe is null so need not update my info.");
			String username = AccountManager2.getInstance().getUsername();
			currentUser = UserManager.getInstance().getLocalUserMe(username);

			if (currentUser == null) {
				Log.w("MineFragment", " dbUser is null so need not update my info.");
				EventBusUtils.sendEvent(new RefreshEvent());
				return;
			}
		}

		Log.i("MineFragment", "check my binding id:" + currentUser.getBindingID());

		showAsimId();//显示asimid
		if (this.currentUser.getNickName() == null) {
			nickText.setVisibility(View.GONE);
		} else {
			String nickName = this.currentUser.getNickName();
			if (nickText != null) {
				nickText.setText(nickName);
			} else {
				Log.w("MineFragment", "my nick name txt is null ,so pls check your code");
			}
			nickText.setTextColor(getResources().getColor(R.color.white));
		}
		// "Female" picks the female icon and background, and "Male" the male ones. Any other
		// string keeps the male background and hides the sex icon. A null gender changes neither
		// the icon nor the background.
		if (null != this.currentUser.getGender()) {
			int icon_id = R.drawable.ic_male_white;
			if (this.currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
				icon_id = R.drawable.ic_female_white;
				setBackgroundRes(R.drawable.bg_menu_female);
			} else if (this.currentUser.getGender().equals(Akeychat.Sex.Male.toString())) {
				setBackgroundRes(R.drawable.bg_menu_male);
			} else {
				setBackgroundRes(R.drawable.bg_menu_male);
				sexIcon.setVisibility(View.GONE);
			}
			sexIcon.setImageResource(icon_id);
		}
		EnterpriseInfo info = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
		// The name and its click handler are set only when the enterprise info has a non-empty
		// name. The lambda captures this info object for the QR screen.
		if (null != info && !StringUtils.isEmptyString(info.enterpriseName)) {
			enterpriseNameText.setText(info.enterpriseName);
			enterpriseNameText.setOnClickListener(view -> onEnterpriseClick(info, view));
		}

		Role existRole = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
		refreshShareAkchat();
		refreshBroadcastVisibility(existRole);
		enterpriseLayout.setVisibility(View.GONE);
		GlideImageManager.getInstance().displayUserAvatar(currentUser, avatarImg);
		refreshDlpIcon(isDlpSupported());
		Log.d("jdo", currentUser.getName() + "master is " + AccountManager2.getInstance().getBoxMasterName());
		// The box-management entry is visible only when the current user's name equals the box
		// master name.
		if (!currentUser.getName().equals(AccountManager2.getInstance().getBoxMasterName())) {
			managerBoxView.setVisibility(View.GONE);
		} else {
			managerBoxView.setVisibility(View.VISIBLE);
		}
		refreshDeviceLayout();

	}

	/**
	 * Reads the static request counter and last request on AccountManager2. For a count of 3, both
	 * views show, the bubble reads "3", and the label shows the server id of the last request. If
	 * the last request is null, the label keeps its previous text.
	 */
	public void showReqFromOtherBox() {
		if (AccountManager2.lastConnectReqCount > 0) {
			reqBoxText.setVisibility(View.VISIBLE);
			reqPaopaoText.setVisibility(View.VISIBLE);
			if (AccountManager2.lastConnectReq != null) {
				reqBoxText.setText(AccountManager2.lastConnectReq.getNotice().getServerId());
			}
			Log.i("MineFragment", "last_connect_req_count " + AccountManager2.lastConnectReqCount);
			reqPaopaoText.setText("" + AccountManager2.lastConnectReqCount);

		} else {
			reqBoxText.setVisibility(View.GONE);
			reqPaopaoText.setVisibility(View.GONE);

		}
	}

	/**
	 * Constant true, so every branch guarded by it always runs.
	 */
	private boolean isFeatureEnabled() {
		return true;
	}

	/**
	 * 点击asimid回调
	 */
	View.OnClickListener asimIdClickListener = this::onAsimIdClick;
	private View managerBoxView;

	private boolean isDlpSupported() {
		return AccountManager2.getInstance().isSupportDLP();
	}

	/**
	 * Reads the user from UserManager again instead of using currentUser. The edit screen opens
	 * only when the id is null or empty, and it receives the user's JID; an existing id makes the
	 * click do nothing.
	 */
	private void onAsimIdClick(View v) {
		String asimid = null;
		User user = UserManager.getInstance().getUserMe();
		if (user != null) {
			asimid = user.getAkeyId();
		} else {
			Log.e("MineFragment", "click my AK id but me is null");
			return;
		}
		if (asimid == null || asimid.length() <= 0) {
			Intent intent = new Intent(mContext, ModifyAsimIdActivity.class);
			intent.putExtra("user_jid", user.getJID());
			// The request is started from the host activity, so the result goes to the activity's
			// onActivityResult, not the fragment's.
			requireActivity().startActivityForResult(intent, 52); // the main screen shows the id it returns
		}
	}

	private void onSettingsClick(View view) {
		Intent intent = new Intent();
		intent.setClass(mContext, SettingsActivity.class);
		startActivity(intent);
	}

	private void showUpdateVersion(UpdateBean updateBean) {
		// A null bean, an upgrade value of 0, or an account rule that hides this update pop-up all
		// keep the label hidden.
		if (updateBean == null || updateBean.getUpgrade() == 0 || AccountManager2.getInstance().needHideUpdatePop(updateBean)) {
			versionText.setVisibility(View.GONE);
			return;
		}
		versionText.setVisibility(View.VISIBLE);
		versionText.setText(String.format(ResourceUtils.getString(mContext, R.string.settings_asim_new_version), UpdateManager.UpdateManagerHolder.getInstance().getBigVersion(updateBean.getTargetVersion())));
		Drawable drawableLeft = getResources().getDrawable(R.drawable.shape_update_dot);
		// setCompoundDrawables draws nothing without bounds, so the dot is sized to its minimum
		// width and height first, with 8dp of padding before the text.
		drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
		versionText.setCompoundDrawablePadding(ValueConvertUtils.dip2px(8.0f));
		versionText.setCompoundDrawables(drawableLeft, null, null, null);
	}

	/**
	 * qr code被点击
	 */
	private void onQrCodeClick(View view) {
		// A QR code is opened only when both the user and its id are present. The user name and id
		// are passed as the "userinfo" payload.
		if (this.currentUser != null && this.currentUser.getAkeyId() != null)
			AkeyChatUtils.startQRCodeActivity(getActivity(), "userinfo", this.currentUser.getName(), this.currentUser.getAkeyId());
	}

	private void onManagerBoxClick(View view) {
		Intent intent = new Intent(getActivity(), BoxTalkManageActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Starts feedback from the application's top activity, addressed to the name of the feedback
	 * user that UserManager loads.
	 */
	private static void onFeedbackClick(View view) {
		User feedBackUser = UserManager.getInstance().loadFeedBackUser();
		AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), feedBackUser.getName(), "", null);
	}

	private void onShareAsimClick(View view) {
		ShareAsimIdHelper shareAsimIdHelper = new ShareAsimIdHelper(getActivity(), mContext);
		shareAsimIdHelper.startShare(true, "");
	}

	private void onProfileEditClick(View view) {
		Intent intent = new Intent();
		intent.setClass(mContext, ProfileActivity.class);
		startActivity(intent);
	}


	public boolean isExist() {
		return existFlag;
	}

	/**
	 * The null check makes this a no-op before onCreateView has set versionText.
	 */
	public void hideVersion() {
		if (versionText == null) return;
		versionText.setVisibility(View.GONE);
	}
}
