/*
 * Click handler that asks the enclosing pen reader view to clear itself, then makes the view's
 * self member invisible.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class ClearViewClickListener implements View.OnClickListener
{
	private PenReaderView view;
	
	ClearViewClickListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
    public final void onClick(View v)
    {
        /* Clear the text. */
        this.view.clearView();
        
        /* Hide the button */
        this.view.self.setVisibility(View.INVISIBLE);
    }
}
