/*
 * Lists lock-mode choices as text rows, each LockModeItem pairing a mode number with its title.
 * Rows are reused through a holder kept in the view tag. Text colour depends only on position: the
 * second-to-last row is red when there are more than two rows, and every other row is gray.
 */
package ak.im.ui.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ak.im.R;

import java.util.List;

public class LockModeAdapter extends BaseAdapter {
    public static class LockModeItem {
        public String title;
        public int mode;

        /**
         * Mode codes run from 1 to 4. They are public static but not final, so other code can
         * reassign them.
         */
        public static int modeNormal = 1;
        public static int modeSingle = 2;
        public static int modeGesture = 3;
        public static int modeFace = 4;

        public LockModeItem(int mode, String title) {
            this.title = title;
            this.mode = mode;
        }
    }

    private List<LockModeItem> items;
    private Context context;

    public LockModeAdapter(List<LockModeItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public LockModeItem getItem(int position) {
        // Only a null list is guarded; a position out of range still throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LockModeItem item = getItem(position);

        LockModeViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lock_mode_item, null);
            holder = new LockModeViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.lock_mode_item_text);
            convertView.setTag(holder);
        } else {
            holder = (LockModeViewHolder) convertView.getTag();
        }

        holder.textView.setText(item.title);

        // Example: with 4 items only position 2 is red; with 2 or fewer items no row is red. Both
        // branches set a colour because a recycled view may still carry red from another position.
        if (getCount() > 2 && position == (getCount() - 2)) {//倒数第二项为红色
            // Context.getColor(int) exists only from API 23 (M); older releases go through
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.textView.setTextColor(context.getColor(R.color.akc_color_button_red));

            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.akc_color_button_red));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.textView.setTextColor(context.getColor(R.color.gray));

            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }

        return convertView;
    }


    private static class LockModeViewHolder {
        TextView textView;
    }
}
