/*
 * Base class for a login dialog that can be canceled: subclasses build the layout and perform the
 * login, and attach the listeners made here to two text fields, one error view for each, and a
 * submit button. The submit listener trims the login and checks that both fields are filled. If
 * they are, it hides the keyboard and passes the values to submitLogin; if not, it focuses the
 * first empty field and shows that field's error. The text watcher hides errors again as the
 * fields fill, and the editor listeners let the keyboard's Done or Next key press the same submit
 * button.
 */
package com.torvibex.container.dialog;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;

public abstract class LoginDialog extends Dialog {

	protected LoginDialog(final ActionBarActivity activity) {
		super(activity, R.style.ContainerDialogTheme);

		setCancelable(true);
		// Back cancels the dialog, but a tap outside it does not.
		setCanceledOnTouchOutside(false);

		// This runs from the constructor, before the subclass's own field initializers and
		// constructor body, so an implementation can rely only on the activity argument.
		buildContent(activity);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false starts no search, so the search key does nothing while the dialog is
		// shown.
		return false;
	}

	protected abstract void buildContent(ActionBarActivity activity);

	protected abstract void submitLogin(ActionBarActivity activity, String login, String password);

	protected TextWatcher createErrorClearingWatcher(final View view, final EditText login,
	                                                 final EditText password) {
		return new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields are checked on every edit, so the same watcher can be attached to
				// either field. Errors are only hidden here, never shown. Because the login is
				// trimmed, a login of spaces keeps its error visible.
				if (login.getText().toString().trim().length() > 0)
					view.findViewById(R.id.login_error).setVisibility(View.GONE);

				if (password.getText().toString().length() > 0)
					view.findViewById(R.id.password_error).setVisibility(View.GONE);
			}
		};
	}

	protected View.OnClickListener createCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				LoginDialog.this.cancel();
			}
		};
	}

	protected View.OnClickListener createSubmitListener(final ActionBarActivity activity,
	                                                    final View view,
	                                                    final EditText login,
	                                                    final EditText password) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only the login is trimmed, so a password made of spaces counts as filled.
				final String loginText = login.getText().toString().trim();
				final String passwordText = password.getText().toString();

				if (loginText.length() > 0 && passwordText.length() > 0) {
					DeviceUtils.hideKeyboard(login);
					DeviceUtils.hideKeyboard(password);
					submitLogin(activity, loginText, passwordText);
				} else if (loginText.length() == 0) {
					// When both fields are empty this branch wins, so only the login error appears
					// and the password error shows on a later attempt.
					login.requestFocus();
					view.findViewById(R.id.login_error).setVisibility(View.VISIBLE);
				} else if (passwordText.length() == 0) {
					// Reached only when the login is filled and the password is empty.
					password.requestFocus();
					view.findViewById(R.id.password_error).setVisibility(View.VISIBLE);
				}
			}
		};
	}

	protected TextView.OnEditorActionListener createDoneEditorListener(final View submitButton) {
		return new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView textView, final int actionId,
			                              final KeyEvent keyEvent) {
				// For any action other than Done this returns false and the keyboard's default
				// handling runs. For Done it returns whatever performClick reports, which is true
				// when a click listener is attached.
				return actionId == EditorInfo.IME_ACTION_DONE && submitButton.performClick();
			}
		};
	}

	protected TextView.OnEditorActionListener createEmptyFieldEditorListener(final EditText field,
	                                                                         final View submitButton) {
		return new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView textView, final int actionId,
			                              final KeyEvent keyEvent) {
				// On Next with this field still blank, the submit click shows an error and the
				// true result stops focus from moving on. If the field is filled, false lets focus
				// advance as usual.
				return actionId == EditorInfo.IME_ACTION_NEXT
						&& field.getText().toString().trim().length() == 0
						&& submitButton.performClick();
			}
		};
	}
}
