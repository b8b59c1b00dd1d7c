/*
 * Serves a fixed list of ready views to a ViewPager. instantiateItem adds the view to the
 * container and returns the view itself as the page key, which isViewFromObject compares by
 * identity; destroyItem removes it again.
 */
package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/** The pages of the emoji panel: one ready-made view (a grid of faces) per page. */
public class FacePagerAdapter extends PagerAdapter {
    private final List<View> pages;

    public FacePagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = pages.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
