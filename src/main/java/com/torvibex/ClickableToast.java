package com.torvibex;

import android.os.Bundle;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

/** Toast that can be clicked; a click calls the listener registered for its id.
 */
public class ClickableToast extends DismissibleActivityBase {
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
