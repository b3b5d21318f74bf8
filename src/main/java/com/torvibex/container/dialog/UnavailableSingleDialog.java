/*
 * Tells the user that one product is unavailable; OK dismisses the dialog. The string's
 * %product_name% placeholder is replaced with the product name, formatted with a space separator.
 * An optional listener learns whether the dialog was canceled (reported once, then cleared) or
 * dismissed.
 */
package com.torvibex.container.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.Product2;

public class UnavailableSingleDialog extends Dialog {

	private ResultDialogListener listener;

	public UnavailableSingleDialog(final Activity activity, final Product2 product) {
		super(activity, R.style.ContainerDialogTheme);

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		// Because cancel() also dismisses the dialog, clearing the listener here prevents a second
		// report from the dismiss listener.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				if (listener != null) {
					listener.onDismissed(UnavailableSingleDialog.this, true);
					listener = null;
				}
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				if (listener != null)
					listener.onDismissed(UnavailableSingleDialog.this, false);
			}
		});

		// Inflated without a parent; setContentView below supplies the wrap-content layout
		// parameters.
		final View view = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_single, null);

		((TextView) view.findViewById(R.id.message)).setText(
				activity.getString(R.string.ivs_product_unavailable)
						.replace("%product_name%", product.formatName(" ", true)));

		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				UnavailableSingleDialog.this.dismiss();
			}
		});

		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returning false means no search is started from this dialog.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public UnavailableSingleDialog setListener(final ResultDialogListener listener) {
		this.listener = listener;

		return this;
	}
}
