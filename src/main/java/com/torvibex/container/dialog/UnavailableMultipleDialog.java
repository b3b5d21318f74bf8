/*
 * Lists several unavailable products under a fixed message, each row showing the product's icon
 * and name; OK dismisses the dialog. Cancel and dismiss report to an optional listener: a cancel
 * reports true once and then clears the listener, so the dismiss that follows it stays silent,
 * while a plain dismiss reports false.
 */
package com.torvibex.container.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;

import java.util.List;

public class UnavailableMultipleDialog extends Dialog {

	private ResultDialogListener listener;

	public UnavailableMultipleDialog(final ActionBarActivity activity, final List<Product2> items) {
		super(activity, R.style.ContainerDialogTheme);

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				if (listener != null) {
					listener.onDismissed(UnavailableMultipleDialog.this, true);
					listener = null;
				}
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				if (listener != null)
					listener.onDismissed(UnavailableMultipleDialog.this, false);
			}
		});

		final View view = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_multiple, null);

		((TextView) view.findViewById(R.id.message)).setText(activity.getString(R.string.ivs_products_unavailable));

		final ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<Product2>(activity, R.layout.mcatalog_item_in_purchase_dialog, items) {

			private final LayoutInflater inflater = activity.getLayoutInflater();

			@Override
			public boolean isEnabled(final int position) {
				// Every row is disabled, so rows cannot be clicked or highlighted and the list is
				// for reading only.
				return false;
			}

			@Override
			public View getView(final int position, View view, final ViewGroup parent) {
				// Reuses a recycled row when the ListView offers one and inflates a new row
				// otherwise. Inflating against the parent with attachToRoot false keeps the row's
				// layout parameters.
				if (view == null)
					view = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog, parent, false);

				// Icon and name are set on every call, because a recycled row still holds the
				// previous product's values. The name is formatted with an HTML line break as its
				// separator.
				final Product2 product = getItem(position);

				((ImageView) view.findViewById(R.id.icon))
						.setImageResource(product.getIconResId(activity.getResources(), activity.getPackageName()));

				((TextView) view.findViewById(R.id.name)).setText(product.formatName("<br/>", true));

				return view;
			}
		});

		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				UnavailableMultipleDialog.this.dismiss();
			}
		});

		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false means no search is started from this dialog.
		return false;
	}

	public UnavailableMultipleDialog setListener(final ResultDialogListener listener) {
		this.listener = listener;

		return this;
	}
}
