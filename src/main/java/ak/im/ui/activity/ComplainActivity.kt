package ak.im.ui.activity

import ak.im.R
import ak.im.uitls.AKTools
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

/**
 * The first step of a report about a user, group or message ("target", "id", and "need_check" for
 * groups): pick its type, then ComplainSubmitActivity takes the details. The page closes once the
 * report is sent.
 */
class ComplainActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain)
        val back = findViewById<TextView>(R.id.tv_title_back)
        back.text = ResourceUtils.getString(this, R.string.complain_title)
        back.setOnClickListener { finish() }
        val names = AKTools.complainTypes.map { AKTools.getStrForComplaint(it, this) }
        val list = findViewById<ListView>(R.id.complain_types)
        list.adapter = ArrayAdapter(this, R.layout.review_item, names)
        list.setOnItemClickListener { _, _, position, _ ->
            val i = Intent(this, ComplainSubmitActivity::class.java)
            i.putExtras(intent)
            i.putExtra("complain_type", AKTools.complainTypes[position])
            startActivityForResult(i, REQUEST_SUBMIT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SUBMIT && resultCode == Activity.RESULT_OK) finish()
    }

    companion object {
        private const val REQUEST_SUBMIT = 1
    }
}
