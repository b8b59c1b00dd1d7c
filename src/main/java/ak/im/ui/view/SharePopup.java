/*
 * Bottom share popup with two targets. Building it dims the host activity window to 0.4 alpha at
 * once, before it is shown, and the dismiss listener restores full alpha. Tapping either target
 * dismisses the popup first and then passes a numeric target to the ShareActionHandler.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.listener.ShareActionHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 分享弹框
 *
 */

public class SharePopup extends PopupWindow implements View.OnClickListener {
    private ShareActionHandler shareHandler;
    /**
     * Host activity whose window attributes are changed on creation and restored on dismiss.
     */
    private Activity activity;


    public SharePopup(Activity activity, ShareActionHandler shareHandler) {
        super(activity);
        this.activity = activity;
        this.shareHandler = shareHandler;
        // The dimming happens inside setupView, so constructing the popup changes the activity
        // window even if the popup is never shown.
        setupView(activity);
    }

    /**
     * 设置弹出式窗口外观.
     *
     * @param context
     */
    private void setupView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载弹框布局
        View view = inflater.inflate(R.layout.custom_board, null);
        view.findViewById(R.id.wechat).setOnClickListener(this);
        view.findViewById(R.id.wechat_circle).setOnClickListener(this);
        this.setContentView(view);
        // 宽度，高度，弹框根布局的高度。
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出框动画
        this.setAnimationStyle(R.style.AnimBottom);

        // 点击弹出框外区域 使弹出框消失
        this.setOutsideTouchable(true);
        // Being focusable and outside-touchable lets taps outside the popup, or the back key,
        // dismiss it, and either one runs the alpha restore.
        this.setFocusable(true);
        this.setTouchable(true);
        // 设置背景颜色透明。
        this.setBackgroundDrawable(new BitmapDrawable());
        // 屏幕半透明效果
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.alpha = 0.4f;
        // FLAG_DIM_BEHIND is added together with the alpha so the dim takes effect;
        // restoreWindowAlpha undoes both.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(attributes);
        // 对PopupWindow 的 dismiss 监听，当 PopupWindow 消失时，恢复原始透明度
        this.setOnDismissListener(() -> restoreWindowAlpha());
    }


    /**
     * 复原屏幕透明度
     */
    private void restoreWindowAlpha() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Sets alpha back to 1.0 and clears the dim flag, reversing what setupView applied.
        attributes.alpha = 1.0f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismiss first so the window brightness is restored before sharing starts. R.id.wechat
        // passes 0 and R.id.wechat_circle passes 1.
        this.dismiss();
        // A click from any other view only dismisses the popup and starts no share.
        if (id == R.id.wechat) {
            shareHandler.performShare(0);

        } else if (id == R.id.wechat_circle) {
            shareHandler.performShare(1);
        }
    }
}
