/*
 * Dialog that offers to buy the current product or to restore earlier purchases. onCreate works
 * out the buy button's price label and the two texts before calling super.onCreate.
 * createContentView reads those fields, so it must not run before onCreate; it inflates the
 * content layout, wires both buttons to the purchase utilities and applies the texts. onCreateView
 * only adjusts the title of the view that the parent class builds.
 */
package com.evrivo.branding.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.LicenseType;
import com.torvibex.container.Utils;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class BuyDictionaryCollocationDialog extends CommonDialogFragment {
    /**
     * Label for the buy button, built once in onCreate from the current product's prices.
     */
    private Spannable priceText;
    private String restoreText;
    private String contentText;
    private TextView contentView;
    private Button buyButton;
    private Button restoreButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the whole dialog view; only its title view is changed here.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        TextView t = (TextView) root.findViewById(R.id.common_dialog_title);
        // Centres the title both across and up-and-down within its view.
        t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        return root;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Worked out before super.onCreate, so the label shows the product that is current when
        // the fragment is created and is not refreshed afterwards.
        priceText = BrandSpecs.getInstance().createPriceLabel(getActivity(),
                LicenseType.getPrices(LaunchApplication.getCurrentProduct()));
        restoreText = ResourceHelper.getString("demo_head_restore_purchases");
        contentText = ResourceHelper.getString("demo_content_buy_dictionary");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is attached by the caller and not added to
        // container here.
        View root = inflater.inflate(ResourceHelper.getLayoutId("collocation_buy_dictionary_dialog_fragment"), container, false /* attachToRoot */);

        contentView = (TextView) root.findViewById(ResourceHelper.getId("content_text"));

        buyButton = (Button) root.findViewById(ResourceHelper.getId("dialog_btn_buy"));
        restoreButton = (Button) root.findViewById(ResourceHelper.getId("dialog_btn_restore"));

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires getActivity() to return an ActionBarActivity; otherwise a
                // ClassCastException is thrown on click.
                Utils.startPurchase((ActionBarActivity)getActivity(), LaunchApplication.getCurrentProduct());
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs the same ActionBarActivity cast as the buy button.
                Utils.restorePurchases((ActionBarActivity)getActivity(), false, null);
            }
        });

        // The texts are applied only after the views and listeners are set up; the price Spannable
        // and the plain strings all go through setText as CharSequence.
        contentView.setText(contentText);
        buyButton.setText(priceText);
        restoreButton.setText(restoreText);

        return root;
    }
}
