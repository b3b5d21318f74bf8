/*
 * Shows a login dialog that collects a login and password and, when a network is available, starts
 * a background license fetch that reports to the callback given to the constructor. buildContent
 * inflates a layout chosen by screen orientation and gives both fields the app typeface. It wires
 * submit, cancel, error clearing and a recovery link through helpers inherited from LoginDialog.
 * submitLogin handles the submit path, and show blanks the password field that buildContent kept
 * before each display.
 */
package com.torvibex.container.account.ivs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.Utils;
import com.torvibex.container.account.license.LicenseCallback;
import com.torvibex.container.account.license.LicenseFetchTask;
import com.torvibex.container.dialog.LoginDialog;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class IvsLoginDialog extends LoginDialog {

    /**
     * Receives the result of the license fetch; this dialog only hands it to the task and never
     * calls it itself.
     */
    private final LicenseCallback loginListener;

    /**
     * Kept as a field so show can clear it on every reopen; it stays null until buildContent has
     * run.
     */
    private EditText passwordField;

    public IvsLoginDialog(ActionBarActivity activity, LicenseCallback loginListener) {
        super(activity);
        this.loginListener = loginListener;
    }

    /**
     * Turns the additional_text view into a link that opens a fixed web page through DeviceUtils.
     * The view is made visible only after its text and listener are set.
     */
    private void addRecoveryLink(View view) {
        TextView textView = (TextView) view.findViewById(R.id.additional_text);
        textView.setText(ResourceHelper.getLocalizedString("mz_dont_have_account"));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceUtils.openUrl(view.getContext(), "https://login.example/recuperaPassword");
            }
        });

        textView.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressLint("InflateParams")
    protected void buildContent(ActionBarActivity activity) {
        // Orientation is read once, when the content is built, and picks the landscape or portrait
        // layout resource.
        int layout = DeviceUtils.isLandscape() ? R.layout.ivs_login_land : R.layout.ivs_login;

        View contentView = LayoutInflater.from(activity).inflate(layout, null);

        final TextView message = (TextView) contentView.findViewById(R.id.message);
        // The %ivs_my% placeholder in the localized message is replaced with brand-specific text;
        // a string without the placeholder passes through unchanged.
        final String messageText = activity.getString(R.string.ivs_login_message)
                                           .replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity));
        message.setText(messageText);

        final EditText loginField = (EditText) contentView.findViewById(R.id.login);
        FontProvider.TypefaceSetter.setTypeface(loginField, FontLoader.getTypeface(activity));

        passwordField = (EditText) contentView.findViewById(R.id.password);
        FontProvider.TypefaceSetter.setTypeface(passwordField, FontLoader.getTypeface(activity));

        contentView.findViewById(R.id.ok).setOnClickListener(createSubmitListener(activity, contentView, loginField, passwordField));
        // One watcher is shared by both fields, so typing in either one clears the error state in
        // contentView.
        TextWatcher errorCleaner = createErrorClearingWatcher(contentView, loginField, passwordField);
        loginField.addTextChangedListener(errorCleaner);
        passwordField.addTextChangedListener(errorCleaner);

        contentView.findViewById(R.id.cancel).setOnClickListener(createCancelListener());
        addRecoveryLink(contentView);

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void submitLogin(ActionBarActivity activity, String login, String password) {
        // Without a network only a short toast appears and the dialog stays open so the user can
        // retry. The toast uses the application context.
        if (!DeviceUtils.isNetworkAvailable()) {
            final Toast toast = Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The fetch is queued through Utils.executeParallel and the dialog is dismissed right
            // away, so the user learns the outcome only through loginListener.
            LicenseFetchTask fetchTask = new LicenseFetchTask(login, password, loginListener);
            Utils.executeParallel(fetchTask, new Void[0]);
            dismiss();
        }
    }

    @Override
    public void show() {
        // The previous password is wiped before each show while the login text is kept; the null
        // check covers show being called before buildContent.
        if (passwordField != null) {
            passwordField.setText("");
        }
        super.show();
    }
}
