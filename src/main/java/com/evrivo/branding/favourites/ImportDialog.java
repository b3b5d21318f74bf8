/*
 * Progress dialog shown while favourites are imported. On construction it registers itself as a
 * listener with the settings helper from BrandSpecs, and it unregisters when dismissed, so it
 * receives events only while it is showing. The bar starts indeterminate and switches to a
 * percentage at the first onProgress. On a completed finish with a callback, it hides OK and
 * reveals the callback's text, and tapping that text runs the action and dismisses the dialog.
 */
package com.evrivo.branding.favourites;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class ImportDialog extends Dialog implements ProgressListener {
	private TextView messageView;
	private ProgressBar progressBar;
	private View okButton;

	private final ImportCallback callback;

	public interface ImportCallback {
		String getText();
		void onAction();
	}

	public ImportDialog(Context context, ImportCallback callback) {
		super(context, R.style.ContainerDialogTheme);
		this.callback = callback;
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		initViews(context);
	}

	private void initViews(Context context) {
		BrandSpecs.getInstance().getSettingsHelper().addListener(this);
		View container = LayoutInflater.from(context).inflate(getLayoutId(), null);
		okButton = container.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel also dismisses, which runs DismissListener and unregisters this dialog.
				ImportDialog.this.cancel();
			}
		});
		progressBar = (ProgressBar) container.findViewById(R.id.progressBar);
		progressBar.setIndeterminate(true);
		progressBar.setSecondaryProgress(100);
		// Resolved by name at run time; getIdentifier returns 0 when no id named
		// after_complete_btn exists.
		messageView = (TextView) container.findViewById(getMessageViewId());
		// Stays hidden until onFinished(true), and stays hidden for good when there is no
		// callback.
		messageView.setVisibility(View.GONE);
		if (callback != null) {
			messageView.setText(callback.getText());
			messageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callback.onAction();
					dismiss();
				}
			});
		}
		setOnDismissListener(new DismissListener());
		setContentView(container, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public static String getAddLabel() {
		return LaunchApplication.getAppResources().getString(R.string.dlg_import_fav_add);
	}

	public static String getOpenLabel() {
		return LaunchApplication.getAppResources().getString(R.string.dlg_import_fav_open);
	}

	private int getMessageViewId() {
		return getContext().getResources().getIdentifier("after_complete_btn", "id", getContext().getPackageName());
	}

	private int getLayoutId() {
		return R.layout.dlg_importing_favourites_olt;
	}

	private class DismissListener implements OnDismissListener {
		public void onDismiss(DialogInterface dialog) {
			Log.d("shdz", hashCode()+"|\tDismissListenerInternal.onDismiss; unregister InitFavouritesListener");
			BrandSpecs.getInstance().getSettingsHelper().removeListener(ImportDialog.this);
		}
	}

	@Override
	public void onProgress(int processed, int total) {
		if (progressBar.isIndeterminate()) {
			progressBar.setIndeterminate(false);
		}
		// Float division keeps fractions: 3 of 8 gives 0.375 * 100 = 37.5, truncated to 37, where
		// integer division would give 0.
		final int progress = (int) ((float) processed / total * 100.0F);
		progressBar.setProgress(progress);
	}

	@Override
	public void onFinished(boolean completed) {
		if (!completed) {
			// A run that did not complete goes back to indeterminate rather than showing a partial
			// percentage.
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setProgress(100);
			if (callback != null) {
				messageView.setVisibility(View.VISIBLE);
				okButton.setVisibility(View.GONE);
			}
		}
	}
}
