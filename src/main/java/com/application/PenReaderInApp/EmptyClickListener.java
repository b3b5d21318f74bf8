/*
 * Click handler that keeps no reference to its view and does nothing on click.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener
{
	EmptyClickListener(PenReaderView enclosingView)
	{

	}
	
	public final void onClick(View v)
	{

	}
}
