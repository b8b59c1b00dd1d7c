package ak.im.ui.view;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose web addresses, e-mail addresses and phone numbers become links that open on a
 * tap, whatever text is set.
 */
public class AKLinkTextView extends AppCompatTextView {
    public AKLinkTextView(Context context) {
        this(context, null);
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(getText());
    }
}
