package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils3;
import com.torvibex.container.layout.ListViewUtils;
import com.evrivo.branding.BrandSpecs;

public class ShareTranslationFragment extends TranslationFragment {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.a(inflater, container, savedInstanceState);
        if(!DeviceUtils3.isTablet()) {
            ListViewUtils.adjustView(R.id.toolbar_handheld_bottom, rootView);
            ListViewUtils.adjustView(R.id.loading, rootView);

        }
        return rootView;
    }

    @Override
    public void a(Menu menu) {
        // Menu preparation is skipped while n() is null or finishing, z() is null or the engine is
        // not ready; the menu is then left untouched.
        if(n() == null || n().isFinishing() || z() == null || !getEngine().isReady()){
            return;
        }
        if(isNoMatchVisible()){
            setupActions();
            actionsHelper.showNoMatchActions();
        } else {
            super.a(menu);
        }

        // Actions are placed in the menu only on large screens or tablets; elsewhere they are
        // hidden.
        if(BrandSpecs.getInstance().isLargeScreen(o().getConfiguration()) || DeviceUtils3.isTablet()){
            actionsHelper.addActions(menu);
        } else {
            actionsHelper.hideActions();
        }
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        if(n() == null || n().isFinishing()){
            return;
        }
        // With the share menu hidden, only the actions are set up: no share item and no superclass
        // menu items.
        if (((ShareActivity) n()).isShareMenuHidden()) {
            setupActions();
        } else {
            // The share item is added only when a share target exists.
            if (actionsHelper.getShareTarget() != null){
                inflater.inflate(R.menu.share, menu);
            }
            super.a(menu, inflater);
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
        n().d();
    }
}
