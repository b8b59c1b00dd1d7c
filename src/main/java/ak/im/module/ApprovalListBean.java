package ak.im.module;

import java.util.ArrayList;
import java.util.List;

import ak.im.net.BaseResult;

/**
 * Answer of app/workflowlist: one page of the workflows (approvals) of the user.
 */
public class ApprovalListBean extends BaseResult {
    private List<WorkflowlistBean> workflowlist = new ArrayList<>();

    public List<WorkflowlistBean> getWorkflowlist() {
        return workflowlist;
    }

    /**
     * One workflow of the list: who started it, of which definition, its state, when it last
     * changed (ms, as text) and the data filled in (a JSON object).
     */
    public static class WorkflowlistBean {
        private String workflowid;
        private String workflowdefineid;
        private String author;
        private String status;
        private String updateTime;
        private Object data;

        public String getWorkflowid() {
            return workflowid;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public String getAuthor() {
            return author;
        }

        public String getStatus() {
            return status;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public Object getData() {
            return data;
        }
    }
}
