/*
 * Runs the secret cloud's folder calls to MessageManager on the io scheduler and delivers each
 * answer to the MiyunCapacityView on the main thread. Every request's observer goes into one
 * CompositeDisposable, so destory cancels all pending calls at once. Create, rename and delete
 * share ChangeObserver, whose "success" path calls queryMiyunClassify, so a successful change is
 * followed by a reload of the folder list.
 */
package app.presenter;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.net.ApiObserver;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.Log;

import android.text.TextUtils;

import app.presenter.contract.MiyunFolderPresenter;
import app.presenter.view.MiyunCapacityView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The folder manager of the secret cloud. Every change that the server takes reloads the folder
 * list; the folders are kept in MessageManager as MiYunClassifyPresenter keeps them.
 */
public class MiyunFolderPresenterImpl implements MiyunFolderPresenter {
    private static final String TAG = "MiyunFolderPresenterImpl";
    private final MiyunCapacityView view;
    private final CompositeDisposable requests = new CompositeDisposable();

    public MiyunFolderPresenterImpl(MiyunCapacityView view) {
        this.view = view;
    }

    /**
     * Adds the observer to requests before subscribing, so destory also cancels a call still
     * running; a null return from the callable becomes onError, because RxJava's fromCallable
     * rejects null values.
     */
    private <T> void run(Callable<T> call, ApiObserver<T> observer) {
        requests.add(observer);
        Observable.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void queryMiyunClassify() {
        // Uses Observable.create with the shared emitter instead of run; subscribeWith returns the
        // observer, so it is added to requests and cleared by destory too.
        requests.add(Observable.<ArrayList<AsimMiYunClassifyItem>>create(MiYunClassifyPresenter::emitClassifyItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiObserver<ArrayList<AsimMiYunClassifyItem>>() {
                    @Override
                    public void onNext(ArrayList<AsimMiYunClassifyItem> items) {
                        // Both outcomes end the loading state; a load error shows a fixed toast,
                        // not the cause.
                        view.showLoading(false);
                        view.refreshListView(items);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.showLoading(false);
                        view.getIBase().showToast(R.string.load_err_try_later);
                    }
                }));
    }

    @Override
    public void queryMiyunCapacity() {
        run(() -> MessageManager.getInstance().queryMiyunCapacity(), new ApiObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> capacity) {
                view.refreshMiyunCapacity(capacity);
            }
        });
    }

    @Override
    public void checkNameValidity(String name) {
        // TextUtils.isEmpty makes the first argument false only for an empty reason: "" gives
        // (false, ""), while a reason such as "name exists" gives (true, "name exists").
        run(() -> MessageManager.getInstance().checkMiyunClassifyName(name), new ApiObserver<String>() {
            @Override
            public void onNext(String reason) {
                // An empty answer means the name can be used.
                view.refreshNameCheckTips(!TextUtils.isEmpty(reason), reason);
            }
        });
    }

    @Override
    public void createMiyunClassify(String name) {
        run(() -> MessageManager.getInstance().createMiyunClassify(name), new ChangeObserver());
    }

    @Override
    public void modifyMiyunClassify(String name, long id) {
        // MessageManager takes the id before the name, the reverse of this method's order.
        run(() -> MessageManager.getInstance().modifyMiyunClassify(id, name), new ChangeObserver());
    }

    @Override
    public void deleteMiyunClassify(long id) {
        run(() -> MessageManager.getInstance().deleteMiyunClassify(id), new ChangeObserver());
    }

    @Override
    public void destory() {
        // clear disposes every pending request but leaves the container usable, so calls made
        // afterwards still run and are tracked.
        requests.clear();
    }

    /**
     * "success" reloads the folders (which ends the loading state); any other answer is the
     * server's reason, shown as a toast.
     */
    private class ChangeObserver extends ApiObserver<String> {
        @Override
        public void onNext(String result) {
            // The match is exact and case-sensitive; on success the loading state stays on until
            // the reload's observer ends it.
            if ("success".equals(result)) {
                queryMiyunClassify();
            } else {
                view.showLoading(false);
                view.getIBase().showToast(result);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.w(TAG, "change folder failed:" + e.getMessage());
            view.showLoading(false);
            view.getIBase().showToast(R.string.net_err_op_failed);
        }
    }
}
