/*
 * Drives the purchase of a single in-app product. start hands the product id to Billing under
 * request code 666. handleActivityResult maps the returned result code and extras onto a
 * ResultCode outcome, which the inherited handleResult turns into a grant, an error dialog or
 * nothing.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.vending.Billing;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;

class InAppPurchaseFlow extends PurchaseManager.PurchaseFlow {
	InAppPurchaseFlow(final ActionBarActivity a, final Product2 p) {
		super(a, p);
	}

	@Override
	protected void start() {
		final ArrayList<String> inAppIds = new ArrayList<String>(1);
		inAppIds.add(product.id);
		// The request code must match the check in handleActivityResult, or the result will not be
		// claimed by this flow.
		Billing.startPurchase(activity, 666, inAppIds);
	}

	@Override
	protected boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Returning false leaves results meant for other requests to other handlers.
		if (requestCode != 666) {
			return false;
		}

		// This may stay null when the extra is absent, and grantAndOpen then skips purchase
		// tracking.
		Billing.PurchaseInfo purchaseInfo = null;
		if (intent != null && intent.hasExtra("INAPP_PURCHASE_DATA")) {
			purchaseInfo = (Billing.PurchaseInfo) intent.getSerializableExtra("INAPP_PURCHASE_DATA");
		}

		if (resultCode == Activity.RESULT_OK) {
			// On success the second element is the manage service id, which grantAndOpen uses as
			// the navigation target.
			handleResult(new Pair<ResultCode, Object>(ResultCode.SUCCESS, BrandSpecs.getInstance().getManageServiceId()), purchaseInfo);
		} else {
			if (intent != null && intent.hasExtra("BILLING_RESULT")) {
				switch ((Billing.BillingResult) intent.getSerializableExtra("BILLING_RESULT")) {
					case USER_CANCELED:
						handleResult(new Pair<ResultCode, Object>(ResultCode.CANCELED, ResultCode.CANCELED), purchaseInfo);
						break;
					// An already-owned product is treated as a success, so the product is still
					// granted.
					case ALREADY_OWNED:
						handleResult(new Pair<ResultCode, Object>(ResultCode.SUCCESS, activity.getString(R.string.in_app_buy_allready_owned)), purchaseInfo);
						break;
					case ITEM_UNAVAILABLE:
						handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR, activity.getString(R.string.in_app_buy_item_unavailable)), purchaseInfo);
						break;
					default:
						handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR, activity.getString(R.string.in_app_buy_error)), purchaseInfo);
						break;
				}
			} else {
				// Failures without a billing result extra get the generic error message.
				handleResult(new Pair<ResultCode, Object>(ResultCode.ERROR, activity.getString(R.string.in_app_buy_error)), purchaseInfo);
			}
		}
		return true;
	}

	/**
	 * Does nothing, because cancellation is carried by the cancelled flag that
	 * PurchaseManager.cancelPending sets.
	 */
	@Override
	protected void cancel() {
	}
}
