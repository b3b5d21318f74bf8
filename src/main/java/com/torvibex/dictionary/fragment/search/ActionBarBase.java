/*
 * Wraps an inflated action-bar view that holds back and forward image buttons and forwards their
 * clicks to a NavListener. setNavBlocked turns the buttons' clickability on or off, and the click
 * handlers check that state before calling the listener. updateNavVisibility shows the pair only
 * when at least one direction is enabled and the brand allows navigation.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.View;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;

abstract class ActionBarBase {

    private final ImageView backButton;

    private final ImageView forwardButton;

    private final View view;

    /**
     * Package-visible; updateNavVisibility passes it to the brand's navigation check.
     */
    final ActionBarActivity activity;

    ActionBarBase(final ActionBarActivity activity, View view, final NavListener navListener) {
        this.activity = activity;
        this.view = view;
        backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks reach the listener only while the button is clickable, so setNavBlocked
                // controls whether navigation runs.
                if (v.isClickable()) {
                    navListener.onBack();
                }
            }
        });
        forwardButton = (ImageView) view.findViewById(R.id.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isClickable()) {
                    navListener.onForward();
                }
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setNavBlocked(boolean blocked) {
        backButton.setClickable(!blocked);
        forwardButton.setClickable(!blocked);
    }

    /**
     * Both buttons appear together when either direction is enabled, and the other one stays
     * visible but disabled; for example, back true and forward false shows both and disables
     * forward. If neither is enabled, or the brand hides navigation, both become GONE.
     */
    public void updateNavVisibility(boolean backEnabled, boolean forwardEnabled) {
        if ((backEnabled || forwardEnabled) && BrandSpecs.getInstance().isNavigationVisible(activity , false)) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setEnabled(backEnabled);
            forwardButton.setVisibility(View.VISIBLE);
            forwardButton.setEnabled(forwardEnabled);
        } else {
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }
    }

    public interface NavListener {
        void onBack();
        void onForward();
    }
}
