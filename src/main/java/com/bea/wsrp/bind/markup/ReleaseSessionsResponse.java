/*
 * Serializes a releaseSessions reply as an empty element: writeTo adds nothing, so the caller's
 * parent element is the whole response.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.IMarshallable;

/**
 * A releaseSessionsResponse. WSRP defines it as ReturnAny (extensions only), so it has no
 * children: the release happened before it is written.
 */
public class ReleaseSessionsResponse implements IMarshallable
{
   public void writeTo(Element parent)
   {
      // ReturnAny: the response element itself is the whole answer
   }
}
