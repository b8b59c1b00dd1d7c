/*
 * Pages through GroupManager's public group search by offset, PAGE_SIZE at a time, and appends
 * each page's Group items to one list that the view's adapter shows. The loading flag and the
 * totalCount from the last reply decide whether loadNextPage fetches. Each reply sets the view's
 * load status by comparing the list size with totalCount. A new keyword cancels the running query
 * and empties the list before loading again from offset zero.
 */
package app.presenter;

import ak.im.module.Group;
import ak.im.net.ApiObserver;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.Log;
import ak.smack.PageResult;

import app.presenter.contract.PublicGroupPresenter;
import app.presenter.view.PublicGroupView;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps the public groups found for the current keyword; each page is appended to the list the
 * view shows.
 */
public class PublicGroupPresenterImpl implements PublicGroupPresenter {
    private static final int PAGE_SIZE = 20;
    private final String logTag = "PublicGroupPresenterImpl";
    private final PublicGroupView view;
    /**
     * The list is only cleared and appended, never reassigned, so the one passed to initAdapter is
     * the one that changes.
     */
    private final ArrayList<Group> groups = new ArrayList<>();
    private String keyword;
    private long totalCount;
    private boolean loading;
    private ApiObserver<PageResult> observer;

    public PublicGroupPresenterImpl(PublicGroupView view) {
        this.view = view;
        view.initAdapter(groups);
    }

    @Override
    public void queryPublicGroup(String keyword, boolean showDialog) {
        // A new keyword replaces whatever is loading or loaded.
        cancelQuery();
        this.keyword = keyword;
        groups.clear();
        totalCount = 0;
        view.notifyDataSetChanged();
        loadPage(0, showDialog);
    }

    @Override
    public void loadNextPage() {
        // loading blocks overlapping pages; cancelQuery and both callbacks reset it.
        if (loading) {
            return;
        }
        // With totalCount 45, the next pages load from offset 20, then 40; at 45 no request is
        // made and status 3 or 4 is set instead.
        if (groups.size() >= totalCount) {
            view.setLoadStatus(groups.isEmpty() ? 3 : 4, keyword);
            return;
        }
        loadPage(groups.size(), false);
    }

    private void loadPage(int offset, boolean showDialog) {
        loading = true;
        if (showDialog) {
            view.showQueringDialog();
        }
        view.setLoadStatus(1, null);
        observer = new ApiObserver<PageResult>() {
            @Override
            public void onNext(PageResult result) {
                loading = false;
                view.dismissQueringDialog();
                totalCount = result.getTotalCount();
                view.setTotalUser(totalCount);
                if (result.items != null) {
                    for (Object item : result.items) {
                        if (item instanceof Group) {
                            groups.add((Group) item);
                        }
                    }
                }
                view.notifyDataSetChanged();
                // Status 3 is set for an empty list, 4 once the size reaches totalCount, and 2
                // otherwise; 20 of 45 gives 2.
                if (groups.isEmpty()) {
                    view.setLoadStatus(3, keyword);
                } else if (groups.size() >= totalCount) {
                    view.setLoadStatus(4, null);
                } else {
                    view.setLoadStatus(2, null);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Log.w(logTag, "query public group failed:" + e.getMessage());
                loading = false;
                // A failed page ends as status 3 with the keyword, the same as an empty result,
                // even when earlier pages were loaded.
                view.dismissQueringDialog();
                view.setLoadStatus(3, keyword);
            }
        };
        GroupManager.getInstance().queryPublicGroup(keyword, offset, PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void cancelQuery() {
        if (observer != null && !observer.isDisposed()) {
            observer.dispose();
        }
        observer = null;
        loading = false;
        view.dismissQueringDialog();
    }

    @Override
    public void destroy() {
        cancelQuery();
    }
}
