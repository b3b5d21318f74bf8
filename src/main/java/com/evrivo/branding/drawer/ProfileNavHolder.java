package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.navigation.NavDrawerController;

/**
 * Navigation drawer of the standalone edition: the regular drawer sections.
 */
public class ProfileNavHolder extends NavDrawerController {

    public ProfileNavHolder(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }
}
