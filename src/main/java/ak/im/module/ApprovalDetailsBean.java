package ak.im.module;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ak.im.net.BaseResult;

/**
 * Answer of app/workflowquery (and app/workflowcreatorprocess): one workflow in full.
 */
public class ApprovalDetailsBean extends BaseResult {
    private WorkflowBean<Object> workflow;

    public WorkflowBean<Object> getWorkflow() {
        return workflow;
    }

    /**
     * A workflow: its definition, who started it, its title and state, the data filled in (T,
     * a JSON object as Gson reads it) and what each approver did (opRecord).
     */
    public static class WorkflowBean<T> {
        private String workflowid;
        private String workflowdefineid;
        private String author;
        private String approvalTitle;
        private String status;
        private String templateType;
        @SerializedName("is_61suo")
        private boolean is61Suo;
        private T data;
        private List<OpRecordBean> opRecord = new ArrayList<>();

        public String getWorkflowid() {
            return workflowid;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public String getAuthor() {
            return author;
        }

        public String getApprovalTitle() {
            return approvalTitle;
        }

        /**
         * "processing", "passed", "rejected" or "canceled".
         */
        public String getStatus() {
            return status;
        }

        public String getTemplateType() {
            return templateType;
        }

        /**
         * A workflow of the approval chain of an institute, whose approvers are chosen by level.
         */
        public boolean is61Suo() {
            return is61Suo;
        }

        public T getData() {
            return data;
        }

        public List<OpRecordBean> getOpRecord() {
            return opRecord;
        }

        /**
         * One step of the workflow: who did what (operate), when, why, who comes next, and the key of
         * the operator's signature image when the step was signed.
         */
        public static class OpRecordBean {
            private String operator;
            private String nextoperator;
            private String operate;
            private String reason;
            private String operatetime;
            private String signatureImgKey;

            public String getOperator() {
                return operator;
            }

            public void setOperator(String operator) {
                this.operator = operator;
            }

            public String getNextoperator() {
                return nextoperator;
            }

            public void setNextoperator(String nextoperator) {
                this.nextoperator = nextoperator;
            }

            public String getOperate() {
                return operate;
            }

            public void setOperate(String operate) {
                this.operate = operate;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }

            public String getOperatetime() {
                return operatetime;
            }

            public void setOperatetime(String operatetime) {
                this.operatetime = operatetime;
            }

            public String getSignatureImgKey() {
                return signatureImgKey;
            }
        }
    }
}
