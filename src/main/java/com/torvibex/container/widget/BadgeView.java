/*
 * Shows a product's badges inside a badge container view. The constructor hides the container and
 * each badge. bindBadges turns on each badge whose condition holds, and setVisibilityWithRoot
 * reveals the container as soon as one badge is visible, so the container stays hidden when no
 * badge applies. bindBadges only ever sets views visible; hiding happens only in the constructor.
 */
package com.torvibex.container.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.LicenseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;

import java.util.Locale;

public class BadgeView {
	private final View root;
	private final TextView newBadge;
	private final TextView freeBadge;
	private final View bestsellerBadge;
	private final TextView discountText;
	private final ImageView discountImage;


	public BadgeView(View root) {
		this.root = root;
		// The container starts hidden and is shown only through setVisibilityWithRoot.
		root.setVisibility(View.GONE);
		newBadge = root.findViewById(R.id.neu);
		newBadge.setVisibility(View.GONE);
		freeBadge = root.findViewById(R.id.frei);
		freeBadge.setVisibility(View.GONE);
		bestsellerBadge = root.findViewById(R.id.bestseller);
		bestsellerBadge.setVisibility(View.GONE);
		discountText = root.findViewById(R.id.discount_text);
		discountText.setVisibility(View.GONE);
		discountImage = root.findViewById(R.id.discount_image);
		discountImage.setVisibility(View.GONE);
	}

	private void setVisibilityWithRoot(View view, int visibility) {
		view.setVisibility(visibility);
		// Only VISIBLE propagates to the container; hiding a badge leaves the container as it is.
		if (visibility == View.VISIBLE) root.setVisibility(visibility);
	}

	public BadgeView bindBadges(Product2 product) {
		LicenseType.Discount discount = product.getDiscount();
		// The new badge needs the product's isNew flag and a brand that does not hide it; its text
		// comes from the brand.
		if (product.isNew && !BrandSpecs.getInstance().hideNewBadge()) {
			newBadge.setText(BrandSpecs.getInstance().getNewTagText());
			setVisibilityWithRoot(newBadge, View.VISIBLE);
		}
		if (product.isFree()) {
			freeBadge.setText(ResourceHelper.getString("tag_frei"));
			setVisibilityWithRoot(freeBadge, View.VISIBLE);
		}
		// The bestseller check uses the device's default locale, so the same product can show the
		// badge in one locale and not in another.
		if (BrandSpecs.getInstance().showBestsellers() && product.isBestseller(Locale.getDefault())) {
			setVisibilityWithRoot(bestsellerBadge, View.VISIBLE);
		}
		// A discount is shown only for a product not yet purchased, with a positive percent, and
		// when the brand allows discounts.
		if (!product.isPurchased() && discount.percent > 0 && BrandSpecs.getInstance().showDiscounts()) {
			// Locale.US keeps the digits fixed; a percent of 25 becomes "-25%", where %% emits the
			// literal percent sign.
			discountText.setText(String.format(Locale.US, "-%d%%", discount.percent));
			setVisibilityWithRoot(discountText, View.VISIBLE);
		}



		// Returns this so the call can be chained after the constructor.
		return this;
	}
}
