/*
 * Collects a passcode of four to six digits through six single-digit boxes and an on-screen keypad
 * whose ten labels come from StringUtils.randomArr. Each keypad press writes its button's label
 * into the next box, and filling the sixth box submits at once. With no "open_passcode" extra, the
 * passcode is returned to the caller. With "open", DoublePasscodeActivity is started for a
 * confirmation: an OK result passes its passcode back, result code 1 clears the boxes and relabels
 * the keypad, and any other code closes this screen. A static counter closes any extra instance
 * created while one is still alive.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.OldActivity;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * 口令输入界面
 */
public class PasscodeActivity extends OldActivity implements View.OnClickListener ,CancelAdapt{
    /**
     * Number of live instances: raised in onCreate, lowered in onDestroy, so a second concurrent
     * instance finishes at once.
     */
    private static int instanceCount = 0;
    private EditText[] passcodeInputs;
    /**
     * Order of the six boxes; passcodeInputs[i] is filled from editTextIds[i], so box 0 holds the
     * first digit.
     */
    private static int[] editTextIds = {R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4, R.id.edittext5, R.id.edittext6};
    private TextView errorText;
    private Intent it;
    /**
     * Stays null when the launching intent has no "open_passcode" extra; "open" selects the
     * confirmation flow.
     */
    private String openPasscodeType = null;
    /**
     * Time of the last accepted confirm tap, used for the two-second debounce.
     */
    private long lastClickTime = 0;
    private Context activityContext3;
    private String title = null;
    /**
     * Index of the last filled box; -1 means none are filled and 5 means all six are.
     */
    private int inputIndex = -1;
    /**
     * Labels for the ten digit buttons, indexed 0 to 9 to match button0 to button9.
     */
    private List<String> numbers;
    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;



    private void submitPasscode() {
        StringBuilder sb = new StringBuilder();
        // Empty boxes are skipped; because boxes fill in order, the result is the digits typed so
        // far.
        for (int i = 0; i < 6; i++) {
            if (!"".equals(passcodeInputs[i].getText().toString())) {
                sb.append(passcodeInputs[i].getText().toString());
            }
        }
        boolean isCheck = "open".equals(openPasscodeType);
        String passcode = sb.toString();
        // Example: three digits then confirm gives length 3 < 4, so a toast is shown and nothing
        // is returned.
        if(passcode.length()<4) {
            getIBaseActivity().showToast(ResourceUtils.getString(activityContext3, R.string.passcode_too_short));
            return;
        }
        // Any non-null type other than "open" matches neither branch, so a long enough passcode is
        // neither returned nor sent for confirmation.
        if (openPasscodeType == null){
            Intent i = new Intent();
            i.putExtra("passcode", passcode);
            setResult(Activity.RESULT_OK, i);
            finish();
        }else if(isCheck){
            Intent i = new Intent(this,DoublePasscodeActivity.class);
            i.putExtra("passcode",passcode);
            // Request code 41 is checked in onActivityResult to handle the confirmation result.
            startActivityForResult(i, 41);
        }
    }

    private boolean isInputFull(){
        // With six boxes, full means inputIndex + 1 >= 6; for example inputIndex 5 gives 6 <= 6,
        // so further digits are ignored.
        if(passcodeInputs.length <= (this.inputIndex + 1)){
            return true;
        }
        return false;
    }

