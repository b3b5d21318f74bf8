/*
 * A percent-based relative layout that places its first child on the left and its second to the
 * right of it. It sizes both by weights read from XML and can insert a thin line and a draggable
 * handle between them. On inflation, applySplit wires the children and the optional splitter
 * views. Pressing the handle switches the left page from percent sizing to a fixed pixel width,
 * which dragging then changes within minPageWidth limits. widthRatio records the left width as a
 * share of the display width, and onConfigurationChanged uses it to size the left page again after
 * a rotation. All widths are measured against the display width, not the layout's own width.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;

/**
 *   Splits its two children with a draggable splitter line and handle.
 *   Children order matters: the left view comes first, the right one second.
 * */

public class SlidingSplitterLayout extends PercentRelativeLayout {
    private static final int defaultLineColor = Color.parseColor("#00000000");
    private static final int defaultHighlightColor = Color.parseColor("#ff0000");
    private View leftPage, rightPage;
    private SplitterLine splitterLine;
    private SplitterHandle splitterHandle;
    /**
     * Fractions of the summed attribute weights, or -1 when an attribute is absent; a negative
     * width percent turns percent sizing off.
     */
    private float leftWeight, rightWeight;
    private boolean handlesVisible;
    private int minPageWidth, lineColor, highlightColor, lineWidth, lineLeftMargin, handleWidth, handleHeight;
    private Drawable handleDrawable;
    /**
     * Example for widthRatio: a 600px left page on a 1200px display gives 0.5.
     */
    private float handleBottomFraction, widthRatio;



    private void updateWidthRatio(float leftWidth) {
        widthRatio = leftWidth / getResources().getDisplayMetrics().widthPixels;
    }

    public SlidingSplitterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Until the first drag, the ratio is seeded from the minimum page width.
        updateWidthRatio(minPageWidth);
    }

    private void dragSplit(float dX, float originalWidth) {
        // Drags before the pages are wired are ignored.
        if (leftPage == null || rightPage == null) return;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int leftWidth = (int) (originalWidth + dX);
        if (leftWidth > minPageWidth && (screenWidth - leftWidth - lineWidth) > minPageWidth) {
            setLeftPageWidth(leftWidth);
            updateWidthRatio(leftWidth);
        }
    }

