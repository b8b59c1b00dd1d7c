/*
 * Adapts a wheel's item-selected callback to WorkflowApplyActivity.onMonthWheelSelected. It stores
 * the wheel, two item lists, the container, the day adapter and the activity, then forwards them
 * with the chosen index.
 */
package ak.im.ui.activity;

import android.view.ViewGroup;

import com.contrarywind.view.WheelView;

import com.contrarywind.listener.OnItemSelectedListener;

import java.util.ArrayList;

public final class WheelSelectionListener implements OnItemSelectedListener {
    public final WheelView wheelView;
    public final ArrayList firstItems;
    public final ArrayList secondItems;
    public final ViewGroup container;
    public final WorkflowApplyActivity.DayWheelAdapter dayWheelAdapter;
    public final WorkflowApplyActivity activity;

    public WheelSelectionListener(WheelView wheelView, ArrayList arrayList, ArrayList arrayList2, ViewGroup viewGroup, WorkflowApplyActivity.DayWheelAdapter dayWheelAdapter, WorkflowApplyActivity workflowApplyActivity) {
        this.wheelView = wheelView;
        this.firstItems = arrayList;
        this.secondItems = arrayList2;
        this.container = viewGroup;
        this.dayWheelAdapter = dayWheelAdapter;
        this.activity = workflowApplyActivity;
    }

    @Override // OnItemSelectedListener
    public final void onItemSelected(int index) {
        WorkflowApplyActivity.onMonthWheelSelected(this.wheelView, this.firstItems, this.secondItems, this.container, this.dayWheelAdapter, this.activity, index);
    }
}
