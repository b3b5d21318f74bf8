/*
 * Login dialog for IVS accounts, whose form layout depends on the orientation when the content is
 * built. submitLogin checks the network and then calls IvsAccount.login synchronously. A rejected
 * login shows a message whose dismissal reopens this dialog. A successful one is wrapped in a
 * LoginPermissionTask and handed to the activity's permission request. Once the permission result
 * arrives, startLogin runs LoginTask in parallel, hiding this dialog while it runs and showing it
 * again when the task reports it has finished.
 */
package com.torvibex.container.account.ivs.dialog;

import android.app.Dialog;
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
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.dialog.LoginDialog;
import com.torvibex.container.dialog.ResultDialog;
import com.torvibex.container.dialog.ResultDialogListener;
import com.torvibex.container.account.ivs.IvsSettings;
import com.torvibex.container.account.ivs.LoginTask;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.ivs.account.IvsAccount;
import shdd.android.components.ivs.api.IvsApi;

public class IvsLoginDialog extends LoginDialog {

    private EditText passwordField;

    public IvsLoginDialog(ActionBarActivity activity) {
        super(activity);
    }

    /**
     * Called from LoginPermissionTask.handleResult; the task carries both the logged-in account
     * passed to LoginTask and the dialog to hide and restore.
     */
    static void startLogin(ActionBarActivity activity, final LoginPermissionTask task) {
        Utils.executeParallel(new LoginTask(activity, task.result) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // super.onPreExecute runs first so LoginTask's own setup happens before the login
                // dialog is dismissed.
                task.loginDialog.dismiss();
            }

            @Override
            protected void onFinished() {
                task.loginDialog.show();
            }
        }, new Void[0]);
    }

    @Override
    protected void buildContent(ActionBarActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Orientation is read only here, so the layout stays as built until the content is
        // rebuilt.
        int layoutId = DeviceUtils.isLandscape() ? R.layout.ivs_login_land : R.layout.ivs_login;
        View view = inflater.inflate(layoutId, null);

        TextView message = (TextView) view.findViewById(R.id.message);
        // The "%ivs_my%" placeholder in the message resource is replaced with the brand's own
        // text.
        message.setText(activity.getString(R.string.ivs_login_message)
                .replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText(activity)));

        EditText loginField = (EditText) view.findViewById(R.id.login);
        FontProvider.TypefaceSetter.setTypeface(loginField, FontLoader.getTypeface(activity));

        passwordField = (EditText) view.findViewById(R.id.password);
        FontProvider.TypefaceSetter.setTypeface(passwordField, FontLoader.getTypeface(activity));

        View okButton = view.findViewById(R.id.ok);

        // One watcher instance is attached to both fields, so edits in either one reach the same
        // handler.
        TextWatcher errorClearingWatcher = createErrorClearingWatcher(view, loginField, passwordField);
        loginField.addTextChangedListener(errorClearingWatcher);
        // The login field's editor action and the password field's done action are both tied to
        // the OK button through separate helper listeners.
        loginField.setOnEditorActionListener(createEmptyFieldEditorListener(loginField, okButton));
        passwordField.addTextChangedListener(errorClearingWatcher);
        passwordField.setOnEditorActionListener(createDoneEditorListener(okButton));

        okButton.setOnClickListener(createSubmitListener(activity, view, loginField, passwordField));
        View cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(createCancelListener());

        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void submitLogin(ActionBarActivity activity, String login, String password) {
        // Without a network a toast is shown through the application instance and the method
        // returns, leaving the dialog as it is.
        if (!DeviceUtils.isNetworkAvailable()) {
            Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        IvsAccount result = null;
        try {
            // The login call runs on the calling thread with a fresh IvsSettings built from the
            // application context. Only AuthException is caught here, so any other exception
            // propagates to the caller.
            result = IvsAccount.login(new IvsSettings(activity.getApplicationContext()), login, password);
        } catch (IvsApi.AuthException e) {
            // After a rejected login, dismissing the message dialog calls show again, which also
            // clears the password field for the retry.
            e.printStackTrace();
            ((ResultDialog) AccountManager.getInstance()
                    .createMessageDialog(activity, activity.getString(R.string.ivs_error_bad_username_or_password)))
                    .setListener(new ResultDialogListener() {
                        @Override
                        public void onDismissed(Dialog dialog, boolean canceled) {
                            IvsLoginDialog.this.show();
                        }
                    })
                    .show();
            // Returning here ensures no permission request is made for a failed login.
            return;
        }

        // The permission holder keeps the account and this dialog until the result arrives; its
        // handleResult then calls startLogin.
        activity.requestPermission(new LoginPermissionTask(activity, result, this));
    }

    @Override
    public void show() {
        // passwordField is assigned only in buildContent, so a show before the content is built
        // skips the clearing.
        if (passwordField != null) {
            passwordField.setText("");
        }
        super.show();
    }
}
