/*
 * Shows application records in a RecyclerView, one row per ApplyItem, with the request time,
 * request day, a localized status, the applicant and a reason line. The adapter reads the list
 * passed to its constructor, and refresh overwrites that same list in place, so the caller shares
 * it.
 */
package ak.im.ui.view;

import ak.im.module.ApplyItem;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;

import java.util.ArrayList;

public class ApplyInfoAdapter extends RecyclerView.Adapter<ApplyInfoAdapter.ApplyInfoViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the constructor's list object; refresh clears and refills it instead of swapping the
     * reference.
     */
    private ArrayList<ApplyItem> items;
    private String tag = "ApplyInfoAdapter";

    public ApplyInfoAdapter(Context context, ArrayList<ApplyItem> items) {
        this.context = context;
        this.items = items;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind is requested for it.
        return items == null ? 0 : items.size();
    }

    /**
     * A null argument leaves the current rows unchanged. Otherwise the new contents are copied
     * into the shared list and every row is rebound through notifyDataSetChanged.
     */
    public void refresh(ArrayList<ApplyItem> items) {
        if (items == null) {
            return;
        }

        this.items.clear();
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ApplyInfoViewHolder holder, int position) {
        ApplyItem item = items.get(position);

        // The time here and the day on the next line both come from the same request timestamp,
        // formatted in two ways by DateUtils.
        holder.timeText.setText(DateUtils.getHM(item.getRequestTimestamp()));

        holder.dateText.setText(DateUtils.getDay(item.getRequestTimestamp()));

        // Only the exact strings "applying", "approved" and "rejected" get a label inside the
        // apply_status_x pattern. Any other value, including null (the constant-first equals never
        // throws), sets empty text, so a recycled row does not keep the previous row's status.
        if ("applying".equals(item.getStatus())) {
            holder.statusText.setText(String.format(StringUtils.getStrByResId(R.string.apply_status_x), StringUtils.getStrByResId(R.string.applying)));
        } else if ("approved".equals(item.getStatus())) {
            holder.statusText.setText(String.format(StringUtils.getStrByResId(R.string.apply_status_x), StringUtils.getStrByResId(R.string.assed)));
        } else if ("rejected".equals(item.getStatus())) {
            holder.statusText.setText(String.format(StringUtils.getStrByResId(R.string.apply_status_x), StringUtils.getStrByResId(R.string.ejected)));
        } else {
            holder.statusText.setText("");
        }

        holder.applicantText.setText(String.format(StringUtils.getStrByResId(R.string.applicant_x), item.getName()));

        holder.reasonText.setText(String.format(StringUtils.getStrByResId(R.string.failure_reason_x), item.getSuggest()));
    }

    @Override
    public ApplyInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false lets the layout params come from the RecyclerView
        // while leaving the attaching to the RecyclerView.
        return new ApplyInfoViewHolder(inflater.inflate(R.layout.apply_info_item, parent, false));
    }

    public static class ApplyInfoViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView dateText;
        TextView statusText;
        TextView applicantText;
        TextView reasonText;
        View itemView;

        /**
         * Looks up the five text views once per holder, so binding only sets text.
         */
        public ApplyInfoViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            applicantText = (TextView) itemView.findViewById(R.id.tv_applicant);
            reasonText = (TextView) itemView.findViewById(R.id.tv_des);
        }
    }
}
