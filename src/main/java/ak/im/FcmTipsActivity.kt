package ak.im

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import ak.im.res.IdRes2
import ak.im.res.LayoutRes

class FcmTipsActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_fcm_tips)
        // The back icon only closes this screen and returns nothing to the caller.
        findViewById<ImageView>(IdRes2.back).setOnClickListener { v->onBackClick(v) }
    }

    private fun onBackClick(view: View){
        finish()
    }

}
