/*
 * Fills each CommonAdapter item with an image addressed by a URL string, placing a placeholder
 * drawable on the item's image view before handing it the URL.
 */
package ak.im.ui.view;

import android.content.Context;

import ak.im.R;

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
        int id = R.id.id_item_chat_image;
        holder.setIamgeResource(id, R.drawable.pictures_no);
        holder.setImageByUrl(id, str);
    }
}
