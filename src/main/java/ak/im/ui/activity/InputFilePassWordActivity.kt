/*
 * Prompts for the password of a protected file or zip archive, hands the result back over the
 * event bus and then closes. The isZip extra picks the event types: PwdEvent or
 * ZipPasswordCancelEvent for zips, PwdHolder or FilePasswordCancelEvent otherwise, while fileName
 * fills the title and wrong shows the retry hint.
 */
package ak.im.ui.activity

import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.utils.EventBusUtils

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window

import ak.im.event.ZipPasswordCancelEvent
import ak.im.event.FilePasswordCancelEvent
import ak.im.event.PwdEvent
import ak.im.event.PwdHolder
import ak.im.R

class InputFilePassWordActivity : OldActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_file_pwd)
        val wrong = intent.getBooleanExtra("wrong", false)
        val filePath = intent.getStringExtra("fileName")
        val isZip = intent.getBooleanExtra("isZip", false)

        // After each edit, the next button is enabled only if the field is non-empty.
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                findViewById<LanButton>(R.id.nextStep).setEnabled(!findViewById<ClearEditText>
                    (R.id.codeInput).getText().isNullOrEmpty())
            }

        })
        val title = findViewById<CustomTextView>(R.id.tv_title_back)
        title.setText(filePath)
        // Tapping the title reports a cancel instead of a password, then closes.
        title.setOnClickListener {
            EventBusUtils.sendEvent(if (isZip) ZipPasswordCancelEvent() else FilePasswordCancelEvent())
            finish()
        }
        findViewById<LanButton>(R.id.nextStep).setOnClickListener {
            // The text is sent untrimmed, exactly as typed.
            EventBusUtils.sendEvent(if (isZip) PwdEvent(findViewById<ClearEditText>(R.id.codeInput).text.toString())
            else PwdHolder(findViewById<ClearEditText>(R.id.codeInput).text.toString()))
            finish()
        }
        // INVISIBLE keeps the hint's space reserved, so the layout does not shift between a first
        // and a repeated attempt.
        findViewById<CustomTextView>(R.id.hintTV).visibility = if (wrong) View.VISIBLE else View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        val TAG = "InviteCodeActivity"
    }

}
