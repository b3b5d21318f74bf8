package com.torvibex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

import java.io.Serializable;

/** Toast that can be clicked; a click calls the listener registered for its id.
 */
public class ClickableToast extends DismissibleActivityBase {
	/** Shows a clickable toast over any screen.
	 */
	public static void show(Context context, int toastId, String message, Serializable extra, ToastClickListener listener) {
		setClickListener(toastId, listener);
		show(context, new Intent(context, ClickableToast.class), toastId, message, extra);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For an unknown id the base class has already relaunched the app and finished.
		if (toastStates.containsKey(toastId)) {
			setContentView(R.layout.clickable_toast);
			((TextView) findViewById(R.id.message)).setText(message);
			findViewById(R.id.toast_frame).setOnClickListener(this);
			findViewById(R.id.toast_frame).postDelayed(new ToastDismisser(this), duration);
		}
	}
}
