/*
 * Shows the fixed tips layout with no title bar; the back control closes the screen.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ak.im.R;

public class TipsActivity extends SlideBaseActivity {
    private void onBackClick(View view){
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
    }
}