private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by position within the SliderSplitterLayout styleable, so these
        // indices must follow its declaration order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SliderSplitterLayout);
        handlesVisible = typedArray.getBoolean(0, false);
        minPageWidth = (int) typedArray.getDimension(1, DeviceUtils.dpToPx(200));
        int leftWeightAttr = typedArray.getInteger(2, -1);
        int rightWeightAttr = typedArray.getInteger(3, -1);
        // Weights 3 and 1 give a total of 4, so 0.75 and 0.25.
        float total = leftWeightAttr + rightWeightAttr;
        leftWeight = leftWeightAttr < 0 ? -1 : leftWeightAttr / total;
        rightWeight = rightWeightAttr < 0 ? -1 : rightWeightAttr / total;
        lineColor = typedArray.getColor(4, defaultLineColor);
        highlightColor = typedArray.getColor(5, defaultHighlightColor);
        lineWidth = (int) typedArray.getDimension(6, DeviceUtils.dpToPx(1));
        lineLeftMargin = (int) typedArray.getDimension(7, 0);
        // A missing handle drawable falls back to the splitter_slider resource.
        handleDrawable = typedArray.getDrawable(8) == null ? getResources().getDrawable(R.drawable.splitter_slider) : typedArray.getDrawable(8);
        handleWidth = (int) typedArray.getDimension(9, DeviceUtils.dpToPx(30));
        handleHeight = (int) typedArray.getDimension(10, DeviceUtils.dpToPx(30));
        // The handle's bottom margin as a fraction of the screen height, 0.1 by default.
        handleBottomFraction = typedArray.getFraction(11, 1, 1, 0.1f);
        // The TypedArray must be recycled once every value has been read.
        typedArray.recycle();
    }

    private void applySplit(boolean visibility, float leftWeight, float rightWeight, View leftView, View rightView) {
        leftPage = leftView;
        rightPage = rightView;

        // The right page is first placed right of the left page; SplitterLine later moves it right
        // of the line instead.
        LayoutParams layoutParams = (LayoutParams) rightView.getLayoutParams();
        layoutParams.addRule(RIGHT_OF, leftView.getId());
        rightView.setLayoutParams(layoutParams);

        // The minimum width is forced only when both the requested and the measured width fall
        // short.
        if (leftView.getLayoutParams().width < minPageWidth && leftView.getWidth() < minPageWidth)
            setLeftPageWidth(minPageWidth);
        // Non-negative weights then override the pixel width through percent sizing.
        setPagesLayoutWidthPercent(leftWeight, rightWeight);

        if (visibility)
            addSplitterViews();
        else
            removeSplitterViews();
    }

    private void applyInitialSplit() {
        // At inflation, indices 0 and 1 are the XML children, since the splitter views are added
        // after them.
        applySplit(handlesVisible, leftWeight, rightWeight, getChildAt(0), getChildAt(1));
    }

    private class SplitterLine extends View {
        /**
         * The line needs a fixed id so that the right page and the handle can be positioned
         * RIGHT_OF it.
         */
        private void setupLine() {
            setId(R.id.splitter_line);
            setBackgroundColor(lineColor);
            LayoutParams layoutParams = new LayoutParams(lineWidth, LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RIGHT_OF, leftPage.getId());
            layoutParams.leftMargin = lineLeftMargin;
            setLayoutParams(layoutParams);

            // Moving the right page right of the line puts the line between the two pages.
            LayoutParams pageLayoutParams = (LayoutParams) rightPage.getLayoutParams();
            pageLayoutParams.addRule(RIGHT_OF, getId());
            rightPage.setLayoutParams(pageLayoutParams);
        }

        SplitterLine() {
            super(SlidingSplitterLayout.this.getContext());
            setupLine();
        }
    }

    private class SplitterHandle extends View {
        private void setupHandle() {
            setBackgroundDrawable(handleDrawable);
            layoutHandle();
        }

        /**
         * Bottom-aligned, at a margin of handleBottomFraction of the screen height. This is run
         * again on configuration change because that height changes.
         */
        void layoutHandle() {
            LayoutParams layoutParams = new LayoutParams(handleWidth, handleHeight);
            layoutParams.addRule(RIGHT_OF, splitterLine.getId());
            layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            layoutParams.bottomMargin = (int) (handleBottomFraction  * getResources().getDisplayMetrics().heightPixels);
            // The negative margin centres the handle over the line: with a 2px line and a 60px
            // handle the margin is -1 - 30 = -31.
            layoutParams.leftMargin = -lineWidth / 2 - handleWidth / 2;
            setLayoutParams(layoutParams);
        }

        private float downX;
        private int startWidth;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // switch the pages from percent widths to a fixed width
                    setPagesLayoutWidthPercent(-1, -1);
                    downX = event.getRawX();
                    LayoutParams layoutParams = (LayoutParams) leftPage.getLayoutParams();
                    layoutParams.width = leftPage.getWidth();
                    startWidth = layoutParams.width;
                    leftPage.setLayoutParams(layoutParams);
                    splitterLine.setBackgroundColor(highlightColor);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move measures from the touch-down point against the width at
                    // touch-down, so the offsets do not add up across events.
                    dragSplit(event.getRawX() - downX, startWidth);
                    break;
                case MotionEvent.ACTION_UP:
                    splitterLine.setBackgroundColor(lineColor);
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to the handle.
            return true;
        }

        SplitterHandle() {
            super(SlidingSplitterLayout.this.getContext());
            setupHandle();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Example: ratio 0.5 on a new width of 1920 with a 2px line gives 960, which leaves 958 on
        // the right.
        int leftWidth = (int) (widthRatio * width);
        if (width - leftWidth - lineWidth < minPageWidth) {
            int newLeftWidth = width - minPageWidth - lineWidth;
            setLeftPageWidth(newLeftWidth < minPageWidth ? (width - lineWidth) / 2 : newLeftWidth);
        } else {
            // Otherwise the left width is raised to the minimum when it falls below it. The ratio
            // itself is left unchanged.
            setLeftPageWidth(leftWidth > minPageWidth ? leftWidth : minPageWidth);
        }
        if (splitterHandle != null) splitterHandle.layoutHandle();
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only once inflation finishes, so the split is applied here.
        applyInitialSplit();
        super.onFinishInflate();
    }

    /**
     * Passing -1 turns percent sizing off; this needs the pages wired, which happens at inflation.
     */
    public void setPagesLayoutWidthPercent(float leftWeight, float rightWeight) {
        LayoutParams layoutParams = (LayoutParams) leftPage.getLayoutParams();
        layoutParams.getPercentLayoutInfo().widthPercent = leftWeight;
        leftPage.setLayoutParams(layoutParams);
        LayoutParams rightLayoutParams = (LayoutParams) rightPage.getLayoutParams();
        rightLayoutParams.getPercentLayoutInfo().widthPercent = rightWeight;
        rightPage.setLayoutParams(rightLayoutParams);

    }

    private void addSplitterViews() {
        splitterLine = new SplitterLine();
        addView(splitterLine);

        splitterHandle = new SplitterHandle();
        addView(splitterHandle);
    }

    private void removeSplitterViews() {
        removeView(splitterLine);
        removeView(splitterHandle);
    }
    private void setLeftPageWidth(int width) {
        LayoutParams layoutParams = (LayoutParams) leftPage.getLayoutParams();
        // Takes effect while the page's width percent is negative, because a non-negative percent
        // overrides this width.
        layoutParams.width = width;
        leftPage.setLayoutParams(layoutParams);
    }

    public void setup(boolean visible) {
        // Applies the split again with the weights read from XML, then adds or removes the
        // splitter views.
        applySplit(visible, leftWeight, rightWeight, getChildAt(0), getChildAt(1));
    }

    public void setup(boolean visible, float leftWeight, float rightWeight) {
        // As above, but with caller-supplied weights, which are not stored in the fields.
        applySplit(visible, leftWeight, rightWeight, getChildAt(0), getChildAt(1));
    }
}
