/*
 * Reads a runtimeContext element once in the constructor into final fields, which the getters only
 * return. Both protocol versions are handled by taking the session ID from a sessionParams child
 * first and falling back to a direct sessionID child. URL templates are copied into a UrlTemplates
 * object only when a templates child exists.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.UrlTemplates;

/**
 * A WSRP 1.0 or 2.0 runtimeContext read from a markup request (empty if the request has none).
 */
class RuntimeContext implements IRuntimeContext
{
   private final String userAuthentication;
   private final String portletInstanceKey;
   private final String namespacePrefix;
   private final String sessionID;
   private final UrlTemplates templates;
   private final boolean returnContentToCaller;

   RuntimeContext(Element context)
   {
      userAuthentication = Dom.text(context, "userAuthentication");
      portletInstanceKey = Dom.text(context, "portletInstanceKey");
      namespacePrefix = Dom.text(context, "namespacePrefix");
      Element sessionParams = Dom.child(context, "sessionParams");
      // When sessionParams is present, a direct sessionID child is ignored:
      // sessionParams/sessionID=s1 next to sessionID=s0 gives s1.
      sessionID = Dom.text(sessionParams != null ? sessionParams : context, "sessionID");
      returnContentToCaller = Dom.bool(context, "returnContentToCaller");
      Element element = Dom.child(context, "templates");
      if (element == null)
      {
         // With no templates child, getTemplates returns null rather than an empty template set,
         // so callers must check it.
         templates = null;
      }
      else
      {
         templates = new UrlTemplates();
         // Each of the ten templates is copied on its own, so a request may carry any subset of
         // them.
         templates.setDefaultTemplate(Dom.text(element, "defaultTemplate"));
         templates.setBlockingActionTemplate(Dom.text(element, "blockingActionTemplate"));
         templates.setRenderTemplate(Dom.text(element, "renderTemplate"));
         templates.setResourceTemplate(Dom.text(element, "resourceTemplate"));
         templates.setStandaloneTemplate(Dom.text(element, "standaloneTemplate"));
         templates.setSecureDefaultTemplate(Dom.text(element, "secureDefaultTemplate"));
         templates.setSecureBlockingActionTemplate(Dom.text(element, "secureBlockingActionTemplate"));
         templates.setSecureRenderTemplate(Dom.text(element, "secureRenderTemplate"));
         templates.setSecureResourceTemplate(Dom.text(element, "secureResourceTemplate"));
         templates.setSecureStandaloneTemplate(Dom.text(element, "secureStandaloneTemplate"));
      }
   }

   public String getUserAuthentication()
   {
      return userAuthentication;
   }

   public String getPortletInstanceKey()
   {
      return portletInstanceKey;
   }

   public String getNamespacePrefix()
   {
      return namespacePrefix;
   }

   public String getSessionID()
   {
      return sessionID;
   }

   public IUrlTemplates getTemplates()
   {
      return templates;
   }

   public boolean isReturnContentToCaller()
   {
      return returnContentToCaller;
   }
}
