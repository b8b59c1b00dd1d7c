/*
 * Asks for a passcode a second time on a six-field screen with a shuffled digit keypad, and checks
 * it against the "passcode" extra from the starting intent. A match returns RESULT_OK with the
 * typed digits, a mismatch returns result code 1, and back returns RESULT_CANCELED. myIndex tracks
 * the last filled field: digit buttons advance it, backnum steps it back, and filling the sixth
 * field submits at once. A static counter closes any second instance opened while one is alive.
 */
package ak.im.ui.activity.settings;

import ak.im.ui.activity.OldActivity;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ak.im.R;

import java.util.List;

/**
 * 双重密码输入
 *
 */
public class DoublePasscodeActivity extends OldActivity implements View.OnClickListener {

	/**
	 * Starts at 0, so the first confirm click always passes the 2000 ms check.
	 */
	private long lastClickTime;
	private  Context hostContext;
	private  Intent intent;
	/**
	 * The order of these ids is the order in which digits fill the fields and are joined on
	 * submit.
	 */
	private static int[] editTextIds = new int[] { R.id.edittext1,
			R.id.edittext2, R.id.edittext3, R.id.edittext4,
			R.id.edittext5, R.id.edittext6 };
	private Button button0, button1, button2, button3, button4, button5,
			button6, button7, button8, button9;

	/**
	 * onDestroy still runs for an instance closed in onCreate, so its decrement balances this
	 * increment.
	 */
	private static int activeCount; // 激活的个数， 一次只允许一个再次输入界面

	private String hintText = null;

	private EditText[] passcodeFields;

	/**
	 * The expected value comes from the "passcode" intent extra. If the extra is absent, equals
	 * returns false and any input counts as a mismatch.
	 */
	private String passcody = null;
	/**
	 * Labels for the ten keypad buttons. updateSoftKeyboard reads indexes 0 to 9, so the list
	 * needs at least ten entries.
	 */
	private List<String> tmp;

	/**
	 * Index of the last filled field: -1 when empty, at most 5 when all six are filled.
	 */
	private int myIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		hostContext = this;
		this.intent = getIntent();
		tmp = StringUtils.randomArr();
		passcody = intent.getStringExtra("passcode");

		if (hintText == null || "".equals(hintText)) {
			hintText = ResourceUtils.getString(hostContext,
					R.string.please_input_passcode_double);
		}

		setContentView(R.layout.passcode_input);

		// Counting before the check means a second live instance sees 2 and finishes.
		activeCount++;

		// 已有一个界面在运行, 则关闭当前这个
		if (activeCount > 1) {
			finish();
			// Returning here skips all view wiring for the instance being closed.
			return;
		}

		((TextView) findViewById(R.id.text2)).setText(hintText);

		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.backnum).setOnClickListener(this);

		passcodeFields = new EditText[6];
		for (int i = 0; i < editTextIds.length; i++) {
			passcodeFields[i] = (EditText) findViewById(editTextIds[i]);
		}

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
		updateSoftKeyboard();
	}

	@Override
	protected void onDestroy() {
		activeCount--;
		super.onDestroy();
	}

	/** 提交密码 */
	private void submitPasscode() {
		StringBuilder sb = new StringBuilder();
		// Fields fill strictly in order, so joining the non-empty ones yields the digits in typing
		// order.
		for (int i = 0; i < 6; i++) {
			if (!"".equals(passcodeFields[i].getText().toString())) {
				sb.append(passcodeFields[i].getText().toString());
			}
		}
		String plainText = sb.toString();
		// With fewer than four digits, such as "123", a toast is shown and the screen stays open
		// for more input.
		if (plainText.length() < 4) {
			getIBaseActivity().showToast(ResourceUtils.getString(hostContext,
					R.string.passcode_too_short));
			return;
		}

		// A mismatch returns result code 1 with no extra. A match returns the typed digits under
		// "passcode".
		if (!plainText.equals(passcody)) {
			Intent result = new Intent();
			setResult(1, result);
			finish();
		} else {
			Intent result = new Intent();
			result.putExtra("passcode", plainText);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	private boolean isInputFull() {
		// True once the sixth field is filled: with myIndex 5, the test 6 <= 6 holds.
		return passcodeFields.length <= myIndex + 1;
	}

	private void updateSoftKeyboard() {
		// Each key shows a shuffled label, and onClick enters the button's text, so the digit
		// typed is the label and not the button id.
		button0.setText(tmp.get(0));
		button1.setText(tmp.get(1));
		button2.setText(tmp.get(2));
		button3.setText(tmp.get(3));
		button4.setText(tmp.get(4));
		button5.setText(tmp.get(5));
		button6.setText(tmp.get(6));
		button7.setText(tmp.get(7));
		button8.setText(tmp.get(8));
		button9.setText(tmp.get(9));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marks the exit as a cancel so the caller can tell it apart from a mismatch, which
		// returns code 1.
		setResult(RESULT_CANCELED, new Intent());
		Log.i("DoublePasscodeActivity", "passcode input cancel");
		finish();
	}

	@Override
	public void onClick(View v) {
		int myId = v.getId();
		if (myId == R.id.confirm) {
			// Debounces confirm by 2000 ms: clicks at 0, 1500 and 2500 ms submit at 0 and 2500
			// only.
			if (System.currentTimeMillis() - lastClickTime > 2000) {
				submitPasscode();
				lastClickTime = System.currentTimeMillis();
			}
		} else if (myId == R.id.num0) {
			if (isInputFull()) {
				return;
			}
			// Every digit branch follows the same steps: advance myIndex, copy the key's label
			// into that field, and submit when the sixth field is reached.
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button0.getText());
				if (myIndex == 5) {
					// Six digits always pass the four-digit minimum in submitPasscode, so this
					// submission goes straight to the comparison.
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num1) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button1.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}

		} else if (myId == R.id.num2) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button2.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}

		} else if (myId == R.id.num3) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button3.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num4) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button4.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num5) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button5.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num6) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button6.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num7) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button7.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num8) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button8.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.num9) {
			if (isInputFull()) {
				return;
			}
			myIndex++;
			if (myIndex <= 5) {
				passcodeFields[myIndex].setText(button9.getText());
				if (myIndex == 5) {
					submitPasscode();
				}
			} else {
				myIndex = 5;
			}
		} else if (myId == R.id.backnum) {
			// Clears the last filled field and steps back one, and does nothing when no field is
			// filled.
			if (myIndex >= 0) {
				passcodeFields[myIndex].setText("");
				myIndex--;
			}
		}
	}
}
