/*
 * Fault raised when the requested window state is not one the portlet supports.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault UnsupportedWindowState: the portlet does not support the requested window state.
 */
public class UnsupportedWindowStateException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public UnsupportedWindowStateException(String message)
   {
      super(message);
   }
}
