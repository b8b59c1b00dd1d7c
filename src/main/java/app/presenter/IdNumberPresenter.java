/*
 * Reads an identifier string from the view and returns a short status code, showing a toast for
 * any rejection. It returns 0 when the value has exactly 18 characters, the first 17 being digits
 * and the last a digit or x/X. It returns 1 for an empty value or a wrong length, and 2 for any
 * other bad value.
 */
package app.presenter;

import ak.im.utils.StringUtils;

import android.text.TextUtils;

import app.presenter.contract.IdNumberChecker;

import ak.im.R;

import app.presenter.view.IdNumberView;

public class IdNumberPresenter implements IdNumberChecker {
    private IdNumberView view;

    public IdNumberPresenter(IdNumberView view) {
        this.view = view;
    }

    /**
     * ID号检查
     * @return 返回值含义 ：0 合法ID号
     * 1 ID号位数不合法
     * 2 ID号组成不符合规范
     */
    @Override
    public short checkIDNO() {
        String idno = view.getIDNO();
        // Null or empty input gets the same length message and code 1 as a wrong length.
        if(TextUtils.isEmpty(idno)){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        // A value whose length is not 18 characters is rejected here
        // with 1.
        if(idno.length()!=18){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        // Example: "11010519491231002X" passes, while "1101051949123100AX" has the right length
        // but fails here and returns 2.
        boolean ret = idno.matches("\\d{17}[0-9xX]");
        if(!ret){
            view.showToastView(StringUtils.getStrByResId(R.string.illegal_id_no));
            return 2;
        }
        return 0;
    }
}
