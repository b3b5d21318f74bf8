/*
 * Keeps at most one progress dialog showing the flashcard import message: show replaces any
 * current dialog, and hide dismisses it.
 */
package com.evrivo.widget;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ResourceHelper;

public class ImportProgressDialog {

	private ProgressDialog progressDialog;

	public void hide() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes a repeated hide do nothing.
			progressDialog = null;
		}
	}

	/**
	 * Dismisses any dialog already shown before replacing the stored dialog.
	 */
	public void show(FragmentActivity activity) {
		hide();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(ResourceHelper.getString(R.string.flashcard_do_import));
		progressDialog.show();
	}

}
