package com.torvibex;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.dialogs.EnterSerialDialog;

/**
 * Activity with support for navigation drawers.
 */
public class NavDrawerActivity extends ActionBarActivity {

	/**
	 * Set through setDialog and read when the serial result arrives.
	 */
	private EnterSerialDialog dialogFragment;

	/**
	 * Default implementation: handle back key press and close an open drawer.
	 */
	protected boolean handleBackKey(int keyCode, KeyEvent event){
		// Keys other than back return false and fall through to superOnKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int nDrawers = getDrawerCount();
			for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
				DrawerLayout drawerLayout = getDrawerLayout(drawerNr);
				View drawerView = getDrawerView(drawerNr);
				// Drawers with a missing layout or view are skipped. At most one drawer is handled
				// per press.
				if (drawerLayout != null && drawerView != null && drawerLayout.isDrawerOpen(drawerView)) {
					drawerLayout.closeDrawer(drawerView);
					// Returning true consumes the back press, so the activity's default back
					// handling is skipped.
					return true; // we processed this one
				}
			}
		}
		return false;
	}

	protected void syncDrawerToggles(){
		int nDrawers = getDrawerCount();
		for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
			ActionBarDrawerToggle toggle = getDrawerToggle(drawerNr);
			if(toggle != null)
				toggle.syncState();
		}
	}

	/**
	 * Uses the same isDrawerOpen() check as handleBackKey and stops at the first drawer that passes it.
	 */
	protected boolean isAnyDrawerOpen() {
		int nDrawers = getDrawerCount();
		for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
			DrawerLayout drawerLayout = getDrawerLayout(drawerNr);
			View drawerView = getDrawerView(drawerNr);
			if (drawerLayout != null && drawerView != null) {
				if(drawerLayout.isDrawerOpen(drawerView))
					return true;
			}
		}
		return false;
	}

	/**
	 * Called when a drawer has been opened or closed.
	 */
	protected void onDrawerStateChanged(){

	}


	/**
	 * Implement this to handle clicks on action bar menu items
	 * that are foreseen for the drawer.
	 */
	protected boolean onDrawerMenuItem(MenuItem item) {
		return false;
	}

	/**
	 * Make this call available to extensions.
	 */
	protected boolean superOnKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Override and return count of drawers made available by this Activity
	 */
	protected int getDrawerCount(){ return 0; }


	/**
	 * Return the DrawerLayout for the drawer at drawerNr
	 */
	protected DrawerLayout getDrawerLayout(int drawerNr) { return null; }

	/**
	 * Return the View that is shown when the drawer at drawerNr is 'open'
	 */
	protected View getDrawerView(int drawerNr) { return null; }


	/**
	 * Return the drawer toggle for the drawer at drawerNr.
	 */
	protected ActionBarDrawerToggle getDrawerToggle(int drawerNr) { return null; }

	@Override
	public void setDialog(Dialog fragment) {
		// Any Dialog that is not an EnterSerialDialog makes this cast throw.
		this.dialogFragment = (EnterSerialDialog) fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Only request code 5566 is handled. Its data is read only on RESULT_OK with a dialog
			// set, and it must carry extras.
			case 5566:
				if (resultCode == RESULT_OK){
					if(dialogFragment != null) {
						Bundle values = data.getExtras();
						String serial = values.getString("result_key");
						dialogFragment.registerSerial(serial);
					}
				}
				break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
		super.onConfigurationChanged(newConfig);
		int nDrawers = getDrawerCount();
		for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
			// Toggles are passed the new configuration so their indicator matches it.
			ActionBarDrawerToggle toggle = getDrawerToggle(drawerNr);
			if(toggle != null)
				toggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false hides the menu while finishing or while any drawer is open.
		return super.onCreateOptionsMenu(menu) && !isFinishing() && !isAnyDrawerOpen();
	}

	public void onDrawerClosed(View view) {
		onDrawerStateChanged();
	}

	public void onDrawerOpened(View activeView) {
		// on opening drawer[s], close others
		int nDrawers = getDrawerCount();
		for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
			View drawerView = getDrawerView(drawerNr);
			DrawerLayout drawerLayout = getDrawerLayout(drawerNr);
			if (drawerView != null && drawerView != activeView && drawerLayout != null)
				drawerLayout.closeDrawers();
		}
		onDrawerStateChanged();
	}

	/**
	 * Closes an open drawer on back, otherwise uses the default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The default handling runs only when handleBackKey did not consume the key.
		return handleBackKey(keyCode, event) || superOnKeyDown(keyCode, event);
	}

	/**
	 * Routine to pass action bar item events to the drawer toggle
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nDrawers = getDrawerCount();
		for (int drawerNr = 0; drawerNr < nDrawers; drawerNr++) {
			ActionBarDrawerToggle toggle = getDrawerToggle(drawerNr);
			// Toggles get the first chance at the item, then onDrawerMenuItem, then the default
			// handling.
			if (toggle != null && toggle.onOptionsItemSelected(item))
				return true;
		}
		return onDrawerMenuItem(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Synced after onPostCreate so the toggle indicator matches the drawer state restored
		// during creation.
		syncDrawerToggles();

	}
}
