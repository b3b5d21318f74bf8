/*
 * Hosts the quiz fragment and guards every way out while a quiz is running. The back icon, the
 * home menu item and the hardware back key all ask the fragment for its state. While the state is
 * IN_PROGRESS they show a quit dialog instead of leaving. The dialog's positive button comes back
 * through onButton, which finishes the activity or restarts the quiz depending on the tag. The
 * fragment is looked up by id after the layout is set, so the layout must supply it under
 * R.id.quiz_fragment.
 */
package com.torvibex.container.daos_quiz.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class DoasQuizActivity extends ActionBarActivity implements CommonDialogFragment.ButtonListener {

	public static void start(Activity activity) {
		Intent i = new Intent(activity, DoasQuizActivity.class);
		activity.startActivityForResult(i, 1);
		LaunchApplication.getInstance().getDictionaryEngine().trackAction("START_FLASH_CARDS_QUIZ", null);
	}

	/**
	 * Set at the end of onCreate; the back handlers dereference it, so they rely on the layout
	 * having supplied the fragment.
	 */
	private DoasQuizFragment quizFragment;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = getLayoutInflater();
		View root = layoutInflater.inflate(R.layout.doas_quiz_activity, null);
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
				// A quiz that has finished, or whose view was destroyed, reports COMPLETE, so the
				// back icon then leaves without asking.
				if (DoasQuizFragment.State.IN_PROGRESS == quizFragment.getState()) {
					showStopQuizDialog();
				} else {
					onBackPressed();
				}
			}
		});
		titleView.setText(R.string.take_a_quiz);
		// When setupBranding returns false, the product's own icon becomes the action bar logo
		// instead.
		if (!BrandSpecs.getInstance().setupBranding(this)) {
			getSupportActionBar().setLogo(LaunchApplication.getCurrentProduct().getIcon(getResources(), getPackageName()));
		}
		quizFragment = (DoasQuizFragment) getSupportFragmentManager().findFragmentById(R.id.quiz_fragment);
	}

	@Override
	public ActionBarActivity.ActivityKind getActivityKind() {
		return ActionBarActivity.ActivityKind.FLASHCARDS;
	}

	@Override
	public void onButton(DialogTag tag, int which, Bundle data) {
		// Negative and neutral buttons change nothing and the quiz keeps running; only a positive
		// answer acts on the tag.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			switch (tag) {
				case TAG_STOP_QUIZ_BACK_PRESSED:
					finish();
					break;
				// Restarts in place: the fragment builds a new question list and shows the first
				// card without leaving the activity.
				case TAG_STOP_QUIZ_FOR_RESTART:
					quizFragment.restartQuiz();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (!isInputBlocked()) {
			int itemId = item.getItemId();
			if (android.R.id.home == itemId) {
				if (quizFragment.getState().equals(DoasQuizFragment.State.IN_PROGRESS)) {
					showStopQuizDialog();
				} else {
					finish();
				}
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the back key is intercepted, and only mid-quiz; returning true consumes it so the
		// default back handling never runs, while every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& quizFragment.getState().equals(DoasQuizFragment.State.IN_PROGRESS)) {
			showStopQuizDialog();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showStopQuizDialog() {
		// Always uses the back-pressed tag, so confirming finishes the activity through
		// onButton.
		BrandSpecs.getInstance().showQuitQuizDialog(this, DialogTag.TAG_STOP_QUIZ_BACK_PRESSED);
	}
}
