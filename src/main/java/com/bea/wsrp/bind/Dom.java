/*
 * Reads and writes WSRP binding XML over the W3C DOM, so binding classes never walk nodes
 * themselves. Reads match children by local name only and fall back to extensions children for
 * single values. They return null or an empty list for a null or missing element, so callers can
 * chain lookups without null checks. Writes append new elements in the parent's own namespace and
 * prefix, except extension elements, which go inside a new extensions child under the extension
 * namespace.
 */
package com.bea.wsrp.bind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.bea.wsrp.util.Constants;

/**
 * DOM helpers of the WSRP bindings. Children are read by local name whatever their namespace
 * (WSRP 1.0, 2.0 or extension types); extension values are also looked for inside the
 * {@code extensions} children. Written elements take the namespace and prefix of their parent.
 */
public final class Dom
{
   /** Prefix used for elements of the extension types namespace. */
   public static final String EXT_PREFIX = "wlp-v1";

   private Dom()
   {
   }

   /** @return true if the element is in the WSRP 2.0 types namespace */
   public static boolean isV2(Element element)
   {
      // A null namespace URI, as on a non-namespace-aware DOM, compares unequal and so reads as
      // not WSRP 2.0.
      return Constants.Namespaces.WSRP_V2_TYPES.equals(element.getNamespaceURI());
   }

   /** @return the direct children with the local name, in document order */
   public static List<Element> children(Element parent, String localName)
   {
      // A null parent gives an empty list, so a lookup on an absent element finds nothing instead
      // of failing.
      List<Element> list = new ArrayList<Element>();
      if (parent != null)
         for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && localName.equals(localName(node)))
               list.add((Element) node);
      return list;
   }

   /** @return the first child with the local name, else the first such child of an extensions child, or null */
   public static Element child(Element parent, String localName)
   {
      // Direct children win: with both parent/foo and parent/extensions/foo present, the direct
      // foo is returned.
      List<Element> list = children(parent, localName);
      if (!list.isEmpty())
         return list.get(0);
      // Extensions children are searched in document order, and the first one holding a match
      // decides.
      for (Element extensions : children(parent, "extensions"))
      {
         list = children(extensions, localName);
         if (!list.isEmpty())
            return list.get(0);
      }
      return null;
   }

   /** @return the trimmed text of the element, or null for a null element */
   public static String text(Element element)
   {
      // getTextContent joins the text of all descendants, so nested children yield their text run
      // together, trimmed only at the ends.
      return element == null ? null : element.getTextContent().trim();
   }

   /** @return the trimmed text of the named child, or null */
   public static String text(Element parent, String localName)
   {
      return text(child(parent, localName));
   }

   /** @return the trimmed texts of the direct children with the local name */
   public static List<String> texts(Element parent, String localName)
   {
      List<String> list = new ArrayList<String>();
      for (Element element : children(parent, localName))
         list.add(text(element));
      return list;
   }

   /** @return true if the named child reads "true" or "1" */
   public static boolean bool(Element parent, String localName)
   {
      String text = text(parent, localName);
      // The match is exact after trimming: "TRUE" or "yes" read as false, and so does an absent
      // child.
      return "true".equals(text) || "1".equals(text);
   }

   /** @return true if the element is absent or marked xsi:nil */
   public static boolean isNil(Element element)
   {
      // Only the literal attribute value "true" marks nil here; xsi:nil="1" does not.
      return element == null
         || "true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
   }

   /** @return the QName the element's text names, its prefix resolved in scope */
   public static QName qname(Element element)
   {
      String text = text(element);
      // An absent or blank element names nothing, so null is returned rather than a QName with an
      // empty local part.
      if (text == null || text.length() == 0)
         return null;
      int colon = text.indexOf(':');
      // Example: "ns1:foo" splits at the first colon into prefix ns1 and local part foo; plain
      // "foo" gives colon -1, a null prefix, and substring(0), the whole text.
      String prefix = colon < 0 ? null : text.substring(0, colon);
      // A null prefix looks up the default namespace in scope; an unbound prefix gives null, which
      // is stored as the empty namespace.
      String ns = element.lookupNamespaceURI(prefix);
      return new QName(ns == null ? "" : ns, text.substring(colon + 1), prefix == null ? "" : prefix);
   }

   /** Appends an empty child in the parent's namespace, with the parent's prefix. */
   public static Element add(Element parent, String localName)
   {
      String prefix = parent.getPrefix();
      // An unprefixed parent yields an unprefixed child, which then takes the default namespace in
      // scope rather than declaring one.
      Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(),
         prefix == null || prefix.length() == 0 ? localName : prefix + ':' + localName);
      parent.appendChild(child);
      return child;
   }

   /** Appends a child holding the text; nothing for null text. @return the child or null */
   public static Element add(Element parent, String localName, String text)
   {
      if (text == null)
         return null;
      Element child = add(parent, localName);
      child.setTextContent(text);
      return child;
   }

   /** Appends a child whose text is the QName, declaring its namespace on the child. */
   public static Element add(Element parent, String localName, QName name)
   {
      if (name == null)
         return null;
      Element child = add(parent, localName);
      // A QName without a prefix is written with prefix n, so {urn:x}foo becomes the text n:foo.
      String prefix = name.getPrefix().length() == 0 ? "n" : name.getPrefix();
      if (name.getNamespaceURI().length() > 0)
      {
         // Declaring the prefix on the child itself keeps the prefix in the text resolvable from
         // that element.
         child.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, name.getNamespaceURI());
         child.setTextContent(prefix + ':' + name.getLocalPart());
      }
      else
         child.setTextContent(name.getLocalPart());
      return child;
   }

   /** Appends an extensions child holding one element of the extension namespace with the text. */
   public static Element addExtension(Element parent, String localName, String text)
   {
      // Each call appends its own extensions child, so two extensions give two extensions elements
      // rather than sharing one.
      Element extension = parent.getOwnerDocument().createElementNS(Constants.Namespaces.EXT_V1_TYPES,
         EXT_PREFIX + ':' + localName);
      extension.setTextContent(text);
      add(parent, "extensions").appendChild(extension);
      return extension;
   }

   /** Appends the object, Java-serialized and base64-encoded, as an extension. */
   public static void addObject(Element parent, String localName, Serializable value)
   {
      if (value == null)
         return;
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(value);
         // Closing the stream before toByteArray flushes its buffered output, so the encoded bytes
         // hold the whole object.
         out.close();
         addExtension(parent, localName, Base64.getEncoder().encodeToString(bytes.toByteArray()));
      }
      catch (IOException e)
      {
         // Serialization failures, such as a value holding a non-serializable field, reach the
         // caller as IllegalArgumentException.
         throw new IllegalArgumentException(e.getMessage(), e);
      }
   }

   /** @return the object an extension written by {@link #addObject} holds, or null if absent or unreadable */
   public static Serializable readObject(Element parent, String localName)
   {
      byte[] bytes = base64(text(parent, localName));
      if (bytes == null)
         return null;
      try
      {
         return (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /** @return the decoded bytes, or null for null text */
   public static byte[] base64(String text)
   {
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
      // line-wrapped text still decodes.
      return text == null ? null : Base64.getMimeDecoder().decode(text);
   }

   private static String localName(Node node)
   {
      // Nodes built without namespace awareness have no local name, so the full node name, prefix
      // included, is compared instead.
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }
}
