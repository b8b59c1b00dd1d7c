/*
 * Serves a fixed list of existing views as ViewPager pages. Each page view is also the key object
 * returned by instantiateItem, so isViewFromObject compares identity. destroyItem only detaches
 * the view from the pager and leaves it in the list for reuse.
 */
package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages for a ViewPager, one ready-made view per page in list order.
 */
public class ViewListPagerAdapter extends PagerAdapter {
    private final List<? extends View> views;

    public ViewListPagerAdapter(List<? extends View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = views.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
