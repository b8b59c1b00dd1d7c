/*
 * Turns an approval's raw detail map into label and value rows for a RecyclerView. refreshData
 * stores the map and calls buildDisplayFields, which walks the workflow's field definitions from
 * WorkflowManager and keeps the fields present in the map. It converts each kept value to display
 * text by field type and fills the parallel keys and values lists. getItemCount and
 * onBindViewHolder read only those two lists, so they change only when refreshData rebuilds them.
 */
package ak.im.ui.view;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.module.UserField;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import ak.im.R;

public class ApprovalDetailsAdapter extends RecyclerView.Adapter {
    private LinkedTreeMap details;
    private Context context;
    private LayoutInflater inflater;
    private String workflowId;
    /**
     * keys and values are parallel: index i in both lists forms one row, and each keys entry
     * already carries the ": " suffix.
     */
    private List<String> keys = new ArrayList<>();
    private List<String> values = new ArrayList<>();

    public ApprovalDetailsAdapter(Context context, LinkedTreeMap details, String workflowId) {
        this.context = context;
        this.workflowId = workflowId;
        this.inflater = LayoutInflater.from(context);
        refreshData(details);
    }

    /**
     * Returns an empty string, not null, when the lookup finds no user, so the row still shows
     * with a blank value.
     */
    private String getUserNickName(String userId) {
        String userName = "";
        User user = UserManager.getInstance().getUserInfoByName(userId,false,false);
        if (user != null) {
            userName = user.getNickName();
        }
        return userName;
    }

    /**
     * Rows follow the workflow's field order from its LinkedHashMap, not the order of the details
     * map. When the workflow or its field map is missing, this returns early and leaves the lists
     * untouched.
     */
    private void buildDisplayFields(LinkedTreeMap details) {
        BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(workflowId);
        LinkedTreeMap map = new LinkedTreeMap();
        if (workflow == null) return;
        LinkedHashMap<String, BaseField> fields = workflow.getFields();
        if (fields == null) return;
        for (BaseField field : fields.values()) {
            // Fields of type UserField are dropped here and never reach the rows.
            if (field instanceof UserField) continue;
            if (details.containsKey(field.getId())) {
                map.put(field.getId(), details.get(field.getId()));
            }
        }

        keys.clear();
        values.clear();
        Iterator it = map.keySet().iterator();
        String value = "";
        String keyName = "";
        while (it.hasNext()) {
            Object key = it.next();
            Object v = map.get(key);

            // Gson stores JSON numbers as Double, so numbers are printed through longValue to
            // avoid a trailing ".0": 3.0 becomes "3", and a fraction is cut off, so 2.7 becomes
            // "2".
            if (v instanceof Double) {
                Number n = (Number) v;
                value = Long.toString(n.longValue());
            } else {
                value = v.toString();
            }
            String type = "";
            BaseField workfieldlow = WorkflowManager.Companion.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, (String) key);
            keyName = workfieldlow != null ? workfieldlow.getName() : "";
            type = workfieldlow != null ? workfieldlow.getType() : "";

            // Both filters run before anything is added, so a skipped key adds no row and keys and
            // values stay the same length.
            if (TextUtils.equals(key.toString(), "cc")) continue; //不显示抄送人
            if (TextUtils.equals(type, "attachment")) continue;

            // A switch on a null String throws NullPointerException, so a field with no type is
            // mapped to the empty string and keeps its raw text.
            if (type == null) type = "";
            switch (type) {
                case "user":
                    value = getUserNickName(value);
                    break;
                case "department":
                    // The value is treated as an organization id; an unknown id gives an empty
                    // value rather than the raw id.
                    OrganizationBean organization = EnterpriseManager.getInstance().getOrganizationById(value);
                    if (organization != null) {
                        value = organization.mDepartment;
                    } else {
                        value = "";
                    }
                    break;
                case "datetime":
                    // Expects a digit string, such as the one built from a Double above;
                    // Long.parseLong throws NumberFormatException on anything else.
                    long date = Long.parseLong(value);
                    String formatDate = "";
                    formatDate = DateUtils.getDate(date, ResourceUtils.getString(context,R.string.yyyy_mm_dd_hh_mm));
                    value = formatDate;
                    break;
            }
            keys.add(keyName + ": ");
            values.add(value);
        }

    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    public static class ApprovalDetailViewHolder extends RecyclerView.ViewHolder {
        TextView keyText;
        TextView valueText;
        View itemView;

        ApprovalDetailViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            keyText = itemView.findViewById(R.id.tv_approval_key);
            valueText = itemView.findViewById(R.id.tv_approval_value);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ApprovalDetailViewHolder viewHolder = (ApprovalDetailViewHolder) holder;
        viewHolder.keyText.setText(keys.get(position));
        viewHolder.valueText.setText(values.get(position));
        // Every row is tagged with the whole keys list, not with its own label.
        viewHolder.itemView.setTag(keys);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ApprovalDetailViewHolder(inflater.inflate(R.layout.item_approval_in_details,parent,false));
    }

    /**
     * A null map is logged and ignored, and the current rows stay in place. This method does not
     * call notifyDataSetChanged, so a caller refreshing a list already on screen must notify the
     * adapter itself.
     */
    public void refreshData(LinkedTreeMap details) {
        if (details == null) {
            Log.w("ApprovalListDetailsAdapter","ApprovalDetails is null cancel update");
            return;
        }
        if (this.details == null) {
            this.details = details;
        } else {
            this.details.clear();
            LinkedTreeMap map = details;
            this.details = map;
        }
        buildDisplayFields(details);
    }
}
