package ak.im.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Click listener of a chat item. The adapters set it as both click and touch listener: the touch
 * tells how long the item was pressed, so a click that ends a long press (which opened the item
 * menu) can be ignored with isIgnoreClick().
 */
public abstract class ItemClickListener implements View.OnClickListener, View.OnTouchListener {
    protected Context context;
    private long downTime = 0;
    private long pressDuration = 0;

    public ItemClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                pressDuration = 0;
                break;
            case MotionEvent.ACTION_UP:
                pressDuration = event.getEventTime() - downTime;
                break;
            default:
                break;
        }
        return false;
    }

    public boolean isIgnoreClick() {
        return pressDuration >= ViewConfiguration.getLongPressTimeout();
    }
}
