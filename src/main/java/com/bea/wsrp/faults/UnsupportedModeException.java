/*
 * Fault raised when the portlet has no support for the portlet mode in the request.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault UnsupportedMode: the portlet does not support the requested mode.
 */
public class UnsupportedModeException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public UnsupportedModeException(String message)
   {
      super(message);
   }
}
