/*
 * Loads message folders for the view and moves chat messages into a chosen folder.
 * queryMiyunClassify runs emitClassifyItems on an io thread. That call fetches folders from the
 * server, or two local defaults, refills the MessageManager cache and then lets the main-thread
 * observer show the tool view. moveItemsToClassify sends the messages' sequence numbers to the
 * server. On success it raises the cached folder's count, then hides loading and the tool view.
 */
package app.presenter;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.asim.protobuf.Akeychat;

import app.presenter.contract.MiYunClassifyContract;

import java.util.ArrayList;
import java.util.List;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import ak.im.res.BroadcastHelper;
import ak.im.R;

import io.reactivex.schedulers.Schedulers;

import app.presenter.view.MiYunClassifyView;

public class MiYunClassifyPresenter implements MiYunClassifyContract {
    private MiYunClassifyView view;
    private IBaseActivity activity;

    private ApiObserver<ArrayList<AsimMiYunClassifyItem>> classifyObserver;
    public MiYunClassifyPresenter(MiYunClassifyView view,String n,IBaseActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    /**
     * This is a blocking server query, reached only from emitClassifyItems on an io thread. A null
     * result builds two defaults: directory 0 and directory 1, both with parent 0 and count 0. A
     * non-null empty list yields an empty result.
     */
    private static ArrayList<AsimMiYunClassifyItem> fetchClassifyItems() {
        Log.i("MiYunManagerInChatActivityImpl","start get classify from server");
        List<Akeychat.MiyunDirectory> miyunDirectoryList = MessageManager.getInstance().queryClassifyFromServer();

        ArrayList<AsimMiYunClassifyItem> classifies = new ArrayList<>();
        if (miyunDirectoryList == null) {
            AsimMiYunClassifyItem cl = new AsimMiYunClassifyItem();
            cl.setDirectoryId(0L).setParentId(0L).setCount(0L)
                    .setName(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.miyun_classify_default));
            classifies.add(cl);

            cl = new AsimMiYunClassifyItem();
            cl.setDirectoryId(1L).setParentId(0L).setCount(0L)
                    .setName(ResourceUtils.getString(BroadcastHelper.getResource(), R.string.miyun_classify_collection));
            classifies.add(cl);

        } else {
            for (Akeychat.MiyunDirectory md : miyunDirectoryList) {
                AsimMiYunClassifyItem c = new AsimMiYunClassifyItem();
                c.setName(md.getName());
                c.setCount(md.getCount());
                c.setDirectoryId(md.getDirectoryId());
                c.setParentId(md.getParentDirectoryId());
                classifies.add(c);
            }
        }
        return classifies;
    }


    static void emitClassifyItems(ObservableEmitter e) throws Exception {
        ArrayList<AsimMiYunClassifyItem> localCls = fetchClassifyItems();
        // Clearing before adding leaves the cache holding exactly the fetched items, with none
        // left from an earlier query.
        MessageManager.getInstance().clearClassifyItems();
        for (AsimMiYunClassifyItem cf : localCls) {
            MessageManager.getInstance().addOneClassifyItem(cf);
        }
        e.onNext(localCls);
        e.onComplete();
    }

    @Override
    public void destory() {
        // The field is null before the first query, and each query replaces it, so only the latest
        // subscription is disposed.
        if (classifyObserver != null) {
            classifyObserver.dispose();
        }
    }

    @Override
    public void moveItemToClassify(long classId, ChatMessage cm) {
        List<ChatMessage> unreadItems = new ArrayList<>();
        unreadItems.add(cm);
        moveItemsToClassify(classId, unreadItems);
    }

    @Override
    public void moveItemsToClassify(long classId, List<ChatMessage> items) {
        // A null or empty list only logs a warning: no loading indicator appears and no request is
        // sent.
        if (items != null && items.size() != 0) {
            view.showLoading(true);
            // Sequence numbers identify the messages; for example, three messages give three
            // numbers, and on success the cached count rises by 3.
            List<Long> msgItems = new ArrayList<>(items.size());
            for (ChatMessage cm : items) {
                msgItems.add(cm.getmSeqNO());
            }
            MessageManager.getInstance().resetMsgsDirectory(classId, msgItems)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean newClassifyId) {

                            // The Boolean is a success flag: true gives the success toast and a
                            // count update, false gives the failure toast.
                            if (newClassifyId) {
                                AsimMiYunClassifyItem itemC = MessageManager.getInstance().getClassifyItem(classId);
                                activity.showToast(R.string.miyun_classify_move_success);
                                if (itemC != null) {
                                    // Changes only the cached folder's count. It goes up by the
                                    // number of messages moved.
                                    itemC.setCount(itemC.getCount() + msgItems.size());
                                }
                            } else {
                                activity.showToast(R.string.miyun_classify_move_fail);
                            }
                            // Loading and the tool view are hidden after either outcome reaches
                            // onNext.
                            view.showLoading(false);
                            view.showToolView(false, null);
                        }
                    });
        } else {
            Log.w("MiYunManagerInChatActivityImpl", "empty list");
        }
    }

    @Override
    public void queryMiyunClassify(ChatMessage item) {
        List<ChatMessage> unreadItems = new ArrayList<>();
        unreadItems.add(item);
        queryMiyunClassify(unreadItems);
    }

    @Override
    public void queryMiyunClassify(final List<ChatMessage> items) {
        // The emitted folder list is not passed to the view here; the tool view gets the messages,
        // while the folders sit in the cache filled by emitClassifyItems.
        classifyObserver = new ApiObserver<ArrayList<AsimMiYunClassifyItem>>() {
            @Override
            public void onNext(ArrayList<AsimMiYunClassifyItem> aVoid) {
                view.showToolView(true,items);
                view.showLoading(false);
            }
        };

        // subscribeOn puts emitClassifyItems on an io thread, and observeOn delivers onNext on the
        // main thread; the order of the two operators does not change this.
        Observable.<ArrayList<AsimMiYunClassifyItem>>create(e -> emitClassifyItems(e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(classifyObserver);
    }
}
