/*
 * Reads the user agent and request verb of a clientData element; each is found directly or inside
 * extensions, and is null when absent or when the element is null.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IClientData;

/**
 * WSRP clientData of markup params; the request verb comes from a requestVerb extension.
 */
class ClientData implements IClientData
{
   private final String userAgent;
   private final String requestVerb;

   ClientData(Element clientData)
   {
      userAgent = Dom.text(clientData, "userAgent");
      requestVerb = Dom.text(clientData, "requestVerb");
   }

   public String getUserAgent()
   {
      return userAgent;
   }

   public String getRequestVerb()
   {
      return requestVerb;
   }
}
