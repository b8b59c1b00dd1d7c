/*
 * Lists organizations in a RecyclerView in one of two modes. Mode 0 shows a checkbox per row and
 * hides the count when EnterpriseManager reports no child organizations. Any other mode shows a
 * member count and no checkbox. Selection is single: selectedStates runs parallel to the rows,
 * setSelected clears every other entry and records selectedPosition, and getSelectedOrg returns
 * the row there. Clicks go to listeners the caller sets, which read the OrganizationBean back from
 * the view tag.
 */
package ak.im.ui.view;

import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;

public class OrganizationSelectAdapter extends RecyclerView.Adapter<OrganizationSelectAdapter.OrganizationViewHolder>
{
    private String TAG = "OrganizationSelectAdapter";
    /**
     * The adapter's own copy of the rows; the constructor and setData fill it with addAll, so
     * later changes to the caller's list do not show here.
     */
    private ArrayList<OrganizationBean> organizations = new ArrayList<>();
    private boolean[]    selectedStates;

    /**
     * Starts at 0, so getSelectedOrg returns the first organization before any setSelected call
     * when the list has rows.
     */
    private int selectedPosition;

    private View.OnClickListener itemClickListener;

    private View.OnClickListener checkBoxListener;

    private LayoutInflater inflater;
    private Context context;
    private int mode;

    public OrganizationSelectAdapter(ArrayList<OrganizationBean> organizationBeans, Context ctx, int mode){
        super();
        organizations.addAll(organizationBeans);
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.mode = mode;
        selectedStates = new boolean[organizationBeans.size()];
    }

    @Override
    public int getItemCount()
    {
        return organizations==null?0:organizations.size();
    }

    public OrganizationBean getSelectedOrg(){
        OrganizationBean result = null;
        // A stale position, such as 3 after setData shrank the list to 2 rows, yields null and a
        // warning.
        if(selectedPosition!=-1 && organizations!=null && organizations.size()>selectedPosition){
            result = organizations.get(selectedPosition);
        }else{
            Log.w(TAG, "illegal p:"+selectedPosition);
        }
        return result;
    }

    public boolean isSelected(int p){
        boolean result = false;
        if(selectedStates==null){
            Log.w(TAG, "ic_user_selected array is null");
        }else{
            //如果超过ic_user_selected数组的长度，则给出警告，并以false返回
            if(p<selectedStates.length && p>=0){
                result = selectedStates[p];
            }else{
                Log.w(TAG, "out the length of ic_user_selected array:"+p);
            }
        }
        return result;
    }

    public void setCheckBoxListener(View.OnClickListener listener){
        this.checkBoxListener = listener;
    }

    /**
     * Resets every selection flag to false but keeps selectedPosition and does not notify, so the
     * caller must call notifyDataSetChanged.
     */
    public void setData(ArrayList<OrganizationBean> data){
        organizations.clear();
        selectedStates = new boolean[data.size()];
        organizations.addAll(data);
    }

    /**
     * Example: with 4 rows, setSelected(2, true) leaves only index 2 true and sets
     * selectedPosition to 2. A later setSelected(2, false) clears the flag, but selectedPosition
     * stays 2, so getSelectedOrg still returns that row. Out-of-range positions only log.
     */
    public void setSelected(int p , boolean selected){
        if(selectedStates==null){
            Log.w(TAG, "ic_user_selected array is null");
        }else{
            if(p<selectedStates.length && p>=0){
                int length = selectedStates.length;
                for(int i=0;i<length;++i){
                    if(i==p){
                        selectedStates[i] = selected;
                        if(selected){
                            selectedPosition = i;
                        }
                    }else{
                        selectedStates[i] = false;
                    }

                }
                notifyDataSetChanged();
            }else{
                Log.w(TAG, "out the length of ic_user_selected array:"+p);
            }
        }
    }

    public void setmItemClickListener(View.OnClickListener listener){
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(OrganizationViewHolder holder, int position)
    {
        OrganizationBean organization = organizations.get(position);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setTag(organization);
        holder.nameView.setText(organization.mDepartment);

        holder.checkBoxView.setTag(organization);
        // The index goes under its own key, so checkBoxListener can read both the row's
        // organization and its position from the clicked view.
        holder.checkBoxView.setTag(R.id.checkbox_img, position);

        if(mode==0) {
            holder.countView.setText("");
            holder.checkBoxView.setVisibility(View.VISIBLE);
            holder.checkBoxView.setOnClickListener(checkBoxListener);
            // Requires selectedStates to be at least as long as the rows; the constructor and
            // setData size both together.
            if (selectedStates[position]) {
                holder.checkBoxView.setImageResource(R.drawable.content_checkbox_focused);
            } else {
                holder.checkBoxView.setImageResource(R.drawable.content_checkbox_default);
            }
            long count = EnterpriseManager.getInstance().getChildOrgCount(organization.getmId());
            if(count==0){
                // The row keeps the space of the count view when there are
                // no child organizations.
                holder.countView.setVisibility(View.INVISIBLE);
            }else{
                holder.countView.setVisibility(View.VISIBLE);
            }
        }else {
            // x_member is used as a format pattern, with mCount as its only argument.
            holder.countView.setText(String.format(ResourceUtils.getString(context, R.string.x_member), organization.mCount));
            holder.checkBoxView.setVisibility(View.GONE);
        }

    }

    @Override
    public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with no parent, so the root layout parameters of select_org_item are not
        // applied.
        return new OrganizationViewHolder(inflater.inflate(R.layout.select_org_item, null));
    }


    public static class OrganizationViewHolder extends RecyclerView.ViewHolder
    {


        TextView nameView;
        TextView countView;
        ImageView checkBoxView;
        /**
         * Holds the same view that is passed to super, shadowing the base class's itemView field.
         */
        View itemView;
        public OrganizationViewHolder(View v)
        {
            super(v);
            itemView = v;
            nameView = (TextView)itemView.findViewById(R.id.name);
            countView = (TextView)itemView.findViewById(R.id.count);
            checkBoxView = (ImageView)v.findViewById(R.id.checkbox_img);
        }
    }
}
