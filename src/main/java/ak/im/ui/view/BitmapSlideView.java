/*
 * A SurfaceView that cycles through a list of bitmaps on its own thread. It draws each one into a
 * centred destination rectangle, puts an overlay image near the bottom, and lets the user pan with
 * one finger and pinch-zoom with two. surfaceCreated starts a thread running run(), which takes
 * the next bitmap in wrap-around order, rebuilds the layout when the bitmap size changes, and
 * calls drawFrame; surfaceDestroyed clears running and joins that thread. Touch handlers on the UI
 * thread and the render thread share scale, centerX/centerY and the rectangles, and they lock on
 * the view while changing or drawing them. Layout is derived in a fixed order: resetView sets
 * scale and centre, updateLayoutRects derives dstRect, srcRect and logoRect, and clampViewport
 * shifts srcRect back inside the bitmap.
 */
package ak.im.ui.view;

import ak.im.utils.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class BitmapSlideView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * 0 means no gesture, 1 means a one-finger pan started by ACTION_DOWN, and 2 means a pinch,
     * entered only when a second finger lands more than 10 px from the first.
     */
    private int touchMode = 0;
    private int viewHeight;
    private int viewWidth;
    private int bitmapHeight;
    private int bitmapWidth;

    private int centerX;
    private int centerY;

    /**
     * Upper bound for scale. resetView replaces it with four times the smaller bitmap-to-view
     * ratio, floored at 1.
     */
    private float maxScale = 4;
    /**
     * Zoom factor, kept in [1, maxScale]; at 1 the whole bitmap fits inside dstRect.
     */
    private float scale = 1;
    /**
     * In bitmap pixels; clampViewport keeps it inside the bitmap while preserving its width and
     * height.
     */
    private Rect srcRect = new Rect(); // 显示的大小
    private Rect dstRect = new Rect(); // 显示的位置

    /**
     * Full bounds of the overlay bitmap, used as the source rectangle when the overlay is drawn.
     */
    private Rect bitmapRect = new Rect();
    /**
     * View-pixel area for the overlay: the middle third of the view width, ending 20 px above
     * dstRect's bottom.
     */
    private Rect logoRect = new Rect();

    private PointF lastTouch = new PointF();
    /**
     * Finger distance at the previous pinch step; each step zooms by the ratio of the new distance
     * to this one.
     */
    private float lastSpacing = 0;
    /**
     * Written on the UI thread (setRun, surface callbacks) and read by the render loop, hence
     * volatile.
     */
    private volatile boolean running = true;
    private Thread renderThread;

    private int bitmapIndex = 0;
    private List<Bitmap> bitmaps;

    private Bitmap overlayBitmap;
    /**
     * Together with initPending, makes only the first surfaceChanged apply applyFitZoom.
     */
    private boolean fitToScreen;
    private boolean initPending;

    /**
     * Replaced by both setBitmap and the render thread.
     */
    private Bitmap currentBitmap;
    private SurfaceHolder surfaceHolder = getHolder();

    /**
     * data must hold at least one bitmap, or data.get(0) throws. The view size is still zero here,
     * so surfaceChanged lays the first bitmap out again.
     */
    public BitmapSlideView(Context context, List<Bitmap> data, boolean fitToScreen, Bitmap overlay) {
        super(context);
        surfaceHolder.addCallback(this);
        this.bitmaps = data;
        this.overlayBitmap = overlay;
        this.fitToScreen = fitToScreen;
        this.initPending = true;
        setBitmap(data.get(0));
    }

    /**
     * Zooms by bitmap height over screen height, clamped to [1, maxScale]; a 4000 px tall bitmap
     * on a 2000 px screen gives scale 2. centerY is then set to half the view height and clamped:
     * with view height 1600 and source height 2000, 800 is below 1000, so it snaps to 1000 and
     * srcRect.top becomes 0.
     */
    private void applyFitZoom() {
        resetView();
        float factor = (float) bitmapHeight / ScreenUtils.screenHeight();
        scale *= factor;
        scale = Math.max(1, Math.min(scale, maxScale));

        updateLayoutRects();
        centerY = viewHeight / 2;
        clampViewport();
    }

    //调整各自移动范围
    private void clampViewport() {
        // Shifts srcRect without resizing it. With bitmap width 1000, source width 400 and centerX
        // 100, 100 − 200 < 0, so centerX becomes 200 and the rectangle becomes 0..400. The right
        // and bottom tests use >=, so a rectangle exactly touching an edge also snaps.
        int width = srcRect.right - srcRect.left;
        int height = srcRect.bottom - srcRect.top;
        if (centerX - width / 2 < 0) {
            centerX = width / 2;
            srcRect.left = 0;
            srcRect.right = width;
        } else if (centerX + width / 2 >= bitmapWidth) {
            centerX = bitmapWidth - width / 2;
            srcRect.right = bitmapWidth;
            srcRect.left = bitmapWidth - width;
        } else {
            srcRect.left = centerX - width / 2;
            srcRect.right = srcRect.left + width;
        }

        if (centerY - height / 2 < 0) {
            centerY = height / 2;
            srcRect.top = 0;
            srcRect.bottom = height;
        } else if (centerY + height / 2 >= bitmapHeight) {
            centerY = bitmapHeight - height / 2;
            srcRect.bottom = bitmapHeight;
            srcRect.top = bitmapHeight - height;
        } else {
            srcRect.top = centerY - height / 2;
            srcRect.bottom = srcRect.top + height;
        }
    }

    private void updateLayoutRects() {
        int displayWidth;
        int displayHeight;

        // 计算图片原始宽高比
        float imgRatio = bitmapWidth * 1.0f / bitmapHeight;
        // viewport 宽高比
        float viewRatio = viewWidth * 1.0f / viewHeight;

        // 确定在 viewport 中的居中显示区域 dstRect
        if (imgRatio < viewRatio) {
            // 图片更窄：按高度拉满
            displayHeight = viewHeight;
            // Example: a 1000x2000 bitmap (ratio 0.5) in a 1080x1920 view (ratio 0.5625) takes
            // this branch and becomes 960x1920.
            displayWidth = (int) (viewHeight * imgRatio);
        } else {
            // 图片更宽：按宽度拉满
            displayWidth = viewWidth;
            displayHeight = (int) (viewWidth / imgRatio);
        }
        // Zoom grows the destination up to the full view. Continuing the example, scale 2 gives
        // min(1080, 1920) by min(1920, 3840), so 1080x1920.
        if (scale > 1) {
            displayWidth = Math.min(viewWidth, (int) (displayWidth * scale));
            displayHeight = Math.min(viewHeight, (int) (displayHeight * scale));
        } else {
            scale = 1;
        }
        dstRect.left = (viewWidth - displayWidth) / 2;
        dstRect.top = (viewHeight - displayHeight) / 2;
        dstRect.right = dstRect.left + displayWidth;
        dstRect.bottom = dstRect.top + displayHeight;

        // The source region takes the destination's aspect so the bitmap is not stretched. Here
        // 0.5625 > 0.5, so scaleHeight = 2000/2 = 1000 and scaleWidth = 562.
        float dstRatio = displayWidth * 1.0f / displayHeight;
        int scaleHeight, scaleWidth;
        if (dstRatio > imgRatio) {
            // 显示区域更宽：按图片高度缩放
            scaleHeight = (int) (bitmapHeight / scale);
            scaleWidth = (int) (scaleHeight * dstRatio);
        } else {
            // 显示区域更窄：按图片宽度缩放
            scaleWidth = (int) (bitmapWidth / scale);
            scaleHeight = (int) (scaleWidth / dstRatio);
        }
        // Centred on centerX/centerY; this may extend past the bitmap, which is why pinchZoom and
        // applyFitZoom call clampViewport afterwards.
        srcRect.left = centerX - scaleWidth / 2;
        srcRect.top = centerY - scaleHeight / 2;
        srcRect.right = srcRect.left + scaleWidth;
        srcRect.bottom = srcRect.top + scaleHeight;

        logoRect.left = viewWidth / 3;
        // Overlay height is its aspect scaled to a third of the view width. A 300x60 overlay in a
        // 1080 px wide view gives 60*1080/3/300 = 72 px, spanning x 360..720.
        logoRect.top = dstRect.bottom - overlayBitmap.getHeight() * viewWidth / 3 / overlayBitmap.getWidth() - 20;
        logoRect.right = logoRect.left * 2;
        logoRect.bottom = logoRect.top + overlayBitmap.getHeight() * viewWidth / 3 / overlayBitmap.getWidth();
    }

    /**
     * Moving the finger right lowers centerX, so the content follows the finger. The view-pixel
     * delta is subtracted directly from the bitmap-space centre and truncated to int.
     */
    private synchronized void panByEvent(MotionEvent event) {
        PointF current = new PointF();
        current.set(event.getX(), event.getY());
        float dx = current.x - lastTouch.x;
        float dy = current.y - lastTouch.y;
        // Each delta is measured from the previous handled event, not from ACTION_DOWN.
        lastTouch = current;

        centerX -= dx;
        centerY -= dy;
        clampViewport();
    }

    /**
     * Clears the canvas, then draws the current bitmap only while running and draws the overlay
     * every time. The lock on this keeps touch updates from changing the rectangles mid-draw.
     * Posting sits in its own try so the canvas is still posted when drawing throws.
     */
    private void drawFrame() {
        Canvas canvas;
        canvas = surfaceHolder.lockCanvas();
        // lockCanvas returns null when the surface isn't available, and the frame is then skipped.
        if (surfaceHolder == null || canvas == null) {
            return;
        }
        try {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);// 清除画布
            synchronized (this) {
                if (isRun()) {
                    canvas.drawBitmap(currentBitmap, srcRect, dstRect, null);// 绘制背景图
                }
                canvas.drawBitmap(overlayBitmap, bitmapRect, logoRect, null);// 绘制logo
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            surfaceHolder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void resetView() {
        // Requires viewWidth/viewHeight. Example: a 4000x3000 bitmap in a 1000x2000 view gives
        // min(4, 1.5) * 4 = 6.
        maxScale = Math.max(1, Math.min(bitmapHeight * 1.0f / viewHeight, bitmapWidth * 1.0f / viewWidth) * 4);
        scale = 1;
        centerX = bitmapWidth / 2;
        centerY = bitmapHeight / 2;

        bitmapRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        updateLayoutRects();
    }

    //绘制图片
    private void drawBitmapOnly() {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            if (currentBitmap != null) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(currentBitmap, srcRect, dstRect, null);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Returns the bitmap at the current index and advances the index, wrapping to 0; with three
     * bitmaps the calls return 0, 1, 2, 0. An empty or null list throws here, and run() treats
     * that as the signal to stop.
     */
    private Bitmap getNextBitmap() {
        int currentIndex = bitmapIndex;
        int nextIndex = 0;
        if (bitmapIndex + 1 < bitmaps.size()) {
            //如过索引号+1小于图集数,显示图集.
            nextIndex = ++bitmapIndex;
        }
        bitmapIndex = nextIndex;
        return bitmaps.get(currentIndex);
    }

    //可以放大缩小滑动
    private float getFingerSpacing(MotionEvent event) {
        // Needs at least two pointers; the result is the straight-line distance between pointer 0
        // and pointer 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private synchronized void pinchZoom(MotionEvent event) {
        float spacing = getFingerSpacing(event);
        // Example: the fingers move from 200 px to 300 px apart, giving factor 1.5, so scale 2
        // becomes 3 unless maxScale is lower.
        float factor = spacing / lastSpacing;
        lastSpacing = spacing;
        scale *= factor;
        scale = Math.max(1, Math.min(scale, maxScale));
        updateLayoutRects();
        clampViewport();
    }

    /**
     * Ignores null. Layout is reset only when the dimensions differ, so a same-size bitmap keeps
     * the current zoom and pan.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        currentBitmap = bitmap;
        // 图片尺寸变化时重新计算显示区域
        if (bitmapHeight != bitmap.getHeight() || bitmapWidth != currentBitmap.getWidth()) {
            bitmapHeight = currentBitmap.getHeight();
            bitmapWidth = currentBitmap.getWidth();
            resetView();
        }
        drawBitmapOnly();
    }

    /**
     * 释放资源
     */
    public void bitmapRecycle() {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i) != null) {
                    bitmaps.get(i).recycle();
                }
            }
            bitmaps = null;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }

    public boolean isRun() {
        return running;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index so multi-touch actions match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; a finger left down after a pinch does not pan
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == 1) {
                    // Moves under 10 px are ignored and lastTouch is kept, so small moves add up
                    // until they cross the threshold.
                    if (Math.abs(event.getX() - lastTouch.x) >= 10 || Math.abs(event.getY() - lastTouch.y) >= 10) {
                        panByEvent(event);

                    }
                } else {
                    // getFingerSpacing needs two pointers, so a lone pointer outside pan mode is
                    // ignored.
                    int points = event.getPointerCount();
                    if (points == 1) {
                        return true;
                    }
                    pinchZoom(event);

                }
            }
            break;
            // Pinch mode starts only if the fingers are more than 10 px apart, which also keeps
            // lastSpacing from being zero. Without a break this case falls into default, which
            // does nothing.
            case MotionEvent.ACTION_POINTER_DOWN: {
                float spacing = getFingerSpacing(event);
                if (spacing > 10f) {
                    touchMode = 2;
                    lastSpacing = spacing;
                }
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                currentBitmap = getNextBitmap();
                synchronized (this) {
                    if (bitmapHeight != currentBitmap.getHeight() || bitmapWidth != currentBitmap.getWidth()) {
                        bitmapHeight = currentBitmap.getHeight();
                        bitmapWidth = currentBitmap.getWidth();
                        resetView();
                    }
                }
            } catch (Exception e) {
                //bitmaps为空
                return;
            }
            drawFrame();
        }
        //线程不运行仍然绘制图片
        drawFrame();
    }

    /**
     * Passing false stops the loop after its current iteration.
     */
    public void setRun(boolean b) {
        running = b;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        // The first change with fitToScreen applies the fit zoom. Every later change, such as a
        // resize, resets zoom and pan.
        dstRect.set(0, 0, width, height);
        viewHeight = height;
        viewWidth = width;
        if (fitToScreen && initPending) {
            applyFitZoom();
            initPending = false;
        } else {
            resetView();
        }
        if (currentBitmap != null) {
            drawBitmapOnly();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sets running back to true, so an earlier setRun(false) does not carry over to a new
        // surface. Each created surface gets a new thread.
        running = true;
        renderThread = new Thread(this);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // join waits for the loop to finish, so the render thread no longer touches the surface
        // once this returns. An interrupt during the wait is restored on the calling thread.
        running = false;
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
