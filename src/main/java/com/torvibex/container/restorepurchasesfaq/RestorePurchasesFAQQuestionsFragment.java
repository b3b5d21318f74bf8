/*
 * Lists the restore-purchases questions and opens their answers. buildItems fills two parallel
 * lists, titles for the adapter and AnswerContent entries, so one list position indexes both. The
 * in-app entry always comes first, followed by the upgrade and registration-code entries when the
 * brand enables them. openAnswer then shows the chosen entry in a side answer pane or starts
 * RestorePurchasesFAQAnswerActivity, and with a single question it hands over to that activity
 * entirely.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.BuildMode;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.List;

public class RestorePurchasesFAQQuestionsFragment extends ListFragment {


    private List<String> titles;
    private List<AnswerContent> answers;

    /**
     * Each body is formatted with the product name, device id and serial id; the regcode body also
     * takes the enter_serial string first. The ids are percent-encoded with Uri.encode before
     * insertion. With both brand flags off, each list holds one entry.
     */
    private void buildItems() {
        titles = new ArrayList<String>(3);
        answers = new ArrayList<AnswerContent>(3);

        Resources r = getResources();
        String deviceId = Uri.encode(DeviceUtils.getDeviceId(getActivity()));
        String serialId =
                Uri.encode(DeviceUtils.getSerialId(getActivity()));
        String product = AppSettings.getInstance().getProductName();
        String titleText;

        titleText = r.getString(BuildMode.getInstance().pick(
                R.string.restore_purchase_inapp_title,
                R.string.restore_purchase_inapp_title_standalone));
        titles.add(titleText);
        // Kind 16 marks this entry and 32 and 48 mark the optional ones; only 32 is acted on by
        // the answer fragment.
        answers.add(AnswerContent.create(
                titleText,
                r.getString(BuildMode.getInstance().pick(
                        R.string.restore_purchase_inapp_body,
                        R.string.restore_purchase_inapp_body_standalone),
                        product, deviceId, serialId),
                (byte) 16));

        if (com.evrivo.branding.BrandSpecs.getInstance().isUpgradeAvailable()) {
            titleText = r.getString(R.string.restore_purchase_standalone_title);
            titles.add(titleText);
            answers.add(AnswerContent.create(
                    titleText,
                    r.getString(R.string.restore_purchase_standalone_body, product, deviceId, serialId),
                    (byte) 32));
        }

        if (BrandSpecs.getInstance().isRegCodeRestoreEnabled()) {
            titleText = r.getString(R.string.restore_purchase_regcode_title);
            titles.add(titleText);
            answers.add(AnswerContent.create(
                    titleText,
                    r.getString(R.string.restore_purchase_regcode_body,
                            r.getString(R.string.enter_serial), product, deviceId, serialId),
                    (byte) 48));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrestore_purchases_faq_questions_view, container);
    }

    /**
     * position must be below answers.size(). If the layout has an answer fragment for which isInLayout()
     * holds, the answer is shown in place. Otherwise a separate activity is started, but only
     * after a tap or when there is only one question.
     */
    public void openAnswer(int position, boolean interactive) {
        AnswerContent c = answers.get(position);
        RestorePurchasesFAQAnswerFragment answer =
            (RestorePurchasesFAQAnswerFragment)
                    getFragmentManager().findFragmentById(R.id.faq_answer_fragment);

        // With one question there is nothing to choose, so even the non-interactive open from
        // RestorePurchasesFAQActivity.onCreate starts the answer screen.
        boolean hasSingleItem = (titles.size() == 1);

        if (answer != null && answer.isInLayout())
            answer.showAnswer(c);
        else
        if (interactive || hasSingleItem) {
            Intent intent = new Intent(
                getActivity().getApplicationContext(),
                    RestorePurchasesFAQAnswerActivity.class);
            intent.putExtra("answerContent", c);

            // The list screen is finished so that the answer screen stands alone. "gmob" is copied
            // over so that Back and Up there still lead to dictionary management.
            if (hasSingleItem) {
                Activity ourActivity = getActivity();
                if (ourActivity != null) {
                    Intent ourActivityIntent = ourActivity.getIntent();
                    if (ourActivityIntent.hasExtra("gmob"))
                        intent.putExtra("gmob", true);
                    ourActivity.finish();
                }
            }

            // Request 3210 pairs with RestorePurchasesFAQActivity.onActivityResult, which closes
            // the list when the answer screen reports 3344.
            getActivity().startActivityForResult(intent, 3210);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items are built here, once the view exists, so openAnswer and setSelection can only be
        // used after this has run.
        buildItems();

        setListAdapter(new ArrayAdapter<String>(
                getActivity(),
                R.layout.mrestore_purchases_faq_questions_item,
                R.id.question,
                titles));

        BrandSpecs brandSpecs = BrandSpecs.getInstance();
        if (brandSpecs.getDefaultTheme() != null)
            brandSpecs.getDefaultTheme().applyBackground(false, getListView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        openAnswer(position, true);
    }

    /**
     * Looks up the list by android.R.id.list in this fragment's own view, so the inflated layout
     * must contain a ListView with that id.
     */
    @Override
    public ListView getListView() {
        return (ListView) getView().findViewById(android.R.id.list);
    }
}
