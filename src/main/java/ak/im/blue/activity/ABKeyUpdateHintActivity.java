package ak.im.blue.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import ak.im.R;

/**
 * Shown after new firmware was written to the ABKey: the key restarts with it and has to be
 * connected again.
 */
public class ABKeyUpdateHintActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ABKeyUpdateHintActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(48, 48, 48, 48);
        hint.setText(getString(R.string.abkey_update_done_hint));
        hint.setOnClickListener(v -> finish());
        setContentView(hint);
    }
}
