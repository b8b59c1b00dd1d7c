/*
 * Feeds a list view with ABKey devices, one row each showing the device name, a signal icon chosen
 * from its RSSI, and a formatted address. The adapter holds the list it is given. refreshList
 * swaps in a new list, sorts it in place and notifies. clear empties the current list. getView
 * reuses rows through a holder stored as the row's tag.
 */
package ak.im.ui.view;

import ak.im.module.ABKey;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AKeyDeviceAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ABKey> keys;
    public AKeyDeviceAdapter(Context context,List<ABKey> keys){
        this.context=context;
        inflater = LayoutInflater.from(context);
        this.keys=keys;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so no rows show before the first refreshList.
        return keys==null? 0:keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ABKey key = keys.get(position);

        View view=null;
        DeviceViewHolder  vh=null;
        // A row is inflated only when none is offered for reuse; a reused row gets its child views
        // from the holder instead of new lookups.
        if(convertView==null){
            view= inflater.inflate(R.layout.abkey_device_item,null);
            vh = new DeviceViewHolder();
            vh.rssiImg = view.findViewById(R.id.device_rssi_img);
            vh.nameTxt = view.findViewById(R.id.device_name_txt);
            vh.addressTxt = view.findViewById(R.id.abkey_device_address_tv);
            vh.bindingImg = view.findViewById(R.id.binding_img);
            view.setTag(vh);
        }else{
            view=convertView;
            vh = (DeviceViewHolder) view.getTag();
        }
        // set device name
        vh.nameTxt.setText(key.getName());
        // set device signal icon
        vh.rssiImg.setImageResource(getRssiIcon(key));
        // set device address
        vh.addressTxt.setText(getAddressText(key));
        // Because of the short-circuit, judgeABKeyBinding is asked only when judgeAKeyBinding
        // returns 1.
        boolean keyBinding = AKeyManager.getInstance().judgeAKeyBinding(key)==1;
        boolean abkeyBinding = keyBinding && AKeyManager.getInstance().judgeABKeyBinding(key);
        if(keyBinding && abkeyBinding){
            vh.bindingImg.setVisibility(View.GONE);
        }else{
            vh.bindingImg.setVisibility(View.GONE);
        }
        // The device is kept on the name view's tag so a click handler can read it back from the
        // row.
        vh.nameTxt.setTag(key);
        return view;
    }

    /**
     * The thresholds are inclusive: -60 gives icon 4, -61 to -90 give icon 3, -91 to -120 give
     * icon 2, and anything lower gives icon 1.
     */
    private int getRssiIcon(ABKey key) {
        int rssi = key.getRssi();
        if(rssi>=-60){
            return R.drawable.abkey_rssi4;
        }else if(rssi>=-90){
            return R.drawable.abkey_rssi3;
        }else if(rssi>=-120){
            return R.drawable.abkey_rssi2;
        }else{
            return R.drawable.abkey_rssi1;
        }
    }
    /**
     * A null or empty path yields an empty string, so the address line stays blank.
     */
    private String getAddressText(ABKey key){
        Resources resources = context.getResources();
        String addr=key.getPath();
        String text="";
        if(addr != null && addr.length()!=0){
            text = String.format(ResourceUtils.getString(resources, R.string.abkey_address), key.getPath());
        }
        return text;
    }
    /**
     * refresh abkeys list
     * @param keys devices
     */
    public synchronized void refreshList(List<ABKey> keys) {
        this.keys=keys;
        // The sort is done on the passed list itself, so the caller sees the new order as well.
        Collections.sort(this.keys);
        notifyDataSetChanged();
    }
    /**
     * Empties the list last passed in. With notify false, the view is not told until some later
     * notification.
     */
    public synchronized void clear(boolean notify){
        Log.i("AKeyDeviceAdapter","refresh device list clear");
        keys.clear();
        if(notify) {
            notifyDataSetInvalidated();
        }
    }
    private class DeviceViewHolder{
        public ImageView rssiImg;
        public TextView nameTxt;
        public TextView addressTxt;
        public ImageView bindingImg;
    }
}
