/*
 * Feeds touch events to an externally supplied gesture detector and scale detector, and tracks one
 * gesture at a time in shared fields. A gesture begins with resetGesture; the first handleScroll
 * after it picks horizontal or vertical mode, and handleFling reports a long horizontal swipe to
 * the FillingListener. A recorded horizontal scroll makes onInterceptTouchEvent claim the
 * following ACTION_UP. Pinch notifications go to an optional PinchToZoomListener.
 */
package com.evrivo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import com.torvibex.dictionary.LaunchApplication;

public class SwitcherLayout extends LinearLayout {
    public interface FillingListener {
        public void onFill(boolean isInputScreen, float xOffset);
    }

    /**
     * 100 dp converted to pixels once, at class load, from the application's display metrics; at
     * density 2.0 this is 200 px.
     */
    public static final int swipeThresholdPx = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 100, LaunchApplication.getInstance().getResources().getDisplayMetrics());
    private final int maxOffset = 30 * 14;

    public interface PinchToZoomListener {
        public void onPinchStart();
        public void onPinchZoom(float currentScale);
        public void onPinchEnd();
    }

    private FillingListener fillingListener;
    private PinchToZoomListener pinchToZoomListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private int horizontalDelta;
    private int startOffset;
    private int lastDeltaX;
    private int direction;
    private boolean handled;
    /**
     * 1 means a new gesture that is waiting for a mode, 0x40 means horizontal and 0x20 means
     * vertical. The starting value 0 matches no bit, so handleScroll changes nothing until
     * resetGesture runs.
     */
    private int gestureMode = 0;
    /**
     * Vertical scroll position, kept between 0 and maxOffset; startOffset holds its value from
     * when the current gesture began.
     */
    private int offset = 0;
    private boolean scrolling;

    public SwitcherLayout(final Context context) {
        super(context);
    }

    public SwitcherLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void notifyPinchStart() {
        if (pinchToZoomListener != null) {
            pinchToZoomListener.onPinchStart();
        }
    }

    public void notifyPinchZoom(final float currentScale) {
        if (pinchToZoomListener != null) {
            pinchToZoomListener.onPinchZoom(currentScale);
        }
    }

    /**
     * Mode 1 makes the next handleScroll choose a direction. Clearing scrolling stops the previous
     * gesture from causing ACTION_UP to be intercepted.
     */
    public void resetGesture(MotionEvent ev) {
        gestureMode = 1;
        horizontalDelta = 0;
        handled = false;
        scrolling = false;
    }

    /**
     * Reports a fling only when the horizontal travel is at least swipeThresholdPx and larger than
     * the vertical travel. Here deltaX is e2 minus e1, the reverse of handleScroll. Example with a
     * 200 px threshold: moving from x 500 to x 250 with 30 px of vertical travel gives deltaX
     * -250, which passes, and onFill(true, horizontalDelta) is called.
     */
    public void handleFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        final int deltaX = (int)e2.getX() - (int)e1.getX();
        final int absDeltaX = Math.abs(deltaX);

        final int deltaY = (int)e2.getY() - (int)e1.getY();
        final int absDeltaY = Math.abs(deltaY);

        if (absDeltaX < swipeThresholdPx || absDeltaX <= absDeltaY) {
            return;
        }

        if (fillingListener != null) {
            fillingListener.onFill(deltaX <= 0, horizontalDelta);
        }

        horizontalDelta = 0;
    }

    public void notifyPinchEnd() {
        if (pinchToZoomListener != null) {
            pinchToZoomListener.onPinchEnd();
        }
    }

    /**
     *
     * @param e1 The first down motion event that started the scrolling.
     * @param e2 The move motion event that triggered the current onScroll.
     * @param dx The distance along the X axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     * @param dy The distance along the Y axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     */
    public void handleScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
        // Total travel since the down event, taken as start minus current, so moving the finger
        // left or up gives positive values.
        final int deltaX = (int)e1.getX() - (int)e2.getX();
        final int deltaY = (int)e1.getY() - (int)e2.getY();

        if (gestureMode == 1) { // initialize gesture vars, select gesture mode
            final int absDeltaX = Math.abs(deltaX);
            final int absDeltaY = Math.abs(deltaY);
            startOffset = offset;
            lastDeltaX = 0;
            direction = 0;
            // Horizontal mode needs horizontal travel at least twice the vertical travel: 50 and
            // 20 gives horizontal, while 30 and 20 gives vertical. A vertical choice is applied in
            // this same call by the block below, but a horizontal one leaves scrolling false until
            // the next call.
            if (absDeltaX >= absDeltaY * 2) {
                gestureMode = 0x40;
                horizontalDelta = deltaX;
            }
            else
                gestureMode = 0x20;
        }
        else
        if ((gestureMode & 0x40) != 0) {
            horizontalDelta = deltaX;
            if (deltaX != 0) {
                final int d = deltaX > 0? 1 : -1;
                if (d != direction) {
                    //turning backward
                    direction = d;
                }
            }

            if (deltaX >= swipeThresholdPx) { // swipeThresholdPx <= x
                if (lastDeltaX < swipeThresholdPx) {
                    // hidden -> visible
                }
                else {
                    // visible -> visible
                }
            }
            else
            if (deltaX <= -swipeThresholdPx) { // -swipeThresholdPx >= x
                if (lastDeltaX > -swipeThresholdPx) {
                    // visible -> hidden
                }
                else {
                    // hidden -> hidden
                }
            }
            else { // -swipeThresholdPx < x < swipeThresholdPx
                if (lastDeltaX < swipeThresholdPx) {
                    // hidden -> hidden
                }
                else
                if (lastDeltaX <= -swipeThresholdPx) {
                    // visible -> hidden
                }
            }
            // Keeps this delta for the next threshold comparison; the threshold branches above
            // change no state. Setting scrolling makes onInterceptTouchEvent claim ACTION_UP.
            lastDeltaX = deltaX;
            scrolling = true;
        }

        if ((gestureMode & 0x20) != 0) {
            // The offset follows vertical travel from its value at the start of the gesture and is
            // clamped to 0..420 (maxOffset is 30 * 14). Example: a start of 400 plus 50 gives 420.
            offset = startOffset + deltaY;
            if (offset < 0)
                offset = 0;
            else
            if (offset > maxOffset)
                offset = maxOffset;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = true;
        // Two-finger events go only to the scale detector, and LinearLayout decides whether to
        // intercept them.
        if (event.getPointerCount() == 2 && scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
            result = super.onInterceptTouchEvent(event);
        }
        else {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);
                result = super.onTouchEvent(event);
                return result;

            case MotionEvent.ACTION_UP:
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);
                // Intercepts the release when a horizontal scroll was recorded (or handled is
                // set), which keeps the release from reaching child views.
                result = handled || scrolling;
                if (result == false)
                    result = super.onTouchEvent(event);
                return result;

            case MotionEvent.ACTION_MOVE:
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);
                result = super.onTouchEvent(event);
                return result;

            case MotionEvent.ACTION_CANCEL:
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);
                // Cancel ends any scroll and then falls through. The gesture detector then
                // receives the event again below, and super.onTouchEvent runs a second time.
                scrolling = false;
                super.onTouchEvent(event);
                break;

            default:
                break;
            }
            if (gestureDetector != null && gestureDetector.onTouchEvent(event))
                result = super.onTouchEvent(event);
            else
                result = super.onTouchEvent(event);
        }
        return result;
    }

    public void setFillingListener(FillingListener listener) {
        fillingListener = listener;
    }

    public void setGestureDetector(final GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setPinchToZoomListener(final PinchToZoomListener listener) {
        pinchToZoomListener = listener;
    }

    public void setScaleGestureDetector(final ScaleGestureDetector scaleGestureDetector) {
        this.scaleGestureDetector = scaleGestureDetector;
    }

    private Bitmap bitmap = null;

}
