/*
 * Shows a paged list of approval workflows in a RecyclerView, with one extra footer row at the end
 * that reports the loading state. After refreshData or addData on a non-empty list, the backing
 * list ends with the shared footerItem sentinel, and the last position is rendered as the footer
 * type. refreshData replaces the content and addData appends a page by taking the footer off,
 * appending and putting it back. notifyLoadStatusChanged rebinds only the footer. Each workflow
 * row builds a nested ApprovalListDetailsAdapter for its form fields and forwards taps in that
 * nested list to the row's own click listener.
 */
package ak.im.ui.view;

import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import ak.im.R;

import java.util.List;

public class ApprovalListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ApprovalListAdapter";
    /**
     * After the first refreshData or addData this is the caller's own list object, not a copy, so
     * the footer and later changes made here also show in the caller's list.
     */
    private List<ApprovalListBean.WorkflowlistBean> items;
    private LayoutInflater inflater;
    /**
     * Footer state read in onBindViewHolder: -1 shows blank text, 1 the loading text and 2 the
     * complete text; any other value leaves the footer's previous text in place.
     */
    private int loadStatus = -1;
    /**
     * Placeholder bean appended as the footer row. addData finds it by identity, so the same
     * instance is reused once it has been created.
     */
    private ApprovalListBean.WorkflowlistBean footerItem;
    /**
     * Compared with each workflow's author in bindStatus to choose between the two processing
     * labels.
     */
    private String currentUser;
    private Context context;
    /**
     * Set by setClickListener and attached to every workflow row; the row's tag holds its bean, so
     * the listener can read the workflow from the clicked view.
     */
    private View.OnClickListener clickListener;

    public ApprovalListAdapter(Context context, String currentUser, List<ApprovalListBean.WorkflowlistBean> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.currentUser = currentUser;
        refreshData(items);
    }

    /**
     * Appends the footer only when the list has rows and its last element is not null. On an empty
     * list nothing is added, so getItemCount stays 0 and no footer is shown. The sentinel is
     * created on first use even when it is not added.
     */
    private void addFooter() {
        if (null == footerItem) {
            footerItem = new ApprovalListBean.WorkflowlistBean();
        }
        if (0 == items.size()) {
            Log.w(TAG, "empty do not add footer");
            return;
        } else if (null == items.get(items.size() - 1)) {
            Log.w(TAG, "had bottom do not add repeat");
            return;
        }
        items.add(footerItem);
    }

    /**
     * Ignores the tapped view and clicks the outer row instead, so a tap inside the nested details
     * list reaches clickListener with the row's bean as the tag.
     */
    private static void triggerItemClick(ApprovalListAdapter.ItemViewHolder holder, View view) {
        holder.itemView.performClick();
    }

    /**
     * Maps a status string to a colour and a label. status must not be null, because switching on
     * a null string throws. An unknown status is shown as the raw string and keeps whatever colour
     * the recycled view already had. A processing workflow that another user started waits for the
     * current user's approval.
     */
    private void bindStatus(String status, String author, TextView statusText) {
        Context context = statusText.getContext();
        String state = status;
        switch (status) {
            case "canceled":
                statusText.setTextColor(ContextCompat.getColor(this.context, R.color.gray_99));
                state = ResourceUtils.getString(statusText.getContext(), R.string.workflow_list_withdraw);
                break;
            case "processing":
                statusText.setTextColor(ContextCompat.getColor(context, R.color.yellow_64));
                if (!TextUtils.equals(currentUser, author)) {
                    state = ResourceUtils.getString(context, R.string.workflow_list_wait_my_approval);
                } else {
                    state = ResourceUtils.getString(context, R.string.workflow_list_wait_for_approval);
                }
                break;
            case "accepted":
                statusText.setTextColor(ContextCompat.getColor(context, R.color.green_68));
                state = ResourceUtils.getString(statusText.getContext(), R.string.workflow_list_accepted);
                break;
            case "rejected":
                statusText.setTextColor(ContextCompat.getColor(this.context, R.color.red_f4));
                state = ResourceUtils.getString(statusText.getContext(), R.string.workflow_list_reject);
                break;

        }
        statusText.setText(state);
    }

    /**
     * The first call adopts the caller's list itself, so that list must be mutable because the
     * footer is added to it. Later calls strip the footer when one is held, append, add the footer
     * back and announce the rows from the old end on. With 10 items plus the footer, index 10 is
     * removed, the new items start at index 10, and row 9 is rebound.
     */
    public void addData(List<ApprovalListBean.WorkflowlistBean> items) {
        if (null == items) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        if (null == this.items) {
            this.items = items;
            addFooter();
            notifyDataSetChanged();
        } else {
            // This is the footer's index when a footer is present. Otherwise the increment below
            // turns it into the old size, which is the first index of the new rows.
            int lastIndexItem = getItemCount() - 1;
            if (lastIndexItem >= 0 && footerItem == this.items.get(lastIndexItem)) {
                this.items.remove(lastIndexItem);
                notifyItemRemoved(lastIndexItem);
                notifyItemChanged(lastIndexItem - 1);
            } else {
                lastIndexItem++;
            }
            this.items.addAll(items);
            // The footer goes back on only if the merged list is non-empty, and the inserted range
            // announced below includes it.
            addFooter();
            notifyItemRangeInserted(lastIndexItem, getItemCount() - lastIndexItem);
        }
    }

    /**
     * Compares each row's workflow id with id and notifies every removal at the index where it
     * happened.
     */
    public void deleteItemById (String id) {
        for(int i = 0; i <items.size(); i++) {
            if (TextUtils.equals(items.get(i).getWorkflowid(), id)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer, type 2, and every other position is a workflow row,
        // type 1. onCreateViewHolder and onBindViewHolder both branch on these two values.
        return position == getItemCount() - 1 ? 2 : 1;
    }

    public void notifyLoadStatusChanged(int status) {
        this.loadStatus = status;
        // Rebinds only the last position, which holds the footer, so the other rows are not
        // redrawn.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (1 == type) {
            ItemViewHolder realHolder = (ItemViewHolder) holder;
            ApprovalListBean.WorkflowlistBean listItem = items.get(position);
            //头像显示，应该是当事人的头像
            GlideImageManager.getInstance().displayUserAvatar(listItem.getAuthor(), ((ItemViewHolder) holder).avatar);

            // The workflow definition id selects the definition whose name goes into the title; an
            // unknown id leaves the name empty.
            BaseWorkflow baseWorkflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(listItem.getWorkflowdefineid());
            String workflowName = "";
            if (null != baseWorkflow) {
                workflowName = baseWorkflow.getName();
            }
            User user = UserManager.getInstance().getUserInfoByName(listItem.getAuthor(), false, false);
            String nickName = "";
            if (null != user) {
                nickName = user.getNickName();
            }
            // The title format takes the author's nickname first and the workflow name second;
            // either one is an empty string when its lookup finds nothing.
            String operate = String.format(ResourceUtils.getString(context, R.string.workflow_list_title), nickName,
                    workflowName);
            realHolder.operateText.setText(operate);
            realHolder.applyTimeText.setText(DateUtils.getDisplayTime(context, listItem.getUpdateTime()));

            String condition = listItem.getStatus();
            bindStatus(condition, listItem.getAuthor(), ((ItemViewHolder) holder).statusText);

            RecyclerView detailsView = realHolder.detailsList;
            // A new layout manager and a new details adapter are created on every bind, so a
            // recycled row never keeps the previous workflow's fields.
            detailsView.setLayoutManager(new LinearLayoutManager(context));
            String workflowId = items.get(position).getWorkflowdefineid();
            // The form data must be a Gson LinkedTreeMap; any other type throws ClassCastException
            // at this cast.
            LinkedTreeMap detailsData = (LinkedTreeMap) items.get(position).getData();
            ApprovalListDetailsAdapter detailsAdapter;
            detailsAdapter = new ApprovalListDetailsAdapter(context, detailsData, workflowId);

            detailsView.setAdapter(detailsAdapter);
            detailsAdapter.notifyDataSetChanged();
            detailsAdapter.setClickListener(view -> { triggerItemClick(realHolder, view);});
            // Storing the bean as the tag lets clickListener identify which workflow was tapped.
            realHolder.itemView.setTag(listItem);
            realHolder.itemView.setOnClickListener(clickListener);
        } else {
            FooterViewHolder realHolder = (FooterViewHolder) holder;
            // Status values other than -1, 1 and 2 leave the footer text unchanged.
            if (-1 == loadStatus) {
                realHolder.footerText.setText("");
            } else if (1 == loadStatus) {
                realHolder.footerText.setText(ResourceUtils.getString(context, R.string.loading));
            } else if (2 == loadStatus) {
                realHolder.footerText.setText(ResourceUtils.getString(context, R.string.load_complete));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (1 == viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.item_oa_approval, parent, false));
        } else {
            // The footer is inflated without a parent, so the layout parameters of its root
            // element are not applied.
            return new FooterViewHolder(inflater.inflate(R.layout.recycler_view_footer, null));
        }
    }


    /**
     * Replaces all rows. The first call adopts the given list; later calls clear the held list,
     * dropping the old footer, and copy the new elements in before addFooter adds it back. Null
     * input is ignored and keeps the current rows.
     */
    public void refreshData(List<ApprovalListBean.WorkflowlistBean> approvalList) {
        if (null == approvalList) {
            Log.w(TAG, "ApprovalList is null cancel update");
            return;
        }
        if (null == items) {
            items = approvalList;
        } else {
            items.clear();
            items.addAll(approvalList);
        }
        addFooter();
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks up the avatar, title, time, status and nested details views of one workflow row once,
     * so binding does not search the layout again; itemView holds the same view as the inherited
     * field.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        CircleImageView avatar;
        TextView operateText;
        TextView applyTimeText;
        RecyclerView detailsList;
        TextView statusText;


        ItemViewHolder(View view) {
            super(view);
            itemView = view;
            avatar = (CircleImageView) view.findViewById(R.id.img_apply_avatar);
            operateText = (TextView) view.findViewById(R.id.tv_operate);
            applyTimeText = (TextView) view.findViewById(R.id.tv_apply_time);
            detailsList = (RecyclerView) view.findViewById(R.id.rvApprovalDetails);
            statusText = (TextView) view.findViewById(R.id.tv_approval_status);
        }
    }


    /**
     * Holds the single text view of the footer row that shows the load state.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(View view) {
            super(view);
            footerText = (TextView) view.findViewById(R.id.tv_footer);
        }
    }
}
