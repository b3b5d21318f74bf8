package com.torvibex.container.eac.soap;

import com.torvibex.container.eac.soap.EntitlementParser.EntitlementList;
import com.torvibex.container.eac.soap.SoapHelper.SoapFaultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a.a.i;
import org.a.a.j;
import org.a.a.k;
import org.a.a.l;
import org.a.b.d;
import org.a.b.g;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static wrappers for the service calls. Each call builds a request, sends it on a new transport
 * and turns an errorStatus in the response into ServiceException.
 */
public class EacWebService {

    /**
     * Logs the current user in and gets a token for future transactions.
     *
     * @param login    The user's login
     * @param password The user's password
     * @return The token.
     * @throws IOException             Thrown on IO error.
     * @throws XmlPullParserException  Error in the XML from the service.
     * @throws com.torvibex.container.eac.soap.SoapHelper.SoapFaultException       Error in performing SOAP request.
     * @throws com.torvibex.container.eac.soap.EacWebService.ServiceException Error in the service - login failure etc.
     */
    public static String authenticate(String login, String password)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final l envelope = buildAuthenticateRequest(login, password);
        final g transport = createTransport();
        final j soapData = sendRequest(transport, envelope, "AuthenticateResponse");
        // Runs before the token is read, so a service error is reported with its reason instead of
        // as a missing token.
        checkError(soapData);

        final Object tokenProp = soapData.b("sessionToken", null);
        if (tokenProp instanceof k) {
            Object dd = ((k) tokenProp).d();
            if(dd != null)
                return dd.toString();
        }

