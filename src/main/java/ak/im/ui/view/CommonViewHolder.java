/*
 * Wraps one inflated list row together with a cache of its child views, so adapters can fill a row
 * by view id without repeating findViewById. get either inflates a new row, which tags itself with
 * its holder, or takes the holder from a reused row's tag and updates its position. Callers then
 * chain the set methods and return getConvertView.
 */
package ak.im.ui.view;

import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;

public class CommonViewHolder {
    private final SparseArray<View> views;
    private int position;
    private View convertView;
    public CommonViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<View>();
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params without adding it, since the adapter view adds it later.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    public static CommonViewHolder get(Context c, View convertView, ViewGroup parent, int layoutId,int position) {
        CommonViewHolder holder;
        if (convertView == null) {
            holder = new CommonViewHolder(c, parent, layoutId, position);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
            // On reuse only the position changes; the inflated view and its cached children stay.
            holder.position = position;
        }
        return holder;
    }

    public View getConvertView() {
        return this.convertView;
    }


    public int getPosition() {
        return this.position;
    }

    /**
     * Looks each id up once and keeps it in the SparseArray. The cast is unchecked, so a wrong
     * target type fails with ClassCastException at the caller's assignment.
     */
    public <T extends View> T getView(int viewId) {
        View view = this.views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            this.views.put(viewId, view);
        }
        return (T) view;
    }


    public CommonViewHolder setIamgeResource(int viewId, int resId) {
        ImageView imageView = getView(viewId);
        imageView.setImageResource(resId);
        return this;
    }

    public CommonViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView imageView = getView(viewId);
        imageView.setImageBitmap(bm);
        return this;
    }

    public CommonViewHolder setImageByUrl(int viewId, String url) {
        ImageView imageView = getView(viewId);
        GlideImageManager.getInstance().displayImageWithSign(url,R.color.gray_99,imageView);
        return this;
    }

    public CommonViewHolder setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }
}
