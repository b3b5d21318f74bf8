/*
 * Compares each layout's horizontal edges with the last ones seen and, when either differs, passes
 * the old and new edges to the listener; vertical moves are not reported.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field that tells a listener when its left or right edge moves.
 */
public class SimpleEditText extends EditText {

    public interface Listener {
        void onChanged(int startLeft, int startRight, int endLeft, int endRight);
    }

    private Listener listener;
    /**
     * Both start at 0, so the first layout away from the left edge reports a start of 0, 0.
     */
    private int lastLeft;
    private int lastRight;

    public SimpleEditText(Context context) {
        super(context);
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (left != lastLeft || right != lastRight) {
            final int startLeft = lastLeft;
            final int startRight = lastRight;
            // Stored before the listener runs, so a layout it triggers with the same edges is not
            // reported again.
            lastLeft = left;
            lastRight = right;
            if (listener != null) {
                listener.onChanged(startLeft, startRight, left, right);
            }
        }
    }
}
