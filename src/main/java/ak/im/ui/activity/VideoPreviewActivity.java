/*
 * Takes a playable file path from the launching intent, or from the attachment of a message in the
 * temporary store, and plays it in a VideoView with standard media controls. The screen closes
 * when back is tapped, when playback completes, or at once with a toast when the path fails
 * FileUtil's check. The secure flag and the no-title feature are applied before the base onCreate
 * and the content view.
 */
package ak.im.ui.activity;

import ak.im.module.IMMessage;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays a video message: the file in "attachment.file.path.key", else the message's own file (the
 * message is in the temporary store under the uid in "message.im.key"). Screenshots are blocked.
 */
public class VideoPreviewActivity extends SlideBaseActivity {
    private static final String TAG = "VideoPreviewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android refuses window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setting FLAG_SECURE this early means the window is already protected when the first
        // frame is drawn.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        findViewById(R.id.tv_title_back).setOnClickListener(v -> finish());
        String path = getIntent().getStringExtra("attachment.file.path.key");
        // An absent or empty path extra falls back to the message's attachment source; when there
        // is no message or attachment, the path stays as it was and the check below decides.
        if (TextUtils.isEmpty(path)) {
            IMMessage message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
            if (message != null && message.getAttachment() != null) path = message.getAttachment().getSrcUri();
        }
        if (!FileUtil.checkPathValid(path)) {
            Log.w(TAG, "no video file:" + path);
            Toast.makeText(this, R.string.media_file_does_not_exist, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        videoView.setOnCompletionListener(mp -> finish());
        videoView.start();
    }
}
