// Stands in for the serial-activation answer of the request component (shdd.android.components, not published): its status.
package shdd.android.components.request;

public abstract class SerialResponseParser {

    public enum Status {
        ACCEPTED,
        INVALID,
        ACTIVATION_PERIOD_EXPIRED,
        USAGE_PERIOD_EXPIRED,
        MAX_USERS_EXCEEDED,
        BLOCKED,
        PLATFORM_NOT_ALLOWED
    }

    public abstract Status getStatus();
}
