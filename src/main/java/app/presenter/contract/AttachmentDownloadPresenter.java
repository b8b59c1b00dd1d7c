package app.presenter.contract;

import ak.im.listener.KvCallback;
import ak.im.module.TransmissionBean;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.util.List;

/**
 * Shows the attachments of a vote, review or approval and downloads them on a tap.
 */
public interface AttachmentDownloadPresenter {
    /**
     * checkLocalPath holds a saved local path for each attachment, in the same order, or is null.
     */
    void inflateData(List<Akeychat.AttachmentInfo> list, JSONArray checkLocalPath);

    void inflateTransmissionData(List<TransmissionBean> list);

    /**
     * The local path of the signed document's PDF, or null when there is none.
     */
    String getPDFFilePath();

    /**
     * Called with the local path once the document's PDF is downloaded.
     */
    void configDocApprovalAndSignatureHandler(KvCallback handler);
}
