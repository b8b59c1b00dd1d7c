package ak.im.ui.view;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that also hands out its items (beans), in the order of its rows.
 */
public abstract class BeanAdapter extends BaseAdapter {
    public abstract List<Object> getBeans();
}
