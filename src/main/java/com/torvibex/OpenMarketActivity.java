/*
 * Shows a screen with an exit button and an open-store button. On creation it cancels all
 * downloads and stops the download service. Either button finishes the activity, and so does
 * leaving it, which leads onPause to finish every other tracked activity and then kill the
 * process.
 */
package com.torvibex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.lang.ref.WeakReference;

import shdd.android.components.httpdownloader.DownloadService;

/**
 * OpenMarketActivity which tells the user that we could not verify the license and gives them the option of opening the store
 *
 */
public class OpenMarketActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pirate_activity);

		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.open_store).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LaunchApplication.getInstance().getDictionaryEngine().trackAction("VERIFY_PACKAGE", "GO_TO_MARKET");
				// Opens the store page for this app's own package; the finish that follows sends
				// onPause into its shutdown path.
				DeviceUtils.openStore(OpenMarketActivity.this, getPackageName());
				finish();
			}
		});

		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);


		// stop running downloads and the download service
		DownloadManager.getInstance().cancelAll();
		stopService(new Intent(this, DownloadService.class));

	}

	@Override
	protected void onPause() {
		super.onPause();

		// finish all other activities and kill the process
		if(isFinishing()){
			// Walks the inherited activity list and finishes each live activity except this one,
			// before the process is killed.
			forEachActivity(new ActivityVisitor(){
				@Override
				public boolean visit(int n, WeakReference<Activity> ref) {
					Activity activity = getActivity(ref);
					if(activity != null && activity != OpenMarketActivity.this){
						activity.finish();
						Log.d("LVL", "finishing activity: " +activity.getLocalClassName());
					}
					return true;
				}
			});
			// Kills the current process, so nothing after this point runs.
			Process.killProcess(Process.myPid());
		}
	}


}
