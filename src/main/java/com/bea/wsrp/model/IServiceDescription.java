/*
 * Declares the supportedOptions values a service description may announce. Each constant carries
 * the exact prefixed string that is written on the wire. The wlp ones are extension options, next
 * to the standard import and export.
 */
package com.bea.wsrp.model;

/**
 * The producer's serviceDescription; holds the supportedOptions values it may announce.
 */
public interface IServiceDescription
{
   /** Values of the WSRP 2.0 supportedOptions element (standard and extension ones). */
   enum SupportedOption
   {
      IMPORT("wsrp:import"),
      EXPORT("wsrp:export"),
      WLP_CUSTOM_DATA("wlp:customData"),
      WLP_EVENTS("wlp:events"),
      WLP_LAF("wlp:lookAndFeel"),
      WLP_SWA("wlp:soapWithAttachments"),
      WLP_GET_REG_PROP("wlp:getRegistrationPropertyValues");

      private final String value;

      SupportedOption(String value)
      {
         this.value = value;
      }

      /**
       * Returns the wire value, not the constant name, so WLP_LAF prints as "wlp:lookAndFeel".
       */
      public String toString()
      {
         return value;
      }
   }
}
