/*
 * Backs a list of activities that can handle an intent, one row per ResolveInfo with label, icon
 * and a check mark on the chosen entry. getView reuses rows through an AppChooserHolder kept as
 * the view tag, and asks the package manager for each icon only once, keeping it in iconCache. The
 * choice lives in selectedApp: a caller sets it and refreshes the list, and getSelectedApp reads
 * it back.
 */
package ak.im.ui.view;

import ak.im.utils.Log;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

import ak.im.R;

public class AppChooserAdapter extends BaseAdapter {
    private List<ResolveInfo> apps;
    private LayoutInflater inflater;
    private Context context;
    String TAG = "OpenFileAdapter";
    /**
     * Grows for the adapter's whole life and is never cleared, so each distinct activity name is
     * loaded at most once.
     */
    HashMap<String, Drawable> iconCache = new HashMap<>();
    /**
     * Null means no row shows a check mark.
     */
    ResolveInfo selectedApp;

    public AppChooserAdapter(Context context, List<ResolveInfo> apps) {
        this.apps = apps;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    public ResolveInfo getSelectedApp() {
        return selectedApp;
    }

    @Override
    public ResolveInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ResolveInfo rawApp = getItem(position);
        AppChooserHolder holder = null;
        View root = null;
        // A null convertView means a fresh row. Otherwise the reused row already carries the
        // holder that was set as its tag below.
        if (convertView == null) {
            root = inflater.inflate(R.layout.open_file_item, null, false);
            holder = new AppChooserHolder();
            holder.iconView = (ImageView) root.findViewById(R.id.ic_app_icon);
            holder.labelView = (TextView) root.findViewById(R.id.tv_op_item);
            holder.checkView = (ImageView) root.findViewById(R.id.iv_check);
            root.setTag(holder);
        } else {
            root = convertView;
            holder = (AppChooserHolder) root.getTag();
        }
        String label = rawApp.loadLabel(context.getPackageManager()).toString().trim();
        Log.i(TAG, "check label:" + rawApp.activityInfo.packageName);
        holder.labelView.setText(label);
        // icons are cached by activity name
        Drawable preCheckDrawable = iconCache.get(rawApp.activityInfo.name);
        if (preCheckDrawable == null) {
            preCheckDrawable =  rawApp.loadIcon(context.getPackageManager());
            iconCache.put(rawApp.activityInfo.name, preCheckDrawable);
        }
        holder.iconView.setImageDrawable(preCheckDrawable);
        // Matches by package and activity name rather than by object identity, so a ResolveInfo
        // from another query still marks the same row. setSelectedApp then swaps the stored value
        // for this list's own instance.
        if (selectedApp != null && rawApp.activityInfo.packageName.equals(selectedApp.activityInfo.packageName)
                && rawApp.activityInfo.name.equals(selectedApp.activityInfo.name)) {

            setSelectedApp(rawApp);
            holder.checkView.setImageResource(R.drawable.ic_open_file_selected);
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            // Also clears a check mark left on a reused row. INVISIBLE keeps the icon's space, so
            // checked and unchecked rows keep the same layout.
            holder.checkView.setVisibility(View.INVISIBLE);
        }
        return root;
    }

    public void setSelectedApp(ResolveInfo selectedApp) {
        this.selectedApp = selectedApp;
    }

    public static class AppChooserHolder {
        ImageView iconView;
        TextView labelView;
        ImageView checkView;

    }
}
