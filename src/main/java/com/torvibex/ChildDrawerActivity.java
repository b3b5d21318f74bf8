package com.torvibex;

import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;

/**
 * Screen opened from the navigation drawer that keeps the drawer; its drawer section is the one
 * getCurrentSection returns (null = none).
 */
public class ChildDrawerActivity extends MainNavDrawerActivity implements NavDrawerController.DrawerHost {

	@Override
	public ProductType getCurrentSection() {
		return null;
	}

	@Override
	public void selectItem(DrawerItem selectedItem) {
		refreshActionBar();
	}
}
