/*
 * View that previews a pen stroke: setPenWidth stores the width and requests a redraw, and onDraw
 * draws a round-capped horizontal line across the middle in the pen color read from default shared
 * preferences.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;

final class PenWidthPreviewView extends View
{
	private Paint paint;
	private int penWidth;
	
	public PenWidthPreviewView(PenWidthPreferenceDialog dialog, Context context)
	{
		super(context);
		
		this.penWidth = 1;
		this.paint = new Paint();
	}
	
	public final void setPenWidth(int width)
	{
		this.penWidth = width;
		this.invalidate();
	}
	
	/* Draws a sample stroke with the current pen color and width. */
	@Override
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawColor(0);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Falls back to opaque blue when no color has been saved.
		int penColor = preferences.getInt("pen_color_picker",0xFF0000FF);
        this.paint.setColor(penColor);
		this.paint.setStrokeWidth(this.penWidth);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.paint.setStyle(Paint.Style.STROKE);
			
		// Inset 30 pixels from each side, so a 200-pixel-wide view gets a line from x=30 to x=170.
		canvas.drawLine(30,this.getHeight()/2,this.getWidth()-30,this.getHeight()/2,this.paint);
	}
}
