/*
 * Backs a list with a plain array of location strings, one text row per entry, and reuses rows
 * through a holder stored in each view's tag.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ak.im.R;

public class LocationAdapter extends BaseAdapter {
	private String[] locations;
	private Context context;
	public LocationAdapter(Context context,String[] arr){
		this.context = context;
		locations = arr;
	}

	@Override
	public int getCount() {
		// A null array counts as empty.
		return locations==null?0:locations.length;
	}

	@Override
	public Object getItem(int position) {
		return locations[position];
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the index, so it changes whenever entries move.
		return position;
	}
	
	public class LocationViewHolder{
		TextView locationText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String location = locations[position];
		LocationViewHolder holder = null;
		// A new row is inflated and its TextView is cached in the tag. A recycled row gets the
		// holder back from the tag, which skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item, null);
			holder = new LocationViewHolder();
			holder.locationText = (TextView) convertView.findViewById(R.id.location_tv);
			convertView.setTag(holder);
		}else{
			holder = (LocationViewHolder)convertView.getTag();
		}
		holder.locationText.setText(location);
		return convertView;
	}
	
	

}
