/*
 * Callbacks for a capacity screen, which receives a pair of Long values, a list of
 * AsimMiYunClassifyItem rows and a name-check tip to show or hide.
 */
package app.presenter.view;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.ui.activity.IBaseActivity;

import java.util.ArrayList;
import java.util.Map;

public interface MiyunCapacityView {
    public void refreshMiyunCapacity(Map.Entry<Long, Long> capacityEntry);

    public void refreshListView(ArrayList<AsimMiYunClassifyItem> list);

    public void refreshNameCheckTips(boolean isShow, String content);

    public IBaseActivity getIBase();

    @Deprecated
    void showLoading(boolean isShow);
}
