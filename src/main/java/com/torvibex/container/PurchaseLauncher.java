/*
 * Records a go-to-buy commerce event tagged with the calling screen's class name, then opens
 * purchase management only when both LayoutMode checks pass and otherwise starts the purchase flow
 * for the product.
 */
package com.torvibex.container;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.CommerceAction;
import com.evrivo.analytics.ProductInfo;

public class PurchaseLauncher {

	public static void startBuy(ActionBarActivity act, Product2 p) {
		LaunchApplication.getInstance().getDictionaryEngine().trackCommerceEvent(new ProductInfo(p),
				CommerceAction.GO_TO_BUY, "FROM: " + act.getClass().getSimpleName());

		if(LayoutMode.isEnabled() && LayoutMode.isEnabled(act)) {
			PurchaseManager.getInstance().openManage(act, p);
		} else {
			PurchaseManager.getInstance().startPurchase(act, p);
		}
	}

}
