/*
 * Runs the WSRP producer itself; ProducerDeploymentListener appends it to each port's chain.
 * Request processing passes straight through. In the response phase, handleResponse wraps and
 * validates the incoming SOAP message, then hands it to ProducerEndPoint with the servlet request,
 * response and any authenticated subject. It validates the result and installs it as the context's
 * message. A MessageException becomes an OperationFailed SOAP fault qualified by the request's
 * namespace.
 */
package com.bea.wsrp.producer.wsee;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.common.wsee.handlers.BaseHandler;
import com.bea.wsrp.producer.container.ProducerEndPoint;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.transport.soap.MessageFactory;
import com.bea.wsrp.transport.soap.saaj.SaajMessageImpl;
import com.bea.wsrp.util.DomUtils;
import com.bea.wsrp.util.ServerAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPMessage;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.handler.WLHandler;
import weblogic.wsee.message.WlMessageContext;

public class ProducerEntryPoint extends BaseHandler implements WLHandler
{
   private static final Debug debug = Debug.getInstance(ProducerEntryPoint.class);

   public boolean handleClosure(MessageContext messageContext)
   {
      return true;
   }

   public boolean handleRequest(MessageContext messageContext) throws SOAPFaultException
   {
      return true;  // continue processing request through chain
   }

   public boolean handleResponse(MessageContext messageContext)
   {
      SOAPMessageContext soapMessageContext =
              (SOAPMessageContext) messageContext;
      MessageFactory messageFactory = MessageFactory.getInstance();
      Message requestMessage =
              messageFactory.createSoapMessage(soapMessageContext.getMessage());
      try
      {
         // The response starts empty and is filled in by processNow.
         Message responseMessage = messageFactory.createSoapMessage();

         // validate the request message
         ServerAdapter.validate(requestMessage);

         // Both servlet objects come from the WebLogic servlet transport behind the dispatcher.
         HttpServletRequest httpRequest =
                 ((HttpServerTransport) ((WlMessageContext) soapMessageContext).getDispatcher().
                         getConnection().getTransport()).getRequest();
         HttpServletResponse httpResponse =
                 ((HttpServerTransport) ((WlMessageContext) soapMessageContext).getDispatcher().
                         getConnection().getTransport()).getResponse();
         AuthenticatedSubject subject = null;
         // Producer81CompatHandler stores its asserted subject under this property; anything other
         // than an AuthenticatedSubject, including null, leaves subject null.
         Object subjectObj =
                 messageContext.getProperty("weblogic.wsee.wss.subject");
         if (subjectObj instanceof AuthenticatedSubject)
         {
            subject = (AuthenticatedSubject) subjectObj;
         }
         ProducerEndPoint.getInstance().processNow(requestMessage, httpRequest,
                                                   httpResponse, subject,
                                                   responseMessage);

         // validate the response message
         ServerAdapter.validate(responseMessage);

         // The cast assumes MessageFactory creates SAAJ-backed messages.
         SOAPMessage soapMessage =
                 ((SaajMessageImpl) responseMessage).getSaajMessage();
         soapMessageContext.setMessage(soapMessage);
      }
      catch (MessageException me)
      {
         debug.out(me);
         // The fault defaults to the v1 types namespace and is replaced by the request body's type
         // namespace when that can be read, so a request in another WSRP namespace gets
         // OperationFailed in its own namespace.
         String namespaceUri = "urn:oasis:names:tc:wsrp:v1:types";
         try
         {
            namespaceUri =
                    requestMessage.getSoapPart().getBodyType().getNamespaceURI();
         }
         catch (MessageException me1)
         {
            debug.out(me1);
            // swallow
         }
         QName faultCode = new QName(namespaceUri,
                                     "OperationFailed",
                                     DomUtils.getPrefixForNamespace(namespaceUri));
         // The original exception's localized message becomes the fault string, and the exception
         // itself is passed along with it.
         throwSoapFault(faultCode, me.getLocalizedMessage(), me);
      }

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
