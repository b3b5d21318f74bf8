/*
 * Shows a single FAQ answer full screen on phones. It inflates the answer layout, sets the same
 * title as the list screen and hands the AnswerContent from the intent to the answer fragment.
 * Permission results and Up/Back handling come from RPFAQBaseActivity.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.os.Bundle;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.BuildMode;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

public class RestorePurchasesFAQAnswerActivity extends RPFAQBaseActivity {
    private RestorePurchasesFAQAnswerFragment answerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrestore_purchases_faq_answer_activity);

        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        BrandSpecs.getInstance().configureToolbar(this);

        getSupportActionBar().setTitle(
                getString(BuildMode.getInstance().pick(
                        R.string.restore_purchase_faq_title,
                        R.string.restore_purchase_faq_title_standalone
                ), Utils.restorePurchasesLabel(this))
        );

        answerFragment = (RestorePurchasesFAQAnswerFragment)
                getSupportFragmentManager().findFragmentById(R.id.faq_answer_fragment);

        // The intent must carry the "answerContent" extra that openAnswer puts there. The
        // fragment's view must already exist, since showAnswer looks up its TextViews.
        Bundle extras = getIntent().getExtras();
        AnswerContent answerContent =
                (AnswerContent) extras.getParcelable("answerContent");
        answerFragment.showAnswer(answerContent);
    }
}
