/*
 * Shows an address book screen: a non-swipeable pager holding a user-list fragment and, when no
 * purpose extra is given, a second public-group fragment with a visible tab bar. onCreate inflates
 * the layout and wires the views in init, but the pages are built later, on the first onResume,
 * through switchView and the fragmentsInitialized flag. Tab clicks and pager page changes both go
 * through selectPage, which records lastIndex and lets doChange retitle the bar with the counts
 * given through the setters. A non-empty purpose, or an organization size of zero or less, turns
 * on selection mode, which keeps the "select user" title and skips tab retitling.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.ApprovalView;
import ak.im.ui.view.FragmentListAdapter;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.presenter.contract.Presenter;
import app.config.FlavorConfig;
import app.presenter.view.PrivacySwitchView;
import app.presenter.PrivacySwitchPresenterImpl;
import ak.im.R;

import java.util.ArrayList;

public class AddressBookActivity extends SlideBaseActivity implements ApprovalView, PrivacySwitchView
{
	private NonSwipeableViewPager viewPager;
	private View navigationTabLayout;
	private String purpose;
	private TextView backTitle = null;
	private Fragment currentFragment;
	private FragmentListAdapter pagerAdapter;
	private ImageView tabAddressBookIcon;
	private ImageView tabGroupIcon;
	private TextView tvAddressBook;
	private TextView tvAddressGroup;
	private LinearLayout tabAddressBookLayout;
	private LinearLayout tabGroupLayout;
	/**
	 * Once true, setTitleByCurentFragment returns at once, so the title set in setupFragments is
	 * never overwritten by tab changes.
	 */
	private boolean selectionMode = false;
	/**
	 * Starts at -1 so the first selectPage(0) differs from it and the title and tab icons get set.
	 */
	private int lastIndex = -1;
	private int currentIndex;
	/**
	 * Both totals are appended to the title only when greater than zero; they are set from outside
	 * through the setters.
	 */
	private long totalUsers;
	private long totalGroups;
	/**
	 * Read from the intent; when true, every pause of this screen clears the selected user list
	 * held by UserManager.
	 */
	private boolean clearSelectedUser;
	private AKeyDialog hintDialog;
	private Presenter presenter;
	private PublicGroupFragment publicGroupFragment;
	private boolean navigationReady;
	/**
	 * Guards setupFragments so that repeated onResume calls build the pages only once.
	 */
	private boolean fragmentsInitialized;

	private void setupFragments()
	{
		// Set at the start, so even if building throws partway, later resumes never call
		// setupFragments again.
		fragmentsInitialized = true;
		ArrayList<Fragment> fragments = new ArrayList<>();
		String groupName = null;
		Intent intent = getIntent();
		if (intent != null)
		{
			purpose = intent.getStringExtra("purpose");
			clearSelectedUser = intent.getBooleanExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", false);
			groupName = intent.getStringExtra("group_simplename");
		}
		// 有用途或者没有组织时进入选择用户模式
		if (!TextUtils.isEmpty(purpose) || EnterpriseManager.getInstance().getOrganizationSize() <= 0)
		{
			currentFragment = new AddressBookFragment();
			Bundle bundle = new Bundle();
			if (intent != null)
			{
				// Selection mode is turned on only when an intent exists; without one the fragment
				// gets an empty bundle.
				selectionMode = true;
				//通知titlebar
				backTitle.setText(ResourceUtils.getString(context, R.string.select_user));
				bundle.putStringArrayList("forbidden_list",
						intent.getStringArrayListExtra("forbidden_list"));
				bundle.putBoolean("radioMode", intent.getBooleanExtra("radioMode", false));
				// A missing max-count extra is passed on as -1.
				bundle.putInt("EXTRA_INT_MAX_COUNT",
						intent.getIntExtra("EXTRA_INT_MAX_COUNT", -1));
				bundle.putString("hint_prefix", intent.getStringExtra("hint_prefix"));

			}
			currentFragment.setArguments(bundle);
			((AddressBookFragment) currentFragment).action = purpose;
			if (intent != null)
				((AddressBookFragment) currentFragment).departmentId =
						intent.getLongExtra("org_id_key", -1);
			((AddressBookFragment) currentFragment).groupSimpleName = groupName;

		}
		else
		{
			// Browsing mode: the fragment gets no arguments, only the empty purpose as its action.
			currentFragment = new AddressBookFragment();
			((AddressBookFragment) currentFragment).action = purpose;
		}
		fragments.add(currentFragment);
		// The public-group page and the tab bar exist only without a purpose, so with a purpose
		// the pager holds a single page.
		if (TextUtils.isEmpty(purpose))
		{
			publicGroupFragment = new PublicGroupFragment();
			fragments.add(publicGroupFragment);
			navigationTabLayout.setVisibility(View.VISIBLE);
		}

		// The pager is assigned only here, so any selectPage before this point logs a warning and
		// returns.
		viewPager = (NonSwipeableViewPager) this.findViewById(R.id.viewpager_layout);
		pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);

		// setCurrentItem inside selectPage can also fire onPageSelected; whichever selectPage
		// reaches doChange first with the new index retitles, and the other then sees lastIndex
		// equal and does nothing.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}
			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
			@Override
			public void onPageSelected(int position)
			{
				selectPage(position);

			}
		});
		// With lastIndex still -1, this sets the page-0 title and icons unless selection mode is
		// on.
		selectPage(0);
	}

	/**
	 * 点击通讯录tab
	 */
	private void onAddressBookTabClick(View view)
	{
		selectPage(0);
	}

	/**
	 * 点击公共群组tab
	 */
	private void onGroupTabClick(View view)
	{
		selectPage(1);
	}

	private void init()
	{
		// The presenter takes this activity as its view; it is released in onDestroy.
		presenter = new PrivacySwitchPresenterImpl(this);
		navigationTabLayout = findViewById(R.id.enterprise_address_book_navigation_tab_layout);
		tabAddressBookIcon = (ImageView) findViewById(R.id.tab_address_book_tv);
		tabGroupIcon = (ImageView) findViewById(R.id.tab_public_group_tv);
		tabAddressBookLayout = (LinearLayout) findViewById(R.id.ll_tab_address_book);
		tabGroupLayout = (LinearLayout) findViewById(R.id.ll_tab_address_group);
		tvAddressBook =(TextView)findViewById(R.id.tv_address_book);
		tvAddressGroup =(TextView)findViewById(R.id.tv_address_group);
		tabAddressBookLayout.setOnClickListener(
				this::onAddressBookTabClick);
		tabGroupLayout.setOnClickListener(
				this::onGroupTabClick);
		backTitle = findViewById(R.id.tv_title_back);
		backTitle.setText(ResourceUtils.getString(context,
				R.string.enterprise_address_book));
		backTitle.setOnClickListener(this::onBackClick);
		if (!navigationReady)
		{
			navigationReady = true;
		}
		// Only the "brit" flavor shows the text views beside the tab icons.
		if (FlavorConfig.isFlavor("brit")){
			tvAddressBook.setVisibility(View.VISIBLE);
			tvAddressGroup.setVisibility(View.VISIBLE);
		}

	}

	private void onBackClick(View view)
	{
		finish();
	}

	private void selectPage(int index)
	{
		// Reached before setupFragments has created the pager, for example by a tab click before
		// the first resume.
		if (viewPager == null)
		{
			Log.w("AddressBookActivity", "mlayout is null");
			return;
		}
		viewPager.setCurrentItem(index);
		// doChange gets the previous index before lastIndex is updated, so it can tell whether the
		// page really changed.
		doChange(lastIndex, index);
		lastIndex = index;
	}

	@Override
	public void dimissHintDialog()
	{
		if (hintDialog != null)
			hintDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any failure while creating the window or views is logged and the screen is closed.
		try
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.enterprise_address_book_activity);
			init();
		}
		catch (Exception e)
		{
			Log.i("AddressBookActivity", " onCreate");
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		presenter.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (clearSelectedUser)
		{
			UserManager.getInstance().clearSelectedUserList();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume; it hides the hint dialog and builds the pages only on the first
		// call.
		switchView();
	}

	@Override
	public void showHintDialog()
	{
		// The dialog is created once and reused for later shows.
		if (hintDialog == null)
			hintDialog = new AKeyDialog(this);
		hintDialog.show();
	}

	@Override
	public void doChange(int lastIndex, int currentIndex)
	{
		// Repeated selection of the same page leaves the title and icons untouched.
		if (lastIndex != currentIndex)
			setTitleByCurentFragment(currentIndex);
	}

	public void setTitleByCurentFragment(int index)
	{
		if (selectionMode)
			return;
		String title = null;
		// currentIndex is recorded only outside selection mode.
		currentIndex = index;
		switch (index)
		{
			//通讯录
			case 0:
				//设置部门的时候
				if ("set_department".equals(purpose))
				{
				}
				else
				{
					title = ResourceUtils.getString(context, R.string.address_book);
				}

				if (totalUsers > 0)
				{
					// For example, with totalUsers at 25 the title is followed by the bracket
					// format string filled with 25; with 0 it shows the bare title.
					backTitle.setText(title + ResourceUtils.getString(context, R.string.left_bracket_number_right_bracket, totalUsers));
				}
				else
				{
					backTitle.setText(title);
				}
				// The two tab icons are switched between their two drawables to mark which tab is
				// selected.
				tabAddressBookIcon.setImageResource(R.drawable.public_user_2);
				tabGroupIcon.setImageResource(R.drawable.public_group_1);
				break;
			//公共群组
			case 1:
				//设置部门的时候
				if ("set_department".equals(purpose))
				{
				}
				else
				{
					title = ResourceUtils.getString(context, R.string.public_group);
				}

				if (totalGroups > 0)
				{
					backTitle.setText(title + ResourceUtils.getString(context, R.string.left_bracket_number_right_bracket, totalGroups));
				}
				else
				{
					backTitle.setText(title);
				}
				tabAddressBookIcon.setImageResource(R.drawable.public_user_1);
				tabGroupIcon.setImageResource(R.drawable.public_group_2);
				break;
		}
	}

	@Override
	public void showToastMessage(String error)
	{
		getIBaseActivity().showToast(error);
	}

	@Override
	public void switchView()
	{
		AccountManager2.getInstance().getPublicSwitch();
		dimissHintDialog();
		//未初始化时创建页面
		if (!fragmentsInitialized)
		{
			setupFragments();
		}

	}

	public int getLastIndex()
	{
		return lastIndex;
	}

	public TextView getmBackTxt()
	{
		return backTitle;
	}

	public int getmCurrentIndex()
	{
		return currentIndex;
	}

	public void setmCurrentIndex(int currentIndex)
	{
		this.currentIndex = currentIndex;
	}

	public long getmTotalUsers()
	{
		return totalUsers;
	}

	/**
	 * Setting a total does not refresh the title; it shows at the next page change, since doChange
	 * retitles only when the index changes.
	 */
	public void setmTotalUsers(long totalUsers)
	{
		this.totalUsers = totalUsers;
	}

	public long getmTotalGroups()
	{
		return totalGroups;
	}

	public void setmTotalGroups(long totalGroups)
	{
		this.totalGroups = totalGroups;
	}
}
