/*
 * Bridges an older SAML perimeter-authentication token into the subject that the rest of the chain
 * uses. In the request phase, handleRequest first reads the subject property from the message
 * context. Only when that property is absent does it take the first SAML 1.0 Assertion from the
 * SOAP header and wrap it with the caller's remote host. It then asserts that identity through
 * AssertIdentityAction, run under the kernel identity. The resulting subject goes back under the
 * same property, where ProducerEntryPoint reads it, and every handler method returns true so the
 * chain continues whether or not authentication succeeds.
 */
package com.bea.wsrp.producer.wsee;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.common.wsee.handlers.BaseHandler;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.security.AssertionHolder;
import com.bea.wsrp.util.DomUtils;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

import weblogic.j2ee.J2EEApplicationService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.services.Authentication;
import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.handler.WLHandler;
import weblogic.wsee.message.WlMessageContext;

/**
 * This handler deals with an incompatibility between the WLS 8.1 and the 9.0
 * perimeter authentication mechanisms.
 *
 * If no 9.x subject has been established for the request, the handler looks for
 * an 8.1 SAML assertion in the SAML 1.0 namespace in the SOAP header.  If one is
 * found, its identity is asserted in the application's security realm (or the
 * default realm) and the resulting authenticated subject is stored in the
 * message context.
 */
public class Producer81CompatHandler extends BaseHandler implements WLHandler
{

   private static final Debug DEBUG = Debug.getInstance(Producer81CompatHandler.class);

   /**
    * Kernel identity, fetched once when the class loads; handleRequest passes it as both subject
    * arguments of runAs so the identity assertion runs as the kernel identity.
    */
   private static final AuthenticatedSubject kernelID =
           (AuthenticatedSubject) AccessController.doPrivileged(
                   PrivilegedActions.getKernelIdentityAction());

   private static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";

   public boolean handleClosure(MessageContext messageContext)
   {
      return true;
   }

   public boolean handleRequest(MessageContext messageContext) throws SOAPFaultException
   {
      // A subject already stored under this property means the caller was authenticated earlier in
      // the chain, so the older header assertion is ignored.
      Object subjectObj = messageContext.getProperty("weblogic.wsee.wss.subject");
      if (subjectObj != null)
      {
         DEBUG.out("Compat: Already have an 9.x assertion, ignoring 8.1 assertion");
      }
      else
      {
         // get the assertion and build the authenticated subject
         SOAPMessageContext soapMsgCtx = (SOAPMessageContext) messageContext;
         // The casts assume the WebLogic servlet transport; the servlet request is used here only
         // to supply the caller's remote host to AssertionHolder.
         HttpServerTransport transport =
                 (HttpServerTransport) ((WlMessageContext) soapMsgCtx).getDispatcher().getConnection().getTransport();
         HttpServletRequest httpRequest = transport.getRequest();
         SOAPMessage soapMsg = soapMsgCtx.getMessage();
         try
         {
            SOAPHeader header = soapMsg.getSOAPHeader();
            if (header != null)
            {
               // Only the first Assertion child in the SAML 1.0 namespace is used; a header
               // without one leaves the request without a subject and the chain still continues.
               Element assert81 = DomUtils.getFirstChildElement(header, SAML_NS, "Assertion");
               if (assert81 != null)
               {
                  AssertionHolder assertion =
                          new AssertionHolder(assert81, httpRequest.getRemoteHost());
                  // Prefer the security realm of the current application; any exception while
                  // obtaining it falls back to the server's default realm name.
                  String realmName = null;
                  try
                  {
                     realmName = J2EEApplicationService.getCurrentApplicationContext().getApplicationSecurityRealmName();
                  }
                  catch (Exception e)
                  {
                     realmName = SecurityServiceManager.getDefaultRealmName();
                  }

                  AssertIdentityAction assertIdentityAction =
                          new AssertIdentityAction(realmName, assertion, "WSRPPerimeterAtnToken");
                  // The result of AssertIdentityAction.run is cast to Subject and converted to an
                  // AuthenticatedSubject before being stored under the property checked above.
                  Subject subject = (Subject) SecurityServiceManager.runAs(kernelID, kernelID,
                                                                           assertIdentityAction);
                  messageContext.setProperty("weblogic.wsee.wss.subject",
                                             AuthenticatedSubject.getFromSubject(subject));
               }
            }
         }
         catch (SOAPException e)
         {
            // Header access errors are logged and swallowed; the request proceeds without a
            // subject.
            DEBUG.out("Unable to get 8.1 Assertion", e);
            ProducerLogger.logUnableToAuthenticate81CompatSaml(e);
         }
         catch (PrivilegedActionException e)
         {
            // Failures surfacing from runAs as PrivilegedActionException, such as the
            // OperationFailedException raised in run, are logged without the exception and the
            // request proceeds unauthenticated.
            DEBUG.out("Unable to assert identity", e);
            ProducerLogger.logUnableToAuthenticate81CompatSamlNoException();
         }
      }
      return true;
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

   /**
    * Privileged action that asserts the wrapped assertion object as a token of the given type in
    * the named realm.
    */
   private static final class AssertIdentityAction implements PrivilegedExceptionAction
   {

      private String realmName = null;
      private Object assertion = null;
      private String tokeyType = null;

      AssertIdentityAction(String realmName, Object assertion, String tokenType)
      {
         this.realmName = realmName;
         this.assertion = assertion;
         this.tokeyType = tokenType;
      }

      /**
       * Returns whatever Authentication.assertIdentity returns; a LoginException is rethrown as
       * OperationFailedException carrying the same message, with the LoginException kept as its
       * cause.
       */
      public Object run() throws Exception
      {
         try
         {
            return Authentication.assertIdentity(realmName, tokeyType, assertion);
         } catch (LoginException le)
         {
            DEBUG.out(le);
            OperationFailedException oe = new OperationFailedException(le.getMessage());
            oe.initCause(le);
            throw oe;
         }
      }
   }
}
