/*
 * Callbacks a chat-message selection screen offers to the code that drives it. The driver hands it
 * the message list and a map of selected items keyed by string, then reports selection counts,
 * deletions, titles, toasts, load state and broadcasts back through it. As an AutoDisposeView, it
 * also supplies, on the main thread, a converter that binds subscriptions to its lifecycle.
 */
package app.presenter.view;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.AutoDisposeView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.uber.autodispose.AutoDisposeConverter;

public interface ChatSelectView extends AutoDisposeView {
    @Override
    @MainThread
    @NotNull
    <X> AutoDisposeConverter<X> bindAutoDispose();

    public void onlyRefreshSelectView();

    public void refreshIsNeedSelect(boolean isNeedSelect);

    public void refreshMiyunClassifyTitle(long messageSize);

    public void refreshViewAfterDeleteFiles();


    public void refreshViewAfterSelectItem(int selectType, int selectedSize);
    public String getInputtedKeyword();

    public void initAdapter(@NonNull List<ChatMessage> chatList, HashMap<String, ChatMessage> selectedItems);

    public void notifyDataSetChanged();

    public void sendBroadcast(String Action, String key, ArrayList<String> pathList);

    public IBaseActivity getIBase();
    public void showToast(int coupon_has_been_used);

    void showToast(String msg_delete_item_not_exist);

    void showLoading(boolean isShow);

    void setLoadStatus(int visible, String text);
}
