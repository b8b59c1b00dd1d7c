/*
 * Hosts a single article list fragment in a non-swipeable pager under a title bar whose back text
 * closes the screen. init first removes every fragment the fragment manager already holds, then
 * builds the pager. A main-thread event handler closes the screen when the account no longer
 * supports channels.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.view.FragmentListAdapter;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.utils.Log;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.event.BotSupportChangedEvent;
import app.ui.fragment.ArticleListFragment;
import ak.im.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArticleListActivity extends SlideBaseActivity
{
	TextView backTitle;
	RecyclerView recyclerView;
	NonSwipeableViewPager viewPager;
	FragmentListAdapter pagerAdapter;
	RelativeLayout mainHead;

	private void onBackClick(View view)
	{
		finish();
	}

	private void init()
	{
		backTitle = findViewById(R.id.tv_title_back);
		backTitle.setOnClickListener(this::onBackClick);
		recyclerView = findViewById(R.id.rv_vote_op_list);
		mainHead = findViewById(R.id.main_head);
		// Fragments left in the manager, such as ones restored on recreation, are removed so only
		// the new page is shown.
		List<Fragment> frags = getSupportFragmentManager().getFragments();
		if (frags != null)
		{
			for (Fragment f : frags)
			{
				Log.w("ArticleListActivity", "we will remove old fragment:" + f);
				// commitNow removes each fragment at once, before the new adapter attaches.
				getSupportFragmentManager().beginTransaction()
						.remove(f).commitNow();
			}
			Log.i("ArticleListActivity", "this for check whether fragment count is 0");
		}
		else
			Log.w("ArticleListActivity", "there is nothing old fragment");

		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new ArticleListFragment());
		viewPager = findViewById(R.id.viewpager_layout);

		// Keeps every page alive offscreen; with one page the limit is 1.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setSwipe(false);
		pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_article_list_layout);
			init();
		}
		catch (Exception e)
		{
			// The error is only printed; unlike the other screens this one is not finished here.
			e.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(BotSupportChangedEvent botSupportChangedEvent)
	{
		if (!AccountManager2.isSupportChannel())
		{
			Log.w("ArticleListActivity", "not support channel any more so finish activity");
			finish();
		}
	}
}
