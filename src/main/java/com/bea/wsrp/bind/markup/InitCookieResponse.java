/*
 * Represents an initCookie response that carries no data, so marshalling it leaves the response
 * element empty.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.IMarshallable;

/**
 * An initCookieResponse. WSRP defines it as ReturnAny (extensions only), so it has no children:
 * the cookies themselves travel in the HTTP response headers.
 */
public class InitCookieResponse implements IMarshallable
{
   public void writeTo(Element parent)
   {
      // ReturnAny: the response element itself is the whole answer
   }
}
