package app.contract;

import ak.im.module.TransmissionBean;

import android.net.Uri;

import com.asim.protobuf.Akeychat;

import java.util.List;

/**
 * Picks files and uploads them as attachments, keeping the list of what is uploaded.
 */
public interface UploadPresenter {
    boolean isAllowAddAttach();

    /**
     * Opens the file picker (request code 13); mimeType null allows any file.
     */
    void startPickFile(String mimeType);

    void addOneUploadFileTask(Uri uri);

    boolean isUploading();

    List<TransmissionBean> getUploadFailedAttachs();

    List<TransmissionBean> getUploadedTransmissionBean();

    List<Akeychat.AttachmentInfo> getUploadedAttachs();
}
