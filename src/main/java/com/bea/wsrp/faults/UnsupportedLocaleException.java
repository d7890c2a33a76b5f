/*
 * Fault raised when the portlet can render in none of the locales the consumer asked for.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault UnsupportedLocale: the portlet supports none of the requested locales.
 */
public class UnsupportedLocaleException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public UnsupportedLocaleException(String message)
   {
      super(message);
   }
}
