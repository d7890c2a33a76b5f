/*
 * Reroutes one kind of request arriving at the WSRP v1 base port to the extension service port,
 * and patches its payload. handleRequest checks the dispatcher's current port and inspects the
 * first element of the SOAP body. For a handleEvents element in the extension types namespace, it
 * swaps the dispatcher's port for the static wlpWsrpExtService port that
 * ProducerDeploymentListener.process records at deployment. It then uses findElementNS to locate
 * runtimeContext and, when that lacks a portletInstanceKey, copies the namespacePrefix text into a
 * new one; matches and equals are null-tolerant comparison helpers, and every handler method
 * returns true.
 */
package com.bea.wsrp.producer.wsee;

import com.bea.wsrp.common.wsee.handlers.BaseHandler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.wsee.handler.WLHandler;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.util.SaajUtil;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.dispatch.Dispatcher;
import weblogic.wsee.wsdl.WsdlPort;

/**
 * This handler redirects handleEvents requests in the urn:bea:wsrp:ext:v1:types
 * namespace that arrive at the WSRP v1 base service port to the extension service
 * port.  If the request's runtimeContext has no portletInstanceKey, one is added
 * with the value of its namespacePrefix.
 */
public class Producer81ExtMarkupRedirectHandler extends BaseHandler
        implements WLHandler
{

   /**
    * Shared by every instance; written by ProducerDeploymentListener.process when the service has
    * a WLP_WSRP_Ext_Service port and read on each redirected request.
    */
   static WsPort wlpWsrpExtService;

   public Producer81ExtMarkupRedirectHandler()
   {
   }

   public boolean handleClosure(MessageContext messageContext)
   {
      return true;
   }

   public boolean handleRequest(MessageContext messageContext)
           throws SOAPFaultException
   {
      // Only SOAP message contexts are examined; any other context passes through untouched.
      if (messageContext instanceof SoapMessageContext)
      {
         WlMessageContext wlMessageContext =
                 WlMessageContext.narrow(messageContext);
         Dispatcher dispatcher = wlMessageContext.getDispatcher();
         WsPort wsPort = dispatcher.getWsPort();
         WsdlPort wsdlPort = wsPort.getWsdlPort();
         // The port is identified by its WSDL port QName, so requests to any other port, including
         // the extension port itself, are never rewritten.
         if (matches(wsdlPort.getName(),
                     "urn:oasis:names:tc:wsrp:v1:wsdl",
                     "WSRPBaseService"))
         {
            // A SOAPException while reading the envelope or body is swallowed, leaving the request
            // on its original port.
            try
            {
               SOAPMessageContext soapContext =
                       (SOAPMessageContext) messageContext;
               SOAPMessage soapMessage = soapContext.getMessage();
               SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
               SOAPBody body = envelope.getBody();
               // Only the first child of the body, the operation element, decides whether to
               // redirect.
               SOAPElement element = SaajUtil.getFirstChild(body);
               String localName = element.getLocalName();
               String namespaceUri = element.getNamespaceURI();
               if (equals("handleEvents", localName)
                       && equals("urn:bea:wsrp:ext:v1:types", namespaceUri))
               {
                  // dispatch the call to the extension service port
                  dispatcher.setWsPort(wlpWsrpExtService);

                  // make sure the runtime context carries a portlet instance key
                  Document document = element.getOwnerDocument();
                  // Looks only among the direct children of the operation element.
                  Element runtimeContext =
                          findElementNS(element, "urn:bea:wsrp:ext:v1:types",
                                        "runtimeContext");
                  Element portletInstanceKey = null;
                  if (runtimeContext != null)
                  {
                     // if we've already got an instance key, leave
                     portletInstanceKey =
                             findElementNS(runtimeContext,
                                           "urn:oasis:names:tc:wsrp:v1:types",
                                           "portletInstanceKey");
                     if (portletInstanceKey == null)
                     {
                        // convert to instance key
                        Element namespacePrefix =
                                findElementNS(runtimeContext,
                                              "urn:oasis:names:tc:wsrp:v1:types",
                                              "namespacePrefix");
                        // The new key takes the value of namespacePrefix's first child node; for
                        // example a namespacePrefix holding p1_ gains a preceding sibling
                        // portletInstanceKey also holding p1_. An empty namespacePrefix element
                        // adds nothing.
                        if (namespacePrefix != null && namespacePrefix.getFirstChild() != null)
                        {
                           portletInstanceKey =
                                   document.createElementNS("urn:oasis:names:tc:wsrp:v1:types",
                                                            "portletInstanceKey");
                           portletInstanceKey.appendChild(document.createTextNode(namespacePrefix.getFirstChild().getNodeValue()));
                           runtimeContext.insertBefore(portletInstanceKey,
                                                       namespacePrefix);
                        }
                     }
                  }
               }
            }
            catch (SOAPException e)
            {  // pass through
            }
         }
      }
      return true;
   }

   /**
    * Returns the first direct child element whose namespace URI and local name both match, or null
    * when none does; deeper descendants are not searched.
    */
   private static Element findElementNS(Element parent,
                                        String namespaceUri,
                                        String localPart)
   {
      Element element = null;
      NodeList children = parent.getChildNodes();
      if (children != null)
      {
         for (int i = 0; i < children.getLength(); ++i)
         {
            Node candidate = children.item(i);
            if (candidate instanceof Element)
            {
               if (equals(namespaceUri,
                          ((Element) candidate).getNamespaceURI())
                       && equals(localPart,
                                 ((Element) candidate).getLocalName()))
               {
                  element = (Element) candidate;
                  break;
               }
            }
         }
      }
      return element;
   }

   /**
    * A null QName never matches; otherwise both namespace URI and local part must be equal.
    */
   private static final boolean matches(QName name,
                                        String namespaceUri,
                                        String localPart)
   {
      boolean matches;
      if (name == null)
      {
         matches = false;
      }
      else
      {
         matches = equals(name.getNamespaceURI(), namespaceUri)
                 && equals(name.getLocalPart(), localPart);
      }
      return matches;
   }

   /**
    * Null-tolerant equality: the same reference, including two nulls, is equal; when only lhs is
    * null the comparison is delegated to rhs.equals(null).
    */
   private static final boolean equals(Object lhs, Object rhs)
   {
      boolean equals;
      if (lhs == rhs)
      {
         equals = true;
      }
      else if (lhs == null)
      {
         equals = rhs.equals(lhs);
      }
      else
      {
         equals = lhs.equals(rhs);
      }
      return equals;
   }

   public boolean handleResponse(MessageContext messageContext)
   {
      return true;  // continue processing response through chain
   }

   public boolean handleFault(MessageContext messageContext)
   {
      return true;  // continue processing response through chain
   }

   public QName[] getHeaders()
   {
      return new QName[0];
   }
}
