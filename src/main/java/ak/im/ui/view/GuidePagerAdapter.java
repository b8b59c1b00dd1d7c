/*
 * Shows one guide page per PagerItemData, filling the view at the same index in the parallel views
 * list with two texts and a background image. instantiateItem adds that prebuilt view to the pager
 * and returns the view itself as the page key. That is why isViewFromObject compares by identity
 * and destroyItem removes that same object.
 */
package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import ak.im.R;

public class GuidePagerAdapter  extends PagerAdapter {
    List<View> views;

    /**
     * views must hold at least as many entries as items, because getCount follows items while
     * instantiateItem indexes both lists with one position.
     */
    public GuidePagerAdapter(List<View> views, List<PagerItemData> items) {
        this.views = views;
        this.items = items;
    }

    List<PagerItemData> items;



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return items.size() ;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        PagerItemData currentItem = items.get(position);
        View vItem =  views.get(position);

        TextView one = (TextView) vItem.findViewById(R.id.one);
        TextView two = (TextView) vItem.findViewById(R.id.two);
        ImageView backGround = (ImageView) vItem.findViewById(R.id.background);

        one.setText(currentItem.getTopString());
        two.setText(currentItem.getBottomString());
        backGround.setImageResource(currentItem.getSourceId());

        container.addView(vItem);
        return vItem;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


}
