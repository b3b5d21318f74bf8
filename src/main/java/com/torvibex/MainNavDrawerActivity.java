/*
 * Provides one navigation drawer, taken from a NavDrawerController that BrandSpecs creates in
 * setupDrawer, to the drawer hooks of NavDrawerActivity. Until a subclass calls setupDrawer, each
 * hook returns null, and the base loops skip the drawer. While the activity is resumed, a receiver
 * for the billing purchases-updated broadcast triggers restorePurchases. onResume also processes
 * serials and refreshes the drawer, and onDestroy unregisters the controller.
 */
package com.torvibex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.torvibex.container.ProductRegistry;
import com.torvibex.container.SerialManager;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.PublisherCatalog;

/**
 * Activity that has at least one navigation drawer
 *
 */
public class MainNavDrawerActivity extends NavDrawerActivity {

	private NavDrawerController drawerHelper;
	private BroadcastReceiver purchaseReceiver = null;


	/**
	 * Runs only when the default store is Google. It stops if a restore has already happened, and
	 * it passes the looked-up accounts to ProductRegistry.
	 */
	private void restorePurchases(){

		// Google market restore purchases
		if(PublisherCatalog.Store.DEFAULT.equals(PublisherCatalog.Store.GOOGLE)){

			// a restore has already occured, no need to make another
			if(ProductRegistry.getInstance().isRestored())return;

			DeviceUtils.AccountsResult lookup = DeviceUtils.getAccounts(this);
			// Without the accounts permission there are no accounts to restore for: skip.
			if(lookup.denied && lookup.accounts.length == 0)return;

			// Unless brand feature 102 is enabled, Play availability is also required before a
			// restore is requested.
			if(!BrandSpecs.getInstance().isFeatureEnabled(102)){
				if (!DeviceUtils.isPlayAvailable(this))return;
			}

			ProductRegistry.getInstance().requestRestore(this, lookup.accounts);
		}
	}

	public static boolean isDrawerFree(Activity activity){
		// True when the activity is not of this type, has no drawer controller yet, or its drawer
		// is closed.
		return !(activity instanceof MainNavDrawerActivity) || ((MainNavDrawerActivity) activity).getDrawerHelper() == null || !((MainNavDrawerActivity) activity).getDrawerHelper().isDrawerOpen();
	}

	private void registerPurchaseReceiver(){
		purchaseReceiver  = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				restorePurchases();
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(purchaseReceiver, intentFilter);
	}

	private void unregisterPurchaseReceiver(){
		// The receiver is registered in onResume and removed in onPause. Clearing the field means
		// a second call does not unregister the same receiver again.
		if(purchaseReceiver != null){
			unregisterReceiver(purchaseReceiver);
			purchaseReceiver = null;
		}
	}

	protected void setupDrawer(View globalOverlayView){
		drawerHelper = BrandSpecs.getInstance().createNavHolder(this, globalOverlayView);
		drawerHelper.register();
	}

	@Override
	protected DrawerLayout getDrawerLayout(int drawerNr) {
		// Index 0 is the only drawer, matching getDrawerCount, and any other index gets null.
		if(drawerHelper != null && drawerNr == 0)return drawerHelper.drawer;
		return null;
	}

	@Override
	protected View getDrawerView(int drawerNr) {
		if(drawerHelper != null && drawerNr == 0)return drawerHelper.drawerList;
		return null;
	}

	@Override
	protected ActionBarDrawerToggle getDrawerToggle(int drawerNr){
		if(drawerHelper != null && drawerNr == 0)return drawerHelper.toggle;
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(drawerHelper != null)drawerHelper.unregister();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterPurchaseReceiver();
	}


	@Override
	protected void onResume() {
		super.onResume();

		registerPurchaseReceiver();
		SerialManager.getInstance().processSerials(new SerialManager.ExpiredSerialNotifier(this, null));

		if(drawerHelper != null)drawerHelper.refreshDrawer();
	}

	@Override
	public int getDrawerCount() {
		return 1;
	}
	
	public NavDrawerController getDrawerHelper(){
		return drawerHelper;
	}

}
