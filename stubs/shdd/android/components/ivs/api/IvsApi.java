// Stands in for the IVS server API of the component library (shdd.android.components, not published): sign-in and sign-out over HTTP at the config's backyard URL.
package shdd.android.components.ivs.api;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.ivs.IvsConfig;
import shdd.android.components.remote.RemoteCall;

public class IvsApi {

    /** The server refused the sign-in, or could not be asked. */
    public static class AuthException extends Exception {
        public AuthException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final IvsConfig config;

    public IvsApi(IvsConfig config) {
        this.config = config;
    }

    /** Signs in; returns the account's name as the server knows it. */
    public String login(String login, String password) throws AuthException {
        final Map<String, String> fields = fields();
        fields.put("login", login);
        fields.put("password", password);
        try {
            return new JSONObject(post("ivs/login", fields)).getString("name");
        } catch (IOException | JSONException e) {
            throw new AuthException(e.getMessage(), e);
        }
    }

    public void logout(String name) throws IOException {
        final Map<String, String> fields = fields();
        fields.put("login", name);
        post("ivs/logout", fields);
    }

    private Map<String, String> fields() {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("device_id", config.getDeviceId());
        fields.put("platform", config.getPlatformId());
        fields.put("service", config.getServiceType());
        fields.put("locale", config.getLocale());
        return fields;
    }

    private String post(String path, Map<String, String> fields) throws IOException {
        final String base = config.getBackyardUrl();
        return RemoteCall.post(base.endsWith("/") ? base + path : base + "/" + path, fields,
                config.getConnectTimeout(), config.getReadTimeout());
    }
}
