/*
 * Shows one of two download lists in a RecyclerView built in code, with a text view that replaces
 * the list when it is empty. The type field picks the list: 0 loads in-progress downloads from
 * DownloadFileManager, and any other value loads finished ones and clears their unread status. The
 * first list is loaded on the io scheduler and delivered on the main thread. After that, the
 * manager pushes additions, progress and state changes through the DownloadView callbacks, which
 * edit the adapter in place. Tapping a finished row opens its file, and in the finished list a
 * long press offers deletion.
 */
package ak.im.ui.activity;

import ak.im.module.WebFileDownloadModel;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.ui.view.FileDownloadAdapter;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;

import ak.im.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.DefaultEvent;

import app.presenter.view.DownloadView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import ak.im.net.ApiObserver;

public class DownloadFragment extends BaseFragment implements DownloadView{
    private RecyclerView recyclerView = null;
    /**
     * 0 selects the in-progress list and any other value the finished list; the long press and
     * clearDownloadRecord test for 1 specifically. setType must be called before onCreateView,
     * since the loader, empty text and click handlers are chosen there.
     */
    private int type;
    private TextView emptyView;
    private Activity activity;
    FileDownloadAdapter adapter;
    /**
     * Marks finished records as read in the background; once the manager reports how many rows
     * changed, a default clear event is posted through EventBusUtils. Runs when a finished list is
     * created and whenever any instance is destroyed.
     */
    private void clearUnreadStatus(){
        DownloadFileManager.getInstance().clearUnreadStatusInWebDownloadRecord().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Integer>() {
            @Override
            public void onNext(Integer integer) {
                Log.i("DownloadFragment","update items count:"+integer);
                EventBusUtils.sendEvent(DefaultEvent.getDefaultClearEvent());
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);
        //create recycleView
        recyclerView = new RecyclerView(activity);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(rlp);
        rootLayout.addView(recyclerView);
        //create emptyView
        emptyView = new TextView(activity);
        // The chosen loader is only subscribed later in bindDownloadList, so nothing loads before
        // then.
        Observable<List<WebFileDownloadModel>> observable2 = null;
        if(type == 0){
            observable2 = DownloadFileManager.getInstance().loadDownloading();
            emptyView.setText(ResourceUtils.getString(getContext(), R.string.nothing_downloading_content));
        }else{
            observable2 = DownloadFileManager.getInstance().loadDownload();
            emptyView.setText(ResourceUtils.getString(getContext(), R.string.nothing_downloaded_content));
            clearUnreadStatus();
        }
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, uses the drawable's current bounds as they are.
        Drawable img = activity.getResources().getDrawable(R.drawable.ic_empty_download_content,null);
        img.setBounds(0,0,img.getMinimumWidth(),img.getMinimumHeight());
        emptyView.setCompoundDrawables(null,img,null,null);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.CENTER;
        elp.topMargin = getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_top_margin);
        emptyView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.empty_download_drawable_txt_padding));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setLayoutParams(elp);
        rootLayout.addView(emptyView);
        // The result is posted through the main-thread scheduler, so onNext can only run after
        // onCreateView returns, and by then the adapter created below exists when refreshList is
        // called.
        bindDownloadList(observable2);
        //注册download view以便收到下载状态变化通知
        DownloadFileManager.getInstance().registerDownloadView(this);
        // The adapter starts empty; rows come only from bindDownloadList and the DownloadView
        // callbacks.
        adapter = new FileDownloadAdapter(activity,new ArrayList<WebFileDownloadModel>());
        adapter.setClick(this::openDownloadedFile);
        // Deletion by long press is offered only in the finished list.
        if(type == 1) {
            adapter.setLongClick(view -> onItemLongClick(activity, view));
        }
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(lm);
        RecyclerViewItemDecoration.Builder builder = RecyclerViewItemDecoration.Builder.defaultBuilder(activity);
        // Divider lines start 63dp from the left edge, converted to pixels.
        builder.setMarginLeft(ValueConvertUtils.dip2px(63f));
        RecyclerViewItemDecoration decoration = new RecyclerViewItemDecoration(activity, builder.build());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerDownloadView call in onCreateView.
        super.onDestroy();
        //注销
        DownloadFileManager.getInstance().unregisterDownloadView(this);
        // Runs for both list types, so closing the in-progress list also clears unread flags on
        // finished records.
        clearUnreadStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void addDownloadBean(WebFileDownloadModel webFileDownloadModel) {
        // The fragment registers itself before it creates the adapter, so a callback that arrives
        // in between is ignored instead of dereferencing null.
        if(adapter  == null){
            return;
        }
        adapter.addOneItem(webFileDownloadModel);
    }

    @Override
    public void refreshDownloadProgress(String fileName, int progress, long downloadBytes, long totalBytes) {
        if(adapter == null){
            return;
        }
        adapter.updateProgress( fileName,progress,downloadBytes,totalBytes);
    }

    @Override
    public void refreshDownloadState(WebFileDownloadModel downloadModel) {
        // Only status 1 is handled, the same status openDownloadedFile requires before opening a
        // local file.
        if(downloadModel.downloadStatus != 1){
            return;
        }
        if(adapter == null){
            return;
        }

        // A download at status 1 leaves the in-progress list and is added at the top of the
        // finished list, with the empty view or the list shown depending on the resulting item
        // count.
        if(type == 0){
            adapter.removeOneItem(downloadModel);
            if(adapter.getItemCount() == 0){
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }else{
            adapter.addOneItemInFront(downloadModel);
            if(adapter.getItemCount() > 0){
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties the finished list's adapter and shows the empty view, and does nothing for the
     * in-progress list. recyclerView must already exist, so this is only valid after onCreateView.
     */
    public void clearDownloadRecord() {
        if(type == 1){
            if(adapter != null){
                adapter.refreshList(null);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The clicked row's tag carries its model; a file opens only at status 1, so taps on other
     * rows do nothing.
     */
    private void openDownloadedFile(View view){
        Object o = view.getTag();
        if(o instanceof  WebFileDownloadModel){
            WebFileDownloadModel model = (WebFileDownloadModel) o;
            if(model.downloadStatus == 1){
                AkeyChatUtils.openFile(activity,model.localPath);
            }
        }
    }

    /**
     * Returns true so the long press is consumed even when the tag holds no model; the dialog's
     * confirm action leads to confirmDelete.
     */
    private boolean onItemLongClick(Context context,View view){
        Object object = view.getTag();
        if (object instanceof WebFileDownloadModel) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.delete_selected_file),      //提示消息
                    view1 -> confirmDelete(object, view1));
        }
        return true;
    }

    private void confirmDelete(Object object,View view){
        // The cast depends on onItemLongClick having checked the tag's type before showing the
        // dialog.
        getIBaseActivity().dismissAlertDialog();
        deleteDownloadRecord((WebFileDownloadModel) object);
    }

    private void deleteDownloadRecord(WebFileDownloadModel model){
        // The record is deleted on io. On the main thread the row is then removed from the
        // adapter, and the empty view replaces the list when no rows remain.
        DownloadFileManager.getInstance().deleteADownloadRecord(model).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Boolean>(){
                    @Override
                    public void onNext(Boolean aBoolean) {
                        adapter.removeOneItem(model);
                        if(adapter.getItemCount() == 0){
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private IBaseActivity getIBaseActivity(){
        // Requires the hosting activity to implement ActivityHost; any other host fails with a
        // ClassCastException.
        return ((ActivityHost)activity).getIBaseActivity();
    }
    private void bindDownloadList(Observable<List<WebFileDownloadModel>> listObservable2){
        listObservable2.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<List<WebFileDownloadModel>>(){
            @Override
            public void onNext(List<WebFileDownloadModel> webFileDownloadModels) {
                // An empty result only toggles visibility and leaves the adapter contents
                // unchanged.
                if(webFileDownloadModels.size() > 0){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter.refreshList(webFileDownloadModels);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }
}
