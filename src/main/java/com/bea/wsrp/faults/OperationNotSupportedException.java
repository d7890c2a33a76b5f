package com.bea.wsrp.faults;

/**
 * WSRP fault OperationNotSupported: the producer does not offer the operation.
 */
public class OperationNotSupportedException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public OperationNotSupportedException(String message)
   {
      super(message);
   }

   public OperationNotSupportedException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
