/*
 * Fault for an unknown or invalid registration handle; the second constructor keeps the underlying
 * cause for chaining.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InvalidRegistration: the registration handle is unknown or invalid.
 */
public class InvalidRegistrationException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InvalidRegistrationException(String message)
   {
      super(message);
   }

   public InvalidRegistrationException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
