/*
 * Small ksoap2 helpers shared by the service calls. They build nested request elements and text
 * properties, wrap a body and headers into a SOAP 1.1 envelope, and perform the HTTP call. execute
 * maps the reply to the expected response object, a SoapFaultException, or null, which callers
 * must treat as failure.
 */
package com.torvibex.container.eac.soap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapHelper {

    /**
     * Attaches a new empty element to parent and returns it so callers can keep nesting, as in
     * credential then passwordCredential.
     */
    public static SoapObject addChild(final SoapObject parent, final String namespace,
                                      final String name) {
        final SoapObject child = new SoapObject(namespace, name);
        parent.addSoapObject(child);
        return child;
    }

    public static SoapObject execute(final HttpTransportSE transport,
                                      final SoapSerializationEnvelope envelope, final String responseName)
            throws IOException, XmlPullParserException,
            SoapFaultException {

        // Asks the server to close the connection after this reply, so it is not kept alive for
        // reuse.
        List<org.ksoap2.HeaderProperty> headerOut = new ArrayList<org.ksoap2.HeaderProperty>(1);
        headerOut.add(new org.ksoap2.HeaderProperty("connection", "close"));
        // No SOAP action is sent with the call.
        transport.call(null, envelope, headerOut);

        final Object response = envelope.bodyIn;
        if (response instanceof SoapObject) {
            final SoapObject soapData = (SoapObject) response;
            // The body name must match the expected response exactly; a reply with any other name
            // falls through to null.
            if (responseName.equals(soapData.getName())) {
                return soapData;
            }
        } else if (response instanceof org.ksoap2.SoapFault) {
            throw new SoapFaultException((org.ksoap2.SoapFault) response);
        }

        return null;
    }

    public static SoapSerializationEnvelope buildEnvelope(final org.kxml2.kdom.Element[] headers,
                                           final SoapObject requestBody) {
        // 110 is ksoap2's SOAP 1.1 version value.
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

        envelope.headerOut = headers;
        envelope.bodyOut = requestBody;
        // With adornments off and implicit types on, ksoap2 does not add id or xsi:type
        // attributes, so elements go out plain.
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;

        return envelope;
    }

    /**
     * value must be non-null, because its class is read to set the property type; a null value
     * throws NullPointerException.
     */
    public static void addTextChild(final SoapObject request, final String ns, final String name, final String value) {
        final PropertyInfo prop = new PropertyInfo();
        prop.setNamespace(ns);
        prop.setName(name);
        prop.setValue((Object) value);
        prop.setType(value.getClass());
        request.addProperty(prop);
    }

    public static class SoapFaultException extends Exception {
        private static final long serialVersionUID = -4027855028236826013L;

        /**
         * Only the fault string is kept as the message; the fault object itself is not stored.
         */
        SoapFaultException(org.ksoap2.SoapFault response) {
            super(response.faultstring);
        }
    }
}
