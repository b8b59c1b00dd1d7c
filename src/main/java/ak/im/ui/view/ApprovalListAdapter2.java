/*
 * Shows approval-notice chat messages as rows in a RecyclerView, each built from the message's
 * ApprovalNoticeInfo and the workflow definition looked up by its define id. A row gets a title
 * made from the author's nickname and the workflow name, a time, a type icon, and either action
 * buttons (status "processing") or a status text (any other status). The notice's data map is
 * shown in a nested list whose clicks and long clicks are passed on to the row itself. Listeners
 * are stored through the setters and attached only while a row binds, so rows that bound earlier
 * keep the old ones until they bind again. Tags carry the data that listeners read back: the root
 * holds the ChatMessage and both buttons hold the ApprovalNoticeInfo.
 */
package ak.im.ui.view;

import ak.im.module.BaseWorkflow;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.CircleImageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ak.im.event.MessageReadEvent;
import ak.im.R;

public class ApprovalListAdapter2 extends RecyclerView.Adapter {
    private Context context;
    /**
     * State shared across the adapter, not owned by any row: each bind, and each pass of
     * deleteItemById, overwrites it with the notice it last touched.
     */
    private IMMessage.ApprovalNoticeInfo approvalInfo;
    /**
     * Starts as an empty list, so refreshData copies incoming items into it rather than keeping
     * the caller's list, and later changes to that list are not seen here.
     */
    private List<ChatMessage> mItems = new ArrayList<>();
    private View.OnClickListener clickListener;
    private View.OnClickListener agreeClickListener;
    private View.OnClickListener rejectClickListener;
    private View.OnLongClickListener longClickListener;
    public ApprovalListAdapter2(Context context, List<ChatMessage> items){
        this.context = context;
        refreshData(items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false lets the row take the parent's
        // layout params without being added to it twice.
        return new ApprovalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_approval_notification,parent,false));
    }



    public static class ApprovalViewHolder extends RecyclerView.ViewHolder{

        View root;
        RoundImageView typeIcon;
        TextView typeName,timeView;
        CircleImageView avatarView;
        TextView nameView,statusView;
        RecyclerView detailList;
        /**
         * This section is made visible only for the "processing" status and is hidden in every
         * other case, including when no workflow is found.
         */
        ConstraintLayout layout;
        Button agreeButton, rejectButton;
        ApprovalViewHolder(View itemView){
            super(itemView);
            root = itemView;
            typeIcon = itemView.findViewById(R.id.ivApprovalType);
            typeName = itemView.findViewById(R.id.tvApprovalTypeName);
            timeView = itemView.findViewById(R.id.tvNoticeTime);
            avatarView = itemView.findViewById(R.id.ivApplyAvatar);
            nameView = itemView.findViewById(R.id.tvApprovalName);
            detailList = itemView.findViewById(R.id.rvApprovalDetails);
            layout = itemView.findViewById(R.id.layoutApproval);
            agreeButton = itemView.findViewById(R.id.btnAgree);
            rejectButton = itemView.findViewById(R.id.btnReject);
            statusView = itemView.findViewById(R.id.tvStatus);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ApprovalViewHolder viewHolder = (ApprovalViewHolder)holder;
        final ChatMessage message = mItems.get(position);
        new com.google.gson.Gson();
        approvalInfo = message.getApprovalNoticeInfo();
        // The avatar loads before the workflow check, so a row whose workflow definition is
        // unknown still shows the author's avatar.
        GlideImageManager.getInstance().displayUserAvatar(message.getApprovalNoticeInfo().getAuthor(),viewHolder.avatarView);
        BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(approvalInfo.getWorkflowdefineid());
        // When the workflow definition is not found, binding stops after the avatar. Text is
        // cleared, the action buttons are hidden and the tags point at this row's notice.
        if (workflow == null) {
            viewHolder.nameView.setText("");
            viewHolder.typeName.setText("");
            viewHolder.statusView.setText("");
            viewHolder.layout.setVisibility(View.GONE);
            viewHolder.root.setTag(message);
            viewHolder.agreeButton.setTag(approvalInfo);
            viewHolder.rejectButton.setTag(approvalInfo);
            return;
        }
        String typeNameStr = workflow.getName();
        // When the author can't be resolved, the nickname stays "" and the title is still
        // formatted. For example, an unknown author and workflow "Leave" pass "" and "Leave" into
        // the two slots of workflow_list_title.
        User author = UserManager.getInstance().getUserInfoByName(approvalInfo.getAuthor(), false,false);
        String authorDisplayName = "";
        if(author!=null){
            authorDisplayName = author.getNickName();
        }
        String title = String.format(ResourceUtils.getString(context, R.string.workflow_list_title), authorDisplayName, typeNameStr);
        viewHolder.nameView.setText(title);
        viewHolder.timeView.setText(DateUtils.getDisplayTime(context,message.getTimestamp()));
        viewHolder.typeName.setText(typeNameStr);

        GlideImageManager.getInstance().displayImage(workflow.getIconUrl(), R.drawable.ic_workspace_selected, viewHolder.typeIcon);
        // For "processing", a doc-approval-and-signature workflow shows one sign button and hides
        // reject. Other workflows show agree plus reject. The status text is hidden, because the
        // buttons stand in for it.
        switch(approvalInfo.getStatus()){
            case "processing":
                viewHolder.layout.setVisibility(View.VISIBLE);
                if(workflow.isDocApprovalAndSignature()){
                    viewHolder.agreeButton.setText(R.string.sign_and_authorize);
                    viewHolder.rejectButton.setVisibility(View.GONE);
                }else{
                    viewHolder.agreeButton.setText(ResourceUtils.getString(context, R.string.approval_agree));
                    viewHolder.rejectButton.setVisibility(View.VISIBLE);
                }
                viewHolder.statusView.setVisibility(View.GONE);
                break;
            default:
                viewHolder.layout.setVisibility(View.GONE);
                viewHolder.statusView.setVisibility(View.VISIBLE);
                String author1  = approvalInfo.getAuthor();
                String operator = approvalInfo.getOperator();
                setStatusText(viewHolder.statusView, approvalInfo.getStatus(), author1, operator);
                break;
        }
        // A new layout manager and a new ApprovalListDetailsAdapter are created on every bind, so
        // the nested list always reflects this row's data, even on a recycled holder.
        viewHolder.detailList.setLayoutManager(new LinearLayoutManager(context));
        String workflowId = approvalInfo.getWorkflowdefineid();
        // The notice data is cast to Gson's LinkedTreeMap, the map type Gson builds for untyped
        // JSON objects. Data of any other type throws ClassCastException here.
        LinkedTreeMap approvalMap = (LinkedTreeMap)approvalInfo.getData();
        ApprovalListDetailsAdapter adapter = new ApprovalListDetailsAdapter(context, approvalMap, workflowId);
        viewHolder.detailList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Clicks inside the nested list are redirected to the row root, so they reach
        // clickListener and longClickListener with the root's ChatMessage tag, just as a tap on
        // the row would.
        adapter.setClickListener((v)->{
            performContentClick(viewHolder, v);
        });
        adapter.setContentOnLongClickListener((v)->{
            return performContentLongClick(viewHolder, v);
        });
        // Tags are refreshed on every bind because holders are recycled. Without this, a listener
        // could read a different row's message or notice.
        viewHolder.root.setTag(message);
        viewHolder.root.setOnLongClickListener(this.longClickListener);
        viewHolder.agreeButton.setTag(approvalInfo);
        viewHolder.rejectButton.setTag(approvalInfo);
        viewHolder.root.setOnClickListener(clickListener);
        viewHolder.agreeButton.setOnClickListener(agreeClickListener);
        viewHolder.rejectButton.setOnClickListener(rejectClickListener);
        // Binding an unread received message marks it read and posts MessageReadEvent. Showing the
        // row therefore counts as reading it. getReadStatus() is expected to be non-null here.
        if (("recv_message".equals(message.getDir())) && message.getReadStatus().equals("unread")) {
            message.setReadStatus("read");
            EventBus.getDefault().post(new MessageReadEvent(message));
        }

    }

    /**
     * performClick runs whatever OnClickListener the root currently has, which is the
     * clickListener attached in onBindViewHolder.
     */
    private static void performContentClick(ApprovalViewHolder holder, View v){
        holder.root.performClick();
    }

    private static boolean performContentLongClick(ApprovalViewHolder holder, View v){
        // The result is passed back so the nested list reports the long click as consumed exactly
        // when the root's listener consumed it.
        return holder.root.performLongClick();
    }

    @Override
    public int getItemCount() {
        // Guards against mItems being null, which can happen after addData adopts a null list
        // while mItems is null.
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * A null list is ignored with a warning and the current rows stay. Otherwise the contents are
     * replaced in place and the whole list is redrawn.
     */
    public void refreshData(List<ChatMessage> items){
        if(items==null){
            Log.w("ApprovalListAdapter","ApprovalList is null cancel update");
            return;
        }
        if(mItems == null){
            mItems = items;
        }else{
            mItems.clear();
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }


    public void setClickListener(View.OnClickListener clickListener, View.OnClickListener agreeClickListener, View.OnClickListener rejectClickListener) {
        this.clickListener = clickListener;
        this.agreeClickListener = agreeClickListener;
        this.rejectClickListener = rejectClickListener;
    }

    /**
     * Appends items and redraws the whole list. If mItems is null, the caller's list is adopted
     * directly rather than copied.
     */
    public void addData(List<ChatMessage> items){
        if(mItems == null){
            mItems = items;
            notifyDataSetChanged();
        }else{
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }
    /**
     * Matches on getWorkflowid, not the workflow define id used when binding. After a removal, i
     * is stepped back so the item that moved into slot i is checked too. For example, with ids [a,
     * b, b, c] and id b, both b rows go.
     */
    public void deleteItemById(String id){
        for(int i=0;i<mItems.size();i++){
            approvalInfo = mItems.get(i).getApprovalNoticeInfo();
            if(TextUtils.equals(approvalInfo.getWorkflowid(), id)){
                mItems.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * Removes rows whose sequence number compares equal to seqNO, telling RecyclerView each
     * removed position.
     */
    public void deleteItemBySeqNO(Long seqNO){
        for(int i=0;i<mItems.size();i++){
            if(seqNO==mItems.get(i).getmSeqNO()){
                mItems.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * 设置view 的返回文本
     *
     * @param statusView
     * @param status
     * @param author
     * @param operator
     */
    private void setStatusText(TextView statusView, String status, String author, String operator) {
        // Fills statusView for finished notices. Any status other than the three cases leaves the
        // text as it was, which on a recycled holder is the previous row's text.
        switch (status) {
            case "rejected":
                statusView.setText(ResourceUtils.getString(context, R.string.approval_notification_rejected));
                break;
            case "accepted":
                // "accepted" picks the self-agreed text when the notice author is the logged-in
                // user, and the copied-to text otherwise.
                String currentUserName = UserManager.getInstance().getUserMe().getName();
                if(author.equals(currentUserName)){
                    statusView.setText(ResourceUtils.getString(context, R.string.aapproval_notification_list_agreed));
                }else{
                    statusView.setText(ResourceUtils.getString(context, R.string.approval_notification_list_agreed_cc));
                }
                break;
            case "someone_accepted": {
                String displayName = "";
                // An unresolvable operator gives an empty name in the "someone agreed" string
                // rather than skipping the text.
                User operatorUser = UserManager.getInstance().getUserInfoByName(operator, false,false);
                if (operatorUser != null) {
                    displayName = operatorUser.getNickName();
                }
                statusView.setText(ResourceUtils.getString(statusView.getContext(), R.string.approval_notification_hint_so_agreed, displayName));
                break;
            }

        }
    }

    /**
     * Each setter only stores the listener. It reaches the views when rows bind next, so call
     * notifyDataSetChanged if rows are already on screen.
     */
    public void setClickListener(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }
    public void setContentOnLongClickListener(View.OnLongClickListener longClickListener){
        this.longClickListener = longClickListener;
    }
    public void setOnAgreeClickListener(View.OnClickListener clickListener){
        this.agreeClickListener = clickListener;
    }
    public void setOnRejectCLickListener(View.OnClickListener clickListener){
        this.rejectClickListener = clickListener;
    }
}
