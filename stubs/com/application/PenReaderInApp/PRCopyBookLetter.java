// Stand-in for the pen SDK's copy-book screen (com.application.PenReaderInApp.PRCopyBookLetter).
package com.application.PenReaderInApp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.input.PenNative.IParentApplication;
import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenRSettingsViews.CBSelectLangViewHandler;

/**
 * Shows how to write the letters of the chosen pen language so that the pad reads them: each
 * letter's strokes in order, a dot where each stroke starts.
 */
public class PRCopyBookLetter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IParentApplication application = (IParentApplication) getApplication();
        setTheme(application.getResource(0));
        super.onCreate(savedInstanceState);
        ViewGroup layout = (ViewGroup) View.inflate(this, application.getResource(1), null);
        ((TextView) layout.findViewById(android.R.id.title)).setText(
                getIntent().getStringExtra(CBSelectLangViewHandler.EXTRA_LANGUAGE_NAME));
        ((ViewGroup) layout.findViewById(android.R.id.content)).addView(new CopyBookView(this,
                NativeFunctionsHolder.crGetCopyBook((char) getIntent().getIntExtra(CBSelectLangViewHandler.EXTRA_LANGUAGE_CODE, 0))),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    private static final class CopyBookView extends View {
        private final float[][][] letters;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CopyBookView(Context context, float[][][] letters) {
            super(context);
            this.letters = letters;
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int columns = 6;
            float cell = getWidth() / (float) columns, unit = cell / 6;
            for (int i = 0; i < letters.length; i++) {
                float left = (i % columns) * cell + unit, top = (i / columns) * cell + unit;
                for (float[] stroke : letters[i]) {
                    canvas.drawCircle(left + stroke[0] * unit, top + stroke[1] * unit, paint.getStrokeWidth() * 1.5f, paint);
                    for (int p = 2; p < stroke.length; p += 2) {
                        canvas.drawLine(left + stroke[p - 2] * unit, top + stroke[p - 1] * unit,
                                left + stroke[p] * unit, top + stroke[p + 1] * unit, paint);
                    }
                }
            }
        }
    }
}
