/*
 * Hosts the flashcard settings fragment full screen and passes its callbacks on: selecting a card
 * opens its detail settings, an empty deck shows a dialog, and a finish request closes the
 * activity. The activity is opened for a result through start, and a returning result with the
 * matching request code makes the fragment reload its cards.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FCSettingsActivity extends ActionBarActivity implements FCSettingsFragment.OnCardSelectedListener, FCSettingsFragment.SettingsHost {

    /**
     * Opened with request code 4242, so the caller's onActivityResult can recognise this screen.
     */
    public static void start(Activity caller) {
        Intent intent = new Intent(caller, FCSettingsActivity.class);
        caller.startActivityForResult(intent, 4242);
    }

    private FCSettingsFragment settingsFragment;

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public void onCardSelected(Flashcard p) {
        FCDetailSettingsActivity.start(this, p.getId());
    }

    @Override
    public void showEmptyScreen() {
        FlashCardDialogs.showEmptyDialog(this);
    }

    @Override
    public void onViewModeChanged(FCSettingsFragment.ViewMode viewMode) {
    }

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.FLASHCARDS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that come back with request code 42 reload the fragment's cards.
        if (42 == requestCode) {
            settingsFragment.reloadCards();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Spacer weights are applied again after rotation or resize, as they are in onCreate.
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.mflashcard_settings_activity, null));
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // The product title becomes the subtitle only when the brand provides no custom title.
        if (!BrandSpecs.getInstance().hasCustomTitle(this)) {
            getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getTitle());
        }
        getSupportActionBar().setTitle(R.string.flashcard_main_settings);

        settingsFragment = (FCSettingsFragment)getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // While input is blocked, every item returns true with no action, so the tap is consumed.
        if (!isInputBlocked()) {
            if (android.R.id.home == item.getItemId()) {
                finish();
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

}
