/*
 * Popup window listing image folders held in the base class's models list; each row shows the
 * folder name, its first image and a count. Clicking a row passes that folder to an optional
 * listener. Folder names that IdCardUtils recognises as phone numbers are partly masked before
 * display.
 */
package ak.im.ui.view;

import ak.im.module.ImageFolder;
import ak.im.utils.ResourceUtils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ak.im.R;

import ak.im.utils.IdCardUtils;

import java.util.List;

public class ImageFolderPopupWindow extends BasePopupWindow<ImageFolder> {

    private ListView listView;

    /**
     * Optional; while it is null, row clicks are ignored.
     */
    private OnImageFolderSelectedListener listener;

    public interface OnImageFolderSelectedListener {
        void selected(ImageFolder floder);
    }

    public ImageFolderPopupWindow(int width, int height, List<ImageFolder> models, View baseView) {
        super(baseView, width, height, true, models);
    }

    @Override
    public void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The list index is the position in models, since the adapter below is built
                    // on the same list.
                    listener.selected(models.get(position));
                }
            }
        });
    }

    @Override
    public void init() {

    }

    @Override
    public void initViews() {
        // initEvents dereferences listView, so it depends on this lookup having already run.
        listView = (ListView) findViewById(R.id.id_list_dir);
        listView.setAdapter(new CommonAdapter<ImageFolder>(context, models, R.layout.popupwindow_list_item) {
            @Override
            public void convert(CommonViewHolder helper, ImageFolder item) {
                //隐藏手机号的部分数字
                if (IdCardUtils.INSTANCE.isImagePhoneNumber(item.getName())) {
                    //显示为手机号
                    int initSize = item.getName().length() / 3;
                    // Keeps the first third of the name (integer division), then "****", then the
                    // last two characters; an 11-character name shows 3 + 4 + 2 = 9 characters.
                    String phone = item.getName().substring(0, initSize) + "****" + item.getName().substring(item.getName().length() - 2);
                    helper.setText(R.id.id_dir_item_name,  phone);
                } else {
                    helper.setText(R.id.id_dir_item_name, item.getName());
                }
                helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
                // Zero or negative counts set empty text, so a recycled row never keeps an earlier
                // folder's count.
                if(item.getCount()>0)
                    helper.setText(R.id.id_dir_item_count, ResourceUtils.getString(ImageFolderPopupWindow.this.context, R.string.x_counts, item.getCount()));
                else
                    helper.setText(R.id.id_dir_item_count, "");
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns click reporting off.
     */
    public void setOnImageDirSelected(OnImageFolderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onArgsChanged(Object... data) {

    }

}
