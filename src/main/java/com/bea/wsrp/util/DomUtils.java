/*
 * Builds WSRP elements and attributes on a DOM. Children default to the parent's namespace and
 * prefix, and a namespace declaration is added only where the prefix is not already bound. It also
 * maps namespaces to the prefixes this producer writes and tells 1.0 elements from 2.0 ones.
 */
package com.bea.wsrp.util;

import java.lang.reflect.Array;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for writing WSRP elements: children in the parent's namespace, attributes, text
 * and localized strings.
 */
public final class DomUtils
{
    /**
     * The fixed namespace of the xml prefix, used for xml:lang.
     */
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /**
     * The namespace that namespace declaration attributes such as xmlns:wsrp must be set in.
     */
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private DomUtils()
    {
    }

    /** Appends a child element in the parent's namespace and with its prefix. */
    public static Element addChildElement(Element parent, String localName)
    {
        // A parent with no prefix gives an unprefixed child in the same namespace.
        return addChildElement(parent, localName, parent.getPrefix(), parent.getNamespaceURI());
    }

    /** Appends a child element {ns}localName, declaring the prefix on it when not in scope. */
    public static Element addChildElement(Element parent, String localName, String prefix, String ns)
    {
        // For example, prefix "wsrp" and localName "value" give "wsrp:value"; a null or empty
        // prefix gives plain "value".
        String qName = prefix == null || prefix.length() == 0 ? localName : prefix + ':' + localName;
        Element child = parent.getOwnerDocument().createElementNS(ns, qName);
        parent.appendChild(child);
        // The check runs after appendChild, so the lookup sees the ancestors' declarations. If the
        // parent already binds the prefix to ns, nothing is added; a null ns never gets a
        // declaration.
        if (ns != null && !ns.equals(child.lookupNamespaceURI(child.getPrefix())))
            child.setAttributeNS(XMLNS_NS, child.getPrefix() == null ? "xmlns" : "xmlns:" + prefix, ns);
        return child;
    }

    /** Appends a child element in the parent's namespace holding the text. */
    public static Element addChildElementWithTextValue(Element parent, String localName, String value)
    {
        Element child = addChildElement(parent, localName);
        addTextNode(child, value);
        return child;
    }

    /** Appends an "extensions" child element in the parent's namespace. */
    public static Element addExtensionsElement(Element parent)
    {
        return addChildElement(parent, "extensions");
    }

    /** Appends a text node; null adds nothing. */
    public static void addTextNode(Element element, String text)
    {
        if (text != null)
            element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    /**
     * Sets an unqualified attribute; arrays and collections become space-separated lists, other
     * values their string form. null sets nothing.
     */
    public static void addAttribute(Element element, String name, Object value)
    {
        if (value != null)
            element.setAttributeNS(null, name, toText(value));
    }

    /** Sets an attribute {ns}localName with the prefix; null sets nothing. */
    public static void addAttribute(Element element, String ns, String prefix, String localName, String value)
    {
        if (value != null)
            element.setAttributeNS(ns, prefix + ':' + localName, value);
    }

    /** Writes a WSRP LocalizedString: the xml:lang attribute (if lang is set) and a value child. */
    public static void setLocalizedText(Element element, String lang, String value)
    {
        addAttribute(element, XML_NS, "xml", "lang", lang);
        // A null lang writes no attribute; a null value still appends an empty value element.
        addChildElementWithTextValue(element, "value", value);
    }

    /** The first child element {ns}localName, or null. */
    public static Element getFirstChildElement(Element parent, String ns, String localName)
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && localName.equals(node.getLocalName())
                && (ns == null ? node.getNamespaceURI() == null : ns.equals(node.getNamespaceURI())))
                return (Element) node;
        }
        return null;
    }

    /** The prefix this producer writes for a namespace. */
    public static String getPrefixForNamespace(String ns)
    {
        if (Constants.Namespaces.WSRP_V1_TYPES.equals(ns) || Constants.Namespaces.WSRP_V2_TYPES.equals(ns))
            return "wsrp";
        if (Constants.Namespaces.EXT_V1_TYPES.equals(ns))
            return "wlp-v1";
        if (Constants.Namespaces.EXT_V11_TYPES.equals(ns))
            return "wlp-v11";
        // Any namespace not listed, including null, gets the generic "ns".
        return "ns";
    }

    /** True unless the element is in the WSRP 2.0 types namespace (the extensions build on 1.0). */
    public static boolean isV1(Element element)
    {
        // Elements with no namespace also count as v1.
        return !Constants.Namespaces.WSRP_V2_TYPES.equals(element.getNamespaceURI());
    }

    private static String toText(Object value)
    {
        // A Collection is turned into an array so both go through the same loop.
        if (value instanceof Collection)
            value = ((Collection<?>) value).toArray();
        if (!value.getClass().isArray())
            return value.toString();
        StringBuilder sb = new StringBuilder();
        // Array.get boxes primitives, so int[] {1, 2} gives "1 2" and an empty array or collection
        // gives "".
        for (int i = 0; i < Array.getLength(value); i++)
            sb.append(i == 0 ? "" : " ").append(Array.get(value, i));
        return sb.toString();
    }
}
