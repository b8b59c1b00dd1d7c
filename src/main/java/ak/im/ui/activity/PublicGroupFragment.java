/*
 * Lists public groups with search and paging, acting as the view half of a
 * PublicGroupPresenterImpl created at the end of initViews. Typed text is debounced by 200 ms
 * before a query, Enter queries at once, and scrolling to the last row asks for the next page. The
 * presenter reports back through initAdapter, notifyDataSetChanged, setLoadStatus, the dialog
 * methods and setTotalUser. Tapping a group stashes it in GroupManager, then opens its chat if the
 * account is a member, or a preview screen otherwise. setTotalUser casts the host to
 * AddressBookActivity to update its title.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.ProgressDialog;
import ak.im.ui.view.PublicGroupAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.presenter.view.PublicGroupView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import app.presenter.contract.PublicGroupPresenter;

import app.presenter.PublicGroupPresenterImpl;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * @描述 公有群
 */
public class PublicGroupFragment extends BaseFragment implements PublicGroupView {

	private View rootView=null;
	private ListView listView = null;
	private EditText searchEdit = null;

	private PublicGroupAdapter adapter;

	private Activity activity;
	private Context context;

	private PublicGroupPresenter presenter;

	private ProgressDialog progressDialog;

	/**
	 * Holds one entry, keyed by the hash of the tapped group's simple name, and is handed to
	 * GroupManager before navigation.
	 */
	private SparseArray<Group> tempGroups;

	/**
	 * Inflated once and added as a non-selectable footer; setLoadStatus writes its text.
	 */
	private TextView loadingFooter;

    private Consumer<CharSequence> searchConsumer;

    private Disposable searchDisposable;

