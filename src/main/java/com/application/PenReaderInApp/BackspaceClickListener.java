/*
 * Click handler that moves the edit field's cursor one position before the selection start, or to
 * 0 if it is already there.
 */
package com.application.PenReaderInApp;

import android.view.View;

final class BackspaceClickListener implements View.OnClickListener
{
	private PenReaderView view;
	
	BackspaceClickListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	public final void onClick(View v)
	{
		int pos = this.view.editText.getSelectionStart();
		this.view.editText.setSelection(pos>0 ? pos-1 : 0);
	}
}
