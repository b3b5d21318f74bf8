/*
 * Hosts the quiz achievements screen under a custom action bar with its own title and back icon.
 * start launches it for a result with request code 1 and logs a "START_FLASH_CARDS_QUIZ" action.
 * Both the back icon and the home item leave the screen, and option clicks do nothing while input
 * is blocked.
 */
package com.torvibex.container.daos_quiz.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;

public class DoasQuizAchievementActivity extends ActionBarActivity {

	/**
	 * Request code 1 lets the caller pick out this screen's result in onActivityResult; the
	 * tracked action name is the same one the quiz screen's start reports.
	 */
	public static void start(Activity activity) {
		Intent i = new Intent(activity, DoasQuizAchievementActivity.class);
		activity.startActivityForResult(i, 1);
		LaunchApplication.getInstance().getDictionaryEngine().trackAction("START_FLASH_CARDS_QUIZ", null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An activity that handles a configuration change itself is not recreated, so the weights
		// set in onCreate are applied again here for the new configuration.
		DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = getLayoutInflater();
		View root = layoutInflater.inflate(R.layout.doas_quiz_achievement_activity, null);
		setContentView(root);
		DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
		// show the custom action bar view
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar);
		TextView titleView = (TextView) findViewById(R.id.action_bar_title);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleView.setText(R.string.quiz_achievement_awards);
	}

	@Override
	public ActionBarActivity.ActivityKind getActivityKind() {
		// Reports the same FLASHCARDS kind as the quiz screen.
		return ActionBarActivity.ActivityKind.FLASHCARDS;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// While input is blocked, every item is reported as handled and nothing happens.
		if (!isInputBlocked()) {
			int itemId = item.getItemId();
			if (android.R.id.home == itemId) {
				finish();
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
}
