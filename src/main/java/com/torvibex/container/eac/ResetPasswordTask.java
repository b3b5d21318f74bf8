/*
 * Runs a password reset as a LoginTask. onPreExecute tells the callback the reset has started,
 * loadProducts sends the reset request, and onPostExecute routes the outcome through handleResult
 * to the callback. The inherited exception and errorMessage fields carry the failure state from
 * the superclass into the result.
 */
package com.torvibex.container.eac;

import com.torvibex.container.eac.soap.EacWebService;
import com.torvibex.container.eac.soap.EacWebService.ServiceException;
import com.torvibex.container.eac.soap.EntitlementParser.Entitlement;
import com.torvibex.container.eac.soap.SoapHelper.SoapFaultException;
import com.torvibex.container.layout.ResourceHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ResetPasswordTask extends LoginTask {

    private final String username;
    private final ResetPasswordCallback callback;

    public ResetPasswordTask(final String username, final ResetPasswordCallback callback) {
        this.username = username;
        this.callback = callback;
    }

    @Override
    protected Map<String, Entitlement> loadProducts()
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {
        // Nothing is loaded for a reset, so the empty map only satisfies LoginTask's return type.
        // Service, SOAP, IO and XML errors are thrown out of this method unchanged.
        EacWebService.resetPassword(username);
        return Collections.emptyMap();
    }

    /**
     * Lets the superclass finish its own post-execution first, then builds a result with two empty
     * error maps. A ServiceException has its message replaced by the localized reset error text,
     * while any other exception keeps whatever errorMessage already holds. The result is handed to
     * callback.onFailure.
     */
    protected void handleResult(final Map<String, Entitlement> products) {
        super.onPostExecute(products);
        final Map<String, Entitlement> entMap = Collections.emptyMap();
        final Map<String, Entitlement> fieldErrors = Collections.emptyMap();
        if (exception instanceof ServiceException) {
            errorMessage = ResourceHelper.getString("eac_reset_password_error");
        }
        callback.onFailure(new ResetPasswordResult(exception, errorMessage,
                fieldErrors, entMap, username));

    }

    @Override
    protected void onPostExecute(Map<String, Entitlement> o) {
        handleResult(o);
    }

    @Override
    protected void onPreExecute() {
        // The superclass setup runs before the callback hears of the start.
        super.onPreExecute();
        callback.onStart();
    }
}
