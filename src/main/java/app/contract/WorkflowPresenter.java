package app.contract;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.TransmissionBean;

import android.net.Uri;

import app.adapter.SelectedUserAdapter;

import java.util.ArrayList;

import io.reactivex.Flowable;

/**
 * The workflow application form: builds its fields, checks them and submits the workflow.
 */
public interface WorkflowPresenter {
    void initializeViewByType(String type);

    BaseWorkflow getCurrentWorkflow();

    boolean checkBaseFieldsBeforeSubmit(boolean needHint);

    boolean checkIsInputSmt();

    void submitWorkflow(String approvalType);

    void prepareForSelectUsers(SelectedUserAdapter adapter, BaseField baseField);

    void handleSelectedUsers(ArrayList<String> list);

    SelectedUserAdapter getUserFieldAdapterByBaseField(BaseField bf);

    void handlePickedAreaData(String jsonArray);

    void removeSignatureAreaForUser(String name);

    void startPreviewPDFWithKingGrid(TransmissionBean b);

    /**
     * The field whose file picker was opened last; the picked file goes to its uploads.
     */
    void updateCurrentUploadPresenter(UploadPresenter up);

    UploadPresenter currentUploadPresenter();

    Flowable<String> transferUriToPath(Uri uri);

    boolean checkIsPDFFile(String path);
}
