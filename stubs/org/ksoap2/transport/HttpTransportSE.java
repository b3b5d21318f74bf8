// Stands in for ksoap2's HttpTransportSE (org.ksoap2, served by no registry): posts a SOAP 1.1 envelope over HTTP and reads the answer.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends envelope.bodyOut with the given extra request headers and puts the answer (a
     * SoapObject, or a SoapFault when the server reports one) into envelope.bodyIn. A null
     * soapAction is sent as an empty SOAPAction.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        // Unlike ksoap2's call, which returns the answer's HTTP headers as a list, this call
        // returns nothing, so the response headers cannot be read.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] body = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
            // This stub always sends the SOAP 1.1 content type, whereas ksoap2 sends
            // application/soap+xml for a SOAP 1.2 envelope.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            InputStream in;
            if (status == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && contentType != null && contentType.contains("xml")) {
                // A SOAP 1.1 server reports a Fault with status 500.
                in = connection.getErrorStream();
            } else {
                throw new HttpResponseException(status);
            }
            try {
                KXmlParser parser = new KXmlParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                envelope.parse(parser);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
