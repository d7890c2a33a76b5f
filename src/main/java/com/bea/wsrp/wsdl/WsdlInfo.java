/*
 * Reads WSDL 1.1 documents with DOM and reduces them to a flat list of operations. Each operation
 * holds its port, the body element its input message carries, its SOAP action, and whether its
 * binding mentions MIME. parse loads each document and, recursively, its imports. build then joins
 * messages, port types, bindings and service ports across all loaded documents by qualified name.
 * Lookups scan the list in order, so the first matching port wins. Ports taking body elements
 * outside the WSRP namespaces are marked as extension ports.
 */
package com.bea.wsrp.wsdl;

import com.bea.p13n.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * What a WSDL 1.1 description says about its document/literal operations: for each port, the body
 * element each operation receives and the SOAP action its binding gives it. Imported WSDL documents
 * are read too.
 */
public class WsdlInfo
{
   private static final Debug debug = Debug.getInstance(WsdlInfo.class);
   private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
   private static final String MIME_NS = "http://schemas.xmlsoap.org/wsdl/mime/";
   /** Body elements in other namespaces belong to extensions of WSRP. */
   private static final String WSRP_NS_PREFIX = "urn:oasis:names:tc:wsrp:";

   /** One operation of one port. */
   private static final class Operation
   {
      QName element;
      QName port;
      String soapAction;
      /**
       * Set when the binding operation contains any element in the WSDL MIME namespace.
       */
      boolean mime;
   }

   /**
    * Filled once by build, in port order and then in port-type operation order.
    */
   private final List<Operation> operations = new ArrayList<Operation>();
   /** Ports that take at least one body element outside the WSRP namespaces. */
   private final Set<QName> extensionPorts = new HashSet<QName>();

   private WsdlInfo()
   {
   }

   /**
    * Parses the given WSDL documents and the WSDL documents they import, as one description.
    */
   public static WsdlInfo parse(List<URL> documents) throws IOException
   {
      List<Element> definitions = new ArrayList<Element>();
      Set<String> seen = new HashSet<String>();
      DocumentBuilder builder;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // A document carrying a DOCTYPE fails to parse and surfaces as a SAXException wrapped in
         // IOException.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         builder = factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e)
      {
         // A parser that lacks the feature or cannot be built surfaces as IOException, the only
         // checked exception parse declares.
         throw new IOException(e.getMessage(), e);
      }
      for (URL url : documents)
      {
         load(url, builder, seen, definitions, false);
      }
      WsdlInfo info = new WsdlInfo();
      info.build(definitions);
      return info;
   }

   private static void load(URL url, DocumentBuilder builder, Set<String> seen, List<Element> definitions,
                            boolean imported) throws IOException
   {
      // Keyed by the URL's external form, so a document imported from several places is read once
      // and import cycles stop.
      if (!seen.add(url.toExternalForm()))
         return;
      Element root;
      InputStream in = null;
      try
      {
         in = url.openStream();
         // The URL is passed as the system id so relative references inside the document resolve
         // against it.
         root = builder.parse(in, url.toExternalForm()).getDocumentElement();
      }
      catch (IOException e)
      {
         // An import that cannot be read leaves only its own definitions out.
         if (!imported)
            throw e;
         debug.out("Cannot read imported WSDL " + url, e);
         return;
      }
      catch (SAXException e)
      {
         // Malformed XML fails the whole parse, for imports as well, with the URL in the message.
         throw new IOException(url + ": " + e.getMessage(), e);
      }
      finally
      {
         if (in != null)
            in.close();
      }
      // Each document is added before its imports, so build sees parents first.
      definitions.add(root);
      for (Element importElement : children(root, "import"))
      {
         String location = importElement.getAttribute("location");
         if (location.length() > 0)
            load(new URL(url, location), builder, seen, definitions, true);
      }
   }

   /**
    * Joins messages, port types, bindings and ports into the list of operations.
    */
   private void build(List<Element> definitions)
   {
      // Every map is keyed by a QName of the defining document's targetNamespace and name
      // attribute, so a reference from any loaded document joins by qualified name. A later
      // document overwrites an earlier definition with the same name.
      Map<QName, QName> messageElements = new HashMap<QName, QName>();
      Map<QName, Map<String, QName>> portTypes = new HashMap<QName, Map<String, QName>>();
      Map<QName, QName> bindingTypes = new HashMap<QName, QName>();
      Map<QName, Map<String, String>> bindingActions = new HashMap<QName, Map<String, String>>();
      Map<QName, Set<String>> bindingMime = new HashMap<QName, Set<String>>();
      // LinkedHashMap keeps ports in document order, which fixes the operation order and so which
      // port lookups find first.
      Map<QName, QName> ports = new LinkedHashMap<QName, QName>();

      for (Element root : definitions)
      {
         String tns = root.getAttribute("targetNamespace");
         for (Element message : children(root, "message"))
         {
            // A message's body element is its first part given by element.
            for (Element part : children(message, "part"))
            {
               if (part.hasAttribute("element"))
               {
                  messageElements.put(new QName(tns, message.getAttribute("name")), qname(part, "element"));
                  break;
               }
            }
         }
         for (Element portType : children(root, "portType"))
         {
            Map<String, QName> inputs = new LinkedHashMap<String, QName>();
            for (Element operation : children(portType, "operation"))
            {
               for (Element input : children(operation, "input"))
                  inputs.put(operation.getAttribute("name"), qname(input, "message"));
            }
            portTypes.put(new QName(tns, portType.getAttribute("name")), inputs);
         }
         for (Element binding : children(root, "binding"))
         {
            QName name = new QName(tns, binding.getAttribute("name"));
            Map<String, String> actions = new HashMap<String, String>();
            Set<String> mime = new HashSet<String>();
            for (Element operation : children(binding, "operation"))
            {
               String opName = operation.getAttribute("name");
               for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling())
               {
                  // soap:operation (SOAP 1.1 or 1.2) carries the action.
                  if (n instanceof Element && "operation".equals(n.getLocalName())
                     && !WSDL_NS.equals(n.getNamespaceURI()) && ((Element) n).hasAttribute("soapAction"))
                     actions.put(opName, ((Element) n).getAttribute("soapAction"));
               }
               // Searches all descendants, so a MIME element anywhere under the operation, in its
               // input or its output, marks it.
               if (operation.getElementsByTagNameNS(MIME_NS, "*").getLength() > 0)
                  mime.add(opName);
            }
            bindingTypes.put(name, qname(binding, "type"));
            bindingActions.put(name, actions);
            bindingMime.put(name, mime);
         }
         for (Element service : children(root, "service"))
         {
            for (Element port : children(service, "port"))
               ports.put(new QName(tns, port.getAttribute("name")), qname(port, "binding"));
         }
      }

