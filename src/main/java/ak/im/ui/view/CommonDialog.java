package ak.im.ui.view;

import ak.im.R;
import ak.im.utils.AutoSizeUtils2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A common dialog with up to 3 buttons.
 */
public class CommonDialog extends Dialog{
    /**
     * View ids named for the dialog's three buttons. They can be compared with the clicked view's
     * id.
     */
    public static final int BUTTON_ONE = R.id.dialog_btn1 ;
    public static final int BUTTON_TWO = R.id.dialog_btn2 ;
    public static final int BUTTON_THREE = R.id.dialog_btn3 ;
    protected TextView contentView;
    protected TextView titleView;
    private View titlesContainer;
    protected DialogButtons buttons;

    public CommonDialog(Context context) {
        // Inflating with a root attaches the layout to the container and returns the container, so
        // the styled container becomes the dialog's content view.
        super(context, R.style.CommonDialog);
        LinearLayout container=new LinearLayout(context, null, R.style.DialogLayout);
        View view=LayoutInflater.from(context).inflate(R.layout.dialog_tip, container);
        bindViews(context,view);
        // Only called for an Activity context. The layout constructor below never makes this call.
        if(context instanceof Activity)
            AutoSizeUtils2.cancelAutoSize((Activity) context);
    }

    private void bindViews(Context context,View view){
        setContentView(view);
        contentView= (TextView) view.findViewById(R.id.dialog_content);
        titleView= (TextView) view.findViewById( R.id.dialog_title );
        titlesContainer=view.findViewById( R.id.dialog_titles );
        buttons= (DialogButtons) view.findViewById(R.id.dialog_buttons);
    }
    public CommonDialog(Context context,int layoutRes){
        super(context, R.style.CommonDialog);
        LinearLayout container=new LinearLayout(context, null, R.style.DialogLayout);
        View view=LayoutInflater.from(context).inflate(layoutRes, container);
        bindViews(context,view);
    }
    @Override
    public void dismiss() {
        // Any exception from the platform dismiss is discarded, so callers never see one.
        try {
            super.dismiss();
        }catch(Exception e){
        }
    }

    /**
     * Set the text for the buttons
     * @param texts CharSequences for the buttons
     * @param listener OnClickListener for the buttons.
     */
    public void setButtons(String[] texts,View.OnClickListener listener){
        buttons.setButtons(texts, listener);
    }
    /**
     * Set the text for the content TextView
     * @param text String for the content TextView
     */
    public void setContent(CharSequence text){
        // A custom layout may have no content view, and then the text is dropped.
        if(contentView!=null)
            contentView.setText(text);
    }

    /**
     * Set the text for the Title TextView.
     * @param text String for the Title TextView.
     */
    @Override
    public void setTitle(CharSequence text) {
        // The title row is shown only when the layout has a title view.
        if(titleView!=null) {
            titleView.setText(text);
            titlesContainer.setVisibility(View.VISIBLE);
        }else if(titlesContainer!=null){
            titlesContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Set the text for the buttons
     * @param textResIds resource ids for the text of the buttons.
     * @param listener OnClickListener for the buttons.
     */
    public void setButtons(int[] textResIds,View.OnClickListener listener){
        String[] texts=new String[textResIds.length];
        Resources res=getContext().getResources();
        // Texts keep the order of the ids. An unknown id throws Resources.NotFoundException before
        // any button is set.
        for(int i=0;i<texts.length;i++){
            texts[i]=res.getString(textResIds[i]);
        }
        buttons.setButtons(texts, listener);
    }

    /**
     * Set the text for the content TextView
     * @param textId a resource id for the content TextView
     */
    public void setContent(int textId){
        if(contentView!=null)
            contentView.setText(textId);
    }

    /**
     * Set the text for the Title TextView.
     * @param textId a resource id for the Title TextView
     */
    @Override
    public void setTitle(int textId) {
        if(titleView!=null) {
            titleView.setText(textId);
            titlesContainer.setVisibility(View.VISIBLE);
        }else if(titlesContainer!=null){
            titlesContainer.setVisibility(View.GONE);
        }
    }
}
