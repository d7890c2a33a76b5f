/*
 * Update response of an interaction or event handling. Session, portlet and navigational contexts
 * and events are created with the add methods. Markup context, new mode and new window state are
 * stored with setters. Getters read each part back.
 */
package com.bea.wsrp.model.markup;

import com.bea.wsrp.model.IPortletContext;

/**
 * WSRP updateResponse of an interaction or event handling.
 */
public interface IUpdateResponse
{
   ISessionContext addSessionContext();

   ISessionContext getSessionContext();

   void setSessionContext(ISessionContext sessionContext);

   IPortletContext addPortletContext();

   IPortletContext getPortletContext();

   INavigationalContext addNavigationalContext();

   INavigationalContext getNavigationalContext();

   void setMarkupContext(IMarkupContext markupContext);

   IMarkupContext getMarkupContext();

   void setNewMode(String newMode);

   String getNewMode();

   void setNewWindowState(String newWindowState);

   String getNewWindowState();

   /** Adds an event raised by the portlet. */
   IEvent addEvent();
}
