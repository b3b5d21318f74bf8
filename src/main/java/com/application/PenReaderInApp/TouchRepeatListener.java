/*
 * Touch listener that starts the view's repeating ticker on press and stops it on release, holding
 * the view's lock around handler changes and leaving the touch unconsumed.
 */
package com.application.PenReaderInApp;

import android.view.MotionEvent;
import android.view.View;

final class TouchRepeatListener implements View.OnTouchListener
{
	private PenReaderView view;
	
	TouchRepeatListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	public final boolean onTouch(View v, MotionEvent event)
	{
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {         	 
        	synchronized(this.view.lock)
        	{
    			// Removing first keeps only one ticker queued if a press arrives while one is
    			// pending.
    			this.view.handler.removeCallbacks(this.view.ticker);
        		this.view.handler.post(this.view.ticker);
        	}
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)      
    	{
        	synchronized(this.view.lock)
        	{
        		this.view.handler.removeCallbacks(this.view.ticker);
        	}
    	}
        
        return false;
	}
}
