/*
 * Adapter for a list of folder entries, where each row shows a title and a bracketed count. Rows
 * are reused through a ViewHolder kept in the view's tag. Data lives in the adapter's own list,
 * which setData refills without notifying, so the caller must call notifyDataSetChanged
 * afterwards. One click listener and one long-click listener are shared by every row, and each
 * row's item is set as its title view's tag.
 */
package ak.im.ui.view;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;

/**
 * 密云文件夹列表适配器
  */
public class MiYunClassifyListAdapter extends BaseAdapter {

	/**
	 * The adapter's own list; setData copies elements into it, so later changes to the caller's
	 * list do not reach it.
	 */
	private List<AsimMiYunClassifyItem> items = new ArrayList<>();

	private LayoutInflater inflater;
	//密云列表项点击监听器
	private View.OnClickListener clickListener;

	//密云列表项长点击监听器
	private View.OnLongClickListener longClickListener;

	/**
	 * 密云列表适配器构造
	 * @param ctx 密云列表适配器实例关联到的Context实例
	 */
	public MiYunClassifyListAdapter(Context ctx){
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AsimMiYunClassifyItem item = (AsimMiYunClassifyItem) getItem(position);
		ViewHolder holder = null;
		// A row is inflated and its three views cached in a ViewHolder only when no recycled view
		// is offered; otherwise the cached holder is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.miyun_classify_item, parent, false);
			holder.itemView = (LinearLayout) convertView.findViewById(R.id.miyun_classify_item_view);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.miyun_classify_item_title);
			holder.countView = (TextView) convertView
					.findViewById(R.id.miyun_classify_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, so a recycled row never keeps the tag of the item it showed before.
		holder.titleView.setTag(item);
		//0：默认文件夹 1：收藏文件夹
		if(item.getDirectoryId() == 0L) {
			holder.titleView.setText(ResourceUtils.getString(holder.titleView.getContext(), R.string.miyun_classify_default));
		}else if(item.getDirectoryId() == 1L) {
			holder.titleView.setText(ResourceUtils.getString(holder.titleView.getContext(), R.string.miyun_classify_collection));
		}else {
			// Any other directory id shows the item's own name.
			holder.titleView.setText(item.getName());
		}
		// Long titles stay on one line and end in an ellipsis.
		holder.titleView.setSingleLine();
		holder.titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		// The count is passed as the format argument of a string resource.
		holder.countView.setText(
				ResourceUtils.getString(holder.countView.getContext(), R.string.left_bracket_number_right_bracket, item.getCount()));
		//密云列表项点击监听
		holder.itemView.setOnClickListener(clickListener);
		//密云列表项长点击监听
		holder.itemView.setOnLongClickListener(longClickListener);
		// Listeners are applied on each bind, so a listener changed while rows are on screen
		// reaches a row only when that row is rebound; a null listener clears it.
		return convertView;
	}

	/**
	 * 更新数据
	 * @param items 新的数据项列表
	 */
	public void setData(ArrayList<AsimMiYunClassifyItem> items) {
		// Clearing first replaces the list instead of appending to it. A null argument throws from
		// addAll after the clear, leaving the list empty.
		this.items.clear();
		this.items.addAll(items);
	}

	/**
	 * 设置密云列表项点击加监听器
	 * @param clickListener 密云列表项点击加监听器
	 */
	public void  setClickListener(View.OnClickListener clickListener){
		this.clickListener=clickListener;
	}

	/**
	 * 设置密云列表项长点击监听器
	 * @param longClickListener 密云列表项长点击监听器
	 */
	public void  setLongClickListener(View.OnLongClickListener longClickListener){
		this.longClickListener=longClickListener;
	}

	private class ViewHolder {
		LinearLayout itemView;
		TextView titleView;
		TextView countView;
	}
}
