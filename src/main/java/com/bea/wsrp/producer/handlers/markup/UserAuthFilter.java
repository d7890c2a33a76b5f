/*
 * Runs two checks in order. First, the anonymous-user rule from ProducerConfig applies to every
 * operation. Then one adapter check is chosen by request type: handleEvents and edit-mode
 * getMarkup or performBlockingInteraction are checked per portlet handle, initCookie and
 * releaseSessions per numeric registration handle. Every other request type or mode is allowed,
 * and a refusal becomes an AccessDeniedException.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.InitCookieRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.markup.ReleaseSessionsRequest;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.auth.AuthorizationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * Checks the requesting user for markup operations: an anonymous user is refused when the
 * producer does not allow anonymous users, and the authorization adapter must allow events,
 * edit-mode requests, initCookie and releaseSessions.
 */
public class UserAuthFilter implements HandlerFilter
{
   private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {
      // Anonymous means the servlet request has no user principal. This test needs no request
      // data, so it runs before the type tests and also covers operations the adapter never sees.
      if (!ProducerConfig.getInstance(servletContext).isAllowAnonymousUsers() && request.getUserPrincipal() == null)
      {
         throw new AccessDeniedException(formatter.anonymousUserNotAllowed(serviceName.getLocalPart()));
      }
      AuthorizationServiceAdapter auth = AuthorizationServiceAdapter.Factory.getAdapter();
      // Stays null for the registration-level checks, which picks the generic not-entitled message
      // below.
      String portletHandle = null;
      // Starts true, so request types and modes without a check pass.
      boolean allowed = true;
      if (requestData instanceof HandleEventsRequest)
      {
         portletHandle = ((HandleEventsRequest) requestData).getPortletContext().getPortletHandle();
         allowed = auth.handleEvents(request, portletHandle);
      }
      else if (requestData instanceof GetMarkupRequest || requestData instanceof PerformBlockingInteractionRequest)
      {
         IMarkupParams params;
         if (requestData instanceof GetMarkupRequest)
         {
            portletHandle = ((GetMarkupRequest) requestData).getPortletContext().getPortletHandle();
            params = ((GetMarkupRequest) requestData).getMarkupParams();
         }
         else
         {
            portletHandle = ((PerformBlockingInteractionRequest) requestData).getPortletContext().getPortletHandle();
            params = ((PerformBlockingInteractionRequest) requestData).getMarkupParams();
         }
         // Only edit mode is checked; view, help or custom modes, or missing markup params, leave
         // allowed true. Putting the constant first means a null mode does not throw.
         if (params != null && PortletDescriptor.WSRP_EDIT_MODE.equals(params.getMode()))
         {
            allowed = auth.editPortlet(request, portletHandle);
         }
      }
      else if (requestData instanceof InitCookieRequest)
      {
         allowed = auth.initCookie(request, getRegistrationHandle(requestData));
      }
      else if (requestData instanceof ReleaseSessionsRequest)
      {
         allowed = auth.releaseSessions(request, getRegistrationHandle(requestData));
      }
      if (!allowed)
      {
         // For example, a refused initCookie has no portlet handle and gets notEntitled, while a
         // refused edit of handle p1 gets accessDenied("portlet", "p1").
         throw new AccessDeniedException(portletHandle == null ? formatter.notEntitled()
               : formatter.accessDenied("portlet", portletHandle));
      }
      return true;
   }

   /** The registration handle as a number, or -1 when there is none or it is not a number. */
   private static int getRegistrationHandle(Object requestData)
   {
      // Callers pass only InitCookieRequest or ReleaseSessionsRequest objects, which this cast
      // expects to hold a registration context.
      IMutableRegistrationContext regContext = ((IRegistrationContextHolder) requestData).getRegistrationContext();
      if (regContext == null || regContext.isNil() || regContext.getRegistrationHandle() == null)
      {
         return -1;
      }
      try
      {
         // For example, "42" gives 42, while "abc" or a number beyond the int range throws and
         // falls back to -1.
         return Integer.parseInt(regContext.getRegistrationHandle());
      }
      catch (NumberFormatException nfe)
      {
         return -1;
      }
   }
}
