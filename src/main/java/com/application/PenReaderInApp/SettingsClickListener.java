package com.application.PenReaderInApp;

import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener
{
	private PenReaderView view;
	
	SettingsClickListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	/**
	 * Opens the pen settings screen of the SDK, the copy-book language list.
	 */
	public final void onClick(View v)
	{
		this.view.getContext().startActivity(new Intent(this.view.getContext(), SelectCBLang.class)
				.putExtra("SAVE_LANGUAGE_ID", 0));
	}
}
