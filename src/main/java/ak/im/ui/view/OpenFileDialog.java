/*
 * Shows a chooser of apps that can open a file and launches the one picked. The caller supplies
 * the adapter, file type and Uri, then calls show. The first show builds a ChooserHolder, which
 * creates the AlertDialog, fills its window with a list sized for up to five rows and wires the
 * buttons; later shows reuse that dialog. Tapping a row selects an app, and a second tap on the
 * same app opens the file once. The always and only-once buttons open the selected app, passing
 * true or false to handleSelectAppForOpenFile.
 */
package ak.im.ui.view;

import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.Log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import ak.im.R;

public class OpenFileDialog {

    private boolean shown = false;
    private AlertDialog dialog;
    private Context context;
    private AppChooserAdapter adapter;
    String logTag = "OpenFileDialog";
    private String fileType;
    private Uri fileUri;
    ChooserHolder chooser;

    /**
     * Needs a prior show, because dialog is only created inside ChooserHolder.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public AppChooserAdapter getmAdapter() {
        return adapter;
    }

    private class ChooserHolder {
        private Window window;

        private void onAppSelected(AdapterView parent, View view, int position, long id) {
            // A second tap on the already-selected app, matched by package and activity name,
            // opens the file at once without making the choice permanent; any other tap just moves
            // the selection.
            ResolveInfo app = adapter.getItem(position);
            ResolveInfo selectedApp = adapter.getSelectedApp();
            if (selectedApp != null
                    && app.activityInfo.packageName.equals(selectedApp.activityInfo.packageName)
                    && app.activityInfo.name.equals(selectedApp.activityInfo.name)
                    ) {
                AkeyChatUtils.handleSelectAppForOpenFile(app,fileType,false);
                // The context is cast to Activity, so launching requires the dialog to have been
                // created with an Activity.
                AkeyChatUtils.startTargetActivityForOpenFile((Activity)context,fileType,fileUri,app);
                dialog.dismiss();
            } else {
                adapter.setSelectedApp(app);
            }
            // Refreshes the list so it redraws the selection.
            adapter.notifyDataSetChanged();
        }

        private void onAlwaysClick(View view) {
            ResolveInfo app = adapter.getSelectedApp();
            // With nothing selected, the button does nothing and the dialog stays open.
            if (app == null) return;
            // Passing true here, against false in the only-once handler, is the only difference
            // between the two.
            AkeyChatUtils.handleSelectAppForOpenFile(app,fileType, true);
            AkeyChatUtils.startTargetActivityForOpenFile((Activity)context,fileType,fileUri,app);
            dialog.dismiss();
        }

        private void onOnlyOnceClick(View view) {
            ResolveInfo app = adapter.getSelectedApp();
            if (app == null) return;
            AkeyChatUtils.handleSelectAppForOpenFile(app,fileType, false);
            AkeyChatUtils.startTargetActivityForOpenFile((Activity)context,fileType,fileUri,app);
            dialog.dismiss();
        }

        private void onCancelClick(View view) {
            dialog.dismiss();
        }

        private ChooserHolder() {
            // Reads the outer class's fields, so the adapter, type and Uri must be set before the
            // first show.
            dialog = new AlertDialog.Builder(context).create();
            if(context instanceof Activity){
                AutoSizeUtils2.cancelAutoSize((Activity)context);
            }
            // The dialog is shown before its window content is set, so the layout set below
            // replaces whatever the dialog installed when shown.
            dialog.show();
            // Clearing these two flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(15);
            window = dialog.getWindow();
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.open_file_layout, null);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            ListView lv = (ListView) view.findViewById(R.id.lv);
            lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener((parent, view1, position, id) -> {
                onAppSelected(parent, view1, position, id);
            });
            Log.i(logTag, "check count:" + adapter.getCount());
            // The height is computed once; later shows reuse this dialog, so a later change in the
            // adapter's count does not resize it.
            int Item_height = Math.min(adapter.getCount(), 5);//一页显示5个条目
            View r_layout = view.findViewById(R.id.r_layout);
            ViewGroup.LayoutParams lp = r_layout.getLayoutParams();
            //将需要显示的条目高度全部相加+分割和底部的view的高度
            lp.height = (int) (context.getResources()
                    .getDimension(R.dimen.open_file_item_height) * Item_height) + Item_height + 1 + (int) context.getResources()
                    .getDimension(R.dimen.open_file_bottom_layout_height);
            // For example, with 8 apps Item_height is 5, and with a 48 px row and a 50 px bottom
            // bar the height is 48*5 + 5 + 1 + 50 = 296 px.
            r_layout.setLayoutParams(lp);
            view.findViewById(R.id.tv_always).setOnClickListener((v) -> {
                onAlwaysClick(v);
            });
            view.findViewById(R.id.tv_only_once).setOnClickListener((v) -> {
                onOnlyOnceClick(v);
            });
            view.findViewById(R.id.tv_cancel).setOnClickListener((v) -> {
                onCancelClick(v);
            });
            window.setContentView(view);
            // Touching outside or pressing back closes the dialog without launching anything.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
    }

    public OpenFileDialog(Context ctx) {
        context = ctx;
    }

    public void setmAdapter(AppChooserAdapter adapter) {
        this.adapter = adapter;
    }

    public void show() {
        if (!shown) {
            // Only the first call builds the dialog, and afterwards show just redisplays it, so a
            // setmAdapter call after the first show does not reach the list.
            chooser = new ChooserHolder();
        } else {
            dialog.show();
        }
        shown = true;
    }

    public void setType(String fileType) {
        this.fileType = fileType;
    }

    public void setUri(Uri fileUri) {
        this.fileUri = fileUri;
    }
}
