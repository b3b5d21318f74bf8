/*
 * Text watcher that, after each edit, commits the pen reader input's current text to the view; the
 * other two callbacks do nothing.
 */
package com.application.PenReaderInApp;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher
{
	private PenReaderView view;
	
	SearchTextWatcher(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// The commit is skipped while no pen reader input is set.
		if (this.view.penReaderInput != null)
		{
			/* Text has changed so commit the input's current text */
			this.view.commitText(this.view.penReaderInput.getInputText());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}	
}
