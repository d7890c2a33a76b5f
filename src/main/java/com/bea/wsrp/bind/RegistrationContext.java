/*
 * Reads a registration handle and the retrieveRegistrationPropertyValues flag from a
 * registrationContext element, where either may sit directly or inside extensions.
 */
package com.bea.wsrp.bind;

import org.w3c.dom.Element;

import com.bea.wsrp.model.IExtensibleMutableRegistrationContext;

/**
 * A WSRP registrationContext read from a request (registrationHandle, and the
 * retrieveRegistrationPropertyValues extension flag).
 */
public class RegistrationContext implements IExtensibleMutableRegistrationContext
{
   private String registrationHandle;
   private final boolean retrieveRegistrationPropertyValues;

   /** @param context a registrationContext element */
   public RegistrationContext(Element context)
   {
      // An xsi:nil context has no handle; the flag is still read, and reads false when absent.
      registrationHandle = Dom.isNil(context) ? null : Dom.text(context, "registrationHandle");
      retrieveRegistrationPropertyValues = Dom.bool(context, "retrieveRegistrationPropertyValues");
   }

   public String getRegistrationHandle()
   {
      return registrationHandle;
   }

   public boolean isNil()
   {
      // An empty handle counts as nil, just as a missing one does.
      return registrationHandle == null || registrationHandle.length() == 0;
   }

   public boolean getRetrieveRegistrationPropertyValues()
   {
      return retrieveRegistrationPropertyValues;
   }
}
