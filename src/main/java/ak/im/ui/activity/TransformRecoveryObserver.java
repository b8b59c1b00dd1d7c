package ak.im.ui.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import ak.im.module.ChatMessage;
import ak.im.net.ApiObserver;
import ak.im.sdk.manager.MessageManager;

/**
 * Takes one rebuilt forward task of MainActivity.recoverSingleTransform ({old messages, peers,
 * task name}, or {null} when nothing is left of it): forwards the messages to the peers again,
 * drops the task from the stored table and goes on with the task before it.
 */
class TransformRecoveryObserver extends ApiObserver<Object[]> {
    private final MainActivity activity;
    private final int index;
    private final JSONObject oldTable;
    private final ArrayList<String> tasks;

    TransformRecoveryObserver(MainActivity activity, int index, JSONObject oldTable, ArrayList<String> tasks) {
        this.activity = activity;
        this.index = index;
        this.oldTable = oldTable;
        this.tasks = tasks;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNext(Object[] result) {
        if (result[0] != null) {
            MessageManager.getInstance().newTransform(activity, (ArrayList<ChatMessage>) result[0], null, null,
                    (ArrayList<Object>) result[1], true);
        }
        next();
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        next();
    }

    private void next() {
        oldTable.remove(tasks.get(index));
        MessageManager.getInstance().saveTransformTable(oldTable.toJSONString());
        if (index > 0) activity.recoverSingleTransform(oldTable, tasks, index - 1);
    }
}
