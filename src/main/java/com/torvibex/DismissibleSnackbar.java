/*
 * Shows a message as a snackbar inside its own transparent activity, optionally with an action
 * button. The static show puts the click listener into the shared toast state and passes the
 * intent to the base class, which finishes earlier notifications and starts this activity in a new
 * task. onCreate then builds the snackbar from the base's message and duration. When the snackbar
 * is dismissed, the activity finishes, and after an action dismissal the listener is called.
 */
package com.torvibex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.Snackbar;

import java.io.Serializable;

/** Snackbar-like clickable (or not) toast.
 */
public class DismissibleSnackbar extends DismissibleActivityBase {
	/** Shows clickable toast or snackbar.
	 */
	public static void show(Context context, int toastId, String message, String actionMessage, Serializable extra, ToastClickListener listener) {
		Intent intent = new Intent(context, DismissibleSnackbar.class);
		// An empty or null action text gives no action button, because onCreate adds one only when
		// this extra exists.
		if (!TextUtils.isEmpty(actionMessage))
			intent.putExtra("EXTRA_ACTION", actionMessage);
		// Throws a RuntimeException unless toastId was first obtained from createToastId.
		setClickListener(toastId, listener);
		show(context, intent, toastId, message, extra);
	}

	private Snackbar snackbar;
	
	/** Action click; the listener is notified from the snackbar callback. */
	@Override
	public void onClick(View v) {
		// Replaces the base onClick, which would finish and notify the listener at once; here the
		// listener is called from onDismissed instead.
		this.snackbar = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the id is unknown, for example in a new process with an empty toastStates map, the
		// base onCreate has already relaunched the app and finished, so no UI is built.
		if (toastStates.containsKey(toastId)) {
			Intent intent = getIntent();
			View view = new FrameLayout(this);
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.setBackgroundResource(android.R.color.transparent);
			// A tap anywhere on the transparent frame outside the snackbar dismisses it, which
			// then finishes the activity through the callback.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (snackbar != null)
						snackbar.dismiss();
				}
			});
			setContentView(view);
			
			snackbar = Snackbar.make(view, message, duration)
					.setCallback(new Snackbar.Callback() {
						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);
							DismissibleSnackbar.this.snackbar = null;
							// finishAndRemoveTask also removes the separate task created by the
							// NEW_TASK and MULTIPLE_TASK flags.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								finishAndRemoveTask();
							else
								finish();
							
							// dismissed by the action click
							if (event == 1) {
								ToastClickListener listener = getClickListener();
								if (listener != null)
									listener.onToastClick(toastId, extraContext);
							}
						}
					});
					
			if (intent.hasExtra("EXTRA_ACTION")) {
				snackbar
					.setActionTextColor(BrandSpecs.getInstance().getPrimaryColor(getResources()))
					.setAction(intent.getStringExtra("EXTRA_ACTION"), this);
			}
			
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					snackbar.show();
				}
			}, 100);
		}
	}

}
