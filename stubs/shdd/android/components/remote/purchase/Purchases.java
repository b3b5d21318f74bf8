// Stands in for the purchase-migration service's answer (shdd.android.components, not published): the products of one store account.
package shdd.android.components.remote.purchase;

import java.util.Collection;

public class Purchases {
    private final Collection<Product> products;

    public Purchases(Collection<Product> products) {
        this.products = products;
    }

    public Collection<Product> getProducts() {
        return products;
    }
}
