/*
 * Common superclass for the specific WSRP faults, separating them from plain transport failures.
 * Both constructors just pass through to TransportException.
 */
package com.bea.wsrp.faults;

/**
 * A WSRP fault. Its fault code local name is the simple class name without "Exception"
 * (InvalidHandleException is wsrp:InvalidHandle).
 */
public class WsrpFault extends TransportException
{
   private static final long serialVersionUID = 1L;

   public WsrpFault(String message)
   {
      super(message);
   }

   public WsrpFault(String message, Throwable cause)
   {
      super(message, cause);
   }
}