	private void onGroupItemClick(AdapterView<?> parent, View view, int position , long id){
		Log.i("PublicGroupFragment", "click this view");
		// The group is read from the row's tag under the hash of the adapter's tag key. Rows whose
		// tag is not a Group are ignored.
		Object tmpObject = view.getTag(PublicGroupAdapter.viewTagKey.hashCode());
		if(tmpObject instanceof Group){
			Group group = (Group)tmpObject;
			tempGroups = new SparseArray<>(1);
			tempGroups.put(group.getSimpleName().hashCode(),group);
			GroupManager.getInstance().setmTempGroups(tempGroups);
			if(GroupManager.getInstance().isMemberInGroupByName(AccountManager2.getInstance().getUsername(),group.getName())){
				AkeyChatUtils.startChatActivity(getActivity(),group.getName(),null, "group",null);
			}else {
				Intent intent = new Intent();
				intent.setClass(activity,GroupPreviewActivity.class);
				// The preview screen receives the same simple name whose hash keys the stashed
				// group.
				intent.putExtra("aim_group",group.getSimpleName());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The host is captured once here; dialog creation and footer inflation use these fields
		// later.
		activity = getActivity();
		context = getActivity();
		rootView = inflater.inflate(R.layout.fragment_address_book, container, false);
		initViews(rootView);
		return rootView;
	}

	/**
	 * Cancelling the progress dialog, for example with back, also cancels the presenter's query.
	 */
	private void onQueryCancel(DialogInterface dialog) {
		Log.i("PublicGroupFragment","cancel querying public group.");
		presenter.cancelQuery();
	}

	@Override
	public void dismissQueringDialog() {
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	public void showQueringDialog() {
		if (activity == null){
			Log.w("PublicGroupFragment", "host activity is null");
			return;
		}
		// The dialog is created on first use and reused afterwards, so its cancel listener and
		// title are set only once.
		if (progressDialog == null){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setOnCancelListener(this::onQueryCancel);
			progressDialog.setTitle(ResourceUtils.getString(context, R.string.querying_pls_wait));
		}
		if(getActivity() != null){
			AutoSizeUtils2.cancelAutoSize(getActivity());
		}
		progressDialog.show();
	}

	private void initViews(View rootView){
		listView = rootView.findViewById(R.id.address_book_listview);
		searchEdit = rootView.findViewById(R.id.search_enterprise_address_book);
		searchEdit.setHint( ResourceUtils.getString(context, R.string.search_public_group_hint));
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					if (keyCode == KeyEvent.KEYCODE_ENTER){
						String searchKey = searchEdit.getText().toString().trim();
						Log.w("PublicGroupFragment", "search key:" + searchKey);
						// Enter queries only when the trimmed text has at least 2 characters.
						// Returning false lets the key event still reach the EditText.
						if (!TextUtils.isEmpty(searchKey) && searchKey.length() >= 2){
							presenter.queryPublicGroup(searchKey, false);
						}
					}
				}
				return false;
			}
		});
        // For example, "ab" queries "ab", a single "a" does nothing, and empty text queries with a
        // null key.
        searchConsumer = new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) {
                String searchKey = null;
                if (charSequence != null){
                    searchKey = charSequence.toString().trim();
                }
                if (!TextUtils.isEmpty(searchKey) && searchKey.length() >= 2) {
                    presenter.queryPublicGroup(searchKey, false);
                }else if (TextUtils.isEmpty(searchKey)){
                    presenter.queryPublicGroup(null, false);
                }
            }
        };
        // RxBinding emits the current text on subscribe, so an empty-text query runs 200 ms later.
        // The presenter assigned at the end of this method exists by then.
        searchDisposable = RxTextView.textChanges(searchEdit)
                .debounce(200, TimeUnit.MILLISECONDS).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(searchConsumer);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// getCount includes the footer once it has been added, so the last position is
					// the footer row.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)){
						presenter.loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		presenter = new PublicGroupPresenterImpl(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing stops pending debounced queries from reaching the presenter after it is
		// destroyed.
		if (searchDisposable != null){
			searchDisposable.dispose();
			searchDisposable = null;
		}
		presenter.destroy();
		if (searchConsumer != null){
			searchConsumer = null;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		listView.setVisibility(View.VISIBLE);
		// The footer is added only once, on the first data change, so the list does not collect
		// duplicate footers.
		if (listView.getFooterViewsCount() == 0){
			if (loadingFooter == null) {
				loadingFooter = (TextView) LayoutInflater.from(activity).inflate(R.layout.bottom_loading_txt, listView, false);
			}
			listView.addFooterView(loadingFooter, null, false);
		}
	}

	@Override
	public void setLoadStatus(int NORMAL, String info) {
		// The status codes are 1 for loading, 2 for the total taken from the adapter's count, 3
		// for nothing found, with info as the key when it is non-empty, and 4 for load complete on
		// a white background. Other values change nothing.
		if (NORMAL == 1){
			if (loadingFooter != null) {
				loadingFooter.setText(ResourceUtils.getString(context, R.string.loading));
			}
		}
		else if (NORMAL == 2){
			if (loadingFooter != null) {
				loadingFooter.setText(String.format(ResourceUtils.getString(context, R.string.total_x_groups),
						adapter.getCount()));
			}
		}
		else if (NORMAL == 3){
			if (loadingFooter != null) {
				if (TextUtils.isEmpty(info)){
					loadingFooter.setText(ResourceUtils.getString(context, R.string.nothing_group1));
				}else{
					loadingFooter.setText(String.format(ResourceUtils.getString(context, R.string.nothing_group2),
							info));
				}

			}
		}
		else if (NORMAL == 4){
			loadingFooter.setText(ResourceUtils.getString(getContext(), R.string.load_complete));
			loadingFooter.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.white));
		}
	}

	@Override
	public void initAdapter(List<Group> groups) {
		// The adapter is built once from the first list passed in, and later calls reuse it.
		if(adapter == null) {
			adapter = new PublicGroupAdapter(activity, groups);
		}
		if (listView.getAdapter() == null){
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(this::onGroupItemClick);
	}

	@Override
	public void setTotalUser(long total) {
		// The total is always stored on the host, but the title is redrawn only while the host's
		// current index is 1.
		AddressBookActivity addressBookActivity = (AddressBookActivity)getActivity();
		if(addressBookActivity != null){
			addressBookActivity.setmTotalGroups(total);
			if(addressBookActivity.getmCurrentIndex() == 1){
				addressBookActivity.setTitleByCurentFragment(1);
			}

		}
	}
}
