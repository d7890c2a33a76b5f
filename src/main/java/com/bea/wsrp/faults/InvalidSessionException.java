/*
 * Fault for a consumer-named session that no longer exists on the producer.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InvalidSession: the session the consumer named is gone.
 */
public class InvalidSessionException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InvalidSessionException(String message)
   {
      super(message);
   }
}
