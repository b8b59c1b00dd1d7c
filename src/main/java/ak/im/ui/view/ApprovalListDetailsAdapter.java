/*
 * Turns one workflow's form data into parallel lists of field labels and display values and shows
 * them as label and value rows. buildDetails walks the workflow definition's fields in their
 * declared order and keeps only those present in the data. It skips null values, the cc entry and
 * attachment fields, and converts user, department and datetime values into readable text. keys
 * and values grow together, so position n in one matches position n in the other, and getItemCount
 * reads the size of keys.
 */
package ak.im.ui.view;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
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

import ak.im.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ApprovalListDetailsAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ApprovalListDetailsAdapter";
    /**
     * Labels, each a field name followed by ": ", index-aligned with values.
     */
    private List<String> keys=new ArrayList<>();
    private List<String> values=new ArrayList<>();
    /**
     * Last map passed to refreshData; buildDetails works on its argument, not on this field.
     */
    private LinkedTreeMap data;
    private LayoutInflater inflater;
    /**
     * Workflow definition id used both for the definition lookup and for each per-field lookup.
     */
    private String workflowId;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public ApprovalListDetailsAdapter(Context context, LinkedTreeMap data, String workflowId) {
        this.context = context;
        this.workflowId = workflowId;
        this.inflater = LayoutInflater.from(context);
        refreshData(data);
    }

    private String getUserNickname(String username) {
        User user = UserManager.getInstance().getUserInfoByName(username, false, false);
        String nickName = "";
        if (null != user) {
            nickName = user.getNickName();
        }
        return nickName;
    }

    /**
     * When the definition or its field map is missing, this returns before keys and values are
     * cleared, so the rows from an earlier call stay in place.
     */
    private void buildDetails(LinkedTreeMap momentData) {
        //处理动态详情
        BaseWorkflow baseWorkflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(workflowId);
        LinkedTreeMap actualData = new LinkedTreeMap();
        if (null == baseWorkflow) {
            return;
        }
        LinkedHashMap<String, BaseField> fields = baseWorkflow.getFields();
        if (null == fields) {
            return;
        }
        // Iterating the definition's LinkedHashMap fills actualData in declared field order, which
        // becomes the display order. Data keys with no field in the definition are dropped.
        for (BaseField f : fields.values()) {
            if (momentData.containsKey(f.getId())) {
                actualData.put(f.getId(), momentData.get(f.getId()));
            }
        }
        keys.clear();
        values.clear();
        Set set = actualData.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = actualData.get(key);
            if (null == value) {
                continue;
            }
            String valueToString = "";
            // Gson parses JSON numbers into Double when the target type is Object, so numbers are
            // written without a fraction: 42.0 becomes "42", and 12.9 is truncated to "12".
            if (value instanceof Double) {
                valueToString = Long.toString(((Double) value).longValue());
            } else {
                valueToString = value.toString();
            }
            BaseField baseField = WorkflowManager.Companion.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, (String) key);
            String fieldName = "";
            if (null != baseField) {
                fieldName = baseField.getName();
            }
            String fieldType = "";
            if(null!=baseField) {
                fieldType = baseField.getType();
            }
            // The cc entry is matched by its data key and attachments by field type; both are left
            // out of the rows.
            if (TextUtils.equals(key.toString(),"cc")||TextUtils.equals(fieldType,"attachment")) {
                continue;
            }

            // A null type is treated as empty, which matches no case and keeps the plain string.
            switch (fieldType != null?fieldType:"") {
                case "user":
                    // An unknown user shows as an empty value.
                    valueToString = getUserNickname(valueToString);
                    break;
                case "department":
                    OrganizationBean bean = EnterpriseManager.getInstance().getOrganizationById(valueToString);
                    if (null != bean) {
                        valueToString = bean.mDepartment;
                    } else {
                        valueToString = "";
                    }
                    break;
                case "datetime":

                    // The value must parse as a long, such as a string produced from a Double
                    // above; text such as "abc" makes Long.parseLong throw NumberFormatException.
                    String dateString = DateUtils.getDate(Long.parseLong(valueToString), ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm));
                    valueToString = dateString;
                    break;
            }
            // With no matching field the label is just ": ".
            keys.add(fieldName + ": ");
            values.add(valueToString);
        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailViewHolder realHolder = (DetailViewHolder) holder;
        realHolder.keyText.setText(keys.get(position));
        realHolder.valueText.setText(values.get(position));

        // Every row carries the whole keys list as its tag, not its own label.
        realHolder.itemView.setTag(keys);
        // The outer list adapter sets clickListener so that it clicks the enclosing workflow row.
        realHolder.itemView.setOnClickListener(clickListener);
        realHolder.itemView.setOnLongClickListener(longClickListener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailViewHolder(this.inflater.inflate(R.layout.item_approval_detail, parent, false));
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }


    /**
     * Null input is ignored. This does not notify observers: the constructor's call runs before
     * the adapter is attached, and the outer adapter notifies right after setAdapter. Later calls
     * need notifyDataSetChanged from the caller.
     */
    public void refreshData(LinkedTreeMap detailsData) {
        if (null == detailsData) {
            Log.w(TAG, "ApprovalDetails is null cancel update");
            return;
        }
        if (null == data) {
            this.data = detailsData;
        } else {
            this.data = detailsData;
        }
        buildDetails(detailsData);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setContentOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Holds the label and value text views of one detail row; itemView is the same view as the
     * inherited field.
     */
    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView keyText;
        TextView valueText;


        DetailViewHolder(View view) {
            super(view);
            itemView = view;
            keyText = (TextView) view.findViewById(R.id.tv_approval_key);
            valueText = (TextView) view.findViewById(R.id.tv_approval_value);
        }
    }
}
