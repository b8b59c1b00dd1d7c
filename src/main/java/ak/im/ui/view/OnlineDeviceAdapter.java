/*
 * Lists a user's logged-in sessions, showing at most the first two, each with a platform name, a
 * logged-in text and the last login time. Rows are reused through a DeviceViewHolder tag. Each row
 * also carries its OnlineSession under a separate keyed tag, so code holding the row can read the
 * session back.
 */
package ak.im.ui.view;

import ak.im.module.OnlineSession;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ak.im.R;

public class OnlineDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<OnlineSession> sessions;
    private LayoutInflater inflater;
    public static String TAG_KEY = "view_tag_key";
    public OnlineDeviceAdapter(Context context, List<OnlineSession> session) {
        this.context = context;
        this.sessions = session;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Caps the rows at two even when more sessions exist. getItem and getView do no bounds
        // check, so they rely on being asked only for positions below this count.
        return sessions == null ? 0 : Math.min(2, sessions.size());
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OnlineSession session = sessions.get(position);
        DeviceViewHolder holder = null;
        View root = null;
        if (convertView == null) {
            holder = new DeviceViewHolder();
            root = inflater.inflate(R.layout.online_device_item, null);
            holder.deviceView = root.findViewById(R.id.tv_device);
            holder.lastTimeView = root.findViewById(R.id.tv_last_time);
            root.setTag(holder);
        } else {
            root = convertView;
            holder = (DeviceViewHolder) root.getTag();
        }

        if (session != null) {
            // Desktop resources are matched by substring in the order macOS, Linux, Windows. Any
            // other resource builds its own label.
            if (session.getResource().contains("desktop.osx")){
                holder.deviceView.setText(ResourceUtils.getString(context,R.string.resource_OSX)+
                        ResourceUtils.getString(context,R.string.logged_in));
            }else if(session.getResource().contains("desktop.lnx")){
                holder.deviceView.setText(ResourceUtils.getString(context,R.string.resource_Linux)+
                        ResourceUtils.getString(context,R.string.logged_in));
            }else if(session.getResource().contains("desktop.win")){
                holder.deviceView.setText(ResourceUtils.getString(context,R.string.resource_windows)+
                        ResourceUtils.getString(context,R.string.logged_in));
            }else {
                String resource = session.getResource();
                // Expects at least one dot in the resource and keeps the text before the last one.
                // For example, phone.x1 shows as phone followed by the logged-in text.
                resource = resource.substring(0,resource.lastIndexOf(".")) + ResourceUtils.getString(context,R.string.logged_in);
                holder.deviceView.setText(resource);
            }

            // The last login time must be a decimal long string, or parseLong throws
            // NumberFormatException.
            holder.lastTimeView.setText(DateUtils.getMDHM(Long.parseLong(session.getLastlogintime())));
        }
        // Keyed by the hash of TAG_KEY, so readers must call getTag with that same hash. The tag
        // is set even when session is null.
        root.setTag(TAG_KEY.hashCode(), session);
        return root;
    }

    public class DeviceViewHolder {
        TextView deviceView;
        TextView lastTimeView;
    }
}
