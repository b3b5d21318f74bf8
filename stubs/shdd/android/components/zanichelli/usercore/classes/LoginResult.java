// Stands in for the user-core service's sign-in answer (shdd.android.components, not published).
package shdd.android.components.zanichelli.usercore.classes;

public class LoginResult {
    public final String loginId;

    public LoginResult(String loginId) {
        this.loginId = loginId;
    }
}
