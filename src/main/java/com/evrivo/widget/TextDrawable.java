/*
 * Drawable that renders a fixed text in black, centred on its bounds, at a size given in dp. Its
 * intrinsic width and height are measured once in the constructor from the paint, so layouts can
 * size the drawable to fit the text before it is drawn.
 */
package com.evrivo.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torvibex.container.layout.DeviceUtils;

public class TextDrawable extends Drawable {
        private final Paint paint;
        private final CharSequence text;
        private final int width;
        private final int height;
 
        public TextDrawable(CharSequence text, int fontSizeDP) {
            this.text = text;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(DeviceUtils.dpToPx(fontSizeDP));
            // The measured width is rounded to the nearest pixel, so 41.6 becomes 42.
            this.width = (int)(paint.measureText(this.text, 0, this.text.length()) + 0.5);
            // The font's recommended line spacing at this text size.
            this.height = paint.getFontMetricsInt(null);
        }
 
        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            // Drawing at centerY puts the text baseline, not the middle of the glyphs, at the
            // vertical centre, so the glyphs sit above centre.
            canvas.drawText(this.text, 0, this.text.length(), r.centerX(), r.centerY(), this.paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return this.width;
        }

        @Override
        public int getIntrinsicHeight() {
            return this.height;
        }

    }
