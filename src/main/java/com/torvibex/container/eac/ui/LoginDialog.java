/*
 * Login dialog for the entitlement service, built on the container's base login dialog.
 * buildContent inflates an orientation-specific layout and wires the field watchers, editor
 * actions, submit and cancel handlers through base-class factories. A forgotten-password link
 * hands over to a ResetPasswordDialog. The same ResetPasswordCallback goes to both the login task
 * and the reset dialog. Opening the reset dialog dismisses this one, and cancelling the reset
 * dialog shows this one again.
 */
package com.torvibex.container.eac.ui;

import android.content.Context;
import android.content.DialogInterface;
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
import com.torvibex.container.eac.EacLoginTask;
import com.torvibex.container.eac.ResetPasswordCallback;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class LoginDialog extends com.torvibex.container.dialog.LoginDialog {
	
	/**
	 * Created on first use and then reused, so a username typed into it persists between openings.
	 */
	private ResetPasswordDialog resetDialog;
	private EditText passwordField;
	/**
	 * Passed to both EacLoginTask and the reset dialog.
	 */
	private final ResetPasswordCallback callback;
	
	public LoginDialog(final ActionBarActivity activity, ResetPasswordCallback callback) {
		super(activity);
		this.callback = callback;
	}
	/**
	 * Shows this dialog again when the reset password dialog is cancelled.
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(final DialogInterface dialog) {
			show();
		}
	};
	
	/**
	 * Reads the login field when the link is tapped, not when it is set up, so the reset dialog
	 * starts with whatever the user has typed so far.
	 */
	private void setupForgotPassword(
			final ActionBarActivity activity, final View root,
			final EditText input) {
		final TextView view = (TextView) root
				.findViewById(R.id.additional_text);
		view.setText(ResourceHelper.getStringByName("eac_forgotten_password"));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				dismiss();
				String username = input.getText().toString();
				showResetDialog(activity, username);
			}
		});
		view.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void buildContent(final ActionBarActivity activity) {
		final View rootView = LayoutInflater.from(activity).inflate(
				DeviceUtils.isLandscape() ? R.layout.ivs_login_land
				: R.layout.ivs_login, null);
		TextView tv = (TextView) rootView.findViewById(R.id.message);
		// The %ivs_my% placeholder in the message is replaced with the brand's text for this
		// activity.
		tv.setText(activity.getString(R.string.ivs_login_message)
				.replace("%ivs_my%", BrandSpecs.getInstance().getIvsMyText((Context) activity)));
		
		final EditText loginEditText = (EditText) rootView.findViewById(R.id.login);
		FontProvider.TypefaceSetter.setTypeface(loginEditText, FontLoader.getTypeface(activity));
		
		passwordField = (EditText) rootView.findViewById(R.id.password);
		FontProvider.TypefaceSetter.setTypeface(passwordField, FontLoader.getTypeface(activity));
		
		final View okButton = rootView.findViewById(R.id.ok);
		
		// The same watcher instance is attached to both the login and password fields.
		final TextWatcher tw = createErrorClearingWatcher(rootView, loginEditText, passwordField);
		loginEditText.addTextChangedListener(tw);
		loginEditText.setOnEditorActionListener(createEmptyFieldEditorListener(loginEditText, okButton));
		
		passwordField.addTextChangedListener(tw);
		passwordField.setOnEditorActionListener(createDoneEditorListener(okButton));
		
		okButton.setOnClickListener(createSubmitListener(activity, rootView, loginEditText, passwordField));
		
		final View cancelButton = rootView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(createCancelListener());
		
		setupForgotPassword(activity, rootView, loginEditText);
		
		setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * A null username leaves the field as it was, so a name typed during an earlier opening is
	 * kept.
	 */
	public void showResetDialog(final ActionBarActivity activity, String username) {
		if (resetDialog == null) {
			resetDialog = new ResetPasswordDialog(activity, callback);
			// The listener is set only once, when the dialog is created; cancelling the reset
			// dialog then reopens this login dialog through cancelListener.
			resetDialog.setOnCancelListener(cancelListener);
		}
		if (username != null) {
			resetDialog.setUsername(username);
		}
		resetDialog.show();
	}
	
	@Override
	protected void submitLogin(final ActionBarActivity activity,
			String username, String password) {
		// Without a network, a short toast is shown and the dialog stays open with its input.
		// Otherwise the login task runs through Utils.executeParallel and the dialog closes at
		// once, without waiting for the result.
		if (!DeviceUtils.isNetworkAvailable()) {
			Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
		} else {
			Utils.executeParallel(new EacLoginTask(username, password, callback), new Void[0]);
			dismiss();
		}
	}
	
	@Override
	public void show() {
		// Clears any password left from a previous opening. The null check covers a show before
		// buildContent has created the field.
		if (passwordField != null) {
			passwordField.setText("");
		}
		
		super.show();
	}
}