      for (Map.Entry<QName, QName> port : ports.entrySet())
      {
         QName binding = port.getValue();
         // A port whose binding or port type is not among the loaded documents gives null here and
         // is skipped.
         Map<String, QName> inputs = portTypes.get(bindingTypes.get(binding));
         if (inputs == null)
            continue;
         for (Map.Entry<String, QName> input : inputs.entrySet())
         {
            Operation operation = new Operation();
            // An input message without an element part, as in a type-based message, yields no
            // operation.
            operation.element = messageElements.get(input.getValue());
            if (operation.element == null)
               continue;
            operation.port = port.getKey();
            // Null when the binding's operation carries no soapAction.
            operation.soapAction = bindingActions.get(binding).get(input.getKey());
            operation.mime = bindingMime.get(binding).contains(input.getKey());
            operations.add(operation);
            // An element in "urn:oasis:names:tc:wsrp:v2:types" is standard. Any other namespace,
            // including "", marks the whole port as an extension port.
            if (!operation.element.getNamespaceURI().startsWith(WSRP_NS_PREFIX))
               extensionPorts.add(operation.port);
         }
      }
      if (debug.ON)
         debug.out("Read " + operations.size() + " operations of " + ports.size() + " ports");
   }

   /**
    * Returns the SOAP action of the operation that receives bodyType, or null when no port allowed
    * here receives it.
    *
    * @param bodyType          the body element's name
    * @param extensions        whether extension ports (ports taking non-WSRP body elements) may serve it
    * @param preferExtensions  when both kinds of port receive it, take the extension port's action
    * @param standard          whether standard WSRP ports may serve it
    * @param mimeOnly          only operations whose binding uses MIME attachments
    */
   public String getSoapAction(QName bodyType, boolean extensions, boolean preferExtensions, boolean standard,
                               boolean mimeOnly)
   {
      // One scan remembers the first allowed match of the non-preferred kind and returns at once
      // on the first match of the preferred kind. Example: preferExtensions false, with an allowed
      // extension port listed before a standard one. found takes the extension's action, then the
      // standard match returns its own action.
      String found = null;
      for (Operation operation : operations)
      {
         if (!operation.element.equals(bodyType) || (mimeOnly && !operation.mime))
            continue;
         boolean extension = extensionPorts.contains(operation.port);
         // Skips ports of a kind the caller disallows. With extensions and standard both false,
         // nothing matches and null is returned.
         if (extension ? !extensions : !standard)
            continue;
         if (extension == preferExtensions)
            return operation.soapAction;
         if (found == null)
            found = operation.soapAction;
      }
      return found;
   }

   /**
    * Returns the first port that receives bodyType, or null when no port of the WSDL does.
    */
   public QName getPortName(QName bodyType)
   {
      // With several ports receiving bodyType, the first-declared one is returned. MIME and
      // extension status are not considered.
      for (Operation operation : operations)
      {
         if (operation.element.equals(bodyType))
            return operation.port;
      }
      return null;
   }

   private static List<Element> children(Element parent, String localName)
   {
      List<Element> list = new ArrayList<Element>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         // Only direct children in the WSDL namespace count. Extension elements such as
         // soap:binding are not returned.
         if (n instanceof Element && WSDL_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
            list.add((Element) n);
      }
      return list;
   }

   /**
    * Resolves a prefixed name held in an attribute, e.g. element="types:getMarkup".
    */
   private static QName qname(Element element, String attribute)
   {
      // Without a colon, colon is -1, the null prefix looks up the default namespace, and
      // substring(0) keeps the whole value. "types:getMarkup" with xmlns:types="urn:x" gives
      // {urn:x}getMarkup. An unbound prefix gives namespace "".
      String value = element.getAttribute(attribute).trim();
      int colon = value.indexOf(':');
      String prefix = colon < 0 ? null : value.substring(0, colon);
      String ns = element.lookupNamespaceURI(prefix);
      return new QName(ns == null ? "" : ns, value.substring(colon + 1));
   }
}