        // A response with no sessionToken, or a null one, counts as a failure with an empty
        // message.
        throw new ServiceException("");
    }


    private static j sendRequest(final g transport,
                                         final l envelope, final String responseName)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final j soapData = SoapHelper.execute(transport, envelope, responseName);

        // execute gives null when the response element has an unexpected name. That case is
        // reported as a service failure with an empty message.
        if (soapData == null) {
            throw new ServiceException("");
        }

        return soapData;
    }

    /**
     * Builds a WS-Security header. A Security element holds a UsernameToken, and that token holds
     * Username and Password. The password is typed as PasswordText.
     */
    private static org.b.b.a_2 buildSecurityHeader() {

        org.b.b.a_2 usernameTokenHeader = new org.b.b.a_2();
        usernameTokenHeader.b("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        usernameTokenHeader.a("Security");
        // mustUnderstand set to 1 requires the receiver to process this header or reject the
        // message.
        usernameTokenHeader.a("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "mustUnderstand", "1");


        org.b.b.a_2 usernameToken = new org.b.b.a_2();
        usernameToken.b("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        usernameToken.a("UsernameToken");
        usernameToken.a("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id", "UsernameToken-SHDD");
        usernameTokenHeader.a(2, usernameToken);


        org.b.b.a_2 username = new org.b.b.a_2();
        username.b("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        username.a("Username");
        username.a(4, "YOUR_WSS_USERNAME");
        usernameToken.a(2, username);

        org.b.b.a_2 password = new org.b.b.a_2();
        password.b("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        password.a("Password");
        password.a("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
        password.a(4, "YOUR_WSS_PASSWORD");
        usernameToken.a(2, password);

        return usernameTokenHeader;
    }

    /**
     * Each call gets its own transport instance, so no connection state is shared between
     * requests.
     */
    private static g createTransport() {
        return new d("webservice.example", 443, "/eacWebService/services/", 30000);
    }

    /**
     * Log the current user out.
     *
     * @param token Token from the login.
     * @throws IOException            Thrown on IO error.
     * @throws XmlPullParserException Error in the XML from the service.
     * @throws com.torvibex.container.eac.soap.SoapHelper.SoapFaultException      Error in performing soap request.
     * @throws com.torvibex.container.eac.soap.EacWebService.ServiceException Error in the service - logout failure etc.
     */
    public static void logout(String token)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final l envelope = buildLogoutRequest(token);
        final g transport = createTransport();
        final j soapData = sendRequest(transport, envelope, "LogoutResponse");
        checkError(soapData);
    }

    /**
     * Returns an empty string, never null, when statusReason is absent or has no value.
     */
    private static String getStatusReason(final j soapData) {
        String result = "";
        final Object propertyInfo = soapData.b("statusReason", null);
        if (propertyInfo instanceof k) {
            Object data1 = ((k) propertyInfo).d();
            if(data1!=null)
                result = data1.toString();
        }
        return result;
    }

    private static l buildAuthenticateRequest(final String username,
                                                           final String password) {
        final j request = new j(
                "http://services.example/2.0/eac-access-services", "AuthenticateRequest");


        final j credential = SoapHelper.addChild(request,
                "http://services.example/2.0/eac-access-services", "credential");
        final j pwdCredential = SoapHelper.addChild(credential,
                "http://services.example/2.0/eac-common-types", "passwordCredential");

        SoapHelper.addTextChild(pwdCredential, "http://services.example/2.0/eac-common-types", "userName", username);
        SoapHelper.addTextChild(pwdCredential, "http://services.example/2.0/eac-common-types", "Password", password);

        return wrapInEnvelope(request);
    }

    public static void resetPassword(String login)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final l envelope = buildResetPasswordRequest(login);
        final g transport = createTransport();
        final j soapData = sendRequest(transport, envelope,
                "ResetPasswordResponse");
        checkError(soapData);
    }


    /**
     * The presence of errorStatus alone means failure, whatever it contains. A reason is taken
     * only from a structured node. Otherwise the message is empty.
     */
    private static void checkError(final j soapData)
            throws ServiceException {

        final Object errorStatus = soapData.b("errorStatus", null);
        if (errorStatus != null) {
            String reason = "";
            if (errorStatus instanceof j) {
                reason = getStatusReason((j) errorStatus);
            }

            throw new ServiceException(reason);
        }
    }

    private static l wrapInEnvelope(j requestBody) {

        // Every request carries the same security header.
        return SoapHelper.buildEnvelope(new org.b.b.a_2[]{buildSecurityHeader()}, requestBody);
    }

    private static l buildLogoutRequest(final String token) {

        final j request = new j(
                "http://services.example/2.0/eac-access-services", "LogoutRequest");

        SoapHelper.addTextChild(request, "http://services.example/2.0/eac-access-services",  "sessionToken", token);

        return wrapInEnvelope(request);
    }

    /**
     * The reset is keyed by user name alone, wrapped in a wsUserId element from the common-types
     * namespace.
     */
    private static l buildResetPasswordRequest(final String login) {

        final j request = new j(
                "http://services.example/2.0/eac-access-services", "ResetPasswordRequest");
        final j wsUserId = SoapHelper.addChild(request,
                "http://services.example/2.0/eac-common-types", "wsUserId");
        SoapHelper.addTextChild(wsUserId, "http://services.example/2.0/eac-common-types", "userName", login);

        return wrapInEnvelope(request);
    }

    private static l buildEntitlementsRequest(final String userName) {

        final j request = new j(
                "http://services.example/2.0/eac-access-services",
                "GetUserEntitlementsRequest");

        final j wsUserId = SoapHelper.addChild(request,
                "http://services.example/2.0/eac-common-types", "wsUserId");
        SoapHelper.addTextChild(wsUserId, "http://services.example/2.0/eac-common-types", "userName", userName);

        return wrapInEnvelope(request);
    }

    /**
     * Get list of user entitlements.
     *
     * @param userName Value sent as the user name.
     * @throws IOException            Thrown on IO error.
     * @throws XmlPullParserException Error in the XML from the service.
     * @throws com.torvibex.container.eac.soap.SoapHelper.SoapFaultException      Error in performing soap request.
     * @throws com.torvibex.container.eac.soap.EacWebService.ServiceException Error in the service.
     */
    public static List<EntitlementList> getUserEntitlements(String userName) throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final l envelope = buildEntitlementsRequest(userName);
        final g transport = createTransport();
        final j soapData = sendRequest(transport, envelope, "GetUserEntitlementsResponse");
        checkError(soapData);

        final List<EntitlementList> result;
        // Only entitlementGroup children are parsed. Each one becomes one EntitlementList, in
        // response order. No groups gives an empty list.
        final int count = soapData.b();
        result = new ArrayList<EntitlementList>(count);
        for (int i = 0; i < count; i++) {
            Object obj = soapData.b_(i);
            final i prop = new i();
            soapData.a(i, prop);

            if (obj instanceof j && "entitlementGroup".equals(prop.b())) {
                final EntitlementList entitlements = EntitlementParser.parseEntitlements((j) obj);
                result.add(entitlements);
            }
        }

        return result;
    }

    public static class ServiceException extends Exception {

        private static final long serialVersionUID = -4774683569534124321L;

        ServiceException(String message) {
            super(message);
        }
    }
}
