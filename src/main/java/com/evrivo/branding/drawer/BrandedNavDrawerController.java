package com.evrivo.branding.drawer;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.navigation.NavDrawerController;

/**
 * Navigation drawer of a brand that shows the regular drawer sections.
 */
public class BrandedNavDrawerController extends NavDrawerController {

    public BrandedNavDrawerController(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }
}
