/*
 * Read-only runtime context of a markup request: authentication, instance key, namespace prefix,
 * session ID, URL templates and the returnContentToCaller flag.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP runtimeContext of a markup request.
 */
public interface IRuntimeContext
{
   String getUserAuthentication();

   String getPortletInstanceKey();

   String getNamespacePrefix();

   /** @return the consumer's session ID (v1 sessionID, v2 sessionParams/sessionID), or null */
   String getSessionID();

   /** @return the URL templates the consumer sent, or null */
   IUrlTemplates getTemplates();

   /** @return the returnContentToCaller extension flag */
   boolean isReturnContentToCaller();
}
