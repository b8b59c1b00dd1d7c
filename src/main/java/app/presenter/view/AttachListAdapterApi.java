package app.presenter.view;

import ak.im.module.TransmissionBean;

import android.view.View;

import app.contract.UploadPresenter;

import java.util.List;

/**
 * An attachment list adapter as the attachment presenters drive it. The click listeners read the
 * clicked TransmissionBean from the view's tag.
 */
public interface AttachListAdapterApi {
    List<TransmissionBean> getList();

    /**
     * The number of attachments, without any extra row the adapter shows.
     */
    int getRealCount();

    boolean isAttachInList(String filePath);

    void addOneItem(TransmissionBean bean);

    void removeOneItem(TransmissionBean bean);

    void updateProgress(TransmissionBean bean);

    void addRemoveClickListener(View.OnClickListener listener);

    void addAddFileClickListener(View.OnClickListener listener);

    void addFileClickListener(View.OnClickListener listener);

    void setDownloadClick(View.OnClickListener clickListener);

    UploadPresenter returnUploadPresenter();
}
