// Stands in for the request component's response (shdd.android.components, not published): an error code and the parsed answer.
package shdd.android.components.request;

public class Response {

    public enum ErrorCode {
        NO_ERROR,
        IO_ERROR,
        PARSE_ERROR
    }

    private final ErrorCode errorCode;
    private final Object data;

    public Response(ErrorCode errorCode, Object data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The parsed answer with NO_ERROR, else the failure. */
    public Object getData() {
        return data;
    }
}
