/*
 * Dialog that asks for a login name and starts a password reset for it. The submit listener trims
 * and checks the field, and submit checks the network before running ResetPasswordTask with the
 * shared callback. The extra text link opens a support email instead. The login field's watcher
 * and editor action drive an error label: blank input on submit or on the keyboard's next action
 * shows it, and typing a non-blank name hides it.
 */
package com.torvibex.container.eac.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.Utils;
import com.torvibex.container.eac.ResetPasswordCallback;
import com.torvibex.container.eac.ResetPasswordTask;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.MailHelper;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;

class ResetPasswordDialog extends Dialog {

    private final ResetPasswordCallback callback;

    /**
     * Create the reset password dialog.
     *
     * @param activity the enclosing activity.
     */
    public ResetPasswordDialog(final ActionBarActivity activity, ResetPasswordCallback callback) {
        // A back press cancels the dialog, reaching any cancel listener such as the one
        // LoginDialog sets. Touches outside do not cancel it, so a stray tap cannot lose the typed
        // name.
        super(activity, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.callback = callback;
        // The layout is built in the constructor, so setUsername can find the login field right
        // after construction.
        buildLayout(activity);
    }

    private TextWatcher createTextWatcher(final View root, final EditText loginField) {
        return new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Only hides the error; showing it is left to the submit listener, so typing
                // spaces does not bring it back.
                if (loginField.getText().toString().trim().length() > 0) {
                    root.findViewById(R.id.login_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Do nothing.
            }
        };
    }

    private View.OnClickListener createSubmitListener(
            final ActionBarActivity activity,
            final View root,
            final EditText loginField) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Leading and trailing spaces are trimmed, so a name of only spaces counts as
                // empty and shows the error instead of being sent.
                String username = loginField.getText().toString().trim();

                if (username.length() > 0) {
                    DeviceUtils.hideKeyboard(loginField);
                    submit(activity, username);
                } else if (username.length() == 0) {
                    loginField.requestFocus();
                    root.findViewById(R.id.login_error).setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private TextView.OnEditorActionListener createEditorListener(final EditText loginField, final View okButton) {
        return new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the keyboard's next action on a blank field is handled, by clicking OK so
                // the error shows; the return value is whatever performClick returns. Any other
                // action, or a non-blank field, returns false and leaves the default behaviour.
                return (actionId == EditorInfo.IME_ACTION_NEXT
                        && loginField.getText().toString().trim().length() == 0 && okButton
                        .performClick());
            }
        };
    }

    /**
     * Fills the support address, subject and body from AppSettings and MailHelper. If no app can
     * handle the mail, the ActivityNotFoundException is caught and nothing is shown.
     */
    private void contactSupport() {
        try {
            String subject = MailHelper.getSubject(getContext(), null);
            MailHelper.sendMail(getContext(), AppSettings.getInstance().getSupportEmail(), subject,
                    MailHelper.getBody(getContext()));
        } catch (ActivityNotFoundException activityNotFoundException) {
        }
    }

    /**
     * Only the click handler is set here; the link text comes from the layout.
     */
    private void setupForgotLink(final View root) {
        TextView view = (TextView) root.findViewById(R.id.additional_text);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                contactSupport();
            }
        });
    }

    private void buildLayout(final ActionBarActivity activity) {
        // The layout is looked up by name through ResourceHelper rather than a fixed R id.
        final View rootView = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId("eac_reset_password"), null);

        final EditText loginEditText = (EditText) rootView.findViewById(R.id.login);
        FontProvider.TypefaceSetter.setTypeface(loginEditText, FontLoader.getTypeface(activity));

        final View okButton = rootView.findViewById(R.id.ok);

        loginEditText.addTextChangedListener(createTextWatcher(rootView, loginEditText));

        loginEditText.setOnEditorActionListener(createEditorListener(loginEditText, okButton));

        okButton.setOnClickListener(createSubmitListener(activity, rootView, loginEditText));

        final View cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(createCancelListener());

        setupForgotLink(rootView);

        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void submit(final ActionBarActivity activity,
                        String username) {
        // Without a network, a toast is shown and the dialog stays open. Otherwise the task starts
        // and the dialog is dismissed rather than cancelled, so LoginDialog's cancel listener does
        // not reopen the login dialog.
        if (!DeviceUtils.isNetworkAvailable()) {
            Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
        } else {
            Utils.executeParallel(new ResetPasswordTask(username, callback), new Void[0]);
            dismiss();
        }
    }

    private View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Uses cancel() rather than dismiss() so the cancel listener fires and the login
                // dialog reappears.
                cancel();
            }
        };
    }

    /**
     * Replaces the login field's text, and does nothing if the login view is not found.
     */
    public void setUsername(final String username) {
        final EditText editText = (EditText) findViewById(R.id.login);
        if (editText != null) {
            editText.setText(username);
        }
    }

    /**
     * Disables the search function.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
