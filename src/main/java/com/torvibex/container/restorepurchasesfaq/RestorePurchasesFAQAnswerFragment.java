/*
 * Renders one FAQ entry: showAnswer puts the HTML question and answer into the view, makes links
 * clickable and applies the brand body font when one exists. For entries of kind 32 it may swap
 * the answer for an accounts-permission explanation with a grant button. The last entry shown is
 * kept so that refresh can redraw it after RPFAQBaseActivity sees the permission denied.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.permission.GetAccountsPermission;
import com.evrivo.branding.BrandSpecs;

public class RestorePurchasesFAQAnswerFragment extends Fragment {

    private AnswerContent answerContent;

    /**
     * The grant button is hidden first on every call, so it only shows while the permission is
     * neither held nor denied by the user. The request goes through the host activity, whose
     * onRequestPermissionsResult decides what follows.
     */
    private void showAccountsPrompt(TextView answerView) {
        if (getView() == null)
            return;
        Button grant = (Button) getView().findViewById(R.id.grant);
        if (grant == null)
            return;
        grant.setVisibility(View.GONE);
        final GetAccountsPermission permission = new GetAccountsPermission();
        if (!permission.checkPermission() && !permission.isDeniedByUser()) {
            answerView.setText(R.string.explanation_get_accounts);
            grant.setVisibility(View.VISIBLE);
            grant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permission.requestPermission(getActivity());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.mrestore_purchases_faq_answer_view, container);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        BrandSpecs brandSpecs = BrandSpecs.getInstance();
        if (brandSpecs.getDefaultTheme() != null)
            brandSpecs.getDefaultTheme().applyBackground(false,
                    getView().findViewById(R.id.scroll));
    }

    /**
     * Needs a created view; a call before onViewCreated would fail on the findViewById lookups.
     */
    public void showAnswer(AnswerContent answerContent) {
        this.answerContent = answerContent;

        TextView question = (TextView) getView().findViewById(R.id.question);
        question.setText(Html.fromHtml(answerContent.question));

        TextView answer = (TextView) getView().findViewById(R.id.answer);
        answer.setText(Html.fromHtml(answerContent.answer));
        answer.setMovementMethod(new LinkMovementMethod());
        if (FontProvider.hasStyle(FontProvider.StyleTarget.RESTORE_PURCHASES_FAQ_BODY))
            FontProvider.applyStyle(
                    FontProvider.StyleTarget.RESTORE_PURCHASES_FAQ_BODY,
                    answer);
        // buildItems gives kind 32 to the upgrade entry, so only that answer can carry the prompt;
        // entries of kind 16 and 48 never do.
        if (32 == answerContent.kind)
            showAccountsPrompt(answer);
    }

    public void refresh() {
        if (answerContent != null)
            showAnswer(answerContent);
    }
}
