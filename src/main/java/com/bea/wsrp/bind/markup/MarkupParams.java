/*
 * Reads a WSRP markupParams element once in the constructor into fields exposed by getters; only
 * mode and window state can be changed afterwards. Locales become Locale objects, and client data
 * is wrapped only when present. The navigational state comes from the v2
 * navigationalContext/opaqueValue when that child exists, and otherwise from the v1
 * navigationalState child.
 */
package com.bea.wsrp.bind.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IClientData;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;

/**
 * WSRP markupParams (v1 navigationalState or v2 navigationalContext/opaqueValue), empty if the
 * request has none; the markup request state is a markupRequestState extension.
 */
class MarkupParams implements IMarkupParams
{
   private final boolean secureClientCommunication;
   private final List<Locale> locales = new ArrayList<Locale>();
   private final List<String> mimeTypes;
   private String mode;
   private String windowState;
   private final IClientData clientData;
   private final List<String> markupCharacterSets;
   private final INavigationalContext navigationalContext;
   private final Serializable markupRequestState;

   MarkupParams(Element params)
   {
      secureClientCommunication = Dom.bool(params, "secureClientCommunication");
      for (String locale : Dom.texts(params, "locales"))
         locales.add(Locale.forLanguageTag(locale.replace('_', '-')));
      mimeTypes = Dom.texts(params, "mimeTypes");
      mode = Dom.text(params, "mode");
      windowState = Dom.text(params, "windowState");
      Element client = Dom.child(params, "clientData");
      // An absent clientData child leaves the field null rather than holding an empty object.
      clientData = client == null ? null : new ClientData(client);
      markupCharacterSets = Dom.texts(params, "markupCharacterSets");
      // The presence of navigationalContext decides the version; when it exists, any
      // navigationalState child is ignored.
      Element v2 = Dom.child(params, "navigationalContext");
      // A context is always created, holding null when neither element carries a value, so
      // getNavigationalContext never returns null.
      navigationalContext = new NavigationalContext(v2 != null ? Dom.text(v2, "opaqueValue")
         : Dom.text(params, "navigationalState"));
      markupRequestState = Dom.readObject(params, "markupRequestState");
   }

   public boolean isSecureClientCommunication()
   {
      return secureClientCommunication;
   }

   public List<Locale> getLocales()
   {
      return locales;
   }

   public List<String> getMimeTypes()
   {
      return mimeTypes;
   }

   public String getMode()
   {
      return mode;
   }

   public void setMode(String mode)
   {
      this.mode = mode;
   }

   public String getWindowState()
   {
      return windowState;
   }

   public void setWindowState(String windowState)
   {
      this.windowState = windowState;
   }

   public IClientData getClientData()
   {
      return clientData;
   }

   public List<String> getMarkupCharacterSets()
   {
      return markupCharacterSets;
   }

   public INavigationalContext getNavigationalContext()
   {
      return navigationalContext;
   }

   public Serializable getMarkupRequestState()
   {
      return markupRequestState;
   }
}