    private void refreshKeypad(){
        button0.setText(this.numbers.get(0));
        button1.setText(this.numbers.get(1));
        button2.setText(this.numbers.get(2));
        button3.setText(this.numbers.get(3));
        button4.setText(this.numbers.get(4));
        button5.setText(this.numbers.get(5));
        button6.setText(this.numbers.get(6));
        button7.setText(this.numbers.get(7));
        button8.setText(this.numbers.get(8));
        button9.setText(this.numbers.get(9));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 41 is handled on OK; a null passcode leaves this screen open with no result
        // set.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 41) {
                String passcode = data.getStringExtra("passcode");
                if(null == passcode){
                    return ;
                }
                Intent intent = new Intent();
                intent.putExtra("passcode", passcode);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }else if(resultCode == 1){
            if (requestCode == 41){
                errorText.setText(ResourceUtils.getString(activityContext3, R.string.please_input_passcode_error));
                errorText.setVisibility(View.VISIBLE);
                for (int i = 0; i < 6; i++) {
                    passcodeInputs[i].setText("");
                }
                /**重置光标*/
                inputIndex = -1;
                /**本地获取一个*/
                this.numbers = StringUtils.randomArr();
                refreshKeypad();
            }
        }else{
            // Any other result code, for example a cancelled confirmation, closes this screen
            // whatever the request code.
            finish();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Explicitly reports RESULT_CANCELED with an empty intent so the caller sees no passcode.
        setResult(Activity.RESULT_CANCELED,new Intent());
        Log.i("PasscodeActivity", "passcode input cancel");
        finish();
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if(resId == R.id.confirm ){
            // Taps within 2000 ms of the last accepted confirm are ignored; the automatic submit
            // after the sixth digit does not update this time.
            if(System.currentTimeMillis()-lastClickTime>2000){
                submitPasscode();
                lastClickTime = System.currentTimeMillis();
            }
        }else if(resId == R.id.num0 ){
            // Each digit branch follows the same steps: stop if full, move to the next box, write
            // this button's current label, and submit when box 5 is filled.
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button0.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
           if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num1 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button1.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num2 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button2.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num3 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button3.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num4 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button4.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num5 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button5.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num6 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button6.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num7 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button7.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num8 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button8.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.num9 ){
            if(isInputFull()){
                return ;
            }
            this.inputIndex++;
            if(this.inputIndex <= 5){
                passcodeInputs[this.inputIndex].setText(button9.getText());
            }else{
                this.inputIndex = 5;
            }
            /**密码输入完成后自动提交*/
            if(this.inputIndex == 5)
                submitPasscode();
        }else if(resId == R.id.backnum ){
           /**删除功能*/
           if(this.inputIndex >= 0){
               passcodeInputs[this.inputIndex].setText("");
               this.inputIndex--;
           }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activityContext3 = this;
        it = getIntent();
        /**本地获取一个*/
        this.numbers = StringUtils.randomArr();
        if(it !=null){
            // The default 256 makes a missing extra use the standard title; only the value 1
            // selects the alternate prompt.
            if (it.getIntExtra("verify_type_key", 256) == 1){
                title = ResourceUtils.getString(activityContext3, R.string.please_input_passcode_2);
            }
            String type = it.getStringExtra("open_passcode");
            if(it.getStringExtra("open_passcode")!=null){
                openPasscodeType = type;
            }
        }
        // Falls back to the default prompt when no title was chosen or the lookup gave an empty
        // string.
        if(title == null || "".equals(title)){
            title = ResourceUtils.getString(activityContext3, R.string.please_input_passcode);
        }
        setContentView(R.layout.passcode_input);
        // The layout is set before this check, so a duplicate instance finishes before any view is
        // wired; onDestroy still decrements, keeping the count balanced.
        if (++instanceCount > 1) {
            finish();
            return;
        }

        TextView tx=(TextView)findViewById(R.id.text2);
        tx.setText(title);

        findViewById(R.id.confirm).setOnClickListener(this);
        errorText = (TextView) findViewById(R.id.text_error);
        /**删除功能*/
        findViewById(R.id.backnum).setOnClickListener(this);
        passcodeInputs = new EditText[6];

        for (int i = 0; i < passcodeInputs.length; i++) {
            passcodeInputs[i] = (EditText) findViewById(editTextIds[i]);
        }
        /**自定义键盘*/
        button0 = (Button) findViewById(R.id.num0);
        button0.setOnClickListener(this);
        button1 = (Button) findViewById(R.id.num1);
        button1.setOnClickListener(this);
        button2 = (Button) findViewById(R.id.num2);
        button2.setOnClickListener(this);
        button3 = (Button) findViewById(R.id.num3);
        button3.setOnClickListener(this);
        button4 = (Button) findViewById(R.id.num4);
        button4.setOnClickListener(this);
        button5 = (Button) findViewById(R.id.num5);
        button5.setOnClickListener(this);
        button6 = (Button) findViewById(R.id.num6);
        button6.setOnClickListener(this);
        button7 = (Button) findViewById(R.id.num7);
        button7.setOnClickListener(this);
        button8 = (Button) findViewById(R.id.num8);
        button8.setOnClickListener(this);
        button9 = (Button) findViewById(R.id.num9);
        button9.setOnClickListener(this);
        /**刷新键盘显示*/
        refreshKeypad();
    }

    @Override
    protected void onDestroy() {
        // Decrements for every instance, including one that finished early as a duplicate.
        instanceCount--;
        super.onDestroy();
    }
}
