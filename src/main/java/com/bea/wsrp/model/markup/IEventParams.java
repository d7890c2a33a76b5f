/*
 * Read-only view of handleEvents parameters: the state-change permission, the events in received
 * order and the optional mode.
 */
package com.bea.wsrp.model.markup;

import java.util.List;

/**
 * The eventParams of a handleEvents request.
 */
public interface IEventParams
{
   PortletStateChange getPortletStateChange();

   /** @return the events in the order received, never null */
   List<IEvent> getEvents();

   /** @return the portlet mode the events are handled in, or null */
   String getMode();
}
