/*
 * Shows the activity_fcm_tips layout as a static tips screen. Tapping its back image closes the
 * activity and does nothing else.
 */
package ak.im

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class FcmTipsActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fcm_tips)
        findViewById<ImageView>(R.id.back).setOnClickListener { v->onBackClick(v) }
    }

    private fun onBackClick(view: View){
        finish()
    }

}
