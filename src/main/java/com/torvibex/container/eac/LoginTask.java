/*
 * Loads entitlements in the background: doInBackground calls the subclass's loadProducts and turns
 * any failure into an empty map. The failure is also recorded as an exception and a user-facing
 * error message, which the subclass reads once the task finishes.
 */
package com.torvibex.container.eac;

import android.os.AsyncTask;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.eac.soap.EacWebService.ServiceException;
import com.torvibex.container.eac.soap.EntitlementParser.Entitlement;
import com.torvibex.container.eac.soap.SoapHelper.SoapFaultException;
import com.torvibex.container.layout.ResourceHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

abstract class LoginTask extends AsyncTask<Void, Void, Map<String, Entitlement>> {

	/**
	 * Stays null after a successful load; set together with exception on any failure.
	 */
	String errorMessage = null;
	Exception exception = null;

	protected abstract Map<String, Entitlement> loadProducts() throws IOException, XmlPullParserException, SoapFaultException, ServiceException;

	protected Map<String, Entitlement> executeLoad(final Void... params) {
		try {
			return loadProducts();
		} catch (final SoapFaultException e) {
			errorMessage = ResourceHelper.getString(R.string.ivs_error);
			exception = e;
		} catch (final org.ksoap2.transport.HttpResponseException e) {
			// This catch sits before the IOException catch, so an HTTP error response gets the
			// generic error text rather than the connection text.
			errorMessage = ResourceHelper.getString(R.string.ivs_error);
			exception = e;
		} catch (final ServiceException e) {
			// A ServiceException is reported to the user as a bad username or password.
			errorMessage = ResourceHelper.getString(R.string.ivs_error_bad_username_or_password);
			exception = e;
		} catch (final IOException e) {
			errorMessage = ResourceHelper.getString(R.string.ivs_check_connection);
			exception = e;
		} catch (final Exception e) {
			e.printStackTrace();
			errorMessage = ResourceHelper.getString(R.string.ivs_error);
			exception = e;
		}

		// Reached only after a catch; returning an empty map rather than null lets callers test
		// isEmpty directly.
		return Collections.emptyMap();
	}

	@Override
	protected Map<String, Entitlement> doInBackground(final Void... params) {
		return executeLoad(params);
	}
}
