package com.torvibex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.QRCodeScanner;
import com.torvibex.container.SerialManager;
import com.torvibex.container.ThemeSelector;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.permission.CameraPermission;
import com.torvibex.permission.PermissionHolder;
import com.torvibex.permission.PermissionRequest;
import com.torvibex.permission.PhoneStatePermission;
import com.torvibex.permission.RecordAudioPermission;
import com.evrivo.analytics.AnalyticsTracker;
import com.evrivo.branding.BrandSpecs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: action bar helpers, theme, runtime permissions, configuration
 * listeners and the registry of living activities.
 */
public class ActionBarActivity extends AppCompatActivity {

	/** Part of the app a screen belongs to; passed on to child screens as extra "w". */
	public enum ActivityKind {
		PRODUCT,
		CONTAINER,
		FLASHCARDS
	}

	public interface OnConfigurationChangedListener {
		void onConfigurationChanged(Configuration newConfig);
	}

	/** Visits the registered activities; returning false stops the walk. */
	public interface ActivityVisitor {
		boolean visit(int n, WeakReference<Activity> ref);
	}

	/** Web panel of the screen for article HTML (id article_panel); does nothing when absent. */
	public class ArticlePanel {
		public void setHtml(String html) {
			WebView panel = (WebView) findViewById(R.id.article_panel);
			if (panel != null) {
				panel.loadDataWithBaseURL("shdd:/translation", html, "text/html", "utf-8", null);
				panel.setVisibility(html.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	private static final List<WeakReference<Activity>> activities = new ArrayList<>();

	private final List<OnConfigurationChangedListener> configurationListeners = new ArrayList<>();

	private final PermissionRequest[] permissionRequests = {
			new CameraPermission(), new PhoneStatePermission(), new RecordAudioPermission() };

	private Dialog dialog;

	private Runnable onResumeAction;

	private boolean resumed;

	public static void forEachActivity(ActivityVisitor visitor) {
		synchronized (activities) {
			for (int n = 0; n < activities.size(); n++) {
				if (!visitor.visit(n, activities.get(n)))
					break;
			}
		}
	}

	public static Activity getActivity(WeakReference<Activity> ref) {
		return ref.get();
	}

	/** The kind given by the starting screen (extra "w"); screens of a fixed kind override this. */
	public ActivityKind getActivityKind() {
		return (ActivityKind) getIntent().getSerializableExtra("w");
	}

	public ActionBar getActionBarHelper() {
		return getSupportActionBar();
	}

	public void refreshUi() {
		supportInvalidateOptionsMenu();
	}

	/** Hook: adjust the action bar's custom views. */
	protected void updateActionBarViews() {
	}

	/** Hook: refresh titles and icons of the action bar. */
	protected void refreshActionBar() {
	}

	protected void applyTheme() {
		ThemeSelector theme = BrandSpecs.getInstance().getDefaultTheme();
		if (theme != null) {
			theme.applyToActionBar(this);
		}
	}

	/** Screen name for analytics; null = not tracked. */
	protected String getScreenName() {
		return null;
	}

	protected void trackScreen() {
		AnalyticsTracker tracker = LaunchApplication.getInstance().getDictionaryEngine();
		if (getScreenName() != null && tracker != null) {
			tracker.trackScreen(getScreenName());
		}
	}

	public boolean isMenuEnabled() {
		return true;
	}

	/** A fragment of the screen asks it to close. */
	public void onFinishRequested() {
		finish();
	}

	/** Root view that holds R.id.activity_content. */
	public View getContentLayout() {
		return findViewById(android.R.id.content);
	}

	/** Puts back the action bar background that an open find bar replaced. */
	public void restoreActionBarBackground() {
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
		applyTheme();
	}

	public ArticlePanel getArticlePanel() {
		return new ArticlePanel();
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void onDialogDismissed(Dialog dialog) {
		if (dialog instanceof OnConfigurationChangedListener) {
			configurationListeners.remove(dialog);
		}
		setDialog(null);
	}

	public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
		configurationListeners.add(listener);
	}

	public void requestPermission(PermissionHolder holder) {
		for (PermissionRequest request : permissionRequests) {
			if (request.matches(holder)) {
				request.requestPermission(holder);
				return;
			}
		}
	}

	/** Asks for the camera, then the request starts the scanner (result 5566). */
	public void startQrScan(QRCodeScanner.ScanRequest request) {
		requestPermission(request);
	}

	public boolean isSessionOpen() {
		return LaunchApplication.getInstance().isSessionOpen();
	}

	/** Called when unused dictionary bases have been deleted. */
	public void onBasesUpdated() {
		refreshUi();
	}

	/** Runs on every resume until replaced or cleared with null. */
	public void setOnResumeAction(Runnable action) {
		onResumeAction = action;
	}

	/** Input is ignored while the screen is not in the foreground or is finishing. */
	public boolean isInputBlocked() {
		return !resumed || isFinishing();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (activities) {
			activities.add(new WeakReference<Activity>(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		applyTheme();
		if (onResumeAction != null) {
			onResumeAction.run();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		synchronized (activities) {
			for (int n = activities.size() - 1; n >= 0; n--) {
				Activity activity = activities.get(n).get();
				if (activity == null || activity == this)
					activities.remove(n);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (OnConfigurationChangedListener listener : new ArrayList<>(configurationListeners)) {
			listener.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu) && isMenuEnabled();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (PermissionRequest request : permissionRequests) {
			if (request.onPermissionResult(requestCode, permissions, grantResults))
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PurchaseManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
		SerialManager.getInstance().handlePendingResult(this, requestCode, data);
	}
}
