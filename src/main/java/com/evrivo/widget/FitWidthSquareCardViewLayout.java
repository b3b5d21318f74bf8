/*
 * Measures its children and itself with the width spec for both dimensions, so its height follows
 * its width.
 */
package com.evrivo.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame as high as it is wide.
 */
public class FitWidthSquareCardViewLayout extends FrameLayout {

    public FitWidthSquareCardViewLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
