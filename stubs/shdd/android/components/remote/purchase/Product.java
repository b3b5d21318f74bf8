// Stands in for a product bought in an earlier app, as the purchase-migration service of the component library (shdd.android.components, not published) lists it.
package shdd.android.components.remote.purchase;

public class Product {
    private final long id;
    private final String packageName;

    public Product(long id, String packageName) {
        this.id = id;
        this.packageName = packageName;
    }

    public long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }
}
