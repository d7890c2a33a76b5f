/*
 * Parses a releaseSessions body once into final fields: the optional registration context, the
 * session IDs and a user context. Unlike the registration context, a user context object is always
 * built, even when the body has no userContext child; its constructor then receives null.
 */
package com.bea.wsrp.bind.markup;

import java.util.List;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.RegistrationContext;
import com.bea.wsrp.bind.UserContext;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.markup.IUserContext;

/**
 * A releaseSessions request: registrationContext (null when absent), the sessionIDs to release
 * and, in WSRP 2.0, userContext.
 */
public class ReleaseSessionsRequest implements IRegistrationContextHolder, IUserContextHolder
{
   private final IMutableRegistrationContext registrationContext;
   private final List<String> sessionIDs;
   private final IUserContext userContext;

   /** @param body a releaseSessions body element */
   public ReleaseSessionsRequest(Element body)
   {
      Element registration = Dom.child(body, "registrationContext");
      // A missing registrationContext yields null, so callers must check it before use.
      registrationContext = registration == null ? null : new RegistrationContext(registration);
      sessionIDs = Dom.texts(body, "sessionIDs");
      userContext = new UserContext(Dom.child(body, "userContext"));
   }

   public IMutableRegistrationContext getRegistrationContext()
   {
      return registrationContext;
   }

   /** @return the session IDs, never null */
   public List<String> getSessionIDs()
   {
      return sessionIDs;
   }

   public IUserContext getUserContext()
   {
      return userContext;
   }
}
