/*
 * Button that acts as a selectable tab. setActive switches the text between two resource colours.
 * While the tab is active, onDraw paints a bar along the bottom edge, using the size last recorded
 * by onSizeChanged. The button also carries a list name string that callers set and read.
 */
package com.evrivo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;

import com.oup.elt.dicts.bilingual.R;

public class TabButton extends Button {
    private final Paint underlinePaint = new Paint();
    private String listName;
    private boolean active = false;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public TabButton(Context context) {
        super(context);
        init();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so each one starts with 16 sp text, the grey item
     * background, the inactive text colour and the underline paint.
     */
    private void init() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setBackgroundResource(R.drawable.mitem_bg_lightgrey);
        updateTextColor();
        underlinePaint.setColor(this.getResources().getColor(R.color.fts_tab_underline));
        underlinePaint.setStrokeWidth(1);
    }

    private void updateTextColor() {
        final int color;
        if (active) {
            color = this.getResources().getColor(R.color.fts_tab_text_active);
        } else {
            color = this.getResources().getColor(R.color.fts_tab_text);
        }
        this.setTextColor(color);
    }

    public boolean isActive() {
        return active;
    }

    public String getListName() {
        return listName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (active) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // The bar is 3 dp tall (6 px at density 2.0). It runs from viewHeight - dy to
            // viewHeight across the full width.
            float dy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
            canvas.drawRect(0, viewHeight - dy, viewWidth, viewHeight, underlinePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for onDraw. Until the first call both values are 0, so no bar is visible.
        viewWidth = w;
        viewHeight = h;
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        updateTextColor();
        invalidate();
    }

    /**
     * Changes only the bar colour and does not redraw, so the new colour appears at the next
     * invalidate.
     */
    public void setColor(int color) {
        underlinePaint.setColor(color);
    }

    public void setListName(String listName) {
        this.listName = listName;
    }
}
