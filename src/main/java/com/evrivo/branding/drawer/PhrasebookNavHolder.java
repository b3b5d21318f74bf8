package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.navigation.NavDrawerController;

/**
 * Navigation drawer of the phrasebook brands: the regular drawer sections.
 */
public class PhrasebookNavHolder extends NavDrawerController {

    public PhrasebookNavHolder(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }
}
