// Stands in for the serial-activation client of the component library (shdd.android.components, not published): posts the serial to the path serial of the app's server.
package shdd.android.components.remote.request;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

import shdd.android.components.remote.RemoteCall;
import shdd.android.components.request.IdProvider;
import shdd.android.components.request.Response;
import shdd.android.components.request.SerialResponseParserV5;

public class SerialClient {
    private final IdProvider idProvider;

    public SerialClient(IdProvider idProvider) {
        this.idProvider = idProvider;
    }

    /** Asks the server to activate serial on this device: NO_ERROR with the parsed answer, or the failure. */
    public Object send(String serial) {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("serial", serial);
        fields.put("device_id", idProvider.getId());
        fields.put("version", "5");
        try {
            final String answer = RemoteCall.post(RemoteCall.serverUrl("serial"), fields, 5000, 20000);
            return new Response(Response.ErrorCode.NO_ERROR, new SerialResponseParserV5(answer));
        } catch (IOException e) {
            return new Response(Response.ErrorCode.IO_ERROR, e);
        } catch (JSONException e) {
            return new Response(Response.ErrorCode.PARSE_ERROR, e);
        }
    }
}
