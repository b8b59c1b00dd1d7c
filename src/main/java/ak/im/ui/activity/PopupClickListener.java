/*
 * Click listener for a popup that passes each click, with the popup window and its two text and
 * icon pairs, to the static AttachFileManageFragment.forwardSortByTime method for handling.
 */
package ak.im.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class PopupClickListener implements View.OnClickListener {
    public final AttachFileManageFragment fragment;
    public final PopupWindow popupWindow;
    public final TextView firstText;
    public final ImageView firstIcon;
    public final TextView secondText;
    public final ImageView secondIcon;

    public PopupClickListener(AttachFileManageFragment fragment, PopupWindow popupWindow, TextView firstText, ImageView firstIcon, TextView secondText, ImageView secondIcon) {
        this.fragment = fragment;
        this.popupWindow = popupWindow;
        this.firstText = firstText;
        this.firstIcon = firstIcon;
        this.secondText = secondText;
        this.secondIcon = secondIcon;
    }

    @Override
    public final void onClick(View view) {
        // The fragment and views are the ones fixed at construction; only the clicked view changes
        // from call to call.
        AttachFileManageFragment.forwardSortByTime(this.fragment, this.popupWindow, this.firstText, this.firstIcon, this.secondText, this.secondIcon, view);
    }
}
