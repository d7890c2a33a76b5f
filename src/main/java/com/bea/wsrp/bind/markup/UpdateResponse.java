/*
 * Builds an updateResponse for a blocking interaction. The caller creates or sets the session,
 * portlet, markup and navigational contexts and adds events, then writeTo serializes whatever was
 * provided. Contexts are held as interfaces but cast to IMarshallable when written, so anything
 * passed to a setter must implement it too. Navigational state is written in the v1 or v2 form
 * according to the parent's version, and all events share one extensions element.
 */
package com.bea.wsrp.bind.markup;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.PortletContext;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IMarkupContext;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.ISessionContext;
import com.bea.wsrp.model.markup.IUpdateResponse;
import com.bea.wsrp.util.Constants;

/**
 * WSRP updateResponse. Written as sessionContext, portletContext, markupContext,
 * navigationalState (v2 navigationalContext/opaqueValue), newWindowState and newMode; events go
 * in extension event elements.
 */
class UpdateResponse implements IUpdateResponse, IMarshallable
{
   private ISessionContext sessionContext;
   private IPortletContext portletContext;
   private IMarkupContext markupContext;
   private INavigationalContext navigationalContext;
   private String newMode;
   private String newWindowState;
   private final List<IEvent> events = new ArrayList<IEvent>();

   public ISessionContext addSessionContext()
   {
      // Replaces any existing session context, including one given through setSessionContext.
      sessionContext = new SessionContext();
      return sessionContext;
   }

   public ISessionContext getSessionContext()
   {
      return sessionContext;
   }

   public void setSessionContext(ISessionContext sessionContext)
   {
      this.sessionContext = sessionContext;
   }

   public IPortletContext addPortletContext()
   {
      portletContext = new PortletContext();
      return portletContext;
   }

   public IPortletContext getPortletContext()
   {
      return portletContext;
   }

   public INavigationalContext addNavigationalContext()
   {
      // Starts empty, and nothing is written for it until an opaque value or a decoded state is
      // set.
      navigationalContext = new NavigationalContext(null);
      return navigationalContext;
   }

   public INavigationalContext getNavigationalContext()
   {
      return navigationalContext;
   }

   public void setMarkupContext(IMarkupContext markupContext)
   {
      this.markupContext = markupContext;
   }

   public IMarkupContext getMarkupContext()
   {
      return markupContext;
   }

   public void setNewMode(String newMode)
   {
      this.newMode = newMode;
   }

   public String getNewMode()
   {
      return newMode;
   }

   public void setNewWindowState(String newWindowState)
   {
      this.newWindowState = newWindowState;
   }

   public String getNewWindowState()
   {
      return newWindowState;
   }

   public IEvent addEvent()
   {
      // Events accumulate in call order and are written in that order.
      Event event = new Event();
      events.add(event);
      return event;
   }

   public void writeTo(Element parent)
   {
      // The cast fails at write time if a setter received an implementation that is not
      // IMarshallable.
      if (sessionContext != null)
         ((IMarshallable) sessionContext).writeTo(Dom.add(parent, "sessionContext"));
      if (portletContext != null)
         ((IMarshallable) portletContext).writeTo(Dom.add(parent, "portletContext"));
      if (markupContext != null)
         ((IMarshallable) markupContext).writeTo(Dom.add(parent, "markupContext"));
      // A context with no value, such as one added but never filled, is skipped rather than
      // written empty.
      if (navigationalContext != null && navigationalContext.getOpaqueValue() != null)
      {
         // Each getOpaqueValue call here regenerates the string when the context holds a decoded
         // state.
         if (Dom.isV2(parent))
            Dom.add(Dom.add(parent, "navigationalContext"), "opaqueValue", navigationalContext.getOpaqueValue());
         else
            Dom.add(parent, "navigationalState", navigationalContext.getOpaqueValue());
      }
      Dom.add(parent, "newWindowState", newWindowState);
      Dom.add(parent, "newMode", newMode);
      // No extensions element is written when there are no events.
      if (!events.isEmpty())
      {
         Element extensions = Dom.add(parent, "extensions");
         for (IEvent event : events)
         {
            // Each event element is created in the extension namespace with the Dom prefix and
            // attached to the tree before the event writes its content into it.
            Element element = parent.getOwnerDocument().createElementNS(Constants.Namespaces.EXT_V1_TYPES,
               Dom.EXT_PREFIX + ":event");
            extensions.appendChild(element);
            ((IMarshallable) event).writeTo(element);
         }
      }
   }
}
