package com.application.PenReaderInApp;

import android.os.SystemClock;

final class PenReaderTicker implements Runnable
{
	private PenReaderView view;
	
	PenReaderTicker(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	/**
	 * Deletes once, then reposts itself; the loop ends only when TouchRepeatListener removes it
	 * from the handler.
	 */
	public final void run()
	{
	    this.view.handleDelete();
	    
	    /* Run again every 100 ms until removed from the handler */
    	synchronized(this.view.lock)
    	{
    		 this.view.handler.postAtTime(this,SystemClock.uptimeMillis() + 100);
    	}
	}
}
