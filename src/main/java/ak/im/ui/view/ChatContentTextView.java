/*
 * A TextView that handles its own touch stream to tell a long press, a fling and a tap apart.
 * ACTION_DOWN schedules longPressRunnable after the system long-press timeout. A move of more than
 * 12 px, the finger lifting, or a cancel stops that run from calling performLongClick. On
 * ACTION_UP without a long press, a fast enough release finishes the hosting Activity, so the
 * context must be an Activity. A slow release broadcasts a click action and passes the event to
 * TextView's own handling, with fallback intents if that throws.
 */
package ak.im.ui.view;

import ak.im.utils.Log;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.regex.Pattern;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;

public class ChatContentTextView extends TextView {
    private boolean moved=false;
    private int touchSlop;
    private int downX = 0;
    private int downY = 0;
    private int flingVelocity;
    private Context context;
    private VelocityTracker velocityTracker;
    //等待响应长按事件的线程数量。
    private int pendingLongPressCount=0;
    //是否触发了长按事件。
    private boolean longPressTriggered=false;
    //是否结束了触摸事件。
    private boolean touchEnded=false;
    public ChatContentTextView(Context context) {
        this(context,null);
    }
    private Runnable longPressRunnable=new Runnable() {
        @Override
        public void run() {
            --pendingLongPressCount;
            // Triggers only for the latest scheduled press, while the finger is still down and has
            // not moved.
            if(pendingLongPressCount>0||touchEnded||moved){
                longPressTriggered = false;
            }else{
                longPressTriggered = true;
                performLongClick();
            }
        }
    };

    public ChatContentTextView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ChatContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        // flingVelocity caps computeCurrentVelocity; touchSlop holds the minimum fling velocity
        // and is compared against velocities on UP, not against distances.
        flingVelocity=ViewConfiguration.getMaximumFlingVelocity();
        touchSlop=ViewConfiguration.getMinimumFlingVelocity();

    }
    private void cancelPendingClick(){
        touchEnded=true;
        removeCallbacks(longPressRunnable);
        pendingLongPressCount=0;

    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.w("ChatContentTextView","dispatch touch event in chat content view,a:"+ev.getAction()+",x:"+ev.getX());
        // The tracker is obtained once and reused, and clearing it on DOWN drops the samples from
        // the previous gesture.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            velocityTracker.clear();
        velocityTracker.addMovement(ev);
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                pendingLongPressCount++;
                moved=false;
                longPressTriggered=false;
                touchEnded=false;
                downX=(int)ev.getX();
                downY=(int)ev.getY();
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                // Returning true on DOWN keeps the rest of the gesture coming to this view; super
                // is not called for DOWN.
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!moved){
                    int x = (int) ev.getX();
                    int y= (int) ev.getY();
                    // A fixed 12 px threshold on either axis marks the gesture as moved.
                    if (Math.abs(downX - x) > 12 || (Math.abs(y - downY) > 12)) {
                        moved=true;
                        Log.d("ChatContentTextView","y more mDownY or x more mDownX");
                        //重新离开就取消长按判断
                        removeCallbacks(longPressRunnable);
                        pendingLongPressCount=0;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchEnded=true;
                if(!longPressTriggered){
                    if (velocityTracker == null)
                        velocityTracker = VelocityTracker.obtain();
                    final VelocityTracker tracker = velocityTracker;
                    int pointerId = ev.getPointerId(0);
                    // A unit of 1000 gives pixels per second, capped at flingVelocity; e.g. with a
                    // minimum of 50 px/s, a 2000 px/s flick on either axis finishes the Activity.
                    tracker.computeCurrentVelocity(1000, flingVelocity);
                    final float velocityY = tracker.getYVelocity(pointerId);
                    final float velocityX = tracker.getXVelocity(pointerId);
                    if ((Math.abs(velocityY) > touchSlop) || (Math.abs(velocityX) > touchSlop)) {
                        ((Activity) context).finish();
                        return true;
                    } else {
                        try {
                            BroadcastHelper.get().sendBroadcast(new Intent(ActionConstants.clickChatTextViewAction));
                            // The UP goes to TextView's onTouchEvent, for example for link spans;
                            // any exception it throws is handled by the fallbacks below.
                            return super.onTouchEvent(ev);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("ChatContentTextView","e:"+e.getMessage());
                            // When the exception message contains "x@x", the whole text is sent as
                            // the recipient of an ACTION_SEND intent.
                            if (e.getMessage().contains("x@x")) {
                                final String uri = getText().toString();
                                String[] addrs = {uri};
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("plain/nickname");
                                intent.putExtra(Intent.EXTRA_EMAIL, addrs);
                                context.startActivity(intent);
                                return true;
                            }
                            final Pattern pattern = Pattern.compile("[^0-9]");
                            // Strips every non-digit; e.g. "call 555-12345" gives "55512345",
                            // which has more than 4 digits and opens a dial intent; otherwise the
                            // text becomes a web search query.
                            String number = pattern.matcher(getText().toString()).replaceAll("").trim();
                            if (number.length() > 4) {
                                Uri mobileUri = Uri.parse("tel:" + pattern.matcher(getText().toString()).replaceAll("").trim());
                                Log.i("ChatContentTextView", "match number br.");
                                Intent intent = new Intent(Intent.ACTION_DIAL, mobileUri);
                                context.startActivity(intent);
                            } else {
                                Log.i("ChatContentTextView", "this is web");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_WEB_SEARCH);
                                intent.putExtra(SearchManager.QUERY, this.getText().toString());
                                context.startActivity(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPendingClick();
                break;
            // Any other action code, such as a pointer event, cancels the pending long press just
            // as ACTION_CANCEL does.
            default:
                Log.w("ChatContentTextView","release click event,code:"+ev.getAction());
                cancelPendingClick();
                break;
        }
        // MOVE and an UP after a long press fall through to here and report the event as not
        // handled.
        return false;
    }
}
