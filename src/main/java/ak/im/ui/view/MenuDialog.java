/*
 * Dialog built on CommonDialog with the dialog_more_options layout; the caller supplies the list's
 * adapter and item-click listener.
 */
package ak.im.ui.view;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

import ak.im.R;

/**
 * 菜单对话框
 *
 */
public class MenuDialog extends CommonDialog {
	private ListView listView;

	public MenuDialog(Context context) {
		super(context, R.layout.dialog_more_options);
		initViews();
	}

	private void initViews() {
		// Looked up in the constructor, so the setters below work straight after construction.
		listView = (ListView) findViewById(R.id.dialog_list);
	}

	public void setAdapter(LockModeAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
