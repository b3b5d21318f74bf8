/*
 * A translation fragment for the share screen, with its host cast to ShareActivity. On handhelds
 * it adjusts the bottom toolbar and loading views after the parent builds the layout. Whether the
 * options menu is built depends on the activity's share-menu flag and on whether a share target
 * exists. Menu preparation depends on the no-match state and on orientation or tablet. initView
 * invalidates the options menu so that both menu callbacks run again once the view is ready.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ListViewUtils;
import com.evrivo.branding.BrandSpecs;

public class ShareTranslationFragment extends TranslationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates and sets up the layout first, so the toolbar and loading views exist
        // before they are adjusted.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Tablets keep the parent's layout unchanged; only handheld layouts get the two views
        // adjusted.
        if(!DeviceUtils.isTablet()) {
            ListViewUtils.adjustView(R.id.toolbar_handheld_bottom, rootView);
            ListViewUtils.adjustView(R.id.loading, rootView);

        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu preparation is skipped while getActivity() is null or finishing, getView() is null or the engine is
        // not ready; the menu is then left untouched.
        if(getActivity() == null || getActivity().isFinishing() || getView() == null || !getEngine().isReady()){
            return;
        }
        // With the no-match view shown, the parent's menu preparation is replaced: actions are set
        // up, then the toolbars are hidden and shown again in their icon form.
        if(isNoMatchVisible()){
            setupActions();
            actionsHelper.hideToolbars();
            actionsHelper.showToolbarsWithIcons();
        } else {
            super.onPrepareOptionsMenu(menu);
        }

        // This runs after either branch above, so in portrait on a handheld the toolbars end up
        // hidden even if the no-match branch had just shown them.
        if(BrandSpecs.getInstance().isLandscape(getResources().getConfiguration()) || DeviceUtils.isTablet()){
            actionsHelper.prepareMenu(menu);
        } else {
            actionsHelper.hideToolbars();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        // The cast throws ClassCastException if the host is not a ShareActivity. With the share
        // menu hidden, only the actions are set up and no menu items are inflated.
        if (((ShareActivity) getActivity()).isShareMenuHidden()) {
            setupActions();
        } else {
            // The share item is inflated before the parent adds its own items, and only when there
            // is a share target.
            if (actionsHelper.getShareTarget() != null){
                inflater.inflate(R.menu.share, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    boolean hostIsTranslationActivity() {
        return true;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    void initView() {
        super.initView();
        // Invalidating makes onCreateOptionsMenu and onPrepareOptionsMenu run again, now that the
        // view exists.
        getActivity().supportInvalidateOptionsMenu();
    }
}
