/*
 * Static DOM helpers used by the property, management and registration bindings. They find the
 * first element child, write base64 or localized-string children and declare namespace prefixes,
 * and the class also holds the schema-instance and schema namespace URIs.
 */
package com.bea.wsrp.bind.property;

import com.bea.wsrp.bind.Dom;

import java.util.Base64;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers of the management, registration and property bindings that {@link Dom} lacks.
 */
public final class Xml
{
    public static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    public static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    private Xml()
    {
    }

    /** The first element child, or null. */
    public static Element firstChild(Element parent)
    {
        Node n = parent.getFirstChild();
        // Text, comment and other non-element nodes are skipped; the result is null when the
        // parent has no element child.
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    /** Appends a child holding base64 content; nothing when bytes is null. */
    public static Element add(Element parent, String localName, byte[] bytes)
    {
        // Returns null and appends nothing for null bytes, so callers can pass optional data
        // directly; an empty array gives an empty element.
        return bytes == null ? null : Dom.add(parent, localName, Base64.getEncoder().encodeToString(bytes));
    }

    /** Appends a LocalizedString element (xml:lang, default "en", and value). */
    public static Element addLocalized(Element parent, String localName, String text, String lang)
    {
        Element child = Dom.add(parent, localName);
        // A null language is written as en and a null text as an empty value, so both the
        // attribute and the value child are always present.
        child.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", lang == null ? "en" : lang);
        Dom.add(child, "value", text == null ? "" : text);
        return child;
    }

    /** Declares a namespace prefix on the element. */
    public static void declare(Element e, String prefix, String uri)
    {
        // The declaration is an attribute in the xmlns namespace; declaring the same prefix again
        // on that element replaces its URI.
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, uri);
    }
}
