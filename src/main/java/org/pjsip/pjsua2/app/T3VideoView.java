/*
 * A RelativeLayout that inflates a GLSurfaceView and a nickname label, and wraps the surface in a
 * VideoRenderer set to aspect-fit scaling. setVideo assigns the video id and nickname. A non-null
 * id registers a first-frame callback, and a null id fills the renderer with black. dispose
 * releases the renderer and clears the surface reference.
 */
package org.pjsip.pjsua2.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.VideoRenderer;

import ak.im.R;

public class T3VideoView extends RelativeLayout {
    /**
     * Implementers receive a video id and a recording or live-stream command, and return a boolean
     * result.
     */
    public interface OnVideoCommand {
        enum Command {
            vc_record_on,
            vc_record_off,

            vc_live_on,
            vc_live_off,
            vc_live_qrcode
        }

        boolean OnVideoCommand(String videoId, Command cmd);
    }

    GLSurfaceView glView;
    VideoRenderer mRenderer;
    TextView nicknameTxt;
    String videoId;
    OnVideoCommand onvideoCommand;
    T3VideoView myself;

    public T3VideoView(Context context) {
        this(context, null);
    }

    public T3VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        myself = this;
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and can be found on it.
        View view = LayoutInflater.from(context).inflate(R.layout.t3video_view, this, true);
        glView = view.findViewById(R.id.gl_view);
        nicknameTxt = view.findViewById(R.id.tv_nickname);
        mRenderer = new VideoRenderer(glView);
        mRenderer.setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Fit);
    }

    public void displayNick() {
        nicknameTxt.setVisibility(View.VISIBLE);
    }

    /**
     * After this glView is null, so setZOrderOnTop must be called before dispose.
     */
    public void dispose() {
        mRenderer.dispose();
        glView = null;
    }

    public VideoRenderer getRender() {
        return mRenderer;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Only a non-null id counts as having video; an empty string still counts.
     */
    public boolean hasVideo() {
        return videoId != null;
    }

    public void hideNick() {
        nicknameTxt.setVisibility(View.GONE);
    }

    /**
     * Compares without regard to case; vid must not be null, and a null videoId never matches.
     */
    public boolean issVideo(String vid) {
        if (vid.equalsIgnoreCase(videoId)) {
            return true;
        }
        return false;
    }

    /**
     * Changes the height on the label's existing RelativeLayout params and shows the label;
     * fontSize uses setTextSize's default unit, scaled pixels.
     */
    public void setNickTxt(int hei, int fontSize) {
        if (nicknameTxt != null) {
            ((android.widget.RelativeLayout.LayoutParams) nicknameTxt.getLayoutParams()).height = hei;
            nicknameTxt.setVisibility(View.VISIBLE);
            nicknameTxt.setTextSize(fontSize);
        }
    }

    public void setOnVideoCommand(OnVideoCommand cmd) {
        onvideoCommand = cmd;
    }

    /**
     * The id is stored before hasVideo checks it, so passing null clears the view to black instead
     * of waiting for frames.
     */
    public void setVideo(String videoId, String nick) {
        this.videoId = videoId;
        nicknameTxt.setText(nick);
        if (hasVideo()) {
            mRenderer.setFirstFrameCallback(new VideoRenderer.FirstFrameCallback() {
                @Override
                public void onFirstFrameArrived(VideoRenderer paramVideoRenderer) {

                }
            });
        } else {
            mRenderer.fillBlack();
        }
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
    }

    public void setZOrderOnTop(boolean onTop) {
        glView.setZOrderMediaOverlay(onTop);
    }
}
