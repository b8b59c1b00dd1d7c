/*
 * Lists server names in a dialog list, marking the row equal to currentServer with a check view
 * and showing the current enterprise logo on every row. getView inflates a new row each time and
 * tags it with its server string, so a click handler can read the chosen server from the row.
 */
package ak.im.ui.view;

import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ak.im.R;

public class ServerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> servers;
    private LayoutInflater inflater;
    private String currentServer ;
    /**
     * Set to true once the current server's row has been drawn and never reset here, so it tells
     * whether that row was shown at least once.
     */
    public boolean selected = false;
    private String TAG = "ApplyInfoAdapter";

    public ServerListAdapter(Context cxt, ArrayList<String> servers, String currentServer ) {
        this.context = cxt;
        this.servers = servers;
        inflater = LayoutInflater.from(cxt);
        this.currentServer = currentServer;
    }
    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is replaced every time, so rows are never recycled.
        convertView = inflater.inflate(R.layout.change_server_dialog_item, parent, false);
        ServerViewHolder holder = new ServerViewHolder(convertView);
        String serverInfo = servers.get(position);
        holder.nameView.setText(serverInfo);

        // Every row shows the current enterprise logo, with R.drawable.beep_server passed as the
        // default image.
        GlideImageManager.getInstance().displayImage(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseLogoUrl
                , R.drawable.beep_server, holder.logoView);

        // currentServer must not be null, since equals is called on it.
        if(currentServer.equals(serverInfo)){
            holder.chooseView.setVisibility(View.VISIBLE);
            selected = true;
        }else{
            holder.chooseView.setVisibility(View.GONE);
        }

        convertView.setTag(serverInfo);
        return convertView;
    }

    public static class ServerViewHolder{
        ImageView logoView;
        ImageView chooseView;
        TextView  nameView;
        public ServerViewHolder(View itemView){
            logoView = (ImageView)itemView.findViewById(R.id.server_img);
            chooseView = (ImageView)itemView.findViewById(R.id.choose);
            nameView = (TextView)itemView.findViewById(R.id.server_name);
        }
    }
}
