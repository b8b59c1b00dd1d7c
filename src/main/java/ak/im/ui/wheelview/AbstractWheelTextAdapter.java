package ak.im.ui.wheelview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a WheelView that show a text: each row is inflated from itemResource (a plain centred
 * TextView when 0) and its text, from getItemText, goes into the TextView with id
 * itemTextResource (the row itself when 0).
 */
public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        View row = convertView;
        if (row == null) {
            if (itemResource == 0) {
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(18);
                text.setPadding(0, 12, 0, 12);
                row = text;
            } else {
                row = LayoutInflater.from(context).inflate(itemResource, parent, false);
            }
        }
        TextView textView = itemTextResource == 0 ? (TextView) row : row.findViewById(itemTextResource);
        if (textView != null) textView.setText(getItemText(index));
        return row;
    }
}
