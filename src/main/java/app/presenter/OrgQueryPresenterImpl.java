/*
 * Fetches the organization tree once from EnterpriseManager, runs inflateOrganizationData on it
 * before the switch to the main thread, then serves every level from memory. queryOrgs either
 * shows a level at once or starts the fetch and shows the level when the list arrives.
 * openedLevels is a stack of opened parents that handleOrgBack pops. destroy disposes the fetch
 * and drops the view, and the callbacks check for a null view, so a late answer is ignored.
 */
package app.presenter;

import ak.im.module.OrganizationBean;
import ak.im.net.ApiObserver;
import ak.im.R;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;

import app.presenter.contract.OrgQueryPresenter;
import app.presenter.view.OrganizationView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The department picker: the whole tree is fetched once, then each level is taken from
 * EnterpriseManager. The levels opened so far are kept for the way back.
 */
public class OrgQueryPresenterImpl implements OrgQueryPresenter {
    private final String tag = "OrgQueryPresenterImpl";
    private OrganizationView view;
    private final Context context;
    /**
     * Holds the most recent parent at the top. The top level is never pushed, so an empty stack
     * means the top level is showing.
     */
    private final Deque<OrganizationBean> openedLevels = new ArrayDeque<>();
    /**
     * Stays null until the first fetch succeeds; once it is set, later queryOrgs calls skip the
     * network.
     */
    private ArrayList<OrganizationBean> allOrgs;
    private ApiObserver<ArrayList<OrganizationBean>> observer;

    public OrgQueryPresenterImpl(OrganizationView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void queryOrgs(OrganizationBean parent) {
        if (view == null) {
            return;
        }
        if (allOrgs != null) {
            showLevel(parent);
            return;
        }
        view.getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.querying_pls_wait));
        // Disposes any earlier fetch's observer, so only the newest answer reaches showLevel.
        disposeQuery();
        observer = new ApiObserver<ArrayList<OrganizationBean>>() {
            @Override
            public void onNext(ArrayList<OrganizationBean> orgs) {
                allOrgs = orgs;
                showLevel(parent);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Log.w(tag, "query organization failed:" + e.getMessage());
                if (view != null) {
                    view.refreshViewAfterQueryFailed();
                    view.getIBaseActivity().showToast(R.string.load_err_try_later);
                }
            }
        };
        EnterpriseManager.getInstance().queryOrganizationFromServer()
                .map(OrgQueryPresenterImpl::inflateOrganizations)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Returns the same list it was given, after inflateOrganizationData has run on it, so allOrgs
     * is that list.
     */
    private static ArrayList<OrganizationBean> inflateOrganizations(ArrayList<OrganizationBean> orgs) throws Exception {
        EnterpriseManager.getInstance().inflateOrganizationData(orgs, true);
        return orgs;
    }

    private void showLevel(OrganizationBean parent) {
        if (view == null) {
            return;
        }
        // Compares by identity and skips a parent already on top, so showing the current level
        // again adds no second entry; opening A then B leaves [B, A].
        if (parent != null && (openedLevels.isEmpty() || openedLevels.peek() != parent)) {
            openedLevels.push(parent);
        }
        view.refreshViewAfterQuerySuccess(childrenOf(parent));
    }

    // The top level holds the orgs whose parent is not an org of the tree.
    private ArrayList<OrganizationBean> childrenOf(OrganizationBean parent) {
        ArrayList<OrganizationBean> result = new ArrayList<>();
        EnterpriseManager em = EnterpriseManager.getInstance();
        if (parent != null) {
            // Child ids are resolved through EnterpriseManager, and ids it cannot resolve are
            // skipped.
            for (String id : parent.getChildIds()) {
                OrganizationBean child = em.getOrganizationById(id);
                if (child != null) {
                    result.add(child);
                }
            }
            return result;
        }
        // Reached only once allOrgs is set, since both showLevel and handleOrgBack follow a
        // successful fetch.
        for (OrganizationBean org : allOrgs) {
            if (em.getOrganizationById(org.getmParentId()) == null) {
                result.add(org);
            }
        }
        return result;
    }

    @Override
    public void handleBack() {
        if (view != null) {
            view.finishActivity();
        }
    }

    @Override
    public void handleOrgBack() {
        if (view == null) {
            return;
        }
        if (openedLevels.isEmpty()) {
            view.finishActivity();
            return;
        }
        // With [B, A]: pop B, peek A, show A's children. Next, pop A; peek gives null, so the top
        // level shows. Next, the stack is empty and the picker closes.
        openedLevels.pop();
        view.refreshViewAfterQuerySuccess(childrenOf(openedLevels.peek()));
    }

    private void disposeQuery() {
        if (observer != null && !observer.isDisposed()) {
            observer.dispose();
        }
        observer = null;
    }

    @Override
    public void destroy() {
        disposeQuery();
        view = null;
    }
}
