/*
 * Lists saved accounts by phone number for the launcher activity, one row per AccountInfo, with a
 * delete icon that hands the row position back to the activity's showDialog. Row views are
 * recycled, with their child views cached in a holder kept as the view tag.
 */
package ak.im.ui.view;

import ak.im.module.AccountInfo;
import ak.im.ui.activity.AKeyLauncherActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    List<AccountInfo> accounts;
    AKeyLauncherActivity activity;

    public AccountListAdapter(List<AccountInfo> accounts, AKeyLauncherActivity acty) {
        this.accounts = accounts;
        this.activity = acty;
    }

    @Override
    public int getCount() {
        // accounts must not be null; there is no guard here.
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.popu_account_list, parent, false);
            holder = new AccountViewHolder(convertView);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }
        holder.phoneView.setText(accounts.get(position).getPhone());
        // The listener is set again on every bind, so a recycled row's delete icon reports its
        // current position rather than the position it was created for.
        holder.deleteView.setOnClickListener(view -> showDeleteDialog(position,view));
        // The tag is set on both paths, which stores the holder on a newly inflated view before it
        // is ever reused.
        convertView.setTag(holder);
        return convertView;
    }

    private void showDeleteDialog(int position,View v) {
        // Passes this adapter together with the position, so the activity can act on the right row
        // of this list.
        activity.showDialog(this, position);
    }

    static final class AccountViewHolder {
        TextView phoneView;
        ImageView deleteView;
        public AccountViewHolder(View convertView) {
            phoneView = convertView.findViewById(R.id.phone);
            deleteView = convertView.findViewById(R.id.delete);
        }
    }


}
