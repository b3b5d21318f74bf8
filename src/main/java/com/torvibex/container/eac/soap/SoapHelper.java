package com.torvibex.container.eac.soap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a.a.i;
import org.a.a.j;
import org.a.a.l;
import org.a.b.g;
import org.xmlpull.v1.XmlPullParserException;

public class SoapHelper {

    /**
     * Returns the new child so callers can nest further elements under it.
     */
    public static j addChild(final j parent, final String namespace,
                                      final String name) {
        final j child = new j(namespace, name);
        parent.a(child);
        return child;
    }

    public static j execute(final g transport,
                                      final l envelope, final String responseName)
            throws IOException, XmlPullParserException,
            SoapFaultException {

        List<org.a.a_2> headerOut = new ArrayList<org.a.a_2>(1);
        // Sends "connection: close" so each request uses a fresh HTTP connection instead of a
        // reused one.
        headerOut.add(new org.a.a_2("connection", "close"));
        transport.a(null, envelope, headerOut);

        final Object response = envelope.a;
        if (response instanceof j) {
            final j soapData = (j) response;
            // A body whose element name differs returns null, and callers treat that as a failure.
            if (responseName.equals(soapData.c())) {
                return soapData;
            }
        } else if (response instanceof org.a.c) {
            // A SOAP fault becomes an exception carrying the fault's text.
            throw new SoapFaultException((org.a.c) response);
        }

        return null;
    }

    public static l buildEnvelope(final org.b.b.a_2[] headers,
                                           final j requestBody) {
        final l envelope = new l(110);

        envelope.d = headers;
        envelope.b = requestBody;
        envelope.a(false);
        envelope.m = true;

        return envelope;
    }

    public static void addTextChild(final j request, final String ns, final String name, final String value) {
        final i prop = new i();
        prop.b(ns);
        prop.a(name);
        prop.b((Object) value);
        // value must not be null, because its class is read here. A null value throws
        // NullPointerException.
        prop.a(value.getClass());
        request.a(prop);
    }

    public static class SoapFaultException extends Exception {
        private static final long serialVersionUID = -4027855028236826013L;

        SoapFaultException(org.a.c response) {
            super(response.b);
        }
    }
}
