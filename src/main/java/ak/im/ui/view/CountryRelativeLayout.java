/*
 * Inflates a layout holding two TextViews and reads a country code and a country name back out of
 * the current-country text, which is parsed as a "Name(+code)" form. The two setters write the
 * texts, and the getters parse the current text and return fixed fallbacks when parsing throws.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryRelativeLayout extends RelativeLayout {
    private TextView countryText;
    private TextView currentCountryText;

    public CountryRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.country_relative_view,this);
        currentCountryText = (TextView) findViewById(R.id.country_current_text);
        countryText = (TextView) findViewById(R.id.country_text);
        // Logs the code parsed from the inflated layout's initial text.
        Log.d("CountryRelativeLayout"," "+getCountryCode());
    }

    public String getCountryCode(){
        String tmp = currentCountryText.getText().toString();
        String countryCode;
        try {
            // For example, "Name(+44)" splits after "+" into "44)" and then before ")" into "44".
            // Text with no "+" has no second element, so the index throws and the fallback "86" is
            // returned.
            countryCode = tmp.split("\\+")[1].split("\\)")[0];
            Log.d("CountryRelativeLayout"," "+countryCode);
        }catch (Exception e){
            e.printStackTrace();
            countryCode = "86";
        }
        return countryCode;
    }

    public String getCountryName(){
        String tmp = currentCountryText.getText().toString();
        String countryName;
        try {
            // Takes everything before the first "(": "Name(+44)" gives "Name", and text without
            // "(" is returned whole. If an exception is caught, the china_name string is returned
            // instead.
            countryName = tmp.split("\\(")[0];
            Log.d("CountryRelativeLayout"," "+countryName);
        }catch (Exception e){
            e.printStackTrace();
            countryName = ResourceUtils.getString(getContext(), R.string.china_name);
        }
        return countryName;
    }

    public void setmCountryCurrentText(String currentText){
        currentCountryText.setText(currentText);
    }

    public void setmCountryText(String text){
        countryText.setText(text);
    }
}
