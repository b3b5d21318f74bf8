// Stands in for the user-core service's open session (shdd.android.components, not published).
package shdd.android.components.zanichelli.usercore.classes;

public class Session {
    public final String sessionId;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
