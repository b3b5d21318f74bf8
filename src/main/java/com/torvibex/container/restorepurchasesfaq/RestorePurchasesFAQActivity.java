/*
 * Opens the FAQ on its question list, using a two-pane layout on tablets. It titles the screen
 * with the build-dependent FAQ string, formatted with the restore-purchases label. It then selects
 * and opens the first question non-interactively, which shows that answer in place when an answer
 * pane exists.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.content.Intent;
import android.os.Bundle;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.BuildMode;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

public class RestorePurchasesFAQActivity extends RPFAQBaseActivity {

    private RestorePurchasesFAQQuestionsFragment questionsFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The answer activity is started with request 3210 and ends with 3344 once the accounts
        // permission is granted. Passing 3344 on closes this list too, so the caller gets the same
        // result.
        if (requestCode == 3210 &&
                resultCode == 3344) {

            setResult(3344);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(
                DeviceUtils.isTablet() ?
                        R.layout.mrestore_purchases_faq_activity_tablet :
                        R.layout.mrestore_purchases_faq_activity);

        DeviceUtils.applySpacerWeights(
                this,
                DeviceUtils.isTablet() ?
                        R.dimen.left_right_spacer_weight_twopanes :
                        R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        BrandSpecs.getInstance().configureToolbar(this);

        getSupportActionBar().setTitle(
                getString(BuildMode.getInstance().pick(
                        R.string.restore_purchase_faq_title,
                        R.string.restore_purchase_faq_title_standalone
                ), Utils.restorePurchasesLabel(this))
        );

        questionsFragment = (RestorePurchasesFAQQuestionsFragment)
                getSupportFragmentManager().findFragmentById(R.id.faq_questions_fragment);

        // Relies on the questions fragment having built its items in onViewCreated during
        // setContentView. answers.get(0) needs at least one entry, and buildItems always adds the
        // first one.
        questionsFragment.setSelection(0);
        questionsFragment.openAnswer(0, false);
    }
}
