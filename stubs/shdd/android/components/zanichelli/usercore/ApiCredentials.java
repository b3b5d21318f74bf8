// Stands in for the user-core API credentials (shdd.android.components, not published).
package shdd.android.components.zanichelli.usercore;

public class ApiCredentials {
    final String user;
    final String password;

    public ApiCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
