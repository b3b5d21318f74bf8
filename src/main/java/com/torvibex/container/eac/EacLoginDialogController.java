/*
 * Signs users in against the entitlement web service and keeps per-product purchase state in
 * shared preferences. An interactive login starts in createAccountDialog. Its callback drives a
 * progress dialog, then shows an error, stores the returned entitlements and notifies listeners,
 * or reports that no purchase was found. A background refresh starts in onConnectionChanged with
 * the stored credentials, and its callback splits purchased products into available and expired
 * ones. beginLogin and endLogin bracket both flows around a shared in-progress flag.
 */
package com.torvibex.container.eac;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.NewsTargeting;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.Utils;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.dialog.ResultDialog;
import com.torvibex.container.dialog.ResultDialogListener;
import com.torvibex.container.eac.soap.EacWebService.ServiceException;
import com.torvibex.container.eac.soap.EntitlementParser.Entitlement;
import com.torvibex.container.eac.ui.LoginDialog;
import com.torvibex.container.eac.ui.LogoutDialog;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.AccountType;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EacLoginDialogController extends AccountManager {

	/**
	 * Set by beginLogin and cleared by endLogin; onConnectionChanged skips a refresh while it is
	 * true.
	 */
	private final AtomicBoolean loginInProgress = new AtomicBoolean(false);
	/**
	 * Held around each begin and end step, so recording the check time and clearing the flag
	 * happen together.
	 */
	private final Lock loginLock = new ReentrantLock();

	private LoginDialog dialog;
	private GameDialogs.ProgressDialog progressDialog;

	private ResetPasswordCallback createLoginCallback(final ActionBarActivity activity) {
		return new ResetPasswordCallback() {

			@Override
			public void onStart() {
				// onStart checks for a missing progress dialog, but the later callbacks dismiss it
				// without a check, so they depend on createAccountDialog having set it.
				if (progressDialog != null)
					progressDialog.show();
			}

			@Override
			public void onSuccess(final ResetPasswordResult result) {
				progressDialog.dismiss();

				if (!TextUtils.isEmpty(result.message)) {  // handle global error by showing string response
					// Once the error dialog closes, by OK or by cancel, the login dialog is shown
					// again so the user can retry.
					final ResultDialog dialog = (ResultDialog) createMessageDialog(activity, result.message);

					dialog.setListener(new ResultDialogListener() {
						@Override
						public void onDismissed(final Dialog dialog, final boolean canceled) {
							if (EacLoginDialogController.this.dialog != null)
								EacLoginDialogController.this.dialog.show();
						}
					});

					dialog.show();
				} else if (!result.fieldErrors.isEmpty()) {  // process success responses
					// Keys are barcodes. Each is mapped to a product id, and its value, an
					// entitlement, is stored by applyItemState.
					for (final String barcode : result.fieldErrors.keySet()) {
						final String productId = (String) BrandSpecs.getInstance().getProductIdsByBarcode().get(barcode);

						applyItemState(AppSettings.getInstance().findProduct(productId), result.fieldErrors.get(barcode));
					}

					getListeners().notifyLoggedIn();

					Toast.makeText(activity, Html.fromHtml(
							activity.getString(R.string.ivs_logged_in_toast)
									.replace("%username%", "<b>" + result.username + "</b>")), Toast.LENGTH_LONG).show();

					MenuNavigator.runOrDeferActionNoExtra(null, activity, ProductType.MY_DICTIONARIES_MANAGE);
				} else {  // process no results case
					// Used when the result carries no message and no entries; %linebreaks% becomes
					// two HTML line breaks.
					String message = ResourceHelper.getString(R.string.ivs_bought_product_not_found);
					message = message.replaceAll("%linebreaks%", "<br/><br/>");

					((ResultDialog) createTitledDialog(activity, Html.fromHtml(message), null, null)).show();
				}

				// Runs on every onSuccess path, clearing the in-progress flag and recording the
				// check time.
				endLogin();
			}

			@Override
			public void onFailure(final ResetPasswordResult result) {
				progressDialog.dismiss();

				if (!TextUtils.isEmpty(result.message)) {  // handle general error
					final ResultDialog dialog = (ResultDialog) createMessageDialog(activity, result.message);

					dialog.setListener(new ResultDialogListener() {
						@Override
						public void onDismissed(final Dialog dialog, final boolean canceled) {
							// Once the error is closed, reopens the dialog on its reset view,
							// prefilled with the username.
							if (EacLoginDialogController.this.dialog != null)
								EacLoginDialogController.this.dialog.showResetDialog(activity, result.username);
						}
					});

					dialog.show();
				} else {  // handle password reset success
					Toast.makeText(activity, ResourceHelper.getStringByName("eac_reset_password_ok"), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private ResetPasswordCallback createRefreshCallback() {
		return new ResetPasswordCallback() {

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(final ResetPasswordResult result) {
				// A ServiceException during refresh clears every purchased product's stored state
				// and the stored credentials through activateItem, then tells listeners the
				// account is inaccessible.
				if (result.exception instanceof ServiceException) {
					for (final Product2 product : getPurchasedItems())
						activateItem(product);

					getListeners().notifyInaccessible();
				} else if (!result.otherErrors.isEmpty() || !result.fieldErrors.isEmpty()) {
					final LinkedList<Product2> purchasedItems = getPurchasedItems();

					// Starts as a copy of all purchased products, and each product found in the
					// result is moved to availableProducts. Example: if A and B were purchased and
					// only A's barcode came back, available is [A] and expired is [B].
					final List<Product2> expiredProducts = new ArrayList<Product2>(purchasedItems);
					final List<Product2> availableProducts = new ArrayList<Product2>();

					for (final String barcode : result.fieldErrors.keySet()) {
						final String productId = (String) BrandSpecs.getInstance().getProductIdsByBarcode().get(barcode);
						final Product2 product = AppSettings.getInstance().findProduct(productId);
						if (product != null) {
							availableProducts.add(product);
							expiredProducts.remove(product);

							applyItemState(product, result.fieldErrors.get(barcode));
						}
					}

					for (final Product2 product : expiredProducts) {
						// activateItem removes the stored state first; deactivateItem then flags
						// the product and tracks the expiry.
						activateItem(product);
						deactivateItem(product);
					}

					getListeners().notifyItemsChanged(availableProducts, expiredProducts);
				}

				// When neither map has entries and there was no ServiceException, nothing changes
				// apart from this call.
				endLogin();
			}

			@Override
			public void onFailure(final ResetPasswordResult result) {}
		};
	}

	private void beginLogin() {
		loginLock.lock();

		try {
			loginInProgress.set(true);
		} finally {
			loginLock.unlock();
		}
	}

	private void endLogin() {
		loginLock.lock();

		try {
			updateLastCheckTime();
			loginInProgress.set(false);
		} finally {
			loginLock.unlock();
		}
	}

	@Override
	public Dialog createAccountDialog(final ActionBarActivity activity) {
		progressDialog = new GameDialogs.ProgressDialog(activity, activity.getString(R.string.ivs_loginning));
		progressDialog.setCancelable(false);
		// The in-progress flag is set as soon as the dialog is created, before any request is
		// made.
		beginLogin();
		return dialog = new LoginDialog(activity, createLoginCallback(activity));
	}

	@Override
	public CharSequence formatDate(final Long expirationTime) {
		// The fixed day.month.year pattern, US locale and UTC make one instant print the same
		// everywhere. A null expirationTime throws when it is unboxed.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return LaunchApplication.getInstance().getResources().getString(R.string.ivs_prod_available_until).replaceAll("%date%",
				sdf.format(new Date(expirationTime)));
	}

	@Override
	public void onConnectionChanged(final Context context, final boolean exchange) {
		// Refreshes only when no login is running, the registry is idle, the network is up, and
		// either exchange is true or a check is due.
		if (!isLoginInProgress() && !ProductRegistry.getInstance().isRunning() && DeviceUtils.isNetworkAvailable(context) && (exchange || isCheckDue())) {
			beginLogin();
			Utils.executeParallel(new EacLoginTask(createRefreshCallback()), new Void[0]);
		}
	}

	@Override
	public void activateItem(final Product2 product) {
		// Removes the product's stored id and end date together with the stored login and
		// password, so isAvailable returns false afterwards.
		prefs.edit()
				.remove(buildPrefKey(product))
				.remove(buildPrefKey(product) + "_EndDate")
				.remove("user_login")
				.remove("user_password")
				.apply();
	}

	@Override
	public void applyItemState(final Product2 product, final Object state) {
		// The product id is always written. The end date is written only when a state is given and
		// its expiry date parses. A non-null state must be an Entitlement, or the cast throws.
		final SharedPreferences.Editor editor = prefs.edit().putString(buildPrefKey(product), product.id);

		if (state != null) {
			final Entitlement entitlement = (Entitlement) state;
			final Calendar calendar = EacLoginTask.parseExpiryDate(entitlement.info.expiryDateAndTime);

			if (calendar != null)
				editor.putLong(buildPrefKey(product) + "_EndDate", calendar.getTimeInMillis());
		}

		editor.apply();

		final ProductInfo productInfo = new ProductInfo(product);
		LaunchApplication.getInstance().getDictionaryEngine().trackAccountEvent(productInfo, AccountType.EAC);
	}

	@Override
	public boolean isAvailable(final Context context) {
		// Both keys are written by EacLoginTask after a login that returned entries, and removed
		// by activateItem.
		return prefs.contains("user_login") && prefs.contains("user_password");
	}

	@Override
	public Dialog createActionDialog(final ActionBarActivity activity) {
		return new LogoutDialog(activity);
	}

	@Override
	public Map<Product2, Object> loadItemStates(final Context context) {
		// Always returns null, so callers must handle a null map.
		return null;
	}

	@Override
	protected void deactivateItem(final Product2 product) {
		new NewsTargeting().addFlag(product, NewsTargeting.TargetingFlag.EXP_CODE_EAC);

		// Example: a title "Big Dict" gives the group EXPIRED_Big_Dict, because spaces are
		// replaced after getTitle returns.
		String group = "EXPIRED_";
		group += product.getTitle("_").replace(" ", "_");

		LaunchApplication.getInstance().getDictionaryEngine().trackAction("ACCOUNT_ACTION", group);
	}

	public boolean isLoginInProgress() {
		return loginInProgress.get();
	}
}
