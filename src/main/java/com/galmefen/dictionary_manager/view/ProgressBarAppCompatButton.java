/*
 * Button that shows progress by layering a tinted, horizontally clipped copy of its original
 * background over that background. Both constructors capture the background before reading the
 * progressColor style attribute. setProgress rebuilds the layered drawable from that captured
 * background on each call, so repeated calls replace the layers instead of nesting them.
 */
package com.galmefen.dictionary_manager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import app.dictionary.resources.R;

public class ProgressBarAppCompatButton extends AppCompatButton {

    /**
     * Background as it was at construction; every progress layer is derived from this, not from
     * the current background, which setProgress replaces.
     */
    public final Drawable backgroundDrawable;
    /**
     * Default tint, kept when the progressColor attribute is absent.
     */
    public int progressColor = Color.GRAY;

    public ProgressBarAppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundDrawable = getBackground();
        loadAttributes(attrs, 0);
    }

    public ProgressBarAppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundDrawable = getBackground();
        loadAttributes(attrs, defStyleAttr);
    }

    public final void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        // Resolved through the theme so values from defStyleAttr apply; the TypedArray is recycled
        // in finally even if getColor throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressBarAppCompatButton,
                defStyleAttr, 0);
        try {
            progressColor = a.getColor(R.styleable.ProgressBarAppCompatButton_progressColor, progressColor);
        } finally {
            a.recycle();
        }
    }

    public void setProgress(int progress) {
        // Clamps to 0..100 before scaling, because ClipDrawable levels run 0..10000: progress 37
        // gives level 3700 and shows the left 37% of the tinted copy, while 150 is treated as 100.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        // newDrawable().mutate() yields an independent copy, so tinting it leaves the shared state
        // of backgroundDrawable untouched.
        ClipDrawable progressDrawable = new ClipDrawable(backgroundDrawable
                .getConstantState().newDrawable().mutate(), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressDrawable.setLevel(progress * 100);
        progressDrawable.setTint(progressColor);
        // Original background below, clipped tinted copy on top; mutate() keeps the base from
        // sharing state with other users of the same resource.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable.mutate(), progressDrawable});
        setBackground(layerDrawable);
    }
}
