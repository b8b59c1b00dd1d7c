package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.PhotoPreview;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows one picture message full screen: a burn-after-read or no-shot picture, handed over in
 * the temporary message store under the uid in "message.im.key". Screenshots are blocked; a tap
 * closes the screen.
 */
public class ImagePreviewActivity extends SlideBaseActivity {
    private static final String TAG = "ImagePreviewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        IMMessage message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (!(message instanceof ChatMessage)) {
            Log.w(TAG, "no message to preview");
            finish();
            return;
        }
        PhotoPreview photoView = findViewById(R.id.photo_view);
        String path = message.getAttachment() == null ? null : message.getAttachment().getSrcUri();
        if (FileUtil.checkPathValid(path)) {
            photoView.displayImageByPath(path);
        } else {
            photoView.loadOriginImage((ChatMessage) message);
        }
        photoView.setOnClickListener(v -> finish());
    }
}
