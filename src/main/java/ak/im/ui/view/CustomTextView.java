/*
 * A TextView that sets its text and hint from string resource references in its CustomTextView
 * attributes, resolved through ResourceUtils. Without attributes, nothing is changed.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            try{
                int textRes;
                String s = attributes.getString(textRes=R.styleable.CustomTextView_text);
                int stringRes;
                // A literal string instead of a reference gives -1 here, so only references can
                // set the text; the value read into s above is always overwritten.
                stringRes=attributes.getResourceId(textRes,-1);
                // throws for a missing resource, which skips setting the text
                getResources().getResourceEntryName(stringRes);
                s =ResourceUtils.getString( context, stringRes );
                if (!TextUtils.isEmpty(s))
                    setText(s);
            }catch (Exception e){

            }

            try{
                // The same lookup is done for the hint, in its own try block so that a failed text
                // lookup does not skip it.
                int resourceId=attributes.getResourceId(R.styleable.CustomTextView_customHint,-1);
                getResources().getResourceEntryName(resourceId);
                  String tmp = ResourceUtils.getString(context, resourceId);
                if (!TextUtils.isEmpty(tmp))
                    setHint(tmp);
            }catch (Exception e){

            }
                // This runs after both try blocks, so the array is recycled even when a lookup
                // throws.
                attributes.recycle();
        }

    }
}
