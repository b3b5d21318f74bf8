// Stands in for the user-core service environments (shdd.android.components, not published); each names its path on the app's server.
package shdd.android.components.zanichelli.usercore;

public enum Environment {
    TEST("usercore/");

    final String path;

    Environment(String path) {
        this.path = path;
    }
}
