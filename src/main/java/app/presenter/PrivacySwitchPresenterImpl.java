/*
 * Turns on the public privacy switch for the current user and reports the result to the view. The
 * work runs on an io thread and the result comes back on the main thread; a new request first
 * disposes the previous observer. If the switch is already on locally, success is reported at once
 * without a server call. Otherwise the local flag is set first, the server call is made with the
 * given key, and the flag is set back to false when the call does not return "success".
 */
package app.presenter;

import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.text.TextUtils;

import app.presenter.contract.PrivacySwitchPresenter;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.R;

import app.presenter.view.PrivacySwitchView;

public class PrivacySwitchPresenterImpl implements PrivacySwitchPresenter{
    /**
     * Observer of the last switch request; replaced on each call and disposed by unSubscriber.
     */
    private ApiObserver subscription;

    private PrivacySwitchView view;

    public PrivacySwitchPresenterImpl(PrivacySwitchView view) {
        this.view = view;
    }
    @Override
    public void destroy() {
        // Closes the hint dialog and stops the pending result from reaching the view.
        view.dimissHintDialog();
        unSubscriber();
    }

    @Override
    public void openPrivatePrivacySwitch(final String key) {
        unSubscriber();
        subscription=new ApiObserver<String>() {
            @Override
            public void onNext(String s) {
                // Only "success" flips the switch in the view; an empty result shows a generic
                // message, any other result is shown as is.
                if ("success".equals(s)){
                    view.switchView();
                }else{
                    if (TextUtils.isEmpty(s))
                        view.showToastMessage(StringUtils.getStrByResId(R.string.unknow_error_open_failed));
                    else
                        view.showToastMessage(s);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.w("IAddressBookActivityPresenterImpl","");            }


            @Override
            public void onComplete() {
            }
        };
        Observable.create(x -> {
                if(AccountManager2.getInstance().getPublicSwitch()){
                    x.onNext("success");
                    x.onComplete();
                    return;
                }
                // Set before the server call; only on "success" is the switch also recorded under
                // "public_switch", otherwise the local flag is reverted.
                AccountManager2.getInstance().setPublicSwitch(true);
                String ret = UserManager.getInstance().setMyPropertiesToServer(key);
                if("success".equals(ret))
                    ManagerRegistry.Companion.getInstance().setPrivacySwitch(true, "public_switch");
                else
                    AccountManager2.getInstance().setPublicSwitch(false);
                x.onNext(ret);
                x.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscription);
    }
    @Override
    public void unSubscriber(){
        if(subscription!=null&&!subscription.isDisposed()){
            subscription.dispose();
        }
    }
}
