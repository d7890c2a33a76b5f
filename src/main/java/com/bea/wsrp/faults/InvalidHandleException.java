/*
 * Fault for a portlet handle that the producer does not know or cannot accept.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InvalidHandle: a portlet handle is unknown or invalid.
 */
public class InvalidHandleException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InvalidHandleException(String message)
   {
      super(message);
   }
}
