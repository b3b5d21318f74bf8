/*
 * Fetches the user's licenses on a background thread and delivers them through a LicenseCallback.
 * Credentials come either from the BuyState preferences or from the caller, and the public
 * constructor also saves them there. doInBackground opens a session on the TEST environment with a
 * fixed API credential pair, logs the user in and requests licenses, recording any error in
 * fields. onPostExecute reads those fields to choose one of three LicenseCheckResult shapes.
 * AsyncTask's thread handoff is what makes the fields written in the background visible there.
 */
package com.torvibex.container.account.license;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.layout.ResourceHelper;

import java.io.IOException;

import org.json.JSONException;

import shdd.android.components.zanichelli.usercore.ApiCredentials;
import shdd.android.components.zanichelli.usercore.Environment;
import shdd.android.components.zanichelli.usercore.UserCoreClient;
import shdd.android.components.zanichelli.usercore.UserCoreException;
import shdd.android.components.zanichelli.usercore.classes.GetLicensesResult;

public class LicenseFetchTask extends AsyncTask {
    private String errorMessage = null;

    private Exception exception = null;

    /**
     * Field initializers run before either constructor body, so both constructors can already read
     * and write these preferences.
     */
    private final SharedPreferences prefs = PrefsFile.BuyState.getPreferences();

    private final String login;

    private final String password;

    private final LicenseCallback callback;

    LicenseFetchTask(LicenseCallback callback) {
        // Either value may be null if nothing was saved; the fetch then skips the network and the
        // callback receives an all-null result.
        this.login = prefs.getString("user_login", null);
        this.password = prefs.getString("user_password", null);
        this.callback = callback;
    }

    public LicenseFetchTask(String login, String password, LicenseCallback callback) {
        this.login = login;
        this.password = password;
        this.callback = callback;
        // Saves the supplied credentials so later syncs built with the single-argument constructor
        // reuse them; apply writes asynchronously.
        prefs.edit()
                .putString("user_login", login)
                .putString("user_password", password)
                .apply();
    }

    protected GetLicensesResult fetchLicenses(Void... params) {
        GetLicensesResult getLicensesResult = null;
        // Both credentials are required; if either is missing, no request is made and null is
        // returned with no error set.
        if (login != null && password != null) {
            UserCoreClient helper = new UserCoreClient(Environment.TEST);
            try {
                String sessionId = helper.openSession(new ApiCredentials("API_USER", "API_PASSWORD")).sessionId;
                // The calls must run in order: the session id from openSession is used by login,
                // and both that id and the login id are passed to getLicenses.
                getLicensesResult = helper.getLicenses(sessionId, helper.login(sessionId, login, password).loginId, true, true);
            } catch (UserCoreException e) {
                e.printStackTrace();
                // Server-side errors keep the server's own message, while I/O and JSON failures
                // fall back to the generic "ivs_error" string resource.
                errorMessage = e.getErrorMessage();
                exception = e;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                errorMessage = ResourceHelper.getStringByKey("ivs_error");
                exception = e;
            }
        }
        return getLicensesResult;
    }

    protected void deliverResult(GetLicensesResult getLicensesResult) {
        // A non-null license list counts as success even when it is empty, and it takes precedence
        // over any recorded error.
        if (getLicensesResult != null && getLicensesResult.licenses != null) {
            callback.onResult(new LicenseCheckResult(null, getLicensesResult.licenses, login));
        } else if (errorMessage != null) {
            LicenseCheckResult result = new LicenseCheckResult(errorMessage, null, login);
            result.setException(exception);
            callback.onResult(result);
        } else {
            // Reached when credentials were missing or the server returned no license list without
            // throwing.
            callback.onResult(new LicenseCheckResult(null, null, login));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast needs the runtime array to be a Void[]; the callers in LicenseManager pass new
        // Void[0] to Utils.executeParallel.
        return fetchLicenses((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, so every callback runs there too.
        deliverResult((GetLicensesResult) result);
    }
}
