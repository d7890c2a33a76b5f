/*
 * Reads the children of a getMarkup body into binding objects, or wraps model objects given
 * directly, and hands them out through the holder interfaces. Each child is found by local name,
 * directly or inside extensions, so WSRP 1.0, 2.0 and extension bodies read alike. Derived
 * requests run the element constructor first and then read their own extra children.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IPortletContextHolder;
import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.PortletContext;
import com.bea.wsrp.bind.RegistrationContext;
import com.bea.wsrp.bind.UserContext;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.model.markup.state.OpaqueState;

/**
 * A getMarkup request (WSRP 1.0 or 2.0): registrationContext, portletContext, runtimeContext,
 * userContext and markupParams. Only the registration context is null when absent.
 */
public class GetMarkupRequest implements IRegistrationContextHolder, IPortletContextHolder, IUserContextHolder
{
   private final IMutableRegistrationContext registrationContext;
   private final IPortletContext portletContext;
   private final IRuntimeContext runtimeContext;
   private final IUserContext userContext;
   private final IMarkupParams markupParams;

   /** @param body a getMarkup (or derived operation) body element */
   public GetMarkupRequest(Element body)
   {
      Element registration = Dom.child(body, "registrationContext");
      // An absent registrationContext stays null so callers can tell it apart; the other four are
      // always constructed.
      registrationContext = registration == null ? null : new RegistrationContext(registration);
      // A missing portletContext or userContext element still yields an object, with a null handle
      // or key, since the Dom lookups accept a null element.
      portletContext = new PortletContext(Dom.child(body, "portletContext"));
      runtimeContext = new RuntimeContext(Dom.child(body, "runtimeContext"));
      userContext = new UserContext(Dom.child(body, "userContext"));
      markupParams = new MarkupParams(Dom.child(body, "markupParams"));
   }

   /**
    * Fields are stored exactly as given, nulls included, without parsing any element.
    */
   public GetMarkupRequest(IMutableRegistrationContext registrationContext, IPortletContext portletContext,
                           IUserContext userContext, IRuntimeContext runtimeContext, IMarkupParams markupParams)
   {
      this.registrationContext = registrationContext;
      this.portletContext = portletContext;
      this.userContext = userContext;
      this.runtimeContext = runtimeContext;
      this.markupParams = markupParams;
   }

   public IMutableRegistrationContext getRegistrationContext()
   {
      return registrationContext;
   }

   public IPortletContext getPortletContext()
   {
      return portletContext;
   }

   public IRuntimeContext getRuntimeContext()
   {
      return runtimeContext;
   }

   public IUserContext getUserContext()
   {
      return userContext;
   }

   public IMarkupParams getMarkupParams()
   {
      return markupParams;
   }

   /** @return a new, empty navigational state */
   public IOpaqueState createOpaqueNavigationalState()
   {
      // Each call returns a new OpaqueState; nothing is stored on the request.
      return new OpaqueState();
   }
}
