/*
 * Fault a producer throws when the consumer or user is not allowed the operation.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault AccessDenied: the consumer or user may not do this.
 */
public class AccessDeniedException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public AccessDeniedException(String message)
   {
      super(message);
   }
}
