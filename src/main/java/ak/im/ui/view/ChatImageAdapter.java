package ak.im.ui.view;

import android.content.Context;

import ak.im.res.DrawableRes;
import ak.im.res.IdRes2;

import java.util.List;

public class ChatImageAdapter extends CommonAdapter<String> {
    private Context context;

    public ChatImageAdapter(Context context, List<String> datas,
                            int layoutId) {
        super(context, datas, layoutId);
        this.context = context;
    }

    @Override
    public void convert(CommonViewHolder holder, String str) {
        int id = IdRes2.id_item_chat_image;
        // The placeholder is set on every bind, before the URL, so a recycled cell drops its
        // previous image.
        holder.setIamgeResource(id, DrawableRes.pictures_no);
        holder.setImageByUrl(id, str);
    }
}
