/*
 * Renders an approval workflow as a vertical timeline in a RecyclerView, with one row per
 * operation record. When the last record names a next operator, one extra pending "processing" row
 * is added for that approver. getItemCount decides whether that extra row exists, and
 * onBindViewHolder recognises it by a position equal to the record count and builds a temporary
 * record for it. Each row shows an avatar, a display name, an optional signature image, a coloured
 * status label from applyOperateStyle, a formatted time and the reason. Connector lines are hidden
 * above the first row and below the last one. The docApprovalAndSignature flag only changes the
 * label shown for accepted records.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalDetailsBean;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;
import ak.view.CircleImageView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批流程
 */

public class ApprovalStepAdapter extends RecyclerView.Adapter {
    /**
     * Holds whatever list refreshData last received, by reference; the adapter only reads from it
     * with get and size.
     */
    private List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> opRecords = new ArrayList<>();// 审批记录
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener commentCheckListener;
    private View.OnClickListener avatarClickListener;
    /**
     * When true, an "accept" record is labelled with the signed text instead of the agree text; no
     * other operation code is affected.
     */
    private boolean docApprovalAndSignature = false;    //文件审批，文件签批标识

    public ApprovalStepAdapter(Context context, List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> opRecords, boolean docApprovalAndSignature) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.docApprovalAndSignature = docApprovalAndSignature;
        // Only stores the list, so the list must not be null: getItemCount calls size() on it.
        refreshData(opRecords);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ApprovalStepViewHolder(inflater.inflate(R.layout.item_oprator_step, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ApprovalStepViewHolder holder = (ApprovalStepViewHolder) viewHolder;
        //判断是否是第1个
        if (position == 0) {
            holder.lineTopView.setVisibility(View.GONE);
        } else {
            holder.lineTopView.setVisibility(View.VISIBLE);
        }
        //判断是否是最后一个
        if (position == (getItemCount() - 1)) {
            holder.lineBottomView.setVisibility(View.GONE);
        } else {
            holder.lineBottomView.setVisibility(View.VISIBLE);
        }

        //处于下一个审核人进行特殊处理
        ApprovalDetailsBean.WorkflowBean.OpRecordBean opRecord;
        // Reached only when getItemCount added the extra row, so position - 1 is the last real
        // record. Example: 3 records whose last has nextoperator "u2" give 4 rows, and position 3
        // builds a record with operator "u2", operate "processing" and empty time and reason.
        if (position == opRecords.size()) {
            opRecord = new ApprovalDetailsBean.WorkflowBean.OpRecordBean();
            opRecord.setOperator(opRecords.get(position - 1).getNextoperator());
            opRecord.setNextoperator("");
            opRecord.setOperate("processing");
            opRecord.setReason("");
            opRecord.setOperatetime("");
        } else {
            opRecord = opRecords.get(position);
        }

        //获取用户名称及头像
        GlideImageManager.getInstance().displayUserAvatar(opRecord.getOperator(), holder.avatarView);
        // The lookup may return null; the name then stays empty, while the avatar is still
        // requested by operator name.
        User user = UserManager.getInstance().getUserInfoByName(opRecord.getOperator(), false, false);
        holder.avatarView.setOnClickListener(avatarClickListener);
        // The record is the tag so the avatar click listener can tell which step was tapped; on
        // the pending row this is the temporary record.
        holder.avatarView.setTag(opRecord);

        String userName = "";
        if (user != null) {
            userName = user.getNickName();
            // The current user's own step shows the localized operate_me text instead of the
            // nickname.
            if (TextUtils.equals(UserManager.getInstance().getUserMe().getName(), user.getName())) {
                userName = ResourceUtils.getString(context, R.string.operate_me);
            }
        }
        //添加标题
        if (position == 0) {
            // Only the first row passes the name as the argument of the operate_title format
            // string; later rows show the bare name.
            String title = String.format(ResourceUtils.getString(context, R.string.operate_title), userName);
            holder.operateNameView.setText(title);
        } else {
            holder.operateNameView.setText(userName);
        }

        //签批时加载签名
        String signatureKey = opRecord.getSignatureImgKey();
        // Signature images appear only on records with a key; otherwise the view is hidden so a
        // recycled holder does not keep an old signature.
        if (!TextUtils.isEmpty(signatureKey)) {
            holder.signatureView.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayImage(signatureKey, R.color.image_loading, holder.signatureView);
        } else {
            holder.signatureView.setVisibility(View.GONE);
        }

        //状态栏设置
        applyOperateStyle(opRecord.getOperate(), holder.operateView);

        //设置审批时间
        if (!TextUtils.isEmpty(opRecord.getOperatetime())) {
            // operatetime must be a numeric string, because it is parsed as a long for
            // DateUtils.getMDHM; an empty value, as on the pending row, clears the text instead.
            holder.timeView.setText(DateUtils.getMDHM(Long.parseLong(opRecord.getOperatetime())));
        } else {
            holder.timeView.setText("");
        }

        //审批意见
        holder.reasonView.setText(opRecord.getReason());
    }

    /**
     * Maps an operation code to a label and a text colour. Unknown codes fall into the processing
     * branch and show the under-approval label in yellow, "create" shows no text, and "forward" is
     * labelled like an agreement. The colour comes from the view's context for accept, forward and
     * processing, and from the adapter's context for the rest.
     */
    private void applyOperateStyle(String operate, TextView operateView) {
        int colorId;
        Context colorContext;
        String name;
        Context context = operateView.getContext();
        switch (operate) {
            case "accept":
                colorId = R.color.green_68;
                colorContext = context;
                //是否属于文件签批
                if (docApprovalAndSignature) {
                    name = ResourceUtils.getString(operateView.getContext(), R.string.operate_had_sign);
                } else {
                    name = ResourceUtils.getString(operateView.getContext(), R.string.operate_agree);
                }
                break;
            case "cancel":
                colorId = R.color.gray_99;
                colorContext = this.context;
                name = ResourceUtils.getString(operateView.getContext(), R.string.opeate_undo);
                break;
            case "create":
                colorId = R.color.gray_99;
                colorContext = this.context;
                name = "";
                break;
            case "reject":
                colorId = R.color.red_f4;
                colorContext = this.context;
                name = ResourceUtils.getString(operateView.getContext(), R.string.operate_reject);
                break;
            case "forward":
                colorId = R.color.green_68;
                colorContext = context;
                name = ResourceUtils.getString(operateView.getContext(), R.string.operate_agree);
                break;
            case "processing":
            default:
                colorId = R.color.yellow_64;
                colorContext = context;
                name = ResourceUtils.getString(operateView.getContext(), R.string.under_approval);
                break;
        }

        operateView.setTextColor(ContextCompat.getColor(colorContext, colorId));
        operateView.setText(name);
    }

    @Override
    public int getItemCount() {
        // An empty record list gives zero rows; otherwise the last record's nextoperator decides
        // whether one pending row is appended after the records.
        int count = 0;
        if (opRecords.size() > 0) {
            //存在下一个审核人，需要增加1也下一个审核人信息.
            if (!TextUtils.isEmpty(opRecords.get(opRecords.size() - 1).getNextoperator())) {
                count = opRecords.size() + 1;
            } else {
                count = opRecords.size();
            }
        }
        return count;
    }

    public void initCommentCheckListener(View.OnClickListener itemClickListener) {
        this.commentCheckListener = itemClickListener;
    }

    public boolean isDocApprovalAndSignature() {
        return docApprovalAndSignature;
    }

    public void setDocApprovalAndSignature(boolean docApprovalAndSignature) {
        this.docApprovalAndSignature = docApprovalAndSignature;
    }

    /**
     * Looks up the views of one inflated item_oprator_step row once, so binding does no
     * findViewById calls.
     */
    public static class ApprovalStepViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        CircleImageView avatarView;
        ImageView signatureView;
        TextView operateView;//状态
        TextView operateNameView;//姓名
        TextView timeView;//时间
        TextView reasonView;//原因
        View lineTopView;//顶部连线
        View lineBottomView;

        ApprovalStepViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = itemView.findViewById(R.id.img_apply_avatar);
            signatureView = itemView.findViewById(R.id.ivSignature);
            operateView = itemView.findViewById(R.id.tv_operate);
            operateNameView = itemView.findViewById(R.id.tv_operate_name);
            timeView = itemView.findViewById(R.id.tv_apply_time);
            reasonView = itemView.findViewById(R.id.tv_reason);
            lineTopView = itemView.findViewById(R.id.line_top);
            lineBottomView = itemView.findViewById(R.id.line_bottom);
            lineTopView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            lineBottomView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The listener is attached during binding, so rows already bound keep the old listener until
     * they are bound again.
     */
    public void setAvatarOnClickListenter(View.OnClickListener clickListener) {
        this.avatarClickListener = clickListener;
    }

    public void refreshData(List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> opRecords) {
        // Replaces the reference only; nothing here notifies the adapter, so rows change only once
        // the caller triggers a refresh.
        this.opRecords = opRecords;
    }
}
