/*
 * Sends the current user's label list to the server as a public-info update, using field key 23
 * and a progress dialog. A return code of 0 stores the labels on the local user, posts a
 * UserHolder event and tells the view it succeeded. Errors and non-zero codes show a failure
 * toast, using the server description when there is one.
 */
package app.presenter;

import ak.im.module.AKStrException;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import app.presenter.contract.UserLabelContract;

import ak.im.event.UserHolder;

import java.util.HashMap;
import java.util.Map;

import app.network.NetworkUtils;

import ak.im.net.ApiObserver;

import ak.im.R;

import io.reactivex.schedulers.Schedulers;

import app.presenter.view.UpdateView;

public class UserLabelPresenter implements UserLabelContract {
    private UpdateView view;
    public UserLabelPresenter(UpdateView view){
        // Rejecting a null view here lets every later view.getIBase() call assume a view exists.
        if(view == null)
            throw new AKStrException("null params");
        this.view = view;
    }
    @Override
    public void updateLabel(JSONArray labels) {
        // With no network, only a toast is shown: no dialog appears and no request is sent.
        if (!NetworkUtils.isNetWorkAvailable()) {
            view.getIBase().showToast(R.string.check_connection);
            return;
        }
        Map<Integer, Object> map = new HashMap<>();
        // The labels are copied into a new JSONArray and serialised to JSON text, which is stored
        // under key 23 in the field map.
        JSON value = new JSONArray(labels);
        view.getIBase().showPGDialog(R.string.waiting_pls);
        map.put(23, value.toJSONString());
        UserManager.getInstance().updateUserPublicInfoWithRX(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Akeychat.UserPublicSetResponse>() {
                    @Override
                    public void onComplete() {
                        // The dialog is dismissed in onComplete, onError and onNext, so it closes
                        // on every path that reaches this observer.
                        view.getIBase().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.getIBase().dismissPGDialog();
                        view.handleUpdateFailed(e);
                        view.getIBase().showToast(R.string.modify_failed);
                    }

                    @Override
                    public void onNext(Akeychat.UserPublicSetResponse userPublicSetResponse) {
                        view.getIBase().dismissPGDialog();
                        if (userPublicSetResponse != null){
                            // The local user object is changed only after the server reports code
                            // 0, so a rejected update leaves local labels untouched.
                            if(userPublicSetResponse.getResult().getReturnCode()==0){
                                User user = UserManager.getInstance().getUserMe();
                                user.setLabelArray(labels.toJavaList(String.class));
                                EventBusUtils.sendEvent(new UserHolder(user));
                                view.handleUpdateSuccess();
                            }else {
                                // A null response skips both branches and only dismisses the
                                // dialog.
                                if(userPublicSetResponse.getResult().hasDescription()){
                                    view.getIBase().showToast(userPublicSetResponse.getResult().getDescription());
                                }else {
                                    view.getIBase().showToast(R.string.modify_failed);
                                }
                            }
                        }
                    }
                });
    }
}
