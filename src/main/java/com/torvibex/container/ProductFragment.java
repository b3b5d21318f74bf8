package com.torvibex.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.widget.BadgeView;
import com.torvibex.container.widget.DownloadButtons;
import com.torvibex.container.widget.ProductPanel;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.DownloadButton;

/**
 * The page of one product (argument "product_id"): image, name, badges and its panel of actions.
 */
public class ProductFragment extends Fragment {

    /** The name of the product, on one line or with its line breaks. */
    public static void bindName(Product2 product, TextView view, boolean oneLine) {
        view.setText(Html.fromHtml(product.formatName("<br/>", !oneLine)));
    }

    public static ProductFragment create(String productId) {
        final ProductFragment fragment = new ProductFragment();
        final Bundle args = new Bundle();
        args.putString("product_id", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mcatalog_item, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        bind();
    }

    /** Shows the product's state; the panel's actions bind again after each change. */
    void bind() {
        final Product2 product = AppSettings.getInstance().findProduct(getArguments().getString("product_id"));
        final View view = getView();
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(
                product.getImageRes(getResources(), getActivity().getPackageName()));
        bindName(product, (TextView) view.findViewById(R.id.name), false);
        view.findViewById(R.id.action_edit).setVisibility(View.GONE);
        new BadgeView(view.findViewById(R.id.tags)).bindBadges(product);
        final ProductPanel panel = new ProductPanel(view.findViewById(R.id.launch));
        final DownloadButtons downloads = new DownloadButtons(panel.view,
                (DownloadButton) panel.view.findViewById(R.id.dictionary), product.getItem(false));
        panel.bind(downloads, DownloadButtons.createButtons(product, view), (ActionBarActivity) getActivity(), product,
                new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            bind();
                        }
                    }
                });
        BrandSpecs.getInstance().applyStyle(panel.buyPanel);
        if (!product.isAvailable()) {
            panel.showState(getActivity(), product);
        }
    }
}
