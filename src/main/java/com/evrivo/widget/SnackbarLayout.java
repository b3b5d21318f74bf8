/*
 * Holds a message view and an action text view, found by id once the layout is inflated. Each
 * layout pass that changed its bounds is reported to one listener.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

/**
 * The view of a Snackbar: its message and its action.
 */
public class SnackbarLayout extends LinearLayout {

    public interface LayoutChangeListener {
        void onLayoutChange(View view, int left, int top, int right, int bottom);
    }

    private TextView messageView;
    private TextView actionView;
    private LayoutChangeListener layoutChangeListener;

    public SnackbarLayout(Context context) {
        super(context);
    }

    public SnackbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The getters return null until this has run, which happens only when the view is inflated
     * from XML with both ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageView = (TextView) findViewById(R.id.snackbar_text);
        actionView = (TextView) findViewById(R.id.snackbar_action);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public TextView getActionView() {
        return actionView;
    }

    public void setOnLayoutChangeListener(LayoutChangeListener listener) {
        layoutChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout passes with unchanged bounds are not reported, and the bounds passed are relative
        // to the parent.
        if (changed && layoutChangeListener != null) {
            layoutChangeListener.onLayoutChange(this, l, t, r, b);
        }
    }
}
