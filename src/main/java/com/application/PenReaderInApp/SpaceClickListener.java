/*
 * Click handler that inserts a single space through the enclosing view's insertText.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class SpaceClickListener implements View.OnClickListener
{
	private PenReaderView view;
	
	SpaceClickListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	public final void onClick(View v)
	{
		this.view.insertText(" ");
	}
}
