/*
 * Checks that the session id a consumer sends in the runtime context of a markup,
 * blocking-interaction or event request matches the current HTTP session. doFilter pulls the
 * runtime and user contexts out of the three supported request types and hands them to
 * validateSession. A mismatch is rejected only when the user context is nil and the producer
 * configuration requires user properties. The filter keeps no per-request state, and a failed
 * check always surfaces as an exception rather than a false return.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.faults.InconsistentParametersException;
import com.bea.wsrp.faults.InvalidCookieException;
import com.bea.wsrp.faults.InvalidSessionException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.util.HttpUtils;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

/**
 * Validates the sessionID passed in the request by comparing it against the id of the current HttpSession. If they do
 * not match, the user context is nil and user properties are required, an InvalidCookieException is thrown when there
 * is no HttpSession, otherwise an InvalidSessionException.
 * 
 */
public class SessionIdFilter implements HandlerFilter
{
   private static final Debug debug = Debug.getInstance(SessionIdFilter.class);

   private static final ProducerExceptionTextFormatter producerFormatter = new ProducerExceptionTextFormatter();

   /**
    * Upper bound on the consumer-supplied session id; an id of 4097 characters or more is refused
    * before any session lookup.
    */
   private final static int SESSION_ID_MAX_LENGTH = 4096;

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {

      IRuntimeContext runtimeContext = null;
      IUserContext userContext = null;
      if (requestData instanceof GetMarkupRequest)
      {
         runtimeContext = ((GetMarkupRequest) requestData).getRuntimeContext();
         userContext = ((GetMarkupRequest) requestData).getUserContext();
      }
      else if (requestData instanceof PerformBlockingInteractionRequest)
      {
         runtimeContext = ((PerformBlockingInteractionRequest) requestData).getRuntimeContext();
         userContext = ((PerformBlockingInteractionRequest) requestData).getUserContext();
      }
      else if (requestData instanceof HandleEventsRequest)
      {
         runtimeContext = ((HandleEventsRequest) requestData).getRuntimeContext();
         userContext = ((HandleEventsRequest) requestData).getUserContext();
      }
      else
      {
         // Any other request type carries no runtime context to check, so it passes unchanged.
         return true;
      }

      return validateSession(runtimeContext, userContext, request, servletContext);
   }

   private boolean validateSession(IRuntimeContext runtimeContext, IUserContext userContext,
         HttpServletRequest request, ServletContext servletContext) throws InvalidSessionException,
         InconsistentParametersException, InvalidCookieException
   {
      String rcSessionId = runtimeContext.getSessionID();

      // only perform the checks if there is a sessionID present
      boolean valid = false;
      // A null or empty session id means the consumer claims no session, so every check below is
      // skipped.
      if (runtimeContext.getSessionID() != null && rcSessionId.length() > 0)
      {
         if (rcSessionId.length() > SESSION_ID_MAX_LENGTH)
         {
            throw new InconsistentParametersException(producerFormatter.longSessionId(rcSessionId));
         }

         // getSession(false) never creates a session, so a missing session stays null and later
         // selects the cookie fault instead of the session-id fault.
         HttpSession session = request.getSession(false);
         if (session != null)
         {
            String requestSessionId = session.getId();
            valid = HttpUtils.compareSessionIds(requestSessionId, rcSessionId);
         }

         if (!valid)
         {
            // is an anonymous user context not allowed? (checked via the required user properties)
            // if so, check whether a session exists
            ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);
            Map<String, Map<String, String>> requiredUserProperties = producerConfig.getRequiredUserProperties();
            // A mismatch is tolerated whenever the user context is not nil or no user properties
            // are configured as required; only a nil context combined with a non-empty required
            // map is refused.
            if (userContext.isNil() && !requiredUserProperties.isEmpty())
            {
               if (session == null)
               {
                  throw new InvalidCookieException(producerFormatter.invalidCookie());
               }
               else
               {
                  throw new InvalidSessionException(producerFormatter.invalidSessionId(rcSessionId));
               }
            }
         }
      }
      else
      {
         // no sessionID at all is not an error
         valid = true;
      }
      // Always true; the local valid flag only decides whether the required-properties check runs,
      // and rejection leaves only through the exceptions above.
      return true;
   }
}
