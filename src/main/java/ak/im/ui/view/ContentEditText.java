/*
 * An EditText that, when it is built from XML attributes, replaces its hint with the string
 * resolved from the Emojicon hint reference; the constructor that takes only a context leaves the
 * hint unchanged.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class ContentEditText extends EditText {

    public ContentEditText(Context context) {
        super(context);
    }

    private void loadHint(AttributeSet attrs, Context context){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // -1 means there is no hint reference; a reference that resolves to an empty string keeps
        // the existing hint.
        int hintId = a.getResourceId(R.styleable.Emojicon_hint,-1) ;
        if(hintId!=-1){
            String hintStr = ResourceUtils.getString(context,hintId);
            if(!TextUtils.isEmpty(hintStr)){
                setHint(hintStr);
            }
        }
        a.recycle();
    }

    public ContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadHint(attrs,context);
    }

    public ContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadHint(attrs,context);
    }
}
