// Stands in for the version-5 serial-activation answer of the request component (shdd.android.components, not published), read from JSON.
package shdd.android.components.request;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialResponseParserV5 extends SerialResponseParser {
    private final Status status;
    private final boolean finished;
    private final String validUntil;
    private final String activateNotAfter;

    /** Fields "status", "finished", and the days "valid_until" and "activate_not_after" (yyyy-MM-dd). */
    public SerialResponseParserV5(String answer) throws JSONException {
        final JSONObject json = new JSONObject(answer);
        try {
            status = Status.valueOf(json.getString("status"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown status " + json.optString("status"));
        }
        finished = json.optBoolean("finished");
        validUntil = json.isNull("valid_until") ? null : json.getString("valid_until");
        activateNotAfter = json.isNull("activate_not_after") ? null : json.getString("activate_not_after");
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The serial's campaign has ended on the server. */
    public boolean isFinished() {
        return finished;
    }

    /** Last day of use, or null for no end. */
    public String getValidUntil() {
        return validUntil;
    }

    /** Last day the serial could be activated, or null. */
    public String getActivateNotAfter() {
        return activateNotAfter;
    }
}
