/*
 * Handles the result of one step in a chain of transforms described by a shared TransformGroup.
 * After a success, if remaining is above zero it asks the main activity to run the next step with
 * remaining minus one. At zero it refreshes the session fragment and shows a success toast on the
 * UI thread. A failure shows a failure toast on the UI thread and starts no further step.
 */
package ak.im.ui.activity;

import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import ak.im.R;

import ak.im.listener.TransformCallback;

class TransformResultListener implements TransformCallback {
    final TransformGroup group;

    TransformResultListener(TransformGroup group) {
        this.group = group;
    }
    @Override
    public void onFailed() {
        Log.debug("MainActivity", "lwxt onFailed");
        group.mainActivity.runOnUiThread(this::showFailedToast);
    }

    private void showFailedToast(){
        group.mainActivity.getIBaseActivity().showToast(ResourceUtils.getString(group.mainActivity.activityContext2, R.string.transform_failed));
    }
    @Override
    public void onSuccess() {
        Log.debug("MainActivity", "lwxt onSuccess");
        if(group.remaining > 0)
            group.mainActivity.recoverSingleTransform(group.json,group.items,group.remaining - 1);
        else {
            group.mainActivity.runOnUiThread(this::showSuccessToast);
        }
    }
    private void showSuccessToast(){
        group.mainActivity.refreshSessionFragment("transform-check");
        group.mainActivity.getIBaseActivity().showToast(ResourceUtils.getString(group.mainActivity.activityContext2, R.string.new_transform_8));
    }
}
