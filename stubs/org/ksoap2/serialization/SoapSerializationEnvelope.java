// Stands in for ksoap2's SoapSerializationEnvelope (org.ksoap2, served by no registry): writes and reads a SOAP 1.1 envelope with kxml2.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The answer: a SoapObject for the first element of the Body, or a SoapFault. */
    public Object bodyIn;
    /** The request: a SoapObject written as the Body. */
    public Object bodyOut;
    /** Elements written into the Header. */
    public Element[] headerOut;
    /** When true, no xsi:type attributes are written. */
    public boolean implicitTypes;

    private boolean addAdornments = true;

    /** version is the SOAP version number of ksoap2; only SOAP 1.1 (110) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    /** When false, the Body element gets no id and root attributes. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("c", ENC);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element header : headerOut) {
                header.write(writer);
            }
        }
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        SoapObject body = (SoapObject) bodyOut;
        writer.startTag(body.getNamespace(), body.getName());
        if (addAdornments) {
            writer.attribute(null, "id", "o0");
            writer.attribute(ENC, "root", "1");
        }
        writeChildren(writer, body);
        writer.endTag(body.getNamespace(), body.getName());
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    private void writeChildren(XmlSerializer writer, SoapObject object) throws IOException {
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < object.getPropertyCount(); i++) {
            object.getPropertyInfo(i, info);
            String namespace = info.namespace == null ? "" : info.namespace;
            writer.startTag(namespace, info.name);
            if (info.value instanceof SoapObject) {
                writeChildren(writer, (SoapObject) info.value);
            } else if (info.value == null) {
                writer.attribute(XSI, "null", "true");
            } else {
                if (!implicitTypes) {
                    writer.attribute(XSI, "type", "d:" + xsdType(info.value));
                }
                writer.text(info.value.toString());
            }
            writer.endTag(namespace, info.name);
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    /** Reads the envelope from a namespace-aware parser that stands before it. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            SoapFault.skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                bodyIn = read(parser);
            }
        }
    }

    /**
     * Reads the element the parser stands on: null when marked nil, a SoapPrimitive when it holds
     * only text, else a SoapObject with its child elements as properties.
     */
    private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        if ("true".equals(parser.getAttributeValue(XSI, "nil")) || "true".equals(parser.getAttributeValue(XSI, "null"))) {
            SoapFault.skip(parser);
            return null;
        }
        StringBuilder text = new StringBuilder();
        SoapObject object = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo info = new PropertyInfo();
                info.setName(parser.getName());
                info.setNamespace(parser.getNamespace());
                info.setValue(read(parser));
                object.addProperty(info);
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        return text.length() > 0 ? new SoapPrimitive(text.toString()) : new SoapObject(namespace, name);
    }
}
