/*
 * Supplies the rows of a long-press message menu to an AdapterView, one TextView per
 * MsgLongClickMenuItem. The item list is the caller's own list object. addMenu appends to that
 * list and redraws, and setTextSize changes the size used by rows built after it.
 */
package ak.im.ui.view;

import ak.im.module.MsgLongClickMenuItem;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ak.im.R;

public class MsgMenuAdapter extends BaseAdapter {
    /**
     * -1 means keep the layout's own text size; any other value is applied in sp, the unit
     * TextView.setTextSize(float) uses.
     */
    private int textSize = -1;
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<MsgLongClickMenuItem> items;

    public MsgMenuAdapter(Context context, ArrayList<MsgLongClickMenuItem> items)
    {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Appends to the same list object given to the constructor, so the caller's list grows too.
     */
    public void addMenu(ArrayList<MsgLongClickMenuItem> menus)
    {
        this.items.addAll(menus);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        MsgLongClickMenuItem item = getItem(position);
        // A new row is inflated on every call instead of reusing convertView, so the margin
        // changes below never carry over to another position.
        View view = this.inflater.inflate(R.layout.text_item,null,false);
        TextView tv = (TextView) view.findViewById(R.id.tv_op_item);
        // The first row gets an 8dp top margin and the last row an 8dp bottom margin, padding both
        // ends of the menu; a one-item menu gets both.
        if(position == 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.setMargins(params.leftMargin, ValueConvertUtils.dip2px(8),params.rightMargin,params.bottomMargin);
        }
        if(position == items.size() - 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.setMargins(params.leftMargin,params.topMargin,params.rightMargin, ValueConvertUtils.dip2px(8));
        }
        tv.setText(item.getContent());
        if(textSize != -1) {
            tv.setTextSize(textSize);
        }
        // The row is tagged with its menu item, so a click handler can read the item from the
        // view.
        view.setTag(item);
        return view;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public MsgLongClickMenuItem getItem(int position) {
        return this.items.get(position);
    }
}
