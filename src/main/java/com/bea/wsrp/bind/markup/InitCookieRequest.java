/*
 * Reads the registration and user contexts from an initCookie body; each is found directly or
 * inside extensions.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.RegistrationContext;
import com.bea.wsrp.bind.UserContext;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.markup.IUserContext;

/**
 * An initCookie request: registrationContext (null when absent) and, in WSRP 2.0, userContext.
 */
public class InitCookieRequest implements IRegistrationContextHolder, IUserContextHolder
{
   private final IMutableRegistrationContext registrationContext;
   private final IUserContext userContext;

   /** @param body an initCookie body element */
   public InitCookieRequest(Element body)
   {
      Element registration = Dom.child(body, "registrationContext");
      // An absent registration stays null, as in GetMarkupRequest, so callers must check for it.
      registrationContext = registration == null ? null : new RegistrationContext(registration);
      // A WSRP 1.0 body has no userContext, which still gives a UserContext here, with a null key
      // and isNil true.
      userContext = new UserContext(Dom.child(body, "userContext"));
   }

   public IMutableRegistrationContext getRegistrationContext()
   {
      return registrationContext;
   }

   public IUserContext getUserContext()
   {
      return userContext;
   }
}
