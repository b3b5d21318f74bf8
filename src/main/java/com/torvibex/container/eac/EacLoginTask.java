/*
 * Runs a background login against the entitlement web service. It authenticates with the given or
 * stored credentials, fetches the user's entitlements, and sorts them by barcode. Active ones are
 * returned; inactive or expired ones are kept in a field. Only barcodes found in the brand's
 * product map count, and for a repeated barcode putBestEntry keeps the entry that expires later.
 * On the UI thread the callback's onStart runs before the work and onSuccess after it. Credentials
 * are saved only when an active entitlement was found.
 */
package com.torvibex.container.eac;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.eac.soap.EacWebService;
import com.torvibex.container.eac.soap.EacWebService.ServiceException;
import com.torvibex.container.eac.soap.EntitlementParser.Entitlement;
import com.torvibex.container.eac.soap.EntitlementParser.EntitlementList;
import com.torvibex.container.eac.soap.SoapHelper.SoapFaultException;
import com.torvibex.container.layout.DateUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class EacLoginTask extends LoginTask {

	/**
	 * Inactive or expired entries by barcode. The map is rebuilt at the start of each loadProducts
	 * run and passed to the callback alongside the returned map.
	 */
	private Map<String, Entitlement> productsByDictionary;

	private final SharedPreferences prefs = PrefsFile.BuyState.getPreferences();

	private final String login;
	private final String password;

	private final ResetPasswordCallback listener;

	/**
	 * Used for the background refresh: reads the login and password saved by an earlier successful
	 * login, which are null when none is stored.
	 */
	EacLoginTask(final ResetPasswordCallback listener) {
		this.login = prefs.getString("user_login", null);
		this.password = prefs.getString("user_password", null);
		this.listener = listener;
	}

	public EacLoginTask(final String login,
	                    final String password,
	                    final ResetPasswordCallback listener) {
		this.login = login;
		this.password = password;
		this.listener = listener;
	}

	static Calendar parseExpiryDate(final String strEndDateTime) {
		Calendar cal = null;

		// Null or empty input, or a value that fails to parse, returns null after logging; callers
		// treat null as an unknown expiry.
		if (!TextUtils.isEmpty(strEndDateTime))
			try {
				cal = DateUtils.parseCalendar("yyyy-MM-dd", strEndDateTime);
			} catch (final Exception e) {
				Log.e(LaunchApplication.getInstance().getPackageName(), "eac expiration datetime parse error | " + strEndDateTime, e);
			}

		return cal;
	}

	/**
	 * Добавляет запись для баркода. Если запись для баркода уже есть, сравнивает даты истечения лицензии:
	 * запись заменяется, если хотя бы одну из дат не удалось разобрать или новая запись истекает позже
	 */
	private void putBestEntry(final Map<String, Entitlement> file, final String barcode, final Entitlement entitlement) {
		if (file.containsKey(barcode)) {
			final Entitlement oldEnt = file.get(barcode);

			final Calendar oldLicenseExpirationDate = parseExpiryDate(oldEnt.info.expiryDateAndTime);
			final Calendar newLicenseExpirationDate = parseExpiryDate(entitlement.info.expiryDateAndTime);

			// When both dates parse and are equal, the existing entry is kept.
			if (oldLicenseExpirationDate == null || newLicenseExpirationDate == null || oldLicenseExpirationDate.before(newLicenseExpirationDate))
				file.put(barcode, entitlement);
		} else
			file.put(barcode, entitlement);
	}

	@Override
	protected Map<String, Entitlement> loadProducts() throws IOException, XmlPullParserException, SoapFaultException, ServiceException {
		productsByDictionary = new HashMap<>();

		// Any exception from these calls propagates to LoginTask.executeLoad, which records it; by
		// then productsByDictionary has already been reset to an empty map.
		EacWebService.logout(EacWebService.authenticate(login, password));

		// Списки записей Entitlement пользователя
		final List<EntitlementList> entitlementLists = EacWebService.getUserEntitlements(login);

		// Сюда складываем действующие записи, ключом будет баркод
		final Map<String, Entitlement> entitlements = new HashMap<>();

		// Перебираем каждый объект EntitlementList
		for (final EntitlementList list : entitlementLists)
			// Получаем из него список Entitlement
			for (final Entitlement entitlement : list.entitlements) {
				// Перебираем баркоды записи; учитывается только первый известный баркод
				for (final String barcode : entitlement.product.productIds) {
					// Пропускаем баркоды, которых нет среди имеющихся словарей
					if (BrandSpecs.getInstance().getProductIdsByBarcode().get(barcode) == null)
						continue;

					// Записи без флагов active && !expired откладываем отдельно
					if (!entitlement.info.active || entitlement.info.expired) {
						putBestEntry(productsByDictionary, barcode, entitlement);
						break;
					}
					putBestEntry(entitlements, barcode, entitlement);
					break;
				}
			}

		// Убираем из отложенных записей баркоды, которые есть среди действующих
		for (final String barcode : entitlements.keySet())
			productsByDictionary.remove(barcode);

		// Maps each barcode to its best active entitlement; no barcode in this map remains in
		// productsByDictionary.
		return entitlements;
	}

	protected void onProductsLoaded(final Map<String, Entitlement> products) {
		super.onPostExecute(products);

		// A failed or empty login leaves the stored credentials untouched, yet the callback below
		// is still called, carrying the error fields.
		if (!products.isEmpty())
			prefs.edit()
					.putString("user_login", login)
					.putString("user_password", password)
					.apply();

		listener.onSuccess(new ResetPasswordResult(exception, errorMessage, products, productsByDictionary, login));
	}

	@Override
	protected void onPostExecute(final Map<String, Entitlement> entitlements) {
		onProductsLoaded(entitlements);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the login callback can show its progress
		// dialog.
		listener.onStart();
	}
}
