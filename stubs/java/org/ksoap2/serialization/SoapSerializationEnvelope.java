/*
 * Stands in for kSOAP2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by
 * Maven Central). Writes the request envelope (SOAP 1.1/1.2; .NET "document/literal" style when
 * dotNet is set, otherwise RPC/encoded with xsi types) and parses the answer envelope into
 * SoapObject / SoapPrimitive trees (bodyIn, headerIn), or a SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** .NET web service style: parameters are plain elements in the method's namespace, no type attributes */
    public boolean dotNet;

    /** Whether to add xsi:type attributes to parameters (RPC style only) */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    // ------------------------------------------------------------------ write

    /**
     * Serialised request envelope, UTF-8
     */
    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(enc).append("\" xmlns:v=\"").append(env).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        if (bodyOut instanceof SoapObject) {
            writeBodyObject(sb, (SoapObject) bodyOut);
        } else if (bodyOut != null) {
            throw new IllegalArgumentException("bodyOut must be a SoapObject");
        }
        sb.append("</v:Body>");
        sb.append("</v:Envelope>");
        return sb.toString().getBytes(UTF8);
    }

    private void writeBodyObject(StringBuilder sb, SoapObject obj) {
        if (dotNet) {
            sb.append('<').append(obj.getName()).append(" xmlns=\"").append(escape(nz(obj.getNamespace())))
                    .append("\">");
            writeProperties(sb, obj, nz(obj.getNamespace()));
            sb.append("</").append(obj.getName()).append('>');
        } else {
            sb.append("<n0:").append(obj.getName()).append(" id=\"o0\" c:root=\"1\" xmlns:n0=\"")
                    .append(escape(nz(obj.getNamespace()))).append("\">");
            writeProperties(sb, obj, null);
            sb.append("</n0:").append(obj.getName()).append('>');
        }
    }

    private void writeProperties(StringBuilder sb, SoapObject obj, String defaultNamespace) {
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            PropertyInfo info = obj.getPropertyInfo(i);
            if ((info.getFlags() & PropertyInfo.TRANSIENT) != 0) {
                continue;
            }
            writeProperty(sb, info, defaultNamespace);
        }
    }

    private void writeProperty(StringBuilder sb, PropertyInfo info, String defaultNamespace) {
        String name = info.getName();
        String ns = info.getNamespace();
        Object value = info.getValue();
        sb.append('<').append(name);
        if (ns != null && ns.length() > 0 && !ns.equals(defaultNamespace)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        if (value instanceof SoapObject) {
            SoapObject child = (SoapObject) value;
            sb.append('>');
            writeProperties(sb, child, dotNet ? (ns != null && ns.length() > 0 ? ns : defaultNamespace) : null);
            sb.append("</").append(name).append('>');
            return;
        }
        if (!dotNet && !implicitTypes) {
            sb.append(" i:type=\"d:").append(xsdType(value)).append('"');
        }
        sb.append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "int";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Double) {
            return "double";
        }
        if (value instanceof Float) {
            return "float";
        }
        return "string";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ parse

    /**
     * Parses an answer envelope into bodyIn / headerIn. A Fault body is stored in bodyIn and thrown.
     */
    public void parseResponse(byte[] data) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("invalid SOAP answer: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        if (envelope == null || !"Envelope".equals(localName(envelope))) {
            throw new IOException("invalid SOAP answer: no Envelope");
        }
        headerIn = null;
        bodyIn = null;
        for (Element part : childElements(envelope)) {
            if ("Header".equals(localName(part))) {
                List<Element> headers = childElements(part);
                headerIn = headers.toArray(new Element[headers.size()]);
            } else if ("Body".equals(localName(part))) {
                List<Element> children = childElements(part);
                if (children.isEmpty()) {
                    bodyIn = new SoapObject(null, "Body");
                    continue;
                }
                Element first = children.get(0);
                if ("Fault".equals(localName(first))) {
                    SoapFault fault = parseFault(first);
                    bodyIn = fault;
                    throw fault;
                }
                bodyIn = toSoapObject(first);
            }
        }
        if (bodyIn == null) {
            throw new IOException("invalid SOAP answer: no Body");
        }
    }

    private static SoapFault parseFault(Element fault) {
        String code = null;
        String string = null;
        String actor = null;
        for (Element e : childElements(fault)) {
            String n = localName(e);
            if ("faultcode".equals(n) || "Code".equals(n)) {
                code = e.getTextContent().trim();
            } else if ("faultstring".equals(n) || "Reason".equals(n)) {
                string = e.getTextContent().trim();
            } else if ("faultactor".equals(n) || "Role".equals(n)) {
                actor = e.getTextContent().trim();
            }
        }
        return new SoapFault(code, string, actor);
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject obj = new SoapObject(element.getNamespaceURI(), localName(element));
        for (Element child : childElements(element)) {
            PropertyInfo info = new PropertyInfo();
            info.name = localName(child);
            info.namespace = child.getNamespaceURI();
            String nil = child.getAttributeNS(XSI, "nil");
            if ("true".equals(nil)) {
                info.value = null;
            } else if (childElements(child).isEmpty()) {
                info.type = PropertyInfo.STRING_CLASS;
                info.value = new SoapPrimitive(child.getNamespaceURI(), info.name, child.getTextContent());
            } else {
                info.type = SoapObject.class;
                info.value = toSoapObject(child);
            }
            obj.addProperty(info);
        }
        return obj;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> out = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String localName(Node n) {
        String local = n.getLocalName();
        if (local != null) {
            return local;
        }
        String name = n.getNodeName();
        int idx = name.indexOf(':');
        return idx >= 0 ? name.substring(idx + 1) : name;
    }
}
