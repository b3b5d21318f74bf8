package com.application.PenReaderInApp;

import android.content.SharedPreferences;

final class PenSettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private PenReaderView view;
	
	PenSettingsChangeListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
		
	/**
	 * Any key change triggers a full re-check; the key is not inspected, and null is passed on.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		/* 
		 * The preferences for the pen settings have changed so
		 * re-check the pen reader settings.
		 */
		this.view.checkPenReaderSettings(null);	
	}
}
