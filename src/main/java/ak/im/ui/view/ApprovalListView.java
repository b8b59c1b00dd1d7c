/*
 * Callbacks through which an approval list screen receives its load status, its first and later
 * rows, refresh requests and the host activity.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalListBean;
import ak.im.ui.activity.IBaseActivity;

import java.util.List;

public interface ApprovalListView {
    void setLoadStatus(int status);
    void addData(List<ApprovalListBean.WorkflowlistBean> list);
    void initAdapter(List<ApprovalListBean.WorkflowlistBean> list);
    void notifyDataSetChanged();
    IBaseActivity getIBaseActivity();
}
