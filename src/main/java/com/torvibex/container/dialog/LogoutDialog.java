/*
 * Base class for a yes/no confirmation dialog that can be canceled: the constructor inflates the
 * layout, fills the message from the subclass's getMessage, and wires No to cancel and Yes to
 * onConfirm.
 */
package com.torvibex.container.dialog;

import android.app.Dialog;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;

public abstract class LogoutDialog extends Dialog {

	protected final ActionBarActivity activity;

	protected LogoutDialog(final ActionBarActivity activity) {
		super(activity, R.style.ContainerDialogTheme);

		// Assigned before buildLayout, so subclass hooks called from the constructor can already
		// read it.
		this.activity = activity;

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		// Calls getMessage from the constructor, before any subclass field initializers have run.
		buildLayout(activity);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	protected abstract Spanned getMessage(ActionBarActivity activity);

	protected abstract void onConfirm(ActionBarActivity activity);

	private void buildLayout(final ActionBarActivity activity) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.ivs_logout, null);

		((TextView) view.findViewById(R.id.message)).setText(getMessage(activity));

		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				LogoutDialog.this.cancel();
			}
		});

		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The dialog is not closed here; closing it is left to onConfirm.
				onConfirm(activity);
			}
		});

		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
