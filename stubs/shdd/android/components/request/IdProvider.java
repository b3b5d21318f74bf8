// Stands in for the request component's device-id source (shdd.android.components, not published).
package shdd.android.components.request;

public interface IdProvider {
    String getId();
}
