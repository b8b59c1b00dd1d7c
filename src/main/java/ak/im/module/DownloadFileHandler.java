/*
 * Android Handler that receives download messages whose obj is a DownloadInfo and routes each one
 * to one of three sinks, depending on how the handler was built. On the attachment manager screen
 * it updates that screen's row views directly. When a DownloadFileListener was given, it goes only
 * to that listener. Otherwise it posts TransferProgress events on the event bus and passes the
 * DownloadInfo to every registered AttachmentDownloadView's adapter. msg.what 2 carries progress,
 * 3 reports success and 5 failure, and 4 is forwarded as an event only. Messages whose
 * DownloadInfo id differs from the handler's tag are dropped.
 */
package ak.im.module;

import ak.im.R;
import ak.im.event.TransferProgress;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.AttachFileManageAdapter;
import ak.im.ui.view.MessageListAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.presenter.view.AttachmentDownloadView;

import ak.im.listener.DownloadFileListener;

import java.util.ArrayList;

public class DownloadFileHandler extends Handler {
    private static final String TAG = "DownloadFileHandler";
    /**
     * Only messages whose DownloadInfo unique id equals this tag are handled.
     */
    String tag;
    private Activity mActivity;
    private DownloadFileListener listener = null;

    /**
     * Views fed in the event-bus branch; created by registerView or by the view constructor, and
     * null until then.
     */
    private ArrayList<AttachmentDownloadView> mViews;

    public DownloadFileHandler(String msgTag, Activity activity) {
        tag = msgTag;
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj is expected to be a DownloadInfo; a null obj or a different id ends handling
        // before any view is touched.
        DownloadInfo downloadInfo = (DownloadInfo) msg.obj;
        Log.debug(TAG, "lwxdownload activity " + (null == mActivity ? "null" : mActivity.getLocalClassName()));
        if (downloadInfo == null || !tag.equals(downloadInfo.getUniID())) return;
        // The attachment manager screen updates its own list rows directly
        if (mActivity instanceof AttachManageActivity) {
            // The row is looked up by the download's position; when no holder comes back for it,
            // the message changes nothing.
            AttachFileManageAdapter.ViewHolder viewHolder = ((AttachManageActivity) mActivity).getViewHolderByPos(downloadInfo.getPos());
            if (viewHolder != null) {
                if (2 == msg.what) {
                    viewHolder.getProgressBar().setVisibility(View.VISIBLE);
                    viewHolder.getProgressShow().setVisibility(View.VISIBLE);
                    // Percent is current over total times 100, truncated to an int; for example
                    // 512 of 2048 bytes gives 25.
                    int progress = (int) ((downloadInfo.getCurrentProgerss() / (float) downloadInfo.getTotal()) * 100);
                    viewHolder.getProgressBar().setProgress(progress);
                    viewHolder.getProgressShow().setText(progress + "%");
                    viewHolder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.downloading));
                    viewHolder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.main_green));
                } else if (3 == msg.what) {
                    viewHolder.getProgressBar().setVisibility(View.GONE);
                    viewHolder.getProgressShow().setVisibility(View.GONE);
                    viewHolder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.file_downloaded));
                    viewHolder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.main_green));
                } else if (5 == msg.what) {
                    viewHolder.getProgressBar().setVisibility(View.GONE);
                    viewHolder.getProgressShow().setVisibility(View.GONE);
                    viewHolder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.file_undownload));
                    viewHolder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.red));
                }
            }
        } else {
            // A listener from the three-argument constructor takes codes 2, 3 and 5 and then
            // returns, so no event is posted and no registered view is updated; code 4 reaches it
            // as nothing.
            if (null != listener) {
                if (2 == msg.what) {
                    listener.onRecvProgress(downloadInfo.getCurrentProgerss(), downloadInfo.getTotal(), downloadInfo.getUniID());
                } else if (3 == msg.what) {
                    listener.onRecvResult(true, downloadInfo.getUniID(), "");
                } else if (5 == msg.what) {
                    listener.onRecvResult(false, downloadInfo.getUniID(), "");
                }
                return;
            }
            // Progress events carry the counts, while end codes 3, 4 and 5 carry zeros; other
            // codes post no event but still reach the views below.
            if (msg.what == 2) {
                EventBusUtils.sendEvent(new TransferProgress(msg.what, downloadInfo.getCurrentProgerss(), downloadInfo.getTotal(), downloadInfo.getUniID()));
            } else if (msg.what == 3
                    || msg.what == 5
                    || msg.what == 4) {
                EventBusUtils.sendEvent(new TransferProgress(msg.what, 0, 0, downloadInfo.getUniID()));
            }
            if (null == mViews) return;
            // Every registered view's adapter receives the DownloadInfo whatever the code.
            for (AttachmentDownloadView basePresenterView : mViews) {
                MessageListAdapter adapter = basePresenterView.getAdapter();
                if (null != adapter) adapter.updateItemWhenDownloadingFile(downloadInfo);
                else {
                    Log.w(TAG, "download handler is null");
                }
            }
        }
    }

    /**
     * The same view registered twice is held twice; unregisterView removes one occurrence per
     * call.
     */
    public void registerView(AttachmentDownloadView presenterView) {
        if (null == mViews) {
            mViews = new ArrayList<AttachmentDownloadView>(3);
        }
        mViews.add(presenterView);
    }

    public void showFailedDialog(final String des) {
        if (mActivity != null && !mActivity.isFinishing()) {
            // Posted to the UI thread so this can be called from a worker thread; it is skipped
            // when no activity is set or the activity is finishing.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mActivity) {
                        // Activities implementing IBaseActivity show their own alert; any other
                        // activity gets an AKeyDialog whose submit button dismisses it.
                        if (mActivity instanceof IBaseActivity) {
                            ((IBaseActivity) mActivity).showAlertDialog(des, view -> {
                                ((IBaseActivity) mActivity).dismissAlertDialog();
                            });
                        } else {
                            AKeyDialog dialog = new AKeyDialog(mActivity);
                            dialog.setTip(des);
                            dialog.setPositiveButton(ResourceUtils.getString(mActivity, R.string.submit), view -> {
                                dialog.dismiss();
                            });
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    public void unregisterView(AttachmentDownloadView presenterView) {
        if (null == mViews) return;
        mViews.remove(presenterView);
    }

    public DownloadFileHandler(String msgTag, Activity activity, DownloadFileListener listener) {
        tag = msgTag;
        mActivity = activity;
        this.listener = listener;
    }

    /**
     * No activity is kept in this form, so handleMessage always takes the event-bus branch and
     * showFailedDialog does nothing.
     */
    public DownloadFileHandler(String msgTag, AttachmentDownloadView v) {
        tag = msgTag;
        mViews = new ArrayList<AttachmentDownloadView>(3);
        mViews.add(v);
    }
}
