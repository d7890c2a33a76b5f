/*
 * Markup request parameters from the consumer. Lists are never null, and the client data and
 * extension state may be null. Mode and window state can also be set, so the producer can adjust
 * what it renders. The navigational context is always present, though its opaque value may be
 * null.
 */
package com.bea.wsrp.model.markup;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * WSRP markupParams: what the consumer wants rendered, and how.
 */
public interface IMarkupParams
{
   boolean isSecureClientCommunication();

   /** @return the locales in preference order, never null */
   List<Locale> getLocales();

   /** @return the accepted mime types, never null */
   List<String> getMimeTypes();

   String getMode();

   void setMode(String mode);

   String getWindowState();

   void setWindowState(String windowState);

   /** @return the client data, or null */
   IClientData getClientData();

   /** @return the accepted character sets, never null */
   List<String> getMarkupCharacterSets();

   /** @return the navigational context, never null (its value may be null) */
   INavigationalContext getNavigationalContext();

   /** @return the markup request state extension, or null */
   Serializable getMarkupRequestState();
}
