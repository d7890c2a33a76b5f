/*
 * Read-write view of an event's name, type and payload. The setters let a response build the
 * events a portlet raises, while getters read the ones received.
 */
package com.bea.wsrp.model.markup;

import javax.xml.namespace.QName;

/**
 * A WSRP event: its name, type and payload (an Element or a String).
 */
public interface IEvent
{
   QName getName();

   void setName(QName name);

   void setType(QName type);

   Object getPayload();

   /** @param payload an org.w3c.dom.Element, a String or null */
   void setPayload(Object payload);
}
