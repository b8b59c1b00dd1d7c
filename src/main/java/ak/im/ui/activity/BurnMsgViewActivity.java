package ak.im.ui.activity;

import ak.im.module.IMMessage;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows a burn-after-read message that is no picture or video: its text, or for a voice message
 * its playback (the screen closes when it ends). The message is in the temporary store under the
 * uid in "message.im.key". Screenshots are blocked; a tap closes the screen.
 */
public class BurnMsgViewActivity extends SlideBaseActivity {
    private static final String TAG = "BurnMsgViewActivity";
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn_msg_view);
        IMMessage message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (message == null) {
            Log.w(TAG, "no burn message to show");
            finish();
            return;
        }
        TextView content = findViewById(R.id.burn_msg_content);
        content.setOnClickListener(v -> finish());
        if ("audio".equals(message.getType()) && message.getAttachment() != null
                && FileUtil.checkPathValid(message.getAttachment().getSrcUri())) {
            try {
                player = new MediaPlayer();
                player.setDataSource(message.getAttachment().getSrcUri());
                player.setOnCompletionListener(mp -> finish());
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.w(TAG, "play burn audio failed," + e.getMessage());
                finish();
            }
        } else {
            content.setText(message.getContent());
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
