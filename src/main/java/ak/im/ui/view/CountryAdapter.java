/*
 * Backs a country picker list in which each row shows a country name and its phone code. A check
 * icon marks the country whose name equals selectedName. An alphabetic header appears on the first
 * row of each first-letter group. Header placement relies on the list already being grouped by
 * first letter: getView shows a header only where the row's position is the first index found for
 * that letter.
 */
package ak.im.ui.view;

import ak.im.module.CountryModel;
import ak.im.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {

    /**
     * 上下文一般为当前类的所在类
     */
    private Context context;
    /**
     * 国家数据
     */
    private List<CountryModel> countries;
    /**
     * Compared by equals with each country's name; a null value marks no row.
     */
    private String selectedName;


    /**
     * 构造方法，获得上下文和所有国家数据
     *
     * @param context                  上下文
     * @param countries                国家列表
     * @param selectedName             选中的国家名称
     */
    public CountryAdapter(Context context, List<CountryModel> countries, String selectedName) {
        this.context = context;

        // Each instance keeps its own list. A null list becomes an empty one.
        if (countries == null) {
            this.countries = new ArrayList<CountryModel>();
        } else {
            this.countries = countries;
        }
        this.selectedName = selectedName;
    }

    /**
     * 根据当前的位置获取分类的首字母的char ascii值
     */
    private int getSectionForPosition(int position) {
        // Char code of the first letter, e.g. 'C' gives 67; the first-letter string must be
        // non-empty.
        return countries.get(position).getCountryNameFirstLetter().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan returning the first matching index, or -1; getView calls it for every row,
        // so each bind scans the list.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCountryNameFirstLetter().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取国家数量
     */
    @Override
    public int getCount() {
        return countries.size();
    }

    /**
     * 获取当前国家
     */
    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    /**
     * 获取列表显示项的ID
     */
    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * 获取当前显示的View对象
     */
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        // 根据位置获取国家信息
        CountryModel country = countries.get(position);
        ViewHolder holder;
        // 如果view视图为空，那么重新设置它并加载国家列表项
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so root layout attributes from the XML are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.coogame_country_item, null);

            // 初始化国家列表项视图
            holder.nameView = (TextView) view.findViewById(R.id.country_name);
            holder.numberView = (TextView) view.findViewById(R.id.country_number);
            holder.letterView = (TextView) view.findViewById(R.id.country_catalog);
            holder.checkIcon = (ImageView) view.findViewById(R.id.choose_icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Reset before the check because a recycled view may still show the icon from another
        // country.
        holder.checkIcon.setVisibility(View.GONE);

        // countryName must be non-null, since equals is called on it.
        if (country.countryName.equals(selectedName)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        }

        /**
         * 如果当前位置等于该分类首字母的Char的位置 ，则认为此条目才需要显示tag
         */
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(country.getCountryNameFirstLetter());
        } else {
            // Later rows in a group hide the header. Example: letters A, A, B show headers on rows
            // 0 and 2, while row 1 hides its header.
            holder.letterView.setVisibility(View.GONE);
        }

        // 设置国家名称和电话代码信息
        holder.nameView.setText(country.getCountryName());
        holder.numberView.setText(country.getCountryNumber());

        // 返回视图对象
        return view;
    }

    /**
     * View中包括的控件
     */
    public static class ViewHolder {
        /**
         * 国家名字控件
         */
        public TextView nameView;
        /**
         * 分类索引控件
         */
        public TextView letterView;
        /**
         * 电话代码控件
         */
        public TextView numberView;
        /**
         * 选中标记控件
         */
        public ImageView checkIcon;
    }
}
