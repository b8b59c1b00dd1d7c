/*
 * Button that, when inflated from XML, replaces its text with the string ResourceUtils returns for
 * the resource id in the first CustomTextView attribute. Built in code, it passes null and keeps
 * plain Button behaviour.
 */
package ak.im.ui.view;

import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import ak.im.R;

public class LanButton extends Button {
    public LanButton(Context context) {
        super(context);
        applyLocalizedText(context,null);
    }

    private void applyLocalizedText(Context context,AttributeSet attrs){
        if(attrs!=null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            try {
                // Reads whichever attribute sits at position 0 of those set. Any exception during
                // the lookup is swallowed, leaving the text the superclass already applied.
                int index = a.getIndex(0);
                a.getString(R.styleable.CustomTextView_text);
                int resId = a.getResourceId(index,0);
                getResources().getResourceEntryName(resId);
                String txt = ResourceUtils.getString(context,resId);
                // An empty or null result also leaves the existing text.
                if(!TextUtils.isEmpty(txt))
                    setText(txt);
            } catch(Exception exception){}
            // recycle sits outside the try, so the TypedArray is released even when the lookup
            // throws.
            a.recycle();
        }
    }

    public LanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLocalizedText(context,attrs);
    }

    public LanButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLocalizedText(context,attrs);
    }
}
