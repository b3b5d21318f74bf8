// Stands in for the purchase-migration client of the component library (shdd.android.components, not published): asks the path purchase of the app's server.
package shdd.android.components.purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.remote.RemoteCall;
import shdd.android.components.remote.purchase.Product;
import shdd.android.components.remote.purchase.Purchases;

public class PurchaseClient {

    /** The products the store account bought in earlier apps. */
    public Purchases fetchPurchases(String account) throws IOException, JSONException {
        final JSONArray array = new JSONObject(RemoteCall.post(RemoteCall.serverUrl("purchase"),
                Collections.singletonMap("account", account), 10000, 20000)).getJSONArray("products");
        final List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject product = array.getJSONObject(i);
            products.add(new Product(product.getLong("id"), product.optString("package_name", null)));
        }
        return new Purchases(products);
    }
}
