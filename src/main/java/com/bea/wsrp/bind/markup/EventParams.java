/*
 * Reads the portlet state change rule, the events and the mode of an eventParams element, which
 * may be null.
 */
package com.bea.wsrp.bind.markup;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IEventParams;
import com.bea.wsrp.model.markup.PortletStateChange;

/**
 * The eventParams of a handleEvents request: state change rule, events and mode.
 */
class EventParams implements IEventParams
{
   private final PortletStateChange portletStateChange;
   private final List<IEvent> events = new ArrayList<IEvent>();
   private final String mode;

   /**
    * @param params the eventParams element, may be null
    * @param defaultMode the mode used when the params name none
    */
   EventParams(Element params, String defaultMode)
   {
      portletStateChange = PortletStateChange.parse(Dom.text(params, "portletStateChange"));
      // Events named events are gathered before those named event, so with both present the list
      // is not in document order.
      for (Element event : Dom.children(params, "events"))
         events.add(new Event(event));
      for (Element event : Dom.children(params, "event"))
         events.add(new Event(event));
      String own = Dom.text(params, "mode");
      // Without a mode of their own, the params take the caller's default mode.
      mode = own != null ? own : defaultMode;
   }

   public PortletStateChange getPortletStateChange()
   {
      return portletStateChange;
   }

   public List<IEvent> getEvents()
   {
      return events;
   }

   public String getMode()
   {
      return mode;
   }
}
