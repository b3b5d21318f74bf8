// Stands in for the IVS sign-in, serial-activation, user-core, purchase-migration and EAC (SOAP) servers: every sign-in and activation is refused, no purchase is found.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler for all these servers, told apart by the end of the request path, so it can be
 * mounted under any prefix:
 * <ul>
 * <li>.../ivs/login: 401; .../ivs/logout: done (the "c" preference backyard_url = the prefix)</li>
 * <li>.../serial: status INVALID (the "c" preference server_url = the prefix)</li>
 * <li>.../usercore/session: a session; .../usercore/login, .../usercore/licenses: error -21</li>
 * <li>.../purchase: no products</li>
 * <li>.../eac...: a SOAP XxxResponse with an errorStatus for each XxxRequest (the "c" preference eac_url)</li>
 * </ul>
 */
public class RefusingServers implements HttpHandler {
    private static final String EAC_NS = "http://services.example/2.0/eac-access-services";
    private static final Pattern SOAP_REQUEST = Pattern.compile("<(?:[\\w.-]+:)?(\\w+)Request[\\s>/]");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = read(exchange.getRequestBody());
        if (path.endsWith("/ivs/login")) {
            answer(exchange, 401, "application/json", "{\"error\":\"Unknown user name or wrong password\"}");
        } else if (path.endsWith("/ivs/logout")) {
            answer(exchange, 200, "application/json", "{}");
        } else if (path.endsWith("/serial")) {
            answer(exchange, 200, "application/json",
                    "{\"status\":\"INVALID\",\"finished\":false,\"valid_until\":null,\"activate_not_after\":null}");
        } else if (path.endsWith("/usercore/session")) {
            answer(exchange, 200, "application/json", "{\"sessionId\":\"" + UUID.randomUUID() + "\"}");
        } else if (path.contains("/usercore/")) {
            answer(exchange, 200, "application/json", "{\"errorCode\":-21,\"errorMessage\":\"Login failed\"}");
        } else if (path.endsWith("/purchase")) {
            answer(exchange, 200, "application/json", "{\"products\":[]}");
        } else if (path.contains("/eac")) {
            final Matcher request = SOAP_REQUEST.matcher(body);
            if (!request.find()) {
                answer(exchange, 400, "text/plain", "No SOAP request");
                return;
            }
            answer(exchange, 200, "text/xml; charset=utf-8",
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                            + "<ns:" + request.group(1) + "Response xmlns:ns=\"" + EAC_NS + "\">"
                            + "<ns:errorStatus><ns:statusCode>FAILED</ns:statusCode>"
                            + "<ns:statusReason>Unknown user name or wrong password</ns:statusReason></ns:errorStatus>"
                            + "</ns:" + request.group(1) + "Response></soapenv:Body></soapenv:Envelope>");
        } else {
            answer(exchange, 404, "text/plain", "Not found");
        }
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        final byte[] data = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
