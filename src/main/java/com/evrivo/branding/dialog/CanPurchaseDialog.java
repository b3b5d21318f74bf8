/*
 * List dialog whose items are product ids, each shown as a row that cannot be tapped, with the
 * product icon and a thank-you line naming it. CanPurchaseBuilder builds the arguments: it turns
 * products into id strings and keeps the OK button and the optional cancel button in step. The
 * adapter turns each id back into a product through AppSettings. Pressing the positive button or
 * cancelling the dialog opens the dictionaries-management screen for the first listed product,
 * while the neutral button only dismisses.
 */
package com.evrivo.branding.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequenceList;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;

import java.util.ArrayList;
import java.util.List;

public class CanPurchaseDialog extends CommonDialogCharSequenceList {

	/**
	 * Uses the id of the first item, so the item list must not be empty, or get(0) throws.
	 */
	private void openMyDictionaries() {
		// When getActivity() is not an ActionBarActivity, nothing is opened.
		if (getActivity() instanceof ActionBarActivity) {
			MenuNavigator.runOrDeferAction(null, getActivity(),
					ProductType.MY_DICTIONARIES_MANAGE,
					AppSettings.getInstance().findProduct(getListArgs().getItemTexts().get(0)));
		}
	}

	/**
	 * The parent's raw ArrayList is passed on as if it held Spanned items; getView uses each
	 * item's toString as a product id.
	 */
	@Override
	protected ArrayAdapter createAdapter(ArrayList items) {
		return createProductAdapter(items);
	}

	protected ProductAdapter createProductAdapter(ArrayList<Spanned> items) {
		return new ProductAdapter(getActivity(), items);
	}

	/**
	 * Negative needs no action here, because the builder never adds a negative button.
	 */
	@Override
	protected void onButtonPressed(int buttonType) {
		switch (buttonType) {
			case DialogInterface.BUTTON_POSITIVE:
				openMyDictionaries();
				break;
			// Neutral is the cancel_purchase button that withCancel(true) adds; it closes the
			// dialog without opening anything.
			case DialogInterface.BUTTON_NEUTRAL:
				dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog leads to the same screen as the positive button.
		super.onCancel(dialog);
		openMyDictionaries();
	}

	/**
	 * Items and buttons can only be set through setProducts, setButtonText and withCancel, because the inherited
	 * setters throw. Internal calls use super to get past those overrides.
	 */
	public static class CanPurchaseBuilder extends CommonDialogCharSequenceList.ListArgs {
		/**
		 * Starts as the plain OK button; setButtonText replaces it with a labelled positive
		 * button.
		 */
		private DialogButton okButton = DialogButton.OK;
		/**
		 * Kept so that setButtonText can rebuild the buttons with the same cancel choice.
		 */
		private boolean withCancel;

		public CanPurchaseBuilder() {
			// Calls super directly, because this class's own setButtons throws.
			super.setButtons(DialogButton.OK);
		}

		@Override
		public <T extends CommonDialogCharSequenceList.ListArgs> T setItems(List<CharSequence> items) {
			throw new UnsupportedOperationException("use setProductIds otherwise");
		}

		@Override
		public <T extends CommonDialogFragment.DialogArgs> T setButtons(DialogButton... buttons) {
			throw new UnsupportedOperationException("use showMoreInfoButton otherwise");
		}

		/**
		 * Stores each product's id as an item; a null array stores null items, and a null element
		 * inside the array throws at product.id.
		 */
		public <T extends CanPurchaseBuilder> T setProducts(Product2... products) {
			if (products == null) {
				super.setItems(null);
			} else {
				List<CharSequence> names = new ArrayList<CharSequence>(products.length);
				for (Product2 product : products) {
					names.add(product.id);
				}
				super.setItems(names);
			}
			// Unchecked cast: the T the caller expects must match this builder's actual type, or a
			// ClassCastException is thrown at the caller.
			return (T) this;
		}

		/**
		 * Labels the OK button with text; it then does what OK does, and a cancel button stays.
		 */
		public <T extends CanPurchaseBuilder> T setButtonText(String text) {
			okButton = DialogButton.positive(text);
			// Applies the current cancel choice again so the new label reaches the button list;
			// this makes the order of setButtonText and withCancel calls irrelevant.
			return withCancel(withCancel);
		}

		public <T extends CanPurchaseBuilder> T withCancel(boolean withCancel) {
			this.withCancel = withCancel;
			if (withCancel) {
				// The OK button comes first and the neutral cancel button second.
				super.setButtons(okButton, DialogButton.neutral(ResourceHelper.getString("cancel_purchase")));
			} else {
				super.setButtons(okButton);
			}
			return (T) this;
		}
	}

	private final class ProductAdapter extends ArrayAdapter<Spanned> {
		private final LayoutInflater inflater;

		ProductAdapter(Context context, ArrayList<Spanned> items) {
			// The layout is given to super, but getView inflates it itself through the saved
			// inflater.
			super(context, R.layout.mcatalog_item_in_purchase_dialog, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so tapping an item does nothing; only the buttons act.
            return false;
        }

        @Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// A recycled row is reused as it is; only a missing row is inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog, parent, false);
			}
			final String id = getItem(position).toString();
			// Each row looks its product up again from the id that the builder stored.
			final Product2 product = AppSettings.getInstance().findProduct(id);

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			icon.setImageResource(product.getIconResId(getActivity().getResources(), getActivity().getPackageName()));

			final String names = product.formatName(", ", true);
			TextView nameView = (TextView) v.findViewById(R.id.name);
			// Builds thanks, a space, the names, a full stop, then recommend_connection with no
			// space: for names "A, B" this gives "<thanks> A, B.<recommend_connection>".
			nameView.setText(String.format("%s %s.%s",
					ResourceHelper.getString("thanks"),
					names,
					ResourceHelper.getString("recommend_connection")
			));
			return v;
		}
	}
}
