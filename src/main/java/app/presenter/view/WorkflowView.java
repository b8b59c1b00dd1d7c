/*
 * The workflow form builds one view per BaseField, finds those views again to read what was
 * entered or which users were picked, and marks fields with hints such as input too short or a
 * start time after the end time. It also picks dates and times, hands out the upload presenter of
 * an attachment field, and opens the details of a workflow by its ID.
 */
package app.presenter.view;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.ui.activity.ActivityHost;

import android.view.ViewGroup;
import android.widget.TextView;

import app.contract.UploadPresenter;

import java.util.ArrayList;

/**
 * The workflow application form: one view per field of the workflow, and the hints shown on them.
 */
public interface WorkflowView extends ActivityHost {
    void inflateTitle(String title);

    void addViewByType(BaseWorkflow baseWorkflow, BaseField baseField);

    void generateViewByBaseField(BaseWorkflow baseWorkflow, BaseField baseField);

    void addSubmitView();

    ViewGroup queryViewByBaseField(BaseField baseField);

    ArrayList<String> querySelectedUser(BaseField baseField);

    String selectViewValue(BaseField baseField);

    /**
     * Reads the value from a view already found, rather than looking the view up by its field.
     */
    String selectViewValue(ViewGroup vg, BaseField baseField);

    UploadPresenter queryUploadPresenter(ViewGroup vg);

    void startPickDateTime(TextView tv);

    void hideHint(ViewGroup vg);

    void hintError(BaseField baseField);

    void hintInputTooShort(ViewGroup vg, String name, int min);

    void hintStartTimeBiggerThanEndTime(ViewGroup vg, BaseField startTimeField, BaseField endTimeField);

    void toDetailsActivity(String workFlowID);

    void reallyWantToFinish();
}
