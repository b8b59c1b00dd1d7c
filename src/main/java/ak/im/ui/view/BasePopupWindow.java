package ak.im.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup over a list of models, shown in the given content view. A touch outside closes it.
 * Subclasses find their views and set them up in init, initViews and initEvents, which the
 * constructor calls in that order.
 */
public abstract class BasePopupWindow<T> extends PopupWindow {
    protected final View contentView;
    protected final Context context;
    protected final List<T> models;

    public BasePopupWindow(View contentView, int width, int height, boolean focusable, List<T> models) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.models = models;
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchable(true);
        setOutsideTouchable(true);
        setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        });
        init();
        initViews();
        initEvents();
    }

    public abstract void init();

    public abstract void initViews();

    public abstract void initEvents();

    /** Told of new arguments for the popup. */
    protected abstract void onArgsChanged(Object... data);

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }
}
