/*
 * Stand-in for the 3tee video SDK's VideoRenderer (cn.tee3.avd, no public artifact): draws a
 * video stream into a GLSurfaceView. This build carries no media engine, so the surface only
 * ever shows black. Written from the callers in this project.
 */
package cn.tee3.avd;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer {
    public enum ScalingType {
        /** The whole frame shows, with bars where the aspect ratios differ. */
        Scale_Aspect_Fit,
        /** The frame fills the view and is cut where the aspect ratios differ. */
        Scale_Aspect_Full
    }

    public interface FirstFrameCallback {
        void onFirstFrameArrived(VideoRenderer renderer);
    }

    private final GLSurfaceView view;
    private ScalingType scalingType = ScalingType.Scale_Aspect_Fit;
    private FirstFrameCallback firstFrameCallback;
    private boolean disposed;

    public VideoRenderer(GLSurfaceView view) {
        this.view = view;
        // a GLSurfaceView needs a renderer before it is shown; this one clears to black
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gl.glClearColor(0f, 0f, 0f, 1f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setScalingType(ScalingType type) {
        scalingType = type;
    }

    /** Called when the first frame of an attached stream is drawn. */
    public void setFirstFrameCallback(FirstFrameCallback callback) {
        firstFrameCallback = callback;
    }

    /** Replaces the renderer's callbacks (the first-frame callback); null removes it. */
    public void setCallbacks(FirstFrameCallback callbacks) {
        firstFrameCallback = callbacks;
    }

    public void fillBlack() {
        if (!disposed) view.requestRender();
    }

    /** Stops drawing; the renderer is not used again. */
    public void dispose() {
        disposed = true;
        firstFrameCallback = null;
    }
}
