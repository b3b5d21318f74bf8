/*
 * Talks to the entitlement web service over SOAP. Each public call builds a request body and wraps
 * it in an envelope with a WS-Security username-token header. It then opens a fresh transport,
 * sends the request and checks the reply for an errorStatus before reading any results. All four
 * calls share the pipeline wrapInEnvelope, createTransport, sendRequest, checkError, so a missing
 * or misnamed response and a reported error both surface as ServiceException. authenticate returns
 * the session token that logout takes, and getUserEntitlements hands each entitlement group to
 * EntitlementParser.
 */
package com.torvibex.container.eac.soap;

import android.text.TextUtils;

import com.torvibex.container.PrefsFile;
import com.torvibex.container.eac.soap.EntitlementParser.EntitlementList;
import com.torvibex.container.eac.soap.SoapHelper.SoapFaultException;
import com.torvibex.dictionary.LaunchApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class EacWebService {

    /** Key in the "c" preferences that points the service URL elsewhere (a local stand-in). */
    public static final String PREF_EAC_URL = "eac_url";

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

        final SoapSerializationEnvelope envelope = buildAuthenticateRequest(login, password);
        final HttpTransportSE transport = createTransport();
        // Each call makes its own transport, so the eac_url preference is read again for every
        // request.
        final SoapObject soapData = sendRequest(transport, envelope, "AuthenticateResponse");
        checkError(soapData);

        // The token must be a primitive property named sessionToken with a non-null value. A
        // missing property, a nested element or a null value all fall through to the
        // ServiceException below, which carries an empty message.
        final Object tokenProp = soapData.getPropertySafely("sessionToken", null);
        if (tokenProp instanceof SoapPrimitive) {
            Object dd = ((SoapPrimitive) tokenProp).getValue();
            if(dd != null)
                return dd.toString();
        }

        throw new ServiceException("");
    }


    /**
     * SoapHelper.execute returns null when the reply body is a SoapObject with another name, or is
     * neither a SoapObject nor a fault. Turning that null into ServiceException lets every caller
     * use the result without a null check. A SOAP fault arrives from execute as SoapFaultException
     * instead.
     */
    private static SoapObject sendRequest(final HttpTransportSE transport,
                                         final SoapSerializationEnvelope envelope, final String responseName)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final SoapObject soapData = SoapHelper.execute(transport, envelope, responseName);

        if (soapData == null) {
            throw new ServiceException("");
        }

        return soapData;
    }

    /**
     * Builds a WS-Security Security header holding one UsernameToken with a plain-text password
     * type. Setting mustUnderstand to 1 asks the server to reject the message if it cannot process
     * the header. A new tree is built on each call, so envelopes never share header nodes.
     */
    private static org.kxml2.kdom.Element buildSecurityHeader() {

        org.kxml2.kdom.Element usernameTokenHeader = new org.kxml2.kdom.Element();
        usernameTokenHeader.setNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        usernameTokenHeader.setName("Security");
        usernameTokenHeader.setAttribute("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "mustUnderstand", "1");


        org.kxml2.kdom.Element usernameToken = new org.kxml2.kdom.Element();
        usernameToken.setNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        usernameToken.setName("UsernameToken");
        usernameToken.setAttribute("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id", "UsernameToken-SHDD");
        usernameTokenHeader.addChild(org.kxml2.kdom.Node.ELEMENT, usernameToken);


        org.kxml2.kdom.Element username = new org.kxml2.kdom.Element();
        username.setNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        username.setName("Username");
        username.addChild(org.kxml2.kdom.Node.TEXT, "YOUR_WSS_USERNAME");
        usernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, username);

        org.kxml2.kdom.Element password = new org.kxml2.kdom.Element();
        password.setNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        password.setName("Password");
        password.setAttribute("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
        password.addChild(org.kxml2.kdom.Node.TEXT, "YOUR_WSS_PASSWORD");
        usernameToken.addChild(org.kxml2.kdom.Node.ELEMENT, password);

        return usernameTokenHeader;
    }

    /**
     * A non-empty eac_url value in the Catalog preferences replaces the built-in endpoint and is
     * used as given with a plain HttpTransportSE. A null or empty value falls back to the HTTPS
     * host on port 443. Both transports use a 30000 ms timeout.
     */
    private static HttpTransportSE createTransport() {
        final String url = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Catalog).getString(PREF_EAC_URL, null);
        if (!TextUtils.isEmpty(url)) {
            return new HttpTransportSE(url, 30000);
        }
        return new HttpsTransportSE("webservice.example", 443, "/eacWebService/services/", 30000);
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

        final SoapSerializationEnvelope envelope = buildLogoutRequest(token);
        final HttpTransportSE transport = createTransport();
        final SoapObject soapData = sendRequest(transport, envelope, "LogoutResponse");
        checkError(soapData);
    }

    /**
     * Returns the statusReason text, or an empty string when the property is absent, is not a
     * primitive, or has a null value. This way the exception message built from it is never null.
     */
    private static String getStatusReason(final SoapObject soapData) {
        String result = "";
        final Object propertyInfo = soapData.getPropertySafely("statusReason", null);
        if (propertyInfo instanceof SoapPrimitive) {
            Object data1 = ((SoapPrimitive) propertyInfo).getValue();
            if(data1!=null)
                result = data1.toString();
        }
        return result;
    }

    /**
     * The credential nests as credential, then passwordCredential, then the userName and Password
     * text elements. The inner three use the common-types namespace, while the request and
     * credential use the access-services namespace.
     */
    private static SoapSerializationEnvelope buildAuthenticateRequest(final String username,
                                                           final String password) {
        final SoapObject request = new SoapObject(
                "http://services.example/2.0/eac-access-services", "AuthenticateRequest");


        final SoapObject credential = SoapHelper.addChild(request,
                "http://services.example/2.0/eac-access-services", "credential");
        final SoapObject pwdCredential = SoapHelper.addChild(credential,
                "http://services.example/2.0/eac-common-types", "passwordCredential");

        SoapHelper.addTextChild(pwdCredential, "http://services.example/2.0/eac-common-types", "userName", username);
        SoapHelper.addTextChild(pwdCredential, "http://services.example/2.0/eac-common-types", "Password", password);

        return wrapInEnvelope(request);
    }

    /**
     * Sends only the user name and reads nothing from the reply beyond its status, so success
     * simply means returning without an exception.
     */
    public static void resetPassword(String login)
            throws IOException, XmlPullParserException, SoapFaultException, ServiceException {

        final SoapSerializationEnvelope envelope = buildResetPasswordRequest(login);
        final HttpTransportSE transport = createTransport();
        final SoapObject soapData = sendRequest(transport, envelope,
                "ResetPasswordResponse");
        checkError(soapData);
    }


    /**
     * Any errorStatus property at all counts as failure, even one that is not a structured object.
     * Only a SoapObject can supply a reason, so other forms throw with an empty message.
     */
    private static void checkError(final SoapObject soapData)
            throws ServiceException {

        final Object errorStatus = soapData.getPropertySafely("errorStatus", null);
        if (errorStatus != null) {
            String reason = "";
            if (errorStatus instanceof SoapObject) {
                reason = getStatusReason((SoapObject) errorStatus);
            }

            throw new ServiceException(reason);
        }
    }

    /**
     * Each envelope gets exactly one header, a newly built security element.
     */
    private static SoapSerializationEnvelope wrapInEnvelope(SoapObject requestBody) {

        return SoapHelper.buildEnvelope(new org.kxml2.kdom.Element[]{buildSecurityHeader()}, requestBody);
    }

    /**
     * The session token from authenticate goes back as a single sessionToken text element.
     */
    private static SoapSerializationEnvelope buildLogoutRequest(final String token) {

        final SoapObject request = new SoapObject(
                "http://services.example/2.0/eac-access-services", "LogoutRequest");

        SoapHelper.addTextChild(request, "http://services.example/2.0/eac-access-services",  "sessionToken", token);

        return wrapInEnvelope(request);
    }

    private static SoapSerializationEnvelope buildResetPasswordRequest(final String login) {

        final SoapObject request = new SoapObject(
                "http://services.example/2.0/eac-access-services", "ResetPasswordRequest");
        final SoapObject wsUserId = SoapHelper.addChild(request,
                "http://services.example/2.0/eac-common-types", "wsUserId");
        SoapHelper.addTextChild(wsUserId, "http://services.example/2.0/eac-common-types", "userName", login);

        return wrapInEnvelope(request);
    }

    /**
     * Entitlements are requested by user name under wsUserId, the same shape as the reset request.
     */
    private static SoapSerializationEnvelope buildEntitlementsRequest(final String userName) {

        final SoapObject request = new SoapObject(
                "http://services.example/2.0/eac-access-services",
                "GetUserEntitlementsRequest");

        final SoapObject wsUserId = SoapHelper.addChild(request,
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

        final SoapSerializationEnvelope envelope = buildEntitlementsRequest(userName);
        final HttpTransportSE transport = createTransport();
        final SoapObject soapData = sendRequest(transport, envelope, "GetUserEntitlementsResponse");
        checkError(soapData);

        final List<EntitlementList> result;
        // Only direct children that are objects named entitlementGroup are parsed, and other
        // properties are skipped, so the list may be shorter than count or empty. For example, a
        // reply with three children, two of them entitlementGroup, yields a two-item list.
        final int count = soapData.getPropertyCount();
        result = new ArrayList<EntitlementList>(count);
        for (int i = 0; i < count; i++) {
            Object obj = soapData.getProperty(i);
            // getPropertyInfo fills this PropertyInfo so the element name can be read, which
            // getProperty alone does not give.
            final PropertyInfo prop = new PropertyInfo();
            soapData.getPropertyInfo(i, prop);

            if (obj instanceof SoapObject && "entitlementGroup".equals(prop.getName())) {
                final EntitlementList entitlements = EntitlementParser.parseEntitlements((SoapObject) obj);
                result.add(entitlements);
            }
        }

        return result;
    }

    /**
     * Raised for service-level failures: a reported errorStatus, a missing or misnamed response,
     * or a login reply with no usable token. The constructor is package-private, so only this
     * package creates it.
     */
    public static class ServiceException extends Exception {

        private static final long serialVersionUID = -4774683569534124321L;

        ServiceException(String message) {
            super(message);
        }
    }
}
