/*
 * Builds a purchase prompt for the product returned by LaunchApplication.getCurrentProduct,
 * showing its icon, its title, a Buy button labelled with the price and a Restore button. Prices
 * come from LicenseType.getPrices. Buy hands the product to Utils.startPurchase and Restore calls
 * Utils.restorePurchases. Both calls cast the host activity to ActionBarActivity, so the dialog
 * must be shown from such an activity.
 */
package com.torvibex.container.daos_quiz.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.LicenseType;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

public class BuyDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.buy_dialog, null);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        v.findViewById(R.id.demo).setVisibility(View.VISIBLE);

        final Product2 product = LaunchApplication.getCurrentProduct();
        final LicenseType.Discount prices = LicenseType.getPrices(product);

        final ImageView icon = (ImageView) v.findViewById(R.id.icon);
        // Only the icon view is checked for null; the other views are assumed to be in the layout.
        if (icon != null) {
            icon.setImageResource(product.getIconResId(getResources(), getActivity().getPackageName()));
        }
        ((TextView) v.findViewById(R.id.title)).setText(product.getTitle());
        final Button buy = (Button) v.findViewById(R.id.buy);
        // A ZERO price gives a plain "Buy"; any other price gives "Buy for " followed by the
        // price's display string.
        buy.setText(prices.price == LicenseType.Price.ZERO ? "Buy" : String.format("Buy for %s", prices.price.display));
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product is fetched again when the button is clicked, rather than reusing the
                // one captured when the view was built.
                Utils.startPurchase((ActionBarActivity) getActivity(), LaunchApplication.getCurrentProduct());
            }
        });
        final Button restore = (Button) v.findViewById(R.id.restore);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener does nothing once purchases are restored, and the dialog stays
                // open.
                final ProductRegistry.RestoreListener listener = new ProductRegistry.RestoreListener() {
                    @Override
                    public void onRestored() {

                    }
                };
                Utils.restorePurchases((ActionBarActivity) getActivity(), false, listener);
            }
        });
        ((TextView)v.findViewById(R.id.message)).setText("You need to purchase the dictionary to access more questions.");

        return v;
    }

}
