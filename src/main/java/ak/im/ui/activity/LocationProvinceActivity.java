/*
 * Runs a three-level location picker. It loads a JSON asset into a province name array and two
 * lookup maps, then shows one list at a time: provinces, then the chosen province's cities, then
 * the chosen city's areas. One adapter is swapped in as the user goes down or back up a level.
 * Which level is showing is read only from whether the city and area lists are visible, and the
 * confirm, back and item handlers all rely on that. Choosing a final entry, or confirming, builds
 * a space-separated string and returns it as the "location" result only if it counts as changed.
 * onCreate must read, then parse, then init, because init gives provinceNames to the first
 * adapter.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.view.ClearEditText;
import ak.im.ui.view.LocationAdapter;

import ak.im.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ak.im.utils.EmojiHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvinceActivity extends SlideBaseActivity {
    private TextView titleBackView=null;
    private ClearEditText locationInput=null;
    /**
     * Parsed root of the asset; it is set back to null once parseLocationJson has copied it into
     * the arrays and maps.
     */
    private JSONObject locationData;
    private String initialLocation = null;
    private String selectedProvince=null;
    private String selectedCity = null;
    private String selectedArea = null;
    private Map<String, String[]> cityMap = new HashMap<>();
    /**
     * Keyed by city name alone, so two cities with the same name share one entry, and the later
     * put replaces the earlier one.
     */
    private Map<String, String[]> areaMap = new HashMap<>();
    private String[] provinceNames;
    private TextView addressConfirmView;
    private LinearLayout provinceLayout;
    private ListView provinceList;
    private ListView cityList;
    private ListView areaList;
    /**
     * Replaced with a new instance each time a different level is shown.
     */
    private LocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_province);
        readLocationAsset();
        parseLocationJson();
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        updateTitleTheme();
    }


    private void onConfirmClick(View view){
        Intent data =new Intent();
        String location="";
        // Confirming on the area level gives "province city", on the city level just the province,
        // and on the province level the empty string. For example, with an initial "P C",
        // confirming on the province level returns "".
        if (areaList.getVisibility()==View.VISIBLE){
            location=selectedProvince+" "+selectedCity;
        }else if (cityList.getVisibility()==View.VISIBLE){
            location=selectedProvince;
        }

        if(isLocationChanged(initialLocation,location)) {
            data.putExtra("location", location);
            setResult(RESULT_OK, data);
            finish();
        }else{
          finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks up one level instead of closing. Because super is skipped, the default back
        // handling in onKeyDown does not run for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            goBackOneLevel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void onBackClick(View view){
        goBackOneLevel();
    }

    /**
     * If areas are showing, the province's cities are rebuilt from cityMap. If cities are showing,
     * the province list comes back. On the province level the activity finishes.
     */
    private void goBackOneLevel() {
        if (areaList.getVisibility()==View.VISIBLE)
        {
            String[] _cityNames=cityMap.get(selectedProvince);
            areaList.setVisibility(View.GONE);
            adapter=new LocationAdapter(context,_cityNames);
            cityList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            cityList.setVisibility(View.VISIBLE);
        }else if (cityList.getVisibility()==View.VISIBLE){
         cityList.setVisibility(View.GONE);
            adapter=new LocationAdapter(context,provinceNames);
            provinceList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            provinceLayout.setVisibility(View.VISIBLE);
        }else
            finish();

    }

    private void updateTitleTheme(){
        View title = findViewById(R.id.main_head);
        // The title colours follow the security mode string. Running this in onResume reapplies
        // them when the user returns, and it relies on init having set titleBackView.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            title.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void init() {
        initialLocation = getIntent().getStringExtra("location");
        addressConfirmView = findViewById(R.id.tv_address_confirm);
        provinceLayout=findViewById(R.id.province_ll);
        provinceList=findViewById(R.id.province_list);
        cityList=findViewById(R.id.citis_list);
        areaList=findViewById(R.id.area_list);
        locationInput = findViewById(R.id.location_input);
        // Prefills the input with the caller's location and puts the cursor at its end;
        // setSelection is skipped when there is none.
        locationInput.setText(initialLocation);
        if(initialLocation != null){
            locationInput.setSelection(initialLocation.length());
        }
        titleBackView = findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(this::onBackClick);
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept for the later levels and for the result string. cityMap has no entry for a
                // province without a "c" array, so the adapter then receives null.
                selectedProvince=(String)parent.getItemAtPosition(position);
               String[] _cityNames=cityMap.get(selectedProvince);
               provinceLayout.setVisibility(View.GONE);
               adapter=new LocationAdapter(context,_cityNames);
                cityList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                cityList.setVisibility(View.VISIBLE);
            }
        });
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCity=(String)parent.getItemAtPosition(position);
                // Null means the city had no "a" array, so the pick ends here as "province city".
                String[] _areaNames=areaMap.get(selectedCity);
                if (_areaNames!=null){
                    cityList.setVisibility(View.GONE);
                    adapter=new LocationAdapter(context,_areaNames);
                    areaList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    areaList.setVisibility(View.VISIBLE);
                }
                else{
                    Intent data =new Intent();
                    String location=selectedProvince+" "+selectedCity;
                    // This uses a plain equals, so unlike isLocationChanged, a difference only in
                    // spaces counts as a change here.
                    if (!location.equals(initialLocation)){
                        data.putExtra("location",location);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    else{
                        finish();
                    }

                }
            }
        });
        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedArea = (String) parent.getItemAtPosition(position);
                Intent data = new Intent();
                // For example, province "P", city "C" and area "A" give "P C A".
                String location = selectedProvince + " " + selectedCity + " " + selectedArea;
                if (isLocationChanged(initialLocation, location)) {
                    data.putExtra("location", location);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    finish();
                }

            }
        });
        bindConfirmClick();
        adapter=new LocationAdapter(this,provinceNames);
        provinceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down in the province list's height band, the soft keyboard is hidden from
        // the focused view so it does not cover the list.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (isTouchInsideView(provinceList, ev)) {
                if ((currentFocus != null)) {
                    hideKeyboard(currentFocus.getWindowToken());
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isTouchInsideView(View v, MotionEvent ev) {
        boolean isInside = false;
        if (v != null) {
            // The starting values are overwritten by getLocationInWindow. Only the vertical span
            // is tested, with strict bounds, so a touch exactly on the top or bottom edge is
            // outside.
            int[] l = {v.getLeft(), v.getTop()};
            v.getLocationInWindow(l);
            int top = l[1];
            int bottom = top + v.getHeight();
            if (ev.getRawY() > top && ev.getRawY() < bottom) {
                isInside = true;
            }
        }
        return isInside;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void parseLocationJson(){
        JSONArray provinceArray;
        try {
            // A language of exactly "zh-CN" reads the "cn" array; every other language reads "en".
            if (EmojiHandler.getLanguage().equals("zh-CN")) {
                provinceArray=locationData.getJSONArray("cn");
            } else {
                provinceArray=locationData.getJSONArray("en");
            }
            // Each province object has a name "p" and an optional "c" array. Each city in it has a
            // name "n" and an optional "a" array, whose entries hold their name in "s".
            provinceNames=new String[provinceArray.length()];
            for(int i=0;i<provinceArray.length();i++) {
                JSONObject _province = provinceArray.getJSONObject(i);
                String _provinceName=_province.getString("p");
                provinceNames[i]=_provinceName;
                JSONArray cityArray=null;
                    // Without "c", the province is still listed but gets no cityMap entry.
                    try {
                        cityArray = _province.getJSONArray("c");
                    } catch (Exception ex) {
                        // no city field
                        continue;
                    }
                String[] cityNames = new String[cityArray.length()];
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject _city=cityArray.getJSONObject(j);
                    String _cityName=_city.getString("n");
                    cityNames[j]=_cityName;
                    JSONArray areaArray=null;
                    // Without "a", the city is listed but gets no areaMap entry, so picking it
                    // ends the selection at the city level.
                    try {
                        areaArray = _city.getJSONArray("a");
                    } catch (Exception ex) {
                        // no area field, user cannot choose area
                        continue;
                    }
                    String[] areaNames = new String[areaArray.length()];
                    for (int k = 0; k < areaArray.length(); k++) {
                        JSONObject _area = areaArray.getJSONObject(k);
                        String _areaName = _area.getString("s");
                        areaNames[k] = _areaName;
                    }
                    areaMap.put(_cityName,areaNames);
                }
                cityMap.put(_provinceName,cityNames);
            }
        } catch (JSONException e) {
            // A JSONException stops the whole parse. Entries already stored remain, and unfilled
            // slots of provinceNames stay null.
            e.printStackTrace();
        }
        locationData=null;
    }

    private void readLocationAsset(){
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = getAssets().open("global_country_data.json");
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // Only the first line is read, so the asset must hold all of its JSON on a single
            // line.
            String jsonStr = reader.readLine();
            locationData= new JSONObject(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
   private void bindConfirmClick(){
        addressConfirmView.setOnClickListener(this::onConfirmClick);
   }

   /**
    * A null or empty old location always counts as changed. Otherwise all whitespace is stripped
    * from both before comparing, so "P C" and "PC" count as the same.
    */
   private  boolean isLocationChanged(String oldLocation,String newLocation){
        boolean result=true;
        if(TextUtils.isEmpty(oldLocation))
            result=true;
        else{
            String _oleStr=oldLocation.replaceAll("\\s*","");
            String _newStr=newLocation.replaceAll("\\s*","");
            result=!TextUtils.equals(_oleStr,_newStr);
        }
   return result;
   }

}
