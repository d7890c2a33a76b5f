/*
 * Holds the cache expiry and user scope of a markup response and writes them as children.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.ICacheControl;

/**
 * WSRP cacheControl, written as expires and userScope.
 */
class CacheControl implements ICacheControl, IMarshallable
{
   private int expires;
   private String userScope;

   public void setExpires(int expires)
   {
      this.expires = expires;
   }

   public void setUserScope(String userScope)
   {
      this.userScope = userScope;
   }

   public void writeTo(Element parent)
   {
      // expires is always written, as 0 when never set; a null userScope writes no element.
      Dom.add(parent, "expires", String.valueOf(expires));
      Dom.add(parent, "userScope", userScope);
   }
}
