/*
 * Turns touch gestures on a SurfaceView into pan and zoom requests for an ImageDrawer, which
 * paints the picture on the surface's canvas. setBackGround must run before the surface is
 * created, because surfaceCreated draws the first frame through the drawer. setBackGround also
 * fixes initRate, which picks the zoom ceiling and step. One finger drags, and a second finger
 * landing more than 20 px away switches to pinch mode, where each move event steps zoomLevel by a
 * fixed amount instead of scaling continuously. Each redraw locks the holder's canvas, hands it to
 * the drawer and posts it back.
 */
package ak.im.ui.view;

import ak.im.utils.Log;
import ak.im.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImagePreView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "ImagePreView";
    private Context context;

    private ImageDrawer drawer;
    private SurfaceHolder holder;
    //点按时的坐标
    private PointF lastTouch = new PointF();
    private PointF midPoint = new PointF();
    //触摸模式：0：无 1：单指：拖拽位移 2：两指：缩放
    private int touchMode = 0;
    //缩小回弹效果是否已触发
    private boolean zoomLocked = false;
    //两指间距离
    double lastDistance = 1;
    //缩放等级
    public float zoomLevel = 1f;

    /**
     * Static, so every instance shares it and it holds the rate from the most recent setBackGround
     * call; onTouchEvent reads it to choose the zoom ceiling and the step.
     */
    public static float initRate = 0.5f;

    public ImagePreView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        this.context = context;
    }

    public ImagePreView(Context context, AttributeSet attrs) {
        super(context,attrs);
        holder = getHolder();
        holder.addCallback(this);
        this.context = context;
    }


    /**
     * 计算中点坐标
     *
     * @param point 输出中点坐标
     * @param event 触发事件MotionEvent
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * 计算两指间距离
     *
     * @param event 触发事件MotionEvent
     */
    private double spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //主点按下
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            //副点按下
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch mode starts only when the fingers are over 20 px apart; closer touches
                // stay in drag mode.
                lastDistance = spacing(event);
                if (lastDistance > 20) {
                    computeMidpoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Moves under 10 px on both axes are dropped, yet lastTouch is still updated
                    // below, so a drag slower than 10 px per event never pans. The offset is
                    // negated: a finger moving 15 px right passes dx = -15 to the drawer.
                    if (Math.abs(event.getX()-lastTouch.x)>=10||Math.abs(event.getY()-lastTouch.y)>=10)
                        painting(-(int) (event.getX() - lastTouch.x), -(int) (event.getY() - lastTouch.y), false);
                    lastTouch.set(event.getX(), event.getY());
                } else if (touchMode == 2) {
                    double curDistance = spacing(event);
                    //两指间距离比按下时远
                    if (curDistance > lastDistance + 2) {
                        // The ceiling depends on initRate: at 1 or more zoomLevel stops at 2,
                        // above 0.4 it stops at 3, and otherwise at 5, with each step adding 0.25.
                        if(initRate>0.4 ) {
                            if(initRate>=1 ) {
                                if (zoomLevel < 2) {
                                    zoomLevel += 0.25;
                                    zoom(zoomLevel);
                                }
                            }else{
                                if (zoomLevel < 3) {
                                    zoomLevel += 0.25;
                                    zoom(zoomLevel);
                                }
                            }
                        }else{
                            if (zoomLevel < 5) {
                                zoomLevel += 0.25;
                                zoom(zoomLevel);
                            }
                        }
                    }
                    //两指间距离比按下时近
                    if (curDistance < lastDistance - 2) {
                        // Zooming out steps by 0.25 when initRate is at least 1 and by a whole 1
                        // otherwise, for example 3 to 2 to 1.
                        if (zoomLevel > 1) {
                            if(initRate>=1 ){
                                zoomLevel -= 0.25;
                                zoom(zoomLevel);
                            }else {
                                zoomLevel -= 1;
                                zoom(zoomLevel);
                            }
                        } else if (!zoomLocked) {
                            //已无放大时做一次缩小回弹动画
                            zoomLocked = true;
                            zoomLevel -= 0.25;
                            zoom(zoomLevel);
                            try {
                                // The 100 ms pause runs on the thread delivering touch events and
                                // holds the shrunken frame before zoomLevel is restored.
                                // zoomLocked limits this to once per gesture until
                                // ACTION_POINTER_UP clears it.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            zoomLevel += 0.25;
                            zoom(zoomLevel);
                        }
                    }
                }
                break;
            //副点抬起
            case MotionEvent.ACTION_POINTER_UP:
                // Once either finger lifts, mode 0 makes later moves do nothing until a new
                // ACTION_DOWN.
                touchMode = 0;
                zoomLocked = false;
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the following move and pointer events
        // coming to this view.
        return true;
    }

    /**
     * 利用drawer在指定位置重绘屏幕，将在surfaceCreated()中首次调用
     *
     * @param dx            x的偏移量
     * @param dy            y的偏移量
     * @param isZoomCalling 传给drawer的绘制标志
     */
    public void painting(int dx, int dy, boolean isZoomCalling) {
        Canvas canvas = holder.lockCanvas();
        // lockCanvas yields null when the surface is not available, and then nothing is drawn.
        if (canvas == null)
            return;
        drawer.drawSelf(canvas, dx, dy, isZoomCalling);
        holder.unlockCanvasAndPost(canvas);
    }

    public void setBackGround(Bitmap background) {
        float rate;
        // Images at least twice as tall as they are wide are fitted to 7/8 of the screen height,
        // and all others to the screen width. For example, a 400x1200 bitmap on a 1920 px tall
        // screen gives 1920*7/8/1200 = 1.4, and a 2160 px wide bitmap on a 1080 px wide screen
        // gives 0.5.
        if ((background.getHeight()-background.getWidth())>=background.getWidth()) {
            rate = ((ScreenUtils.screenHeight()*1.0f)*7) / 8 / background.getHeight();

        } else {
            rate = (ScreenUtils.screenWidth()*1.0f) / background.getWidth();
        }
        // The rate is clamped to the range 0.1 to 5.
        if (rate > 5) {
            rate = 5;
        } else if (rate < 0.1) {
            rate = 0.1f;
        }
        initRate = rate;
        Log.d(TAG, "initiaRlate :" + initRate);
        // The drawer is only created here, so painting and zoom need this call to have run first.
        drawer = new ImageDrawer(context, background);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
            int arg3) {
        Log.i("MyView", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        Log.i("MyView", "surfaceCreated");
        // Draws the first frame with no offset and the zoom flag set.
        painting(0, 0, true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        Log.i("MyView", "surfaceDestroyed");
    }

    /**
     * 改变缩放等级
     *
     * @param zoomLevel 缩放等级
     */
    public void zoom(float zoomLevel) {
        // Same lock, draw and post cycle as painting, but the drawer receives an absolute zoom
        // level instead of an offset.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        drawer.zoom(canvas, zoomLevel);
        holder.unlockCanvasAndPost(canvas);
    }
}
