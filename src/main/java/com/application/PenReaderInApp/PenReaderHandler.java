/*
 * Handler that acts on messages for the pen reader view by their what code: one reports a
 * translate-direction change, and two others hide or show the edit field's cursor when it exists.
 * Other codes only reach the base Handler.
 */
package com.application.PenReaderInApp;

import android.os.Handler;
import android.os.Message;

final class PenReaderHandler extends Handler
{
	private PenReaderView view;
	
	PenReaderHandler(PenReaderView enclosingView)
	{
		super();
		this.view = enclosingView;
	}
	
	public final void handleMessage(Message msg)
	{
	     switch (msg.what)
		{
			case 1111:
				this.view.notifyTranslateDirectionChanged();
				break;

				case 2222:
					if (this.view.editText != null) {
						this.view.editText.setCursorVisible(false);
					}
					break;

				case 2223:
					if (this.view.editText != null) {
						this.view.editText.setCursorVisible(true);
					}
					break;
		}

	    super.handleMessage(msg);
	}
}
