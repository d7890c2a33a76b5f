/*
 * Reads or builds an event with a QName name and type and a payload that is either a DOM element
 * or text, and writes it back in the same shape.
 */
package com.bea.wsrp.bind.markup;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IEvent;

/**
 * A WSRP event: name, type and payload (the payload's first child element, else its text).
 */
class Event implements IEvent, IMarshallable
{
   private QName name;
   private QName type;
   private Object payload;

   Event()
   {
   }

   Event(Element event)
   {
      name = Dom.qname(Dom.child(event, "name"));
      type = Dom.qname(Dom.child(event, "type"));
      // If the payload has any child element, the first one is kept as a live node; otherwise its
      // trimmed text is used, so text next to an element is ignored.
      Element content = Dom.child(event, "payload");
      if (content != null)
      {
         for (Node node = content.getFirstChild(); node != null && payload == null; node = node.getNextSibling())
            if (node instanceof Element)
               payload = node;
         if (payload == null)
            payload = Dom.text(content);
      }
   }

   public QName getName()
   {
      return name;
   }

   public void setName(QName name)
   {
      this.name = name;
   }

   public void setType(QName type)
   {
      this.type = type;
   }

   public Object getPayload()
   {
      return payload;
   }

   public void setPayload(Object payload)
   {
      this.payload = payload;
   }

   public void writeTo(Element parent)
   {
      Dom.add(parent, "name", name);
      Dom.add(parent, "type", type);
      if (payload instanceof Element)
         Dom.add(parent, "payload").appendChild(parent.getOwnerDocument().importNode((Element) payload, true));
      else if (payload != null)
         Dom.add(parent, "payload", payload.toString());
   }
}
