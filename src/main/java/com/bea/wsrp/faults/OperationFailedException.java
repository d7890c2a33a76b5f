/*
 * Catch-all WSRP fault for failures that no more specific fault covers; the cause-taking
 * constructor keeps the original exception.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault OperationFailed: the operation failed for another reason.
 */
public class OperationFailedException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public OperationFailedException(String message)
   {
      super(message);
   }

   public OperationFailedException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
