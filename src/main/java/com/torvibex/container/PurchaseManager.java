/*
 * Coordinates purchases through one process-wide instance, which holds at most one pending
 * PurchaseFlow and a set of product-change listeners. startPurchase cancels any earlier flow
 * before starting an in-app flow. The hosting activity forwards onActivityResult here so that the
 * pending flow can consume it. The flow's handleResult clears pending, and on success grantAndOpen
 * activates the license, navigates to the manage screen, notifies listeners and reports the
 * purchase. A flow marked cancelled still clears itself but triggers nothing else.
 */
package com.torvibex.container;

import android.content.Intent;
import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.Billing;
import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.BrandSpecs;

import java.util.HashSet;

public class PurchaseManager {
	private static PurchaseManager instance;

	private PurchaseFlow pending;
	private final HashSet<ProductListener> listeners = new HashSet<ProductListener>(2);

	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static PurchaseManager getInstance() {
		if (instance == null) {
			instance = new PurchaseManager();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * A non-null serviceId becomes the navigation target. Otherwise the target is the product
	 * itself, or null for bundles. Tracking and the account update run only when purchase info
	 * exists, so openManage skips them.
	 */
	private void grantAndOpen(ActionBarActivity activity, Product2 product, String serviceId, Billing.PurchaseInfo purchaseInfo) {
		LicenseType.activate(activity, product);
		if (serviceId != null) {
			MenuNavigator.runOrDeferAction(null, activity, ProductType.MY_DICTIONARIES_MANAGE, serviceId);
		} else {
			MenuNavigator.runOrDeferAction(null, activity, ProductType.MY_DICTIONARIES_MANAGE, product.isBundle() ? null : product);
		}
		getInstance().notifyListeners(product);
		if (purchaseInfo != null) {
			LaunchApplication.getInstance().getDictionaryEngine().trackPurchase(product, purchaseInfo, AnalyticsTracker.userTypeLabel(AppSettings.getUserStatus(), AppSettings.getUserSegment()));
			AccountManager.getInstance().onProductStateChanged(LaunchApplication.getInstance(), product, purchaseInfo);
		}
	}

	abstract static class PurchaseFlow {
		final ActionBarActivity activity;
		final Product2 product;
		/**
		 * Set by cancelPending, and checked by both handleResult and onActivityResult.
		 */
		boolean cancelled;

		PurchaseFlow(final ActionBarActivity a, final Product2 p) {
			activity = a;
			product = p;
		}

		protected abstract void start();

		/**
		 * @return whether this flows consumed activity result or not
		 */
		protected abstract boolean handleActivityResult(final int requestCode, final int resultCode, final Intent intent);

		protected abstract void cancel();

		final void handleResult(final Pair<ResultCode, Object> result, final Billing.PurchaseInfo purchaseInfo) {
			// Cleared before acting, so isPending is already false while granting, dialogs and
			// listeners run.
			PurchaseManager.getInstance().clearPending(this);
			if (!cancelled) {
				switch (result.first) {
					case SUCCESS:
						PurchaseManager.getInstance().grantAndOpen(activity, product, (String) result.second, purchaseInfo);
						break;
					case ERROR:
						DialogFactory.showErrorDialog(activity, (String) result.second);
						break;
					case CANCELED:
						break;
					default:
						// Any ResultCode outside the three handled values is rejected here.
						throw new IllegalArgumentException();
				}
			}
		}
	}

	private void clearPending(final PurchaseFlow purchaseFlow) {
		// The identity check stops a stale flow that finishes late from clearing a newer one.
		if (pending == purchaseFlow) {
			pending = null;
		}
	}

	private void notifyListeners(final Product2 product) {
		for (ProductListener listener : listeners) {
			listener.onProductChanged(product);
		}
	}

	private PurchaseManager() {

	}

	public void startPurchase(final ActionBarActivity activity, final Product2 product) {
		// Any earlier flow is cancelled first, so only one purchase can be pending.
		cancelPending();
		pending = new InAppPurchaseFlow(activity, product);
		pending.start();
	}

	void openManage(final ActionBarActivity activity, final Product2 product) {
		// Grants and opens the manage screen without purchase info, so nothing is tracked.
		grantAndOpen(activity, product, BrandSpecs.getInstance().getManageServiceId(), null);
	}

	public void addListener(final ProductListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final ProductListener listener) {
		listeners.remove(listener);
	}

	public boolean isPending() {
		return pending != null;
	}

	/**
	 * Returns false when there is no flow or it was cancelled, leaving the result to the caller.
	 */
	public boolean onActivityResult(final ActionBarActivity activity, final int requestCode, final int resultCode, final Intent intent) {
		if (pending != null && !pending.cancelled) {
			return pending.handleActivityResult(requestCode, resultCode, intent);
		} else {
			return false;
		}
	}

	public void cancelPending() {
		if (pending != null) {
			// The flag is set before pending is dropped, so a late result from this flow produces
			// no grant or dialog.
			pending.cancelled = true;
			pending.cancel();
			pending = null;
		}
	}

	public interface ProductListener {
		void onProductChanged(Product2 product);
	}
}
