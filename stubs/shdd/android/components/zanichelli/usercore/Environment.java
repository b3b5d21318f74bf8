// Stands in for the user-core service environments (shdd.android.components, not published); each names the system property that holds its server URL.
package shdd.android.components.zanichelli.usercore;

public enum Environment {
    TEST("shdd.usercore.url");

    final String urlProperty;

    Environment(String urlProperty) {
        this.urlProperty = urlProperty;
    }
}
