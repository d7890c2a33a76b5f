/*
 * Collects a session ID and an expiry through setters and writes both as child elements of the
 * parent.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.ISessionContext;

/**
 * WSRP sessionContext, written as sessionID and expires.
 */
class SessionContext implements ISessionContext, IMarshallable
{
   private String sessionID;
   private int expires;

   public void setSessionID(String sessionID)
   {
      this.sessionID = sessionID;
   }

   public void setSessionExpires(int expires)
   {
      this.expires = expires;
   }

   public void writeTo(Element parent)
   {
      Dom.add(parent, "sessionID", sessionID);
      // expires is written on every call and is 0 when never set.
      Dom.add(parent, "expires", String.valueOf(expires));
   }
}
