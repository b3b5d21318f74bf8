// Stands in for the user-core service's error (shdd.android.components, not published): the code and message the server answered.
package shdd.android.components.zanichelli.usercore;

public class UserCoreException extends Exception {
    private final int errorCode;
    private final String errorMessage;

    UserCoreException(int errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
