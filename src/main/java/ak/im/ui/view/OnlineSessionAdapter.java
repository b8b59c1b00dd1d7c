/*
 * Lists a user's online sessions, one row each with a device icon, app version, platform, IP and
 * last login time. Rows are reused through a SessionViewHolder tag. Each row also carries its
 * OnlineSession under a second, keyed tag.
 */
package ak.im.ui.view;

import ak.im.module.OnlineSession;
import ak.im.R;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class OnlineSessionAdapter extends BaseAdapter {
    private Context context;
    /**
     * encapsulation an OnlineSession List
     */
    private List<OnlineSession> sessions;
    /**
     * Layout Inflater
     */
    private LayoutInflater inflater;
    /**
     * Other code reads a row's session back with getTag(VIEW_TAG_KEY.hashCode()), matching the key
     * getView stores it under.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";

    public OnlineSessionAdapter(Context context, List<OnlineSession> sessions){
        this.context = context;
        this.sessions = sessions;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sessions == null ? 0 : sessions.size();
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
        View view ;
        SessionViewHolder vh;
        if(convertView==null){
            vh = new SessionViewHolder();
            view = inflater.inflate(R.layout.online_sessions_item, null);
            vh.icon = view.findViewById(R.id.session_icon_img);
            // Captured right after inflation, while the layout's own drawable is still set; this
            // is the drawable the non-Desktop branch puts back.
            vh.defaultIcon = vh.icon.getDrawable();
            vh.appVersion = view.findViewById(R.id.session_appversion);
            vh.platform = view.findViewById(R.id.session_platform);
            vh.ip = view.findViewById(R.id.session_ip);
            vh.lastTime = view.findViewById(R.id.session_last_time);
            view.setTag(vh);
        }else {
            view = convertView;
            vh = (SessionViewHolder) convertView.getTag();
        }
        if(session !=null){
           // The desktop icon is shown only when the device name is exactly "Desktop"; otherwise
           // the row's original icon is restored.
           if("Desktop".equals(session.getDevicename()))
               vh.icon.setImageResource(R.drawable.session_icon_destop);
           else
               vh.icon.setImageDrawable(vh.defaultIcon);
            vh.appVersion.setText("V"+session.getAppversion());
            // The platform is picked by substring match in the order osx, lnx, win. Any other
            // resource shows the part before its last dot, e.g. "phone.abc" shows "phone".
            if(session.getResource().contains("desktop.osx"))
                vh.platform.setText(ResourceUtils.getString(context, R.string.resource_OSX));
            else if(session.getResource().contains("desktop.lnx"))
                vh.platform.setText(ResourceUtils.getString(context, R.string.resource_Linux));
            else if(session.getResource().contains("desktop.win"))
                vh.platform.setText(ResourceUtils.getString(context, R.string.resource_windows));
            else
                vh.platform.setText(session.getResource().substring(0,session.getResource().lastIndexOf(".")));
            vh.ip.setText("IP:"+session.getIp());
            // The last login time is held as a string and must parse as a decimal long before
            // DateUtils.getMDHM formats it.
            vh.lastTime.setText(DateUtils.getMDHM(Long.parseLong(session.getLastlogintime())));
        }
        // Set outside the null check, so a null session also replaces any session tag left on a
        // reused row.
        view.setTag(VIEW_TAG_KEY.hashCode(), session);
        return view;
    }

    public class SessionViewHolder{
        ImageView icon;
        Drawable defaultIcon;
        TextView appVersion;
        TextView platform;
        TextView ip;
        TextView lastTime;
    }
}
