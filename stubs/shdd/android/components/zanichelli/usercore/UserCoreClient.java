// Stands in for the user-core client of the component library (shdd.android.components, not published): JSON calls to the environment's server.
package shdd.android.components.zanichelli.usercore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.remote.RemoteCall;
import shdd.android.components.zanichelli.usercore.classes.GetLicensesResult;
import shdd.android.components.zanichelli.usercore.classes.License;
import shdd.android.components.zanichelli.usercore.classes.LoginResult;
import shdd.android.components.zanichelli.usercore.classes.Session;

public class UserCoreClient {
    private final Environment environment;

    public UserCoreClient(Environment environment) {
        this.environment = environment;
    }

    public Session openSession(ApiCredentials credentials) throws UserCoreException, IOException, JSONException {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("api_user", credentials.user);
        fields.put("api_password", credentials.password);
        return new Session(call("session", fields).getString("sessionId"));
    }

    public LoginResult login(String sessionId, String login, String password)
            throws UserCoreException, IOException, JSONException {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("login", login);
        fields.put("password", password);
        return new LoginResult(call("login", fields).getString("loginId"));
    }

    public GetLicensesResult getLicenses(String sessionId, String loginId, boolean active, boolean withProducts)
            throws UserCoreException, IOException, JSONException {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("loginId", loginId);
        fields.put("active", String.valueOf(active));
        fields.put("products", String.valueOf(withProducts));
        final JSONArray array = call("licenses", fields).getJSONArray("licenses");
        final List<License> licenses = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            licenses.add(new License(array.getJSONObject(i).getString("isbn")));
        }
        return new GetLicensesResult(licenses);
    }

    /** An answer with "errorCode" is the service's refusal. */
    private JSONObject call(String method, Map<String, String> fields)
            throws UserCoreException, IOException, JSONException {
        final String base = RemoteCall.serverUrl(environment.path);
        final JSONObject answer = new JSONObject(RemoteCall.post(base.endsWith("/") ? base + method : base + "/" + method,
                fields, 10000, 20000));
        if (answer.has("errorCode")) {
            throw new UserCoreException(answer.getInt("errorCode"), answer.optString("errorMessage"));
        }
        return answer;
    }
}
