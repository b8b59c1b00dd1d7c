package app.presenter.contract;

import com.alibaba.fastjson.JSONArray;

/**
 * Saves the labels of the current user.
 */
public interface UserLabelContract {
    void updateLabel(JSONArray labels);
}
